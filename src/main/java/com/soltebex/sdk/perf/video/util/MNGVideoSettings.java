/*
 * Holds the video settings of an ad response in their raw form: audio, autoplay, blur radius and
 * opacity, plus a reward. The getters turn these raw values into values ready for use. Mode
 * strings are normalised, flags are true only for 1, and numeric strings are parsed with fallbacks
 * and clamped to the range each value allows. Missing, blank or unparseable input never throws; it
 * gives the default.
 */
package com.soltebex.sdk.perf.video.util;

import com.soltebex.sdk.perf.rewardedvideo.MAdvertiseReward;

/**
 * The "videosettings" of an ad response. The server's values are kept as sent and converted by
 * the getters the video view reads.
 */
public class MNGVideoSettings {

    private static final String AUDIO_ON = "on";
    private static final String AUDIO_AUTO = "auto";
    private static final String AUDIO_MUTED = "muted";

    private static final float DEFAULT_BLUR_RADIUS = 10f;
    /** ScriptIntrinsicBlur accepts radii in (0, 25]. */
    private static final float MAX_BLUR_RADIUS = 25f;
    private static final float DEFAULT_OVERLAY_ALPHA = 0.5f;

    private String mAudio;
    private int mAutoplay;
    private String mRadius;
    private String mOpacity;
    private int mBlur;
    private MAdvertiseReward mReward;

    public void setAudio(String audio) {
        this.mAudio = audio;
    }

    public void setAutoplay(int autoplay) {
        this.mAutoplay = autoplay;
    }

    public void setRadius(String radius) {
        this.mRadius = radius;
    }

    public void setOpacity(String opacity) {
        this.mOpacity = opacity;
    }

    public void setBlur(int blur) {
        this.mBlur = blur;
    }

    public MAdvertiseReward getReward() {
        return mReward;
    }

    public void setReward(MAdvertiseReward reward) {
        this.mReward = reward;
    }

    /**
     * "on", "auto" or "muted" (case-insensitive); anything else, or none, is "auto".
     */
    public String getAudioMode() {
        if (mAudio != null) {
            // Trimming and lower-casing with Locale.ROOT means, for example, " ON " becomes "on",
            // whatever the device locale is.
            String audio = mAudio.trim().toLowerCase(java.util.Locale.ROOT);
            if (AUDIO_ON.equals(audio) || AUDIO_MUTED.equals(audio)) {
                return audio;
            }
        }
        return AUDIO_AUTO;
    }

    /**
     * True when autoplay is 1.
     */
    public boolean isAutoplay() {
        return mAutoplay == 1;
    }

    /**
     * True when blur is 1.
     */
    public boolean isBlurEnabled() {
        return mBlur == 1;
    }

    /**
     * The radius as a float in (0, 25]: 10 when missing, not a number or not above 0; larger
     * values are cut to 25.
     */
    public float getBlurRadius() {
        float radius = parseFloat(mRadius, DEFAULT_BLUR_RADIUS);
        // Written as !(radius > 0f) so that NaN is also rejected along with zero and negative
        // values. For example, "-2" and "NaN" both give 10, while "30" gives 25.
        if (!(radius > 0f)) {
            return DEFAULT_BLUR_RADIUS;
        }
        return Math.min(radius, MAX_BLUR_RADIUS);
    }

    /**
     * The opacity of the dimming overlay as a float in [0, 1]: 0.5 when missing or not a number;
     * values out of range are cut to the nearest bound.
     */
    public float getOverlayAlpha() {
        float alpha = parseFloat(mOpacity, DEFAULT_OVERLAY_ALPHA);
        // Float.parseFloat accepts the text "NaN", so a NaN result is turned into the default
        // here. Clamping does not remove NaN.
        if (Float.isNaN(alpha)) {
            return DEFAULT_OVERLAY_ALPHA;
        }
        return Math.max(0f, Math.min(1f, alpha));
    }

    /**
     * A value that is null or only whitespace gives the fallback without being parsed. Surrounding
     * whitespace is trimmed before parsing.
     */
    private static float parseFloat(String value, float fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
