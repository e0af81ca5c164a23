package com.soltebex.sdk.appsfire.global;

/**
 * Fixed sizes of the sashimi layouts. Dimensions are in dp (converted with ViewUtils.dpToPx),
 * text sizes in sp.
 */
public final class ResourceKeys {

    /** Font family of every text in the ad views. */
    public static final String FONT_NAME = "sans-serif";

    // Call-to-action button
    public static final int CTA_MARGIN = 8;
    public static final int CTA_TEXT_SIZE = 12;
    public static final int CTA_HEIGHT = 32;
    public static final int CTA_WIDTH = 80;
    public static final int SQUARE_CTA_HEIGHT = 32;
    public static final int SQUARE_CTA_WIDTH = 110;

    // Banner texts; the right margin keeps the text clear of the button (width plus margins)
    public static final int TEXT_LEFT_MARGIN = 8;
    public static final int TEXT_RIGHT_MARGIN = CTA_WIDTH + 2 * CTA_MARGIN;
    public static final int TITLE_TEXT_SIZE = 14;
    public static final int DESCRIPTION_TEXT_SIZE = 12;

    // Banner icon
    public static final int ICON_SIZE = 40;
    public static final int ICON_MARGIN = 5;

    // Ad badge
    public static final int BADGE_MARGIN = 2;
    public static final int BADGE_SIZE = 12;
    public static final int SQUARE_BADGE_MARGIN = 4;
    public static final int SQUARE_BADGE_SIZE = 16;

    // Square layout
    public static final int SQUARE_BANNER_HEIGHT = 100;
    public static final int SQUARE_TITLE_TEXT_SIZE = 14;
    public static final int SQUARE_ICON_SIZE = 40;
    public static final int SQUARE_DESCRIPTION_TEXT_SIZE = 12;
    public static final int SQUARE_DESCRIPTION_LEFT_MARGIN = 8;
    public static final int SQUARE_DESCRIPTION_RIGHT_MARGIN = 8;

    private ResourceKeys() {
    }
}
