package com.soltebex.listener;

import android.view.View;

/**
 * Infeed callbacks, shaped like the banner listener but without a resize event.
 */
public interface MNGInfeedListener {

    /**
     * User should override this callback to receive banner View.
     *
     * @param banner
     * @param realHeight Actual Banner Height
     */
    void infeedDidLoad(View banner, int realHeight);

    /**
     * User should override this callback to receive banner error.
     *
     * @param error
     */
    void infeedDidFail(Exception error);
}
