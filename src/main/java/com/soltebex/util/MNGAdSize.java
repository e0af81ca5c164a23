/*
 * Shared constant ad sizes, plus factory methods that build banners 50 or 90 dp tall at any width,
 * or a 300x250 rectangle.
 */
package com.soltebex.util;

/**
 * Standard ad sizes in dp. A width of -1 means the width of the parent.
 */
public class MNGAdSize extends MNGFrame {

    public static final MNGAdSize MNG_BANNER = new MNGAdSize(320, 50);
    public static final MNGAdSize MNG_LARGE_BANNER = new MNGAdSize(320, 100);
    public static final MNGAdSize MNG_MEDIUM_RECTANGLE = new MNGAdSize(300, 250);
    public static final MNGAdSize MNG_FULL_BANNER = new MNGAdSize(468, 60);
    public static final MNGAdSize MNG_LEADERBOARD = new MNGAdSize(728, 90);
    public static final MNGAdSize MNG_DYNAMIC_BANNER = new MNGAdSize(-1, 50);
    public static final MNGAdSize MNG_DYNAMIC_LEADERBOARD = new MNGAdSize(-1, 90);

    public MNGAdSize(int width, int height) {
        super(width, height);
    }

    /**
     * Accepts any width, including -1, and returns a new instance on each call instead of a shared
     * constant.
     */
    public static MNGAdSize getSolteBexHeight50Banner(int width) {
        return new MNGAdSize(width, 50);
    }

    public static MNGAdSize getSolteBexHeight90Banner(int width) {
        return new MNGAdSize(width, 90);
    }

    /**
     * Same size as MNG_MEDIUM_RECTANGLE but a new object, so an identity comparison with that
     * constant is false.
     */
    public static MNGAdSize getSolteBexSizeHeight250Rectangle() {
        return new MNGAdSize(300, 250);
    }
}
