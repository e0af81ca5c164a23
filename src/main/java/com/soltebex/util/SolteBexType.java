/*
 * Type values covering banner, interstitial, native, infeed, video, thumbnail and sync.
 */
package com.soltebex.util;

public enum SolteBexType {

    SolteBexTypeBanner,
    SolteBexTypeInterstitial,
	SolteBexTypeNative,
	SolteBexTypeInfeed,
	SolteBexTypeVideo,
	SolteBexTypeThumbnail,
	SolteBexTypeSync,
	
}
