/*
 * Each instance is a mutable set of fields filled through setters and read back through getters.
 * JSON arrays pass through toStringArray, so every array field is a never-null String array.
 * Tracking goes through callUrls, which queues one task per non-empty URL on a single shared
 * daemon thread; each task opens the URL with HttpConnector, reads only the status, closes the
 * body and disconnects. Impression tracking is guarded by a synchronized flag so it fires once per
 * instance, while click tracking fires on every call. getBackground turns the stored colour string
 * into a colour int, with fallbacks.
 */
package com.soltebex.sdk.perf.request;

import android.graphics.Color;

import com.soltebex.sdk.perf.bidding.BluestackBiddingResponse;
import com.soltebex.sdk.perf.util.AdFormat;
import com.soltebex.sdk.perf.util.AdType;
import com.soltebex.sdk.perf.util.ClickType;
import com.soltebex.sdk.perf.util.ClosePosition;
import com.soltebex.sdk.perf.util.HttpConnector;
import com.soltebex.sdk.perf.video.util.MNGVideoSettings;
import com.soltebex.sdk.perf.viewability.MAdvertiseViewability.MAdvertiseViewabilitySettings;
import com.soltebex.util.MNGDebugLog;

import org.json.JSONArray;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One ad as the ad server answered it (see AdResponseRequest), with the calls that report its
 * impression and its clicks to the server.
 */
public class MNGRequestAdResponse {

    private static final String TAG = "MNGRequestAdResponse";

    /**
     * Background colour used when the response's colour is missing or cannot be parsed.
     */
    private static final int DEFAULT_BACKGROUND = Color.BLACK;

