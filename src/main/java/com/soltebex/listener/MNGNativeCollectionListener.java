package com.soltebex.listener;

import com.soltebex.MNGNativeObject;

import java.util.ArrayList;

/**
 * Delivers several native ads at once as a list, or one error for the whole request.
 */
public interface MNGNativeCollectionListener {

    /**
     * The user should override this callback method to receive a collection of
     * native ads when they load.
     *
     * @param nativeList the collection of loaded native ads
     */
    void nativeAdCollectionDidLoad(ArrayList<MNGNativeObject> nativeList);

    /**
     * User should override this callback to receive native collection error.
     *
     * @param error
     */
    void nativeAdCollectionDidFail(Exception error);

}
