/*
 * Builds the overlay of controls drawn on a video: a full-size end frame image, a centred
 * play/replay button and a mute toggle in the bottom-right corner. All three start hidden. The
 * player shows one of three states (playing, idle or ended), and each state sets the visibility of
 * every control. Button taps become string events passed to a single EventListener. A tap on the
 * layer itself goes to the fallback click. setVideoLayout sizes the layer to the video and stores
 * the overlay alpha that a later showEndFrame uses. release detaches all listeners.
 */
package com.soltebex.sdk.perf.video.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltebex.sdk.perf.util.DeviceInfo;
import com.soltebex.sdk.perf.vast.VastListener;
import com.soltebex.sdk.perf.vast.util.MNGCompanionAdConfiguration;
import com.soltebex.sdk.perf.vast.util.MNGVastConfiguration;

/**
 * The controls drawn over a video: a mute/unmute toggle, a play control while idle, and the end
 * frame with a replay control once the video has ended. Controls report through their
 * EventListener; a tap anywhere else on the layer goes to the fallback click.
 */
public class ControlLayer extends RelativeLayout {

    private static final String EVENT_REPLAY = "video_audio_event_replay";
    private static final String EVENT_MUTE = "video_audio_event_mute";
    private static final String EVENT_UNMUTE = "video_audio_event_unmute";

    private static final String TEXT_MUTED = "\uD83D\uDD07";
    private static final String TEXT_UNMUTED = "\uD83D\uDD0A";
    private static final String TEXT_PLAY = "\u25B6";
    private static final String TEXT_REPLAY = "\u21BB";

    /**
     * These sizes are in dp and are converted to pixels once, in the constructor, with
     * DeviceInfo.convertDpToPixel.
     */
    private static final int MUTE_SIZE_DP = 36;
    private static final int PLAY_SIZE_DP = 56;
    private static final int MARGIN_DP = 8;

    private final ImageView mEndFrameView;
    private final TextView mPlayButton;
    private final TextView mMuteButton;

    private EventListener mEventListener;
    private boolean mMuted = false;
    /**
     * Stays 0 until setVideoLayout is called, so an end frame shown before that is drawn fully
     * opaque.
     */
    private float mOverlayAlpha = 0f;

    /**
     * These two values are only stored, and release clears them; nothing in this class reads them.
     */
    private MNGVastConfiguration mVastConfiguration;
    private VastListener mVastListener;

    /**
     * Receives the control events: "video_audio_event_replay", "video_audio_event_mute" and
     * "video_audio_event_unmute".
     */
    public interface EventListener {
        void onControlEvent(String event);
    }

