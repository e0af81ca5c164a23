package com.soltebex.listener;

import android.view.View;

import com.soltebex.util.MNGFrame;

/**
 * Banner callbacks: the loaded view with its height, a failure, or the new frame when the banner
 * is resized.
 */
public interface MNGBannerListener {

    /**
     * User should override this callback to receive banner View.
     *
     * @param banner
     * @param realHeight Actual Banner Height
     */
    void bannerDidLoad(View banner, int realHeight);

    /**
     * User should override this callback to receive banner error.
     *
     * @param error
     */
    void bannerDidFail(Exception error);

    /**
     * User should override this callback to receive banner resize informations.
     *
     * @param frame
     */
    void bannerResize(MNGFrame frame);

}
