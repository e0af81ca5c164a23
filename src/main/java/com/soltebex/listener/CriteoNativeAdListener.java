/*
 * Callbacks that deliver a loaded Criteo native ad object, or its failure.
 */
package com.soltebex.listener;

import com.soltebex.MNGNativeObject;

public interface CriteoNativeAdListener {

    void nativeCriteoDidLoad(MNGNativeObject nativeObject);

    void nativeCriteoDidFail(Exception e);
}
