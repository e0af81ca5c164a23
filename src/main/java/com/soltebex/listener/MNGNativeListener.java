package com.soltebex.listener;

import com.soltebex.MNGNativeObject;

/**
 * Delivers one loaded native object or the error that prevented it.
 */
public interface MNGNativeListener {

    /**
     * Callback on native loaded
     *
     * @param mngNative the native object that has been loaded
     */
    void nativeObjectDidLoad(MNGNativeObject mngNative);

    /**
     * User should override this callback to receive Native error.
     *
     * @param error
     */
    void nativeObjectDidFail(Exception error);
}
