package com.soltebex.nativead;

public interface NativeAdImpressionListener {
    void onNativeAdImpression();
}
