package com.soltebex.listener;

/**
 * Single callback fired when the user clicks a native ad.
 */
public interface MNGClickListener {
    /**
     * Receives the click event on the native ad.
     */
    void onAdClicked();
}
