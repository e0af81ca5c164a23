/*
 * Immutable width and height pair, the base of MNGAdSize and MAdvertiseInfeedFrame; values are
 * stored as given, including 0 and -1.
 */
package com.soltebex.util;

/**
 * An ad size in dp.
 */
public class MNGFrame {

    private final int mWidth;
    private final int mHeight;

    public MNGFrame(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
