/*
 * Keeps a given width and passes 0 as the height to MNGFrame.
 */
package com.soltebex.util;

/**
 * An in-feed ad frame: its width is given, its height follows the ad.
 */
public class MAdvertiseInfeedFrame extends MNGFrame {

    public MAdvertiseInfeedFrame(int width) {
        super(width, 0);
    }
}
