/*
 * Plays an ad video from a URI with MediaPlayer into a TextureView and can show a blurred copy of
 * the current frame behind it. setMediaData builds the player, applies the audio mode, wires the
 * player and surface callbacks and prepares asynchronously; play, pause and stopPlayback then
 * drive playback. The shared flags active, playing and paused let window-focus and surface events
 * pause or resume playback, while volume and restoreVolume carry the mute state across audio focus
 * changes. When blur is on, each texture update is copied into a bitmap, blurred in place with
 * RenderScript and shown through the cover image. release tears everything down, after which the
 * view is single-use.
 */
package com.soltebex.sdk.perf.video.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.soltebex.R;
import com.soltebex.sdk.perf.request.MNGRequestAdResponse;
import com.soltebex.sdk.perf.util.DeviceInfo;
import com.soltebex.views.CloseButton;
import com.soltebex.sdk.perf.vast.VastListener;
import com.soltebex.sdk.perf.vast.util.MNGCompanionAdConfiguration;
import com.soltebex.sdk.perf.vast.util.MNGVastConfiguration;
import com.soltebex.util.MNGDebugLog;

import java.io.IOException;

/**
 * The class has no (Context, AttributeSet) constructor, so it can only be built in code, not
 * inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class BlurVideoView extends RelativeLayout {

    /**
     * A new player is created by each setMediaData call and nulled by release; the playback
     * accessors check for null, so they do nothing before setMediaData or after release.
     */
    private MediaPlayer player;
    /**
     * Starts as WRAP_CONTENT by MATCH_PARENT and centred; adjustVideoSize later gives it an
     * aspect-fitted size.
     */
    private TextureView textureView;
    /** The surface the player draws into, wrapping the texture view's current SurfaceTexture. */
    private Surface videoSurface;
    /**
     * Full-size layer above the cover image and below the video: black at the configured alpha
     * when blur is on, so it dims the blurred frame; otherwise an opaque block of backgroundColor
     * that hides the cover.
     */
    private View overlayView;
    /**
     * Bottom-most child; it displays frameBitmap, which renderBlur overwrites in place with each
     * blurred frame.
     */
    private ImageView coverImage;

    private ProgressBar progressBar;
    private ControlLayer controlLayer;
    private VideoListener videoListener;
    private VideoInfoListener videoInfoListener;
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    private CloseButton closeButton;

    /**
     * Set once in onPrepared and never cleared; stopPlayback only calls player.stop() after this,
     * because MediaPlayer rejects stop before preparation completes.
     */
    private boolean prepared = false;
    /**
     * True from play() until pause() or completion; it makes a repeated play() a no-op.
     */
    private boolean playing;
    /**
     * Set by pause and cleared by play; play uses it to choose between videoResumed and videoPlay.
     */
    private boolean paused;
    /**
     * With bufferingEnded, it pairs each videoBufferStart fired from play with at most one
     * videoBufferEnd from the buffering callback.
     */
    private boolean bufferingStarted = false;
    private boolean bufferingEnded = false;

    /**
     * Playback intent: play sets it and completion clears it, but pause leaves it set, so a paused
     * video resumes when window focus returns or a new surface arrives.
     */
    private boolean active;
    /**
     * Current player volume, 0 or 1 from the audio mode or the mute controls; it starts at 0f
     * until setMediaData sets it.
     */
    private float volume;
    /**
     * The volume saved when audio focus is lost; it is reapplied on AUDIOFOCUS_GAIN.
     */
    private float restoreVolume;
    private MNGVideoSettings settings;

    // Blur-related fields
    private RenderScript renderScript;
    /**
     * Created once by the first applyBlur, with its radius taken from the settings at that time.
     */
    private ScriptIntrinsicBlur blurScript;
    /**
     * Bound to frameBitmap as the blur input; outputAllocation is bound to blurBitmap; both are
     * sized to the video when first created.
     */
    private Allocation inputAllocation;
    private Allocation outputAllocation;
    private Bitmap blurBitmap;
    /**
     * Receives each texture frame and is then overwritten with the blurred result.
     */
    private Bitmap frameBitmap;
    /**
     * Gets the same LayoutParams object as textureView, so the size adjustVideoSize writes into it
     * also applies to this mask.
     */
    private FrameLayout clickMask;

    /**
     * Fills the overlay when blur is off and is passed to the end frame.
     */
    private int backgroundColor = Color.BLACK;
    /**
     * Set by setCoverPlaceholder and passed to the end frame only while it has not been recycled.
     */
    private Bitmap placeholderBitmap;

    /**
     * Ensures waitForLayout keeps at most one global-layout listener registered at a time.
     */
    boolean layoutPending = false;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 50 ms until stopProgressUpdates removes it, reporting the position
     * only while the player is playing; a 10-second clip gives about 10000 / 50 = 200 reports.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (videoListener != null && player != null && player.isPlaying()) {
                videoListener.videoProgress(player.getCurrentPosition());
            }
            handler.postDelayed(this, 50);
        }
    };
    private boolean windowFocused = true;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = hasFocus;
        if (hasFocus) {
            if (active) {
                play();
            }
        } else {
            if (active) {
               pause();
            }
        }
    }

    /**
     * Each call starts a new self-rescheduling chain; play only calls it after the playing check,
     * and pause and stopPlayback remove the chain. After release the handler is null, so this does
     * nothing.
     */
    public void startProgressUpdates() {
        if (handler != null && progressRunnable != null) {
            handler.post(progressRunnable);
        }
    }

    public void stopProgressUpdates() {
        if (handler != null && progressRunnable != null) {
            handler.removeCallbacks(progressRunnable);
        }
    }

    /**
     * Builds the view without a close button; the second constructor adds one and takes the
     * background colour from the ad response.
     */
    public BlurVideoView(Context context, MNGVideoSettings videoSettings, int backgroundColor) {
        super(context);
        setKeepScreenOn(true);
        this.settings = videoSettings;
        this.backgroundColor = backgroundColor;
        setupViews(context, null);
    }

    public BlurVideoView(Context context, MNGVideoSettings videoSettings, int backgroundColor, MNGRequestAdResponse response) {
        super(context);
        setKeepScreenOn(true);
        this.settings = videoSettings;
        this.backgroundColor = backgroundColor;
        setupViews(context, response);
    }

    /**
     * The addView order sets the drawing order: cover at the bottom, then overlay, video, click
     * mask, spinner and controls, with the close button on top.
     */
    private void setupViews(Context context, MNGRequestAdResponse response) {
        setupAudioManager(context);
        // clickMask and controlLayer are created by these helpers, so they must run before the
        // addView calls below.
        setupTextureView(context);
        setupControlLayer(context);
        overlayView = new View(context);
        overlayView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        overlayView.setBackgroundColor(Color.BLACK);

        coverImage = new ImageView(context);
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverImage.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context);
        LayoutParams pbLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        pbLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(pbLayoutParams);
        progressBar.setVisibility(View.GONE);
        addView(coverImage);
        addView(overlayView);
        addView(textureView);
        addView(clickMask);
        addView(progressBar);
        addView(controlLayer);
        if(response != null) {
            closeButton = new CloseButton(getContext(), response.getCloseImageUrl());
            // A click releases the whole view, including the player, instead of just hiding the
            // button.
            closeButton.setOnClickListener(v -> release());
            // Kept hidden until onPrepared makes it visible.
            closeButton.setVisibility(GONE);
            addView(closeButton, DeviceInfo.getCloseButtonLayoutParams(response.getClosePosition()));
            setBackgroundColor(response.getBackground());
        }
    }

    private void setupAudioManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // AUDIOFOCUS_GAIN restores restoreVolume and returns early; both loss cases mute and fall
        // through to save volume into restoreVolume. Example: volume 1, loss leaves restoreVolume
        // 1 and volume 0, and a later gain unmutes to 1. Two losses without a gain in between
        // leave restoreVolume at 0. Other focus changes are ignored.
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {
                    if (player == null) {
                        return;
                    }
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            player.setVolume(restoreVolume, restoreVolume);
                            // The listener is told only when the restored value differs from the
                            // current one.
                            if (videoInfoListener != null && restoreVolume != volume) {
                                videoInfoListener.volumeChange(restoreVolume);
                            }
                            if(controlLayer != null) {
                                if(restoreVolume == 0f){
                                    controlLayer.showMuted();
                                } else {
                                    controlLayer.showUnmuted();
                                }
                            }
                            volume = restoreVolume;
                            return;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            player.setVolume(0, 0);
                            // The listener is told only if the video was audible before the loss.
                            if (videoInfoListener != null && volume != 0f) {
                                videoInfoListener.volumeChange(0f);
                            }
                            if(controlLayer != null) {
                                controlLayer.showMuted();
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            player.setVolume(0, 0);
                            if (videoInfoListener != null && volume != 0f) {
                                videoInfoListener.volumeChange(0f);
                            }
                            if(controlLayer != null) {
                                controlLayer.showMuted();
                            }
                            break;
                        default:
                            return;
                    }
                    // Only the two loss cases reach this point, because the gain case and the
                    // default case return.
                    restoreVolume = volume;
                    volume = 0;
                }
        };
    }

    private void setupControlLayer(Context context) {
        controlLayer = new ControlLayer(context);
        controlLayer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Events arrive as strings and are ignored until setMediaData has created a player. Mute
        // gives up audio focus and unmute requests it, keeping focus tied to whether the video is
        // audible.
        controlLayer.setEventListener(new ControlLayer.EventListener() {
            @Override
            public void onControlEvent(String event) {
                if (player != null) {
                    switch (event) {
                        case "video_audio_event_replay":
                            play();
                            break;
                        case "video_audio_event_mute":
                            volume = 0;
                            player.setVolume(0, 0);
                            abandonAudioFocus();
                            if (videoInfoListener != null) {
                                videoInfoListener.volumeChange(volume);
                            }
                            break;
                        case "video_audio_event_unmute":
                            volume = 1;
                            player.setVolume(1, 1);
                            requestAudioFocus();
                            if (videoInfoListener != null) {
                                videoInfoListener.volumeChange(volume);
                            }
                            break;
                    }
                }
            }
        });

        // Reports the same click as the mask over the video.
        controlLayer.setFallbackClick(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoListener != null) {
                    videoListener.videoClicked();
                }
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTextureView(Context context) {
        textureView = new TextureView(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        textureView.setLayoutParams(params);
        textureView.setId(R.id.blurClickMaskId);

        // Overlay for click handling
        clickMask = new FrameLayout(context);
        clickMask.setLayoutParams(params);
        clickMask.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoListener != null) {
                    videoListener.videoClicked();
                }
            }
        });
    }

    /**
     * Handles case when view size is zero at initial video playback.
     */
    private void waitForLayout() {
        if (layoutPending) {
            return;
        }
        layoutPending = true;
        // Runs adjustVideoSize after the next layout pass. layoutPending is cleared only after
        // that call returns, so a nested waitForLayout from it returns early, and a size that is
        // still zero waits for the next trigger, such as play, onPrepared or a configuration
        // change.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                adjustVideoSize();
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                layoutPending = false;
            }
        });
    }

    /**
     * Fits the video inside the view while keeping its aspect ratio. Example: view 1080x1920,
     * video 1280x720 gives scale = min(0.84375, 2.667) = 0.84375, so the texture becomes 1080x607,
     * centred.
     */
    private void adjustVideoSize() {
        int videoWidth = 0;
        int videoHeight = 0;
        if (player != null) {
            videoWidth = player.getVideoWidth();
            videoHeight = player.getVideoHeight();
        }
        // Before preparation the player reports zero video sizes, so this branch also runs when
        // there is no video yet.
        if (getHeight() == 0 || getWidth() == 0 || videoHeight == 0 || videoWidth == 0) {
            // view size is zero at first call.
            waitForLayout();
        } else {
            float scale = Math.min((float) getWidth() / videoWidth, (float) getHeight() / videoHeight);
            if (scale == 0) {
                return;
            }

            LayoutParams layoutParams = (LayoutParams) textureView.getLayoutParams();
            layoutParams.width = (int) (videoWidth * scale);
            layoutParams.height = (int) (videoHeight * scale);

            textureView.setLayoutParams(layoutParams);
            // The control layer gets the fitted bounds and the overlay alpha so it can align with
            // the video area.
            controlLayer.setVideoLayout(layoutParams, settings.getOverlayAlpha());
        }
    }

    /**
     * Per frame it allocates bitmaps if needed, copies the current texture into frameBitmap, blurs
     * that bitmap in place and redraws the cover. An exception during the blur skips the redraw
     * for that frame.
     */
    private synchronized void renderBlur() {
        if (!settings.isBlurEnabled()) {
            return;
        }

        synchronized (this) {
            ensureBitmaps();

            // getBitmap(Bitmap) scales the texture content to fit the bitmap's size.
            if (textureView != null && frameBitmap != null && !frameBitmap.isRecycled()) {
                textureView.getBitmap(frameBitmap);
            }

            try {
                applyBlur();
            } catch (Exception ex) {
                return;
            }
        }

        invalidateView();
    }

    /**
     * Allocates once, at the video's size: two ARGB_8888 bitmaps of 1280 x 720 x 4 = 3,686,400
     * bytes each for a 720p clip. createBitmap throws IllegalArgumentException on a zero size; the
     * return then leaves frameBitmap null, so the next frame tries again.
     */
    private void ensureBitmaps() {
        if (frameBitmap == null){
            int videoWidth = player.getVideoWidth();
            int videoHeight = player.getVideoHeight();

            try {
                frameBitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
            } catch (IllegalArgumentException e) {
                return;
            }
            blurBitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
            if (coverImage != null) {
                // The cover shares this bitmap object, so blurring it in place and invalidating
                // the cover is enough to show the result.
                coverImage.setImageBitmap(frameBitmap);
            }
        }
    }

    private void invalidateView() {
        if (coverImage != null) {
            coverImage.invalidate();
        }
    }

    /**
     * The first call creates the RenderScript context, both allocations and the script; later
     * calls reuse them. Each call copies frameBitmap in, blurs into the output allocation and
     * copies the result back over frameBitmap.
     */
    private void applyBlur() {

        if (renderScript == null) {
            renderScript = RenderScript.create(getContext());
            inputAllocation = Allocation.createFromBitmap(renderScript, frameBitmap);
            outputAllocation = Allocation.createFromBitmap(renderScript, blurBitmap);
            // U8_4 matches ARGB_8888's four bytes per pixel; setRadius accepts only values above 0
            // and up to 25 and throws otherwise, which renderBlur catches.
            blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            if (blurScript != null) {
                if (settings != null) {
                    blurScript.setRadius(settings.getBlurRadius());
                }
                if (inputAllocation != null) {
                    blurScript.setInput(inputAllocation);
                }
            }
        }

        if (inputAllocation != null) {
            inputAllocation.copyFrom(frameBitmap);
        }

        if (outputAllocation != null && blurScript != null && frameBitmap != null) {
            blurScript.forEach(outputAllocation);
            outputAllocation.copyTo(frameBitmap);
        }
    }

    private void requestAudioFocus() {
        if (audioManager != null) {
            // The focus is transient and for the music stream; focus changes then arrive in
            // audioFocusListener.
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    private void abandonAudioFocus() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    /**
     * The spinner shows at once and is hidden in onPrepared. Each call creates a new player.
     * "auto" starts muted only when the ringer volume is 0, and any other mode leaves volume and
     * the player's volume as they are.
     */
    public void setMediaData(String uri) throws IOException {
        progressBar.setVisibility(View.VISIBLE);
        player = new MediaPlayer();

        switch (settings.getAudioMode()) {
            case "on":
                if (controlLayer != null) {
                    controlLayer.showUnmuted();
                }
                volume =1f;
                player.setVolume(1, 1);
                break;
            case "auto":
                // Start muted when the ringer volume is off
                if (audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0) {
                    if (controlLayer != null) {
                        controlLayer.showMuted();
                    }
                    volume =0;
                    player.setVolume(0, 0);
                }else{
                    if (controlLayer != null) {
                        controlLayer.showUnmuted();
                    }
                    volume = 1f;
                    player.setVolume(1, 1);
                }
                break;
            case "muted":
                if (controlLayer != null) {
                    controlLayer.showMuted();
                }
                volume = 0;
                player.setVolume(0, 0);
                break;
            default:
                break;
        }

        // May throw IOException to the caller, after the spinner has already been shown.
        player.setDataSource(uri);

        // Preparation sizes the video and shows controls and the close button; it does not start
        // playback, even with autoplay on, so play must still be called.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                adjustVideoSize();
                if (progressBar != null) {
                    progressBar.setVisibility(GONE);
                }
                prepared = true;
                if (settings.isAutoplay()) {
                    controlLayer.showPlayingControls();
                } else {
                    controlLayer.showIdleControls();
                }
                if(closeButton != null) {
                    closeButton.setVisibility(VISIBLE);
                }
                if (videoListener != null) {
                    videoListener.videoPrepared();
                }
            }
        });

        // Returning false makes MediaPlayer also call the completion listener, so an error also
        // shows the end frame and reports videoCompleted.
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (videoListener != null) {
                    videoListener.videoError();
                }
                return false;
            }
        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (controlLayer != null) {
                    // getBitmap() returns a new bitmap of the last frame, or null when the surface
                    // is not available.
                    Bitmap videoFrame = (textureView != null) ? textureView.getBitmap() : null;
                    controlLayer.showEndFrame(videoFrame, (placeholderBitmap != null && !placeholderBitmap.isRecycled()) ? placeholderBitmap : null, backgroundColor);
                }
                if (videoListener != null) {
                    videoListener.videoCompleted();
                }
                abandonAudioFocus();
                // Ended: the replay control's play() starts it again; a window focus change does not.
                playing = false;
                active = false;
            }
        });

        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int progress) {
                // progress is a percentage, so the end is reported when buffering first reaches
                // 100.
                if (!bufferingEnded && progress == 100 && videoInfoListener != null) {
                    videoInfoListener.videoBufferEnd();
                    bufferingEnded = true;
                    bufferingStarted = false;
                }
            }
        });

        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The player is detached before the old surface is released, so it never draws
                // into a released surface.
                player.setSurface(null);
                // The surface of an earlier texture is released before it is replaced.
                if (videoSurface != null) videoSurface.release();
                videoSurface = new Surface(surface);
                player.setSurface(videoSurface);
                // Resumes playback that was requested while no surface existed.
                if (active) {
                    play();
                }

                // The overlay style is reapplied each time a surface becomes available.
                if (settings.isBlurEnabled()) {
                    overlayView.setAlpha(settings.getOverlayAlpha());
                } else {
                    overlayView.setBackgroundColor(backgroundColor);
                    overlayView.setAlpha(1f);
                }
            }

            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                // The surface is rebound only while playback is active.
                if (player != null && active) {
                    player.setSurface(null);
                    if (videoSurface != null) videoSurface.release();
                    videoSurface = new Surface(surface);
                    player.setSurface(videoSurface);
                }
            }

            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                if (active) {
                    pause();
                }
                // Returning true lets the TextureView release the SurfaceTexture.
                return true;
            }

            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // Runs the blur on every frame update when blur is enabled.
                if (settings.isBlurEnabled())
                renderBlur();
            }
        });

        // Returns at once; onPrepared or onError fires later on the looper of the thread that
        // created the player.
        player.prepareAsync();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a change such as rotation, the video is resized on the next layout pass.
        waitForLayout();
    }

    /**
     * After this the view cannot be reused, because nothing recreates the nulled children or the
     * handler.
     */
    public void release() {
        controlLayer.release();
        // Must run before handler and player are nulled, because it removes the progress callbacks
        // and stops the player.
        stopPlayback();
        progressRunnable = null;
        handler = null;
        if (player != null) {
            player.release();
        }
        player = null;
        videoListener = null;
        removeAllViews();
        textureView = null;
        coverImage = null;
        if (frameBitmap != null && !frameBitmap.isRecycled()) {
            frameBitmap.recycle();
        }
        frameBitmap = null;

        if (blurBitmap != null && !blurBitmap.isRecycled()) {
            blurBitmap.recycle();
        }
        blurBitmap = null;

        if (renderScript != null) {
            renderScript.destroy();
        }
        renderScript = null;
        if (inputAllocation != null) {
            inputAllocation.destroy();
        }
        inputAllocation = null;
        if (outputAllocation != null) {
            outputAllocation.destroy();
        }
        outputAllocation = null;
        if (blurScript != null) {
            blurScript.destroy();
        }
        closeButton = null;
        blurScript = null;
        progressBar = null;
        overlayView = null;
        clickMask = null;
        audioManager = null;
    }

    /**
     * Requests audio focus only when audible. Because the early return handles playing == true,
     * videoPlay always receives false. Setting active even when there is no player lets a later
     * surface arrival start playback.
     */
    public void play() {
        if (playing) {
            return;
        }
        if (this.volume > 0) {
            requestAudioFocus();
        }
        controlLayer.showPlayingControls();
        adjustVideoSize();
        active = true;

        if (player != null) {
            player.start();
            startProgressUpdates();
            if (!bufferingStarted && videoInfoListener != null) {
                videoInfoListener.videoBufferStart();
                bufferingStarted = true;
                bufferingEnded = false;
            }
        }
        if (paused) {
            if (videoListener != null) {
                videoListener.videoResumed();
            }
        } else if (videoListener != null) {
            videoListener.videoPlay(playing);
        }
        paused = false;
        playing = true;
    }

    public boolean isPaused() {
        return this.paused;
    }

    /**
     * Exceptions from stop are only logged. The active, playing and paused flags are left
     * unchanged.
     */
    public void stopPlayback() {
        if (prepared && player != null) {
            try {
                player.stop();
            } catch (Exception ex) {
                    MNGDebugLog.d("MNGBlurVideoView", "Exception" + ex.getMessage());
            }

        }
        stopProgressUpdates();
        abandonAudioFocus();
    }

    /**
     * Leaves active set and reports videoPaused on every call, even when already paused.
     */
    public void pause() {
        paused = true;
        playing = false;
        if (player != null) {
            player.pause();
        }
        if (videoListener != null) {
            videoListener.videoPaused();
        }
        stopProgressUpdates();
    }

    public int getMediaProgress() {
        if (player != null) {
            return player.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Returns -1 when there is no player, while getMediaProgress returns 0 in that case.
     */
    public int getMediaDuration() {
        if (player != null) {
            return player.getDuration();
        }
        return -1;
    }

    public void seekTo(int position) {
        if (player != null) {
            player.seekTo(position);
        }
    }

    public float getMediaVolume() {
        return volume;
    }

    /**
     * Returns null when no settings were given.
     */
    public Boolean getAutoplay(){
        if(settings != null){
            return settings.isAutoplay();
        }
        return null;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void setConfiguration(MNGVastConfiguration configuration, VastListener listener) {
        controlLayer.setConfiguration(configuration, listener);
    }

    /**
     * Uses the same setter that setupControlLayer used to attach the listener that drives the
     * player.
     */
    public void setControlListener(ControlLayer.EventListener listener) {
        controlLayer.setEventListener(listener);
    }

    public MNGCompanionAdConfiguration getCompanionConfig() {
        return controlLayer.getCompanionConfig();
    }

    /**
     * Used only for the end frame shown at completion.
     */
    public void setCoverPlaceholder(Bitmap bitmap) {
        placeholderBitmap = bitmap;
    }

    public void setVideoInfoListener(VideoInfoListener infoListener) {
        this.videoInfoListener = infoListener;
    }

    /**
     * Playback and click events from this view; videoProgress receives the position in
     * milliseconds every 50 ms while playing.
     */
    public interface VideoListener {

        void videoError();

        void videoPlay(boolean played);

        void videoPaused();

        void videoResumed();

        void videoCompleted();

        void videoClicked();

        void videoPrepared();

        void videoProgress(int progress);

    }

    /**
     * Buffering start and end, and volume changes from the mute controls and from audio focus.
     */
    public interface VideoInfoListener {

        void videoBufferStart();

        void videoBufferEnd();

        void volumeChange(float volume);
    }
}