    /**
     * Starts with every control hidden, until the video is prepared.
     */
    public ControlLayer(Context context) {
        super(context);

        mEndFrameView = new ImageView(context);
        mEndFrameView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mEndFrameView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mEndFrameView.setVisibility(GONE);

        int playSize = (int) DeviceInfo.convertDpToPixel(PLAY_SIZE_DP, context);
        mPlayButton = createRoundButton(context, 24);
        LayoutParams playParams = new LayoutParams(playSize, playSize);
        playParams.addRule(CENTER_IN_PARENT);
        mPlayButton.setLayoutParams(playParams);
        mPlayButton.setVisibility(GONE);
        // The same button sends EVENT_REPLAY both in the idle state, where it shows the play
        // glyph, and in the ended state, where it shows the replay glyph.
        mPlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fireEvent(EVENT_REPLAY);
            }
        });

        int muteSize = (int) DeviceInfo.convertDpToPixel(MUTE_SIZE_DP, context);
        int margin = (int) DeviceInfo.convertDpToPixel(MARGIN_DP, context);
        mMuteButton = createRoundButton(context, 16);
        LayoutParams muteParams = new LayoutParams(muteSize, muteSize);
        muteParams.addRule(ALIGN_PARENT_BOTTOM);
        muteParams.addRule(ALIGN_PARENT_RIGHT);
        muteParams.setMargins(margin, margin, margin, margin);
        mMuteButton.setLayoutParams(muteParams);
        mMuteButton.setVisibility(GONE);
        mMuteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The layer shows the new state itself; the listener applies it to the player.
                if (mMuted) {
                    showUnmuted();
                    fireEvent(EVENT_UNMUTE);
                } else {
                    showMuted();
                    fireEvent(EVENT_MUTE);
                }
            }
        });
        // Sets the initial state to unmuted, with mMuted false and the unmuted glyph on the
        // button, before the player reports its own audio state.
        showUnmuted();

        // RelativeLayout draws its children in the order they are added, so the end frame is added
        // first and the two buttons are drawn over it.
        addView(mEndFrameView);
        addView(mPlayButton);
        addView(mMuteButton);
    }

    /**
     * Creates a white-text TextView on a semi-transparent black oval background. The text size is
     * in sp, so it follows the user's font scale.
     */
    private static TextView createRoundButton(Context context, int textSizeSp) {
        TextView button = new TextView(context);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(0x99000000);
        button.setBackground(background);
        // Because the button is clickable, a tap on it is handled by the button and does not reach
        // the layer's fallback click.
        button.setClickable(true);
        return button;
    }

    /**
     * If no listener is set, or the listener has been cleared by release, the event is dropped.
     */
    private void fireEvent(String event) {
        if (mEventListener != null) {
            mEventListener.onControlEvent(event);
        }
    }

    public void setEventListener(EventListener listener) {
        this.mEventListener = listener;
    }

    /**
     * A tap on the layer outside its controls.
     */
    public void setFallbackClick(View.OnClickListener listener) {
        // The listener is set on the layer itself. Clickable child buttons receive their own taps
        // first, so only taps outside them reach this listener.
        setOnClickListener(listener);
    }

    /**
     * Changes only the glyph, the accessibility text and the flag. It sends no event, so the
     * player can call it to reflect its own audio state.
     */
    public void showMuted() {
        mMuted = true;
        mMuteButton.setText(TEXT_MUTED);
        mMuteButton.setContentDescription("Unmute");
    }

    public void showUnmuted() {
        mMuted = false;
        mMuteButton.setText(TEXT_UNMUTED);
        mMuteButton.setContentDescription("Mute");
    }

    /**
     * Playing: only the mute toggle.
     */
    public void showPlayingControls() {
        // Any end frame is hidden here, which a replay needs.
        mEndFrameView.setVisibility(GONE);
        mPlayButton.setVisibility(GONE);
        mMuteButton.setVisibility(VISIBLE);
    }

    /**
     * Prepared but not playing: the mute toggle and a play control.
     */
    public void showIdleControls() {
        mEndFrameView.setVisibility(GONE);
        mPlayButton.setText(TEXT_PLAY);
        mPlayButton.setContentDescription("Play");
        mPlayButton.setVisibility(VISIBLE);
        mMuteButton.setVisibility(VISIBLE);
    }

    /**
     * Ended: the last frame (or the placeholder when there is no frame) over the colour, dimmed
     * by the overlay alpha, with a replay control.
     */
    public void showEndFrame(Bitmap frame, Bitmap placeholder, int color) {
        mEndFrameView.setBackgroundColor(color);
        mEndFrameView.setImageBitmap(frame != null ? frame : placeholder);
        // The image alpha is the inverse of the overlay alpha, so the background colour shows
        // through. For example, with an overlay alpha of 0.5 the alpha is (1 − 0.5) × 255 = 127.5,
        // which is truncated to 127.
        mEndFrameView.setImageAlpha((int) ((1f - mOverlayAlpha) * 255));
        mEndFrameView.setVisibility(VISIBLE);
        mPlayButton.setText(TEXT_REPLAY);
        mPlayButton.setContentDescription("Replay");
        mPlayButton.setVisibility(VISIBLE);
        // The mute toggle is hidden while the end frame is shown; showPlayingControls or
        // showIdleControls brings it back.
        mMuteButton.setVisibility(GONE);
    }

    /**
     * Fits the layer to the video's rectangle, centred, and keeps the overlay alpha for the end
     * frame.
     */
    public void setVideoLayout(RelativeLayout.LayoutParams videoParams, float alpha) {
        // Only the width and height are copied from the video's params, and any rules or margins
        // on them are dropped. Centring in the parent makes the layer line up with a video that is
        // also centred.
        LayoutParams params = new LayoutParams(videoParams.width, videoParams.height);
        params.addRule(CENTER_IN_PARENT);
        setLayoutParams(params);
        // The alpha is clamped to [0, 1], so for example 1.4 becomes 1 and −0.2 becomes 0.
        mOverlayAlpha = Math.max(0f, Math.min(1f, alpha));
    }

    public void setConfiguration(MNGVastConfiguration configuration, VastListener listener) {
        this.mVastConfiguration = configuration;
        this.mVastListener = listener;
    }

    /**
     * No companion ad is read from a VAST configuration here, so there is none.
     */
    public MNGCompanionAdConfiguration getCompanionConfig() {
        return null;
    }

    /**
     * Drops every listener and the end frame image.
     */
    public void release() {
        // After this call neither button fires anything and the layer no longer accepts clicks.
        // The layer is not removed from its parent.
        mEventListener = null;
        mVastListener = null;
        mVastConfiguration = null;
        setOnClickListener(null);
        setClickable(false);
        mPlayButton.setOnClickListener(null);
        mMuteButton.setOnClickListener(null);
        mEndFrameView.setImageDrawable(null);
    }
}