    /**
     * Tracking GETs run one after the other on this thread, off the caller's thread.
     */
    private static final ExecutorService sTrackingExecutor = Executors.newSingleThreadExecutor(runnable -> {
        // The factory names the thread and makes it a daemon, so queued tracking tasks never keep
        // the JVM from exiting. Having one thread means requests run one at a time, in queue
        // order.
        Thread thread = new Thread(runnable, "MNGTracking");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Stored from the constructor and never reassigned.
     */
    private final MNGRequestBuilder mRequestBuilder;

    private String mTitle;
    private String mDescription;
    private String mCategory;
    private String mPrice;
    private String mCTAText;
    private String mIconURL;
    /**
     * Array fields start empty rather than null, and every array setter goes through
     * toStringArray. Getters therefore never return null, and callers can loop over them without a
     * null check.
     */
    private String[] mScreenshotURLs = new String[0];
    private String[] mVideoURLs = new String[0];
    private int mUserRatingCount;
    private double mAverageUserRating;
    private int mAutoplay;
    private MNGVideoSettings mVideoSettings;

    private AdFormat mFormat;
    private boolean mVast;
    private ClickType mClicktype;
    private AdType mType;

    private String mTemplate;
    private int mAdId;
    private String mPublisherId;
    private String mUrlClick;
    private String mContentUrl;
    private String mContent;
    /**
     * Requested by callAdImpressionUrl, at most once per instance.
     */
    private String[] mUrlImpressions = new String[0];
    /**
     * Not requested by this class; ImpressionWebView builds a page from these entries.
     */
    private String[] mScriptImpressions = new String[0];
    /**
     * Requested after mUrlClick on every callClickTrackers call, with no once-only guard.
     */
    private String[] mClickTrackers = new String[0];

    private String mBackground;
    private boolean mMraid;
    private int mAutoclose;
    /**
     * Starts as TOP_RIGHT, but setClosePosition stores whatever it is given, including null.
     * DeviceInfo.getCloseButtonLayoutParams turns a null back into TOP_RIGHT.
     */
    private ClosePosition mClosePosition = ClosePosition.TOP_RIGHT;
    private int mCloseAppearanceDelay;
    private int mDuration;
    private int mRefresh;

    private String mAdChoiceImageUrl;
    private String mAdChoiceUrl;
    /**
     * Same default and same null rule as mClosePosition.
     */
    private ClosePosition mAdChoicePosition = ClosePosition.TOP_RIGHT;
    private int mPreferredHeight;
    private int mPreferredWidth;

    private String mBaseUrl;
    private String mCloseImageUrl;
    private String mOMScriptUrl;
    private String mOmVerificationScriptUrl;
    private String mOMVendorKey;
    private String mOMVerificationParams;
    private String[] mVastUrls = new String[0];

    private BluestackBiddingResponse mBluestackBiddingResponse;
    /**
     * Null until set; BaseAdView then builds its viewability timer with null settings.
     */
    private MAdvertiseViewabilitySettings mViewabilitySettings;
    private String mViewabilityUrl;
    /**
     * Seconds after which the viewability timer reports even if the view was not seen; 0 means
     * no limit.
     */
    private int mMaxViewabilityTime = 0;

    /**
     * Set once the impression URLs have been called, so they are called once per ad.
     */
    private boolean mImpressionCalled = false;

    /**
     * Only the builder is set here. Every other field keeps its default until its setter runs, so
     * a fresh response has empty arrays, null strings and zeros.
     */
    public MNGRequestAdResponse(MNGRequestBuilder builder) {
        this.mRequestBuilder = builder;
    }

    /**
     * Calls every impression URL once, on a background thread. Later calls do nothing.
     */
    public synchronized void callAdImpressionUrl() {
        // Because the method is synchronized, the check and the set happen as one step. If two
        // threads call at once, one queues the URLs and the other finds the flag true and returns.
        if (mImpressionCalled) {
            return;
        }
        // The flag is set before the tasks are queued, so it records only that sending was
        // attempted. A request that later fails is logged and never sent again from here.
        mImpressionCalled = true;
        callUrls(mUrlImpressions);
    }

    /**
     * Calls the click URL and every click tracker, on a background thread.
     */
    public void callClickTrackers() {
        // The click URL is added first and the trackers after it, so on the single tracking thread
        // it is requested before them. A null or empty mUrlClick is still added, but callUrls
        // skips it.
        List<String> urls = new ArrayList<>();
        urls.add(mUrlClick);
        for (String tracker : mClickTrackers) {
            urls.add(tracker);
        }
        // Copies the list into an array so callUrls takes the same type from both callers.
        callUrls(urls.toArray(new String[0]));
    }

    /**
     * GETs each non-empty URL and ignores the answer; a failure is only logged.
     */
    private static void callUrls(final String[] urls) {
        // Each URL becomes its own task, so one failing request does not stop the others. The
        // method returns as soon as the tasks are queued, without waiting for any answer.
        for (final String url : urls) {
            if (url == null || url.isEmpty()) {
                continue;
            }
            sTrackingExecutor.execute(() -> {
                HttpURLConnection connection = null;
                try {
                    connection = HttpConnector.openConnection(url);
                    // getResponseCode sends the request and reads the status. For 4xx and 5xx
                    // statuses the body sits on the error stream, which is why the stream is
                    // chosen by status.
                    int status = connection.getResponseCode();
                    InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    // getErrorStream can give null when the server sent no error body, hence the
                    // check.
                    if (body != null) {
                        body.close();
                    }
                    // Example: a tracker that answers 204 logs "tracking 204" followed by its URL.
                    MNGDebugLog.d(TAG, "tracking " + status + " " + url);
                } catch (Exception e) {
                    MNGDebugLog.d(TAG, "tracking failed " + url + ": " + e.getMessage());
                } finally {
                    // connection stays null when openConnection threw, so disconnect is called
                    // only on a connection that was opened.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            });
        }
    }

    /**
     * The strings of a JSON array, skipping nulls; an absent array gives an empty one.
     */
    private static String[] toStringArray(JSONArray array) {
        if (array == null) {
            return new String[0];
        }
        List<String> values = new ArrayList<>();
        // isNull drops JSON null entries, and optString turns any other value into text. For
        // example, ["a", null, 5] gives {"a", "5"}.
        for (int i = 0; i < array.length(); i++) {
            if (!array.isNull(i)) {
                values.add(array.optString(i));
            }
        }
        return values.toArray(new String[0]);
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String category) {
        this.mCategory = category;
    }

    public String getPrice() {
        return mPrice;
    }

    public void setPrice(String price) {
        this.mPrice = price;
    }

    public String getCTAText() {
        return mCTAText;
    }

    public void setCTAText(String ctaText) {
        this.mCTAText = ctaText;
    }

    public String getIconURL() {
        return mIconURL;
    }

    public void setIconURL(String iconURL) {
        this.mIconURL = iconURL;
    }

    /**
     * Never null; empty when the response has no screenshot.
     */
    public String[] getScreenshotURLs() {
        return mScreenshotURLs;
    }

    public void setScreenshotURLs(JSONArray screenshotURLs) {
        this.mScreenshotURLs = toStringArray(screenshotURLs);
    }

    /**
     * Never null; empty when the response has no video.
     */
    public String[] getVideoURLs() {
        return mVideoURLs;
    }

    public void setVideoURLs(JSONArray videoURLs) {
        this.mVideoURLs = toStringArray(videoURLs);
    }

    /**
     * Counts entries, not URLs as written: a JSON array [null] gives length 0 and so false.
     */
    public boolean isVideoAd() {
        return mVideoURLs.length > 0;
    }

    public void setUserRatingCount(int userRatingCount) {
        this.mUserRatingCount = userRatingCount;
    }

    public double getAverageUserRating() {
        return mAverageUserRating;
    }

    public void setAverageUserRating(double averageUserRating) {
        this.mAverageUserRating = averageUserRating;
    }

    /**
     * 1 when the video starts by itself.
     */
    public int getAutoplay() {
        return mAutoplay;
    }

    public void setAutoplay(int autoplay) {
        this.mAutoplay = autoplay;
    }

    public MNGVideoSettings getVideoSettings() {
        return mVideoSettings;
    }

    public void setVideoSettings(MNGVideoSettings videoSettings) {
        this.mVideoSettings = videoSettings;
    }

    public AdFormat getFormat() {
        return mFormat;
    }

    public void setFormat(AdFormat format) {
        this.mFormat = format;
    }

    public void setVast(boolean vast) {
        this.mVast = vast;
    }

    public void setClicktype(ClickType clicktype) {
        this.mClicktype = clicktype;
    }

    public AdType getType() {
        return mType;
    }

    public void setType(AdType type) {
        this.mType = type;
    }

    public void setTemplate(String template) {
        this.mTemplate = template;
    }

    public int getAdId() {
        return mAdId;
    }

    public void setAdId(int adId) {
        this.mAdId = adId;
    }

    public void setPublisherId(String publisherId) {
        this.mPublisherId = publisherId;
    }

    public String getUrlClick() {
        return mUrlClick;
    }

    /**
     * The URL is kept as given.
     */
    public void setUrlClick(String urlClick, MNGRequestBuilder builder) {
        this.mUrlClick = urlClick;
    }

    public String getContentUrl() {
        return mContentUrl;
    }

    public void setContentUrl(String contentUrl, MNGRequestBuilder builder) {
        this.mContentUrl = contentUrl;
    }

    public void setContent(String content, MNGRequestBuilder builder) {
        this.mContent = content;
    }

    public void setUrlImpressions(JSONArray urlImpressions, MNGRequestBuilder builder) {
        this.mUrlImpressions = toStringArray(urlImpressions);
    }

    /**
     * Never null.
     */
    public String[] getScriptImpressions() {
        return mScriptImpressions;
    }

    public void setScriptImpressions(JSONArray scriptImpressions) {
        this.mScriptImpressions = toStringArray(scriptImpressions);
    }

    public void setClickTrackers(JSONArray clickTrackers) {
        this.mClickTrackers = toStringArray(clickTrackers);
    }

    /**
     * The background as a colour int ("#RRGGBB", "#AARRGGBB", a colour name, or the same without
     * "#"); black when missing or not a colour.
     */
    public int getBackground() {
        // A null, blank or whitespace-only string takes the default without any parse attempt.
        if (mBackground == null || mBackground.trim().isEmpty()) {
            return DEFAULT_BACKGROUND;
        }
        String value = mBackground.trim();
        try {
            // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" and known colour names such as
            // "red"; anything else throws IllegalArgumentException.
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            try {
                // The second try adds "#". For example, "ff0000" fails the first parse as an
                // unknown name and then parses as "#ff0000" to opaque red. "zz" fails both tries
                // and gives black.
                return Color.parseColor("#" + value);
            } catch (IllegalArgumentException ignored) {
                return DEFAULT_BACKGROUND;
            }
        }
    }

    public void setBackground(String background) {
        this.mBackground = background;
    }

    public void setMraid(boolean mraid) {
        this.mMraid = mraid;
    }

    public void setAutoclose(int autoclose) {
        this.mAutoclose = autoclose;
    }

    /**
     * May return null after setClosePosition(null).
     */
    public ClosePosition getClosePosition() {
        return mClosePosition;
    }

    public void setClosePosition(ClosePosition closePosition) {
        this.mClosePosition = closePosition;
    }

    public void setCloseAppearanceDelay(int closeAppearanceDelay) {
        this.mCloseAppearanceDelay = closeAppearanceDelay;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    public void setRefresh(int refresh) {
        this.mRefresh = refresh;
    }

    public String getAdChoiceImageUrl() {
        return mAdChoiceImageUrl;
    }

    public void setAdChoiceImageUrl(String adChoiceImageUrl) {
        this.mAdChoiceImageUrl = adChoiceImageUrl;
    }

    public String getAdChoiceUrl() {
        return mAdChoiceUrl;
    }

    public void setAdChoiceUrl(String adChoiceUrl) {
        this.mAdChoiceUrl = adChoiceUrl;
    }

    /**
     * May return null after setAdChoicePosition(null).
     */
    public ClosePosition getAdChoicePosition() {
        return mAdChoicePosition;
    }

    public void setAdChoicePosition(ClosePosition adChoicePosition) {
        this.mAdChoicePosition = adChoicePosition;
    }

    public int getPreferredHeight() {
        return mPreferredHeight;
    }

    public void setPreferredHeight(int preferredHeight) {
        this.mPreferredHeight = preferredHeight;
    }

    public int getPreferredWidth() {
        return mPreferredWidth;
    }

    public void setPreferredWidth(int preferredWidth) {
        this.mPreferredWidth = preferredWidth;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.mBaseUrl = baseUrl;
    }

    public String getCloseImageUrl() {
        return mCloseImageUrl;
    }

    public void setCloseImageUrl(String closeImageUrl) {
        this.mCloseImageUrl = closeImageUrl;
    }

    public void setOMScriptUrl(String omScriptUrl) {
        this.mOMScriptUrl = omScriptUrl;
    }

    public void setOmVerificationScriptUrl(String omVerificationScriptUrl) {
        this.mOmVerificationScriptUrl = omVerificationScriptUrl;
    }

    public void setOMVendorKey(String omVendorKey) {
        this.mOMVendorKey = omVendorKey;
    }

    public void setOMVerificationParams(String omVerificationParams) {
        this.mOMVerificationParams = omVerificationParams;
    }

    public void setVastUrls(JSONArray vastUrls) {
        this.mVastUrls = toStringArray(vastUrls);
    }

    public void setBluestackBiddingResponse(BluestackBiddingResponse bluestackBiddingResponse) {
        this.mBluestackBiddingResponse = bluestackBiddingResponse;
    }

    /**
     * Null until setViewabilitySettings is called.
     */
    public MAdvertiseViewabilitySettings getViewabilitySettings() {
        return mViewabilitySettings;
    }

    public void setViewabilitySettings(MAdvertiseViewabilitySettings viewabilitySettings) {
        this.mViewabilitySettings = viewabilitySettings;
    }

    public void setViewabilityUrl(String viewabilityUrl) {
        this.mViewabilityUrl = viewabilityUrl;
    }

    /**
     * Returns the stored value as is, which is 0 unless setMaxViewabilityTime was called.
     */
    public int getMaxViewabilityTime() {
        return mMaxViewabilityTime;
    }

    public void setMaxViewabilityTime(int maxViewabilityTime) {
        this.mMaxViewabilityTime = maxViewabilityTime;
    }
}
