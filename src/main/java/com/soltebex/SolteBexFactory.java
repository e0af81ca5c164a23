/*
 * Coordinates ad requests for one placement at a time. Static state holds the app id, the
 * dispatcher configuration parsed into one AdConfig per placement, and the initialization flags
 * shared by all instances. initialize reuses a cached dispatcher JSON from shared preferences
 * while it is valid and fetches a new one otherwise; it then parses the placements and initializes
 * the adapters the configuration lists. Each request method checks for duplicates and busy state,
 * calls initializeRequest, then tries the placement's ad servers in priority order 1, 2, 3 through
 * selectNextAdapter until one adapter accepts. Adapter callbacks return here, try the next
 * priority on failure, and post the final result to the app listener on the main looper.
 */
package com.soltebex;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.zalnelia.bluestack.ConfigHolder;
import com.zalnelia.bluestack.error.AdError;
import com.zalnelia.bluestack.error.AdapterNotFoundError;
import com.zalnelia.bluestack.error.AlreadyShownRewardedError;
import com.zalnelia.bluestack.error.BlockedByGDPRError;
import com.zalnelia.bluestack.error.BusyFactoryError;
import com.zalnelia.bluestack.error.InternetError;
import com.zalnelia.bluestack.error.LastIdError;
import com.zalnelia.bluestack.error.NoAdError;
import com.zalnelia.bluestack.error.NotShownInterstitialError;
import com.zalnelia.bluestack.error.RequestCappedError;
import com.zalnelia.bluestack.error.SDKUninitializedError;
import com.zalnelia.bluestack.error.TimeOutError;
import com.zalnelia.bluestack.error.WrongPlacementIdError;
import com.soltebex.config.BlueStackConfig;
import com.soltebex.config.ConfigFactory;
import com.soltebex.global.MNGConstants;
import com.soltebex.initialization.AdaptersInitializer;
import com.soltebex.listener.BluestackThumbnailListener;
import com.soltebex.listener.MAdvertiseRewardedVideoListener;
import com.soltebex.listener.SolteBexSDKFactoryListener;
import com.soltebex.listener.MNGBannerListener;
import com.soltebex.listener.MNGClickListener;
import com.soltebex.listener.MNGInfeedListener;
import com.soltebex.listener.MNGInterstitialListener;
import com.soltebex.listener.MNGNativeCollectionListener;
import com.soltebex.listener.MNGNativeListener;
import com.soltebex.listener.MNGRefreshListener;
import com.soltebex.mediation.AdapterFactory;
import com.soltebex.mediation.AppsFireAdapter;
import com.soltebex.mediation.MNGMngPerfAdapter;
import com.soltebex.models.MAdvertiseVideoReward;
import com.soltebex.sdk.perf.viewability.ViewabilityManager;
import com.soltebex.tasks.UrlRequestTask;
import com.soltebex.trackings.TrackingsManager;
import com.soltebex.util.AdConfig;
import com.soltebex.util.AdRequestReport;
import com.soltebex.util.AdStackEntry;
import com.soltebex.util.CappingInfo;
import com.soltebex.util.CappingManager;
import com.soltebex.util.DebugReportSender;
import com.soltebex.util.EventTracker;
import com.soltebex.util.HandlerProvider;
import com.soltebex.util.HttpResponse;
import com.soltebex.util.InterstitialGuard;
import com.soltebex.util.InterstitialManager;
import com.soltebex.util.MAdvertiseInfeedFrame;
import com.soltebex.util.SolteBexType;
import com.soltebex.util.MNGDebugLog;
import com.soltebex.util.MNGFrame;
import com.soltebex.util.MNGPreference;
import com.soltebex.util.MNGServer;
import com.soltebex.util.MNGSharedPreferences;
import com.soltebex.util.MNGUtils;
import com.soltebex.util.RewardedVideoManager;
import com.soltebex.util.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main class for all ads controller.
 * It can create banner, interstitial, native.
 */
public class SolteBexFactory extends AdFactoryBase implements MNGBannerListener, MNGInterstitialListener, MNGNativeListener,
        MNGNativeCollectionListener, MNGClickListener, MNGInfeedListener,
        MNGRefreshListener, MAdvertiseRewardedVideoListener, BluestackThumbnailListener {

    /**
     * Hashmap holding ad servers for each placement id
     */
    private static HashMap<String, AdConfig> sPlacementsAdServers = new HashMap<>();
    /**
     * Application ID given to initialize
     */
    private static String sAppId;
    /**
     * Will be set to true once the SDK is successfully initialized
     */
    private static boolean sIsInitialized = false;
    /**
     * Initialize callback gets called only once
     */
    private static boolean sIsInitializeCallbackEnabled = false;
    /**
     * MNG AdSDK delegate
     * Its callbacks are invoked on the main thread
     */
    private static SolteBexSDKFactoryListener sSolteBexSDKFactoryListener;
    /**
     * Shared across all instances: incremented when a request hands off to an adapter, decremented
     * in onDidLoad, onDidFail and releaseMemoryWhenBusy, so it counts requests in flight.
     */
    private static int sNumberOfRunningFactory = 0;
    /**
     * Context given to initialize
     */
    @Nullable
    private static Context sCallBackContext;
    /**
     * Log tag
     */
    private static final String TAG = SolteBexFactory.class.getSimpleName();
    /**
     * Targeting keys
     */
    public static final String INALL_HR_TARGETTING_KEY = "inall_hr";
    public static final String INALL_TARGETTING_KEY = "inall";
    /**
     * Running dispatcher fetch task
     */
    private static UrlRequestTask sDispatcherFetcher;
    /**
     * Ad servers of the current placement, keyed by priority as a decimal string ("1", "2", ...),
     * filled by selectAdServers; null when the placement id has no AdConfig, which makes
     * initializeRequest throw WrongPlacementIdError.
     */
    private HashMap<String, MNGServer> mAdServers;
    private String mPlacementId;
    private int mRefreshRate;
    private String mKeyWords;
    /**
     * Reset to 0 by initializeRequest; selectNextAdapter increments it before the lookup, so the
     * first server tried is priority 1, then 2, and so on.
     */
    private int mCurrentAdapterPriority;
    /**
     * Adapter of the running or last finished request; it is kept after a load so that
     * displayInterstitial, showThumbnail and the readiness checks can use it.
     */
    private SolteBexAdapter mCurrentAdapter;
    private MNGFrame mFrame;
    private MNGPreference mPreference;
    private boolean mAutoDisplay;
    /**
     * True while a request is running, set back to false in onDidLoad / onDidFail
     */
    private boolean mBusy = false;
    /**
     * When true, banner and infeed views are wrapped in an AdContainerView before they reach the
     * listener; setRefreshable changes it.
     */
    private boolean mRequestContainer = true;
    private MNGSharedPreferences mSharedPreferences;
    /**
     * Every listener callback is posted through this handler, so apps receive them on the main
     * looper whatever thread the adapter calls from.
     */
    private Handler mHandler;
    /**
     * Passed to every adapter constructor together with mTimeOut, so adapters schedule their own
     * per-adapter time outs on it.
     */
    private Handler mTimeoutHandler;
    /**
     * Schedules mTimeoutGlobalRunnable; once cancelTimeoutGlobal sets it to null, this instance
     * never arms a global time out again.
     */
    private Handler mTimeoutGlobalHandler;
    @Nullable
    private AdRequestReport mEvent;
    @Nullable
    private AdStackEntry mAdStackEntry;
    /**
     * Read from shared preferences in selectAdServers; gates all debug event, stack entry and
     * report work below.
     */
    private boolean mIsModeDebug = false;
    private boolean mWithOutCover = false;
    private @Nullable
    AdContainerView adContainerView;
    /**
     * True while this instance holds the running state of InterstitialGuard; releaseCallbacks
     * leaves the adapter alive while it is set.
     */
    private boolean mCurrentFactoryIsShowingInterstitial = false;
    private NativeCollectionAdapter mCollectionAdapter;
    private Context mContext;
    private String adapterName;
    /**
     * Placement id of an interstitial loaded without auto display; displayInterstitial and
     * isInterstitialReady compare it with the placement registered in InterstitialManager.
     */
    private String mLoadedInterstitialPlacementId = "";
    /**
     * Plain text log of the request built in debug mode and sent by DebugReportSender after a
     * load.
     */
    private String mRequestDetails = "";
    /**
     * Each mLastPlacementId* field pairs with the mReq* flag of the same ad type: a second request
     * for the same placement while the flag is set throws LastIdError instead of starting again.
     */
    private String mLastPlacementIdBanner = "";
    private String mLastPlacementIdInter = "";
    private String mLastPlacementIdVideo = "";
    private String mLastPlacementIdInfeed = "";
    private String mLastPlacementIdThumbnail = "";
    private String mLastPlacementIdNative = "";
    /**
     * Set when an interstitial request has failed, so a late interstitialDidLoad for that request
     * is dropped.
     */
    private boolean mFailInter = false;
    private boolean mReqBanner = false;
    private boolean mReqInter = false;
    private boolean mReqVideo = false;
    private boolean mReqNative = false;
    private boolean mReqInfeed = false;
    private boolean mReqThumbnail = false;
    /**
     * Thumbnail size and placement values are stored so retries in reCreateThumbnail use the same
     * values as the first attempt.
     */
    private int mMaxWidth;
    private int mMaxHeight;
    private int mGravity;
    private int mLeftRight;
    private int mTopBottom;
    /**
     * Cancelled and cleared by cancelTimeoutGlobal
     */
    private Runnable mTimeoutGlobalRunnable;
    /**
     * Server of the most recently selected adapter; trackFailure reads its name and priority.
     */
    private MNGServer currentMNGServer;
    /**
     * Remembered by toggleRefresh and applied to every AdContainerView created afterwards.
     */
    private boolean mIsBannerRefreshEnabled = true;

    /**
     * Initialize MNGAdFactory with the Application Context
     * to be able to load ads
     *
     * @param context The Application Context
     */
    public SolteBexFactory(Context context) {
        // The Context is kept for the lifetime of the factory and used for preferences, handlers,
        // adapters and network checks.
        super(context);
        this.mContext = context;

        // Only logs; construction continues, and later requests fail in initializeRequest with
        // SDKUninitializedError while the SDK is not initialized.
        if (sAppId == null) {
            Log.e(TAG, "You must call SolteBexFactory.initialize(YOUR_APP_ID)");
        }

        mSharedPreferences = new MNGSharedPreferences(mContext);
        // All three handlers run on the context's main looper, so posted callbacks, adapter time
        // outs and the global time out are serialized on one thread.
        mHandler = new Handler(mContext.getMainLooper());
        mTimeoutHandler = new Handler(mContext.getMainLooper());
        mTimeoutGlobalHandler = new Handler(mContext.getMainLooper());
        // mTimeOut (ms) is handed to each adapter; mTimeOutGlobal (ms) bounds a whole request
        // across all adapters, and setTimeOutGlobal can raise it.
        mTimeOut = 1000;
        mTimeOutGlobal = 3000;
        mCurrentAdapterPriority = 0;
    }

    /**
     * Same as initialize, except that true is passed on to ViewabilityManager.initialize as the
     * isCordova flag.
     */
    public static void initializeForCordova(Context context, String appId) {
        initialize(context, appId, true);
    }

    /**
     * Initialize MNGAdSDK with the given App Id
     *
     * @param context Application context
     * @param appId   App Id
     */
    public static void initialize(Context context, String appId) {
        initialize(context, appId, false);
    }

    /**
     * Initialize MNGAdSDK with the given App Id
     *
     * @param context Application context
     */
    private static void initialize(Context context, String appId, boolean isCordova) {
        // trim() makes a blank id such as "  " count as empty; the listener is called directly on
        // the calling thread here, and the callback-enabled flag is not touched.
        if (appId == null || appId.trim().isEmpty()) {
            MNGDebugLog.e(TAG, "App id cannot be null or empty");
            if (sSolteBexSDKFactoryListener != null) {
                sSolteBexSDKFactoryListener.onSolteBexSDKFactoryDidFailInitialization(new Exception("App id cannot be null or empty"));
            }
            return;
        }

        // Enabling the callback flag means exactly the next posted success or failure report
        // reaches the listener; both report methods clear it after running.
        sAppId = appId;
        sCallBackContext = context;
        sIsInitializeCallbackEnabled = true;
        TrackingsManager.getInstance().clearHandlers();
        ViewabilityManager.getInstance().initialize(context, isCordova);
        MNGSharedPreferences preferences = MNGSharedPreferences.newInstance(context);
        String dispatcherJSON = preferences.getDispatcher();
        Date expiresDate = MNGUtils.getDate(preferences.getExpiresDate());
        Date currentDate = MNGUtils.getCurrentDate();

        // Initialized only when the cached configuration is valid, a dispatcher JSON is stored,
        // and it was stored for this same app id; switching to another app id yields false and
        // drops the cache below.
        sIsInitialized = !PlacementUtils.isCacheInvalid(preferences) && dispatcherJSON != null && preferences.getAppId() != null &&
                preferences.getAppId().equals(sAppId);

        // A cached configuration is used only when it is valid and its expiry date lies strictly
        // after now; the cached path reports success right away and initializes adapters from the
        // stored JSON, but sPlacementsAdServers is not rebuilt here, and setPlacementId fills it
        // per placement from stored placement JSON.
        if (!sIsInitialized || expiresDate == null || currentDate == null || !expiresDate.after(currentDate)) {
            clearCachedDispatcher(preferences);
        } else {
            onSolteBexSDKFactoryDidInitialized(context);
            PlacementUtils.syncPreferences(context, preferences);
            initializeAdapters(context, dispatcherJSON);
        }

        // In the valid-cache case none of the staleness conditions hold, so no request is made;
        // otherwise a fetch replaces the cached configuration.
        fetchDispatcherIfCacheStale(preferences, expiresDate, currentDate, dispatcherJSON, context);
    }

    /**
     * Clearing both values makes the next initialize treat the cache as absent and expired.
     */
    private static void clearCachedDispatcher(MNGSharedPreferences preferences) {
        preferences.setExpiresDate(null);
        preferences.setDispatcher(null);
    }

    /**
     * Section : Dispatcher
     */
    public static boolean isInitialized() {
        return sIsInitialized;
    }

    /**
     * Set an interface to be notified when the SDK is initialized.
     *
     * @param listener SolteBexSDKFactoryListener instance
     */
    public static void setSolteBexSDKFactoryListener(SolteBexSDKFactoryListener listener) {
        sSolteBexSDKFactoryListener = listener;
    }

    /**
     * Get active MNGAdFactory instances
     *
     * @return Active MNGAdFactory instances
     */
    public static int getNumberOfRunningFactory() {
        return sNumberOfRunningFactory;
    }

    /**
     * Initialize Adapters Specified in the dispatcher
     *
     * @param dispatcher input dispatcher json
     */
    private static void initializeAdapters(Context context, String dispatcher) {
        // The parsed configuration is published through ConfigHolder even when null;
        // selectNextAdapter reads its schain from there, and only a non-null one starts adapter
        // initialization.
        BlueStackConfig config = ConfigFactory.INSTANCE.parse(dispatcher);
        ConfigHolder.INSTANCE.setConfig(config);
        if (config != null) {
            AdaptersInitializer.getInstance().initializeAdapters(context, config.getAdapterInitConfigs(), sSolteBexSDKFactoryListener);
        }
    }

    /**
     * Fetches when the stored app id is missing or differs, a date is missing, now is past the
     * expiry, the cache is marked invalid, or no dispatcher JSON is stored.
     */
    private static void fetchDispatcherIfCacheStale(MNGSharedPreferences preferences, Date expiresDate, Date currentDate, String dispatcherJSON, Context context) {
        if (preferences.getAppId() == null || !preferences.getAppId().equals(sAppId) || expiresDate == null ||
                currentDate == null || currentDate.after(expiresDate)
                || PlacementUtils.isCacheInvalid(preferences) || dispatcherJSON == null) {
            fetchDispatcher(context, preferences);
        }
    }

    /**
     * Send a request to dispatcher.
     *
     * @param context Application context
     */
    private static void fetchDispatcher(Context context, MNGSharedPreferences preferences) {
        // Reports failure through the posted listener path instead of starting a request without
        // an app id.
        if (sAppId == null || sAppId.trim().isEmpty()) {
            dispatcherDidFail(new Exception("App id cannot be null or empty"));
            return;
        }

        // At most one fetch is tracked: a still-running fetch is reset and the reference dropped
        // before a new one is created; exceptions while cancelling are ignored so the new fetch
        // still starts.
        try {
            UrlRequestTask fetcher = sDispatcherFetcher;
            if (fetcher != null) {
                if (!fetcher.isFinished()) {
                    sDispatcherFetcher.reset();
                }
                sDispatcherFetcher = null;
            }
        } catch (Exception ignored) {
        }
        // The stored expiry and dispatcher JSON are passed along with the app id when the task is
        // created.
        sDispatcherFetcher = UrlRequestTask.create(context, sAppId, preferences.getExpiresDate(), preferences.getDispatcher());
        sDispatcherFetcher.execute(new UrlRequestTask.ResponseListener() {

            @Override
            public void onResponse(HttpResponse response, String appId) {
                // Preferences and context captured from fetchDispatcher are reused for parsing,
                // and appId is the id the request was made for.
                onDispatcherFetchSucceededTask(response, appId, preferences, context);
            }

            @Override
            public void onError(Exception exception) {
                // Any transport error ends initialization with a failure report whose message
                // includes the original exception.
                dispatcherDidFail(new Exception("Server error: " + exception));
            }
        });
    }

    /**
     * Parse the response from dispatcher
     *
     * @param httpResponse dispatcher response
     * @param appID        app id the request was made for
     */
    private static void onDispatcherFetchSucceededTask(HttpResponse httpResponse, String appID, MNGSharedPreferences preferences, Context context) {

        // Parsing, storing and listener notification all happen in one try block; a JSONException
        // anywhere in the new configuration reports "Server error" through dispatcherDidFail.
        try {
            MNGDebugLog.d(TAG, "Dispatcher request succeeded for app id : " + appID);
            String responseBody;
            String oldConfig = preferences.getDispatcher();
            // An empty or missing body falls back to the cached JSON; for example, an empty
            // response with a cached dispatcher re-stores the old configuration and only updates
            // the expiry from the response header.
            if (httpResponse.getResponseBody() == null || httpResponse.getResponseBody().isEmpty()) {
                responseBody = oldConfig;
            } else {
                responseBody = httpResponse.getResponseBody();
            }
            JSONObject jsonObject = new JSONObject(responseBody);
            // Every placement of the old configuration is removed from preferences before the new
            // ones are written, so a placement dropped by the server does not remain stored;
            // errors in the old JSON are only printed.
            if (oldConfig != null && !oldConfig.isEmpty()) {
                try {
                    JSONObject oldObject = new JSONObject(oldConfig);
                    JSONArray oldPlacements = oldObject.getJSONArray("placements");
                    for (int i = 0; i < oldPlacements.length(); i++) {
                        JSONObject plc = oldPlacements.getJSONObject(i);
                        preferences.removePlacement(plc.getString("id"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The raw JSON is stored together with the header-derived expiry, which initialize and
            // fetchDispatcherIfExpired compare against the current date.
            preferences.setDispatcher(responseBody);
            preferences.setExpiresDate(httpResponse.getHeaderValue());
            preferences.setSDKVersion("5.0.1");

            // Each placement is also stored under its own id, which loadStoredPlacementConfig
            // reads back when the in-memory map lacks an entry.
            JSONArray placements = jsonObject.getJSONArray("placements");
            for (int i = 0; i < placements.length(); i++) {
                JSONObject plc = placements.getJSONObject(i);
                preferences.setPlacement(plc.getString("id"), plc.toString());
            }

            String appId = sAppId;
            if (appId != null) {
                preferences.setAppId(appId);
            }
            // optString returns "" for a missing key, so inall is enabled only when the value is
            // exactly "1".
            preferences.setInAll(jsonObject.optString("inall").equals("1"));

            preferences.setGDPRUid(jsonObject.optString("gdpr_uid"));
            // Only the exact value "0" turns debug mode, debug events and tracking consent off; a
            // missing "debug" key gives "" and turns them on.
            if (jsonObject.optString("debug").equals("0")) {
                preferences.setDebugMode(false);
                MNGDebugLog.setDebugEvent(false);
                TrackingsManager.getInstance().setConsent(false);
            } else {
                preferences.setDebugMode(true);
                MNGDebugLog.setDebugEvent(true);
                TrackingsManager.getInstance().setConsent(true);
            }

            // The success report is posted to the main looper, while the placement map is replaced
            // on the current thread; initPlacements builds a fresh map, so entries added earlier
            // by loadStoredPlacementConfig are dropped.
            dispatcherDidLoad(context);
            sPlacementsAdServers = initPlacements(jsonObject);
            PlacementUtils.syncPreferences(context, preferences);
            initializeAdapters(context, responseBody);
        } catch (JSONException e) {
            dispatcherDidFail(new Exception("Server error"));
        }
    }

    /**
     * Parse Dispatcher JSON response into placements
     *
     * @return A new placements HashMap
     */
    private static HashMap<String, AdConfig> initPlacements(JSONObject dispatcher) throws JSONException {

        // getString on the "placements" array returns its JSON text, which is parsed again into a
        // new array.
        HashMap<String, AdConfig> placementAdConfig = new HashMap<>();
        JSONArray placements = new JSONArray(dispatcher.getString("placements"));
        for (int i = 0; i < placements.length(); i++) {
            JSONObject placement = placements.getJSONObject(i);
            HashMap<String, MNGServer> adServers = new HashMap<>();

            // id, capping, capping-shift, refresh-rate and keywords are required: a missing one
            // throws JSONException and aborts the whole parse; capping-period and
            // capping-period-delay default to 0 when absent.
            String name = placement.getString("id");
            int capping = placement.getInt("capping");
            int cappingShift = placement.getInt("capping-shift");
            int cappingPeriod = placement.optInt("capping-period");
            int cappingPeriodDelay = placement.optInt("capping-period-delay");
            int refreshRate = placement.getInt("refresh-rate");
            String keywords = placement.getString("keywords");
            if (placement.has("adservers")) {
                JSONObject obj = placement.getJSONObject("adservers");

                // Servers are keyed by the priority returned from parseServer as a string, so a
                // server with priority 2 is stored under "2"; two servers with the same priority
                // leave only the later one.
                for (int j = 0; j < obj.names().length(); j++) {
                    String key = (String) obj.names().get(j);
                    Pair<Integer, MNGServer> server = PlacementUtils.parseServer(key, obj.getJSONObject(key));
                    adServers.put(String.valueOf(server.first), server.second);
                }
            }

            // Negative capping, capping shift and capping period are clamped to 0 (for example
            // capping -1 becomes 0); capping period delay and refresh rate are stored as given.
            placementAdConfig.put(name, new AdConfig(capping < 0 ? 0 : capping,
                    cappingShift < 0 ? 0 : cappingShift,
                    cappingPeriod < 0 ? 0 : cappingPeriod,
                    cappingPeriodDelay,
                    refreshRate,
                    keywords,
                    adServers));
        }

        return placementAdConfig;
    }

    /**
     * Broadcast dispatcher response to listener
     */
    private static void dispatcherDidLoad(Context context) {
        // The fetcher reference is cleared on the main looper, so a finished task is not reset by
        // the next fetchDispatcher call.
        new Handler(Looper.getMainLooper()).post(() -> sDispatcherFetcher = null);
        onSolteBexSDKFactoryDidInitialized(context);
    }

    /**
     * Broadcast exception to listener
     */
    private static void dispatcherDidFail(Exception e) {
        new Handler(Looper.getMainLooper()).post(() -> sDispatcherFetcher = null);
        onSolteBexSDKFactoryDidFail(e);
    }

    /**
     * The report is posted to the main looper through HandlerProvider and delivered only if no
     * success or failure has been delivered since initialize enabled the flag.
     */
    private static void onSolteBexSDKFactoryDidFail(Exception e) {
        Handler handler = HandlerProvider.getHandler(Looper.getMainLooper());

        handler.post(() -> {
            // only one of the initialization callbacks is ever triggered
            if (sSolteBexSDKFactoryListener != null && sIsInitializeCallbackEnabled) {
                sSolteBexSDKFactoryListener.onSolteBexSDKFactoryDidFailInitialization(e);
            }
            sIsInitializeCallbackEnabled = false;
        });
    }

    /**
     * sIsInitialized becomes true only when this posted runnable runs, after tracking state has
     * been loaded from preferences; a later successful fetch after a cached start finds the
     * callback flag already cleared and only refreshes tracking and the flag.
     */
    private static void onSolteBexSDKFactoryDidInitialized(Context context) {
        Handler handler = HandlerProvider.getHandler(Looper.getMainLooper());
        handler.post(() -> {
            TrackingsManager.getInstance().loadFromPreferences(context);
            sIsInitialized = true;
            if (sSolteBexSDKFactoryListener != null && sIsInitializeCallbackEnabled) {
                sSolteBexSDKFactoryListener.onSolteBexSDKFactoryDidFinishInitializing();
            }
            sIsInitializeCallbackEnabled = false;
        });
    }

    /**
     * Section Create
     */
    private boolean reCreateThumbnail() {

        SolteBexType type = SolteBexType.SolteBexTypeThumbnail;
        do {
            mCurrentAdapter = selectNextAdapter(type);
            if (mCurrentAdapter == null) {
                return false;
            }
            mCurrentAdapter.setRequestType(type);
            mCurrentAdapter.setThumbnailListener(this);
            mCurrentAdapter.setClickListener(this);
            mCurrentAdapter.setDebugMode(MNGConstants.DEBUG_MODE || mIsModeDebug);
            loadStarted(mCurrentAdapter);
        }
        while (!mCurrentAdapter.createThumbnail(mPreference, mMaxWidth, mMaxHeight, mGravity, mLeftRight, mTopBottom));
        return true;
    }

    /**
     * A counted error ends the running request through onDidFail; the request flag is cleared when
     * the error is counted or no request is running, so a LastIdError thrown while a request for
     * the same placement is pending keeps that request's flag set.
     */
    private void onThumbnailError(AdError e) {
        boolean counted = isCounted(e);
        if (counted || !mBusy) mReqThumbnail = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (counted) onDidFail();
                if (mThumbnailListener != null) {
                    mThumbnailListener.thumbnailDidFail(e);
                }
            }
        });
    }

    /**
     * Create banner.
     * Tries the next adapters until one accepts the request.
     *
     * @return false when no adapter is left
     */
    private boolean reCreateBanner(MNGFrame frame, MNGPreference preference) {

        // Same retry loop as reCreateThumbnail, with banner listener and the given frame and
        // preference passed to each adapter.
        SolteBexType type = SolteBexType.SolteBexTypeBanner;
        do {
            mCurrentAdapter = selectNextAdapter(type);
            if (mCurrentAdapter == null) {
                return false;
            }
            mCurrentAdapter.setRequestType(type);
            mCurrentAdapter.setBannerListener(this);
            mCurrentAdapter.setClickListener(this);
            mCurrentAdapter.setDebugMode(MNGConstants.DEBUG_MODE || mIsModeDebug);
            loadStarted(mCurrentAdapter);
        }
        while (!mCurrentAdapter.createBanner(frame, preference));
        return true;
    }

    /**
     * Same counting rules as onThumbnailError; the listener receives the original AdError,
     * including the "Time Out" error from the global time out.
     */
    private void onBannerError(AdError e) {
        boolean counted = isCounted(e);
        if (counted || !mBusy) mReqBanner = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (counted) onDidFail();
                if (mBannerListener != null) {
                    mBannerListener.bannerDidFail(e);
                }
            }
        });
    }

    /**
     * Create interstitial.
     * Tries the next adapters until one accepts the request.
     *
     * @return false when no adapter is left
     */
    private boolean reCreateInterstitial(MNGPreference preference, boolean autoDisplay) {

        // Same retry loop as the other types; autoDisplay is passed on to each adapter's
        // createInterstitial.
        SolteBexType type = SolteBexType.SolteBexTypeInterstitial;

        do {
            mCurrentAdapter = selectNextAdapter(type);
            if (mCurrentAdapter == null) {
                return false;
            }
            mCurrentAdapter.setRequestType(type);
            mCurrentAdapter.setInterstitialListener(this);
            mCurrentAdapter.setClickListener(this);
            mCurrentAdapter.setDebugMode(MNGConstants.DEBUG_MODE || mIsModeDebug);
            loadStarted(mCurrentAdapter);
        }
        while (!mCurrentAdapter.createInterstitial(preference, autoDisplay));
        return true;
    }

    /**
     * Besides clearing the request flag, a counted or idle failure sets mFailInter so a late
     * interstitialDidLoad for this request is ignored.
     */
    private void onInterstitialError(AdError e) {
        boolean counted = isCounted(e);
        if (counted || !mBusy) {
            mReqInter = false;
            mFailInter = true;
        }
        mHandler.post(() -> {
            if (counted) onDidFail();
            notifyInterstitialFailed(e);
        });
    }

    /**
     * Used for the global time out and for a failed automatic display: it ends the request
     * unconditionally, releases the interstitial guard and reports NotShownInterstitialError.
     */
    private void onDidFailInterstitial() {
        mFailInter = true;
        onDidFail();
        InterstitialGuard.getInstance().setRunning(false);
        mCurrentFactoryIsShowingInterstitial = false;
        notifyInterstitialFailed(new NotShownInterstitialError());
    }

    private void notifyInterstitialFailed(Exception e) {
        if (mInterstitialListener != null) {
            mInterstitialListener.interstitialDidFail(e);
        }
    }

    /**
     * Reports a load without any network request when InterstitialManager already holds a loaded
     * interstitial for this placement; storing the placement id lets displayInterstitial match it
     * afterwards.
     */
    private void interstitialAlreadyLoaded() {
        mReqInter = false;
        mLoadedInterstitialPlacementId = mPlacementId;
        mHandler.post(() -> {
            if (mInterstitialListener != null) {
                mInterstitialListener.interstitialDidLoad();
            }
        });
    }

    /**
     * Same retry loop as the other types, without a click listener; clicks reach the app through
     * onRewardedVideoClicked instead.
     */
    private boolean reCreateRewardedVideo(MNGPreference preference) {

        SolteBexType type = SolteBexType.SolteBexTypeVideo;
        do {
            mCurrentAdapter = selectNextAdapter(type);
            if (mCurrentAdapter == null) {
                return false;
            }
            mCurrentAdapter.setRequestType(type);
            mCurrentAdapter.setRewardedVideoListener(this);
            mCurrentAdapter.setDebugMode(MNGConstants.DEBUG_MODE || mIsModeDebug);
            loadStarted(mCurrentAdapter);
        }
        while (!mCurrentAdapter.createRewardedVideo(preference));
        return true;
    }

    /**
     * Same counting rules as onThumbnailError, forwarded to the rewarded video listener.
     */
    private void onRewardedVideoError(AdError e) {
        boolean counted = isCounted(e);
        if (counted || !mBusy) mReqVideo = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (counted) onDidFail();
                if (mRewardedVideoListener != null) {
                    mRewardedVideoListener.onRewardedVideoError(e);
                }
            }
        });
    }

    /**
     * Reports a load immediately when RewardedVideoManager already holds a loaded video for this
     * placement.
     */
    private void rewardedVideoAlreadyLoaded() {
        mReqVideo = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRewardedVideoListener != null) {
                    mRewardedVideoListener.onRewardedVideoLoaded();
                }
            }
        });
    }

    /**
     * Create native.
     * Tries the next adapters until one accepts the request.
     *
     * @return false when no adapter is left
     */
    private boolean reCreateNative(MNGPreference preference, boolean withOutCover) {

        // Stored so a retry from nativeObjectDidFail asks the next adapter for the same cover
        // setting.
        mWithOutCover = withOutCover;

        SolteBexType type = SolteBexType.SolteBexTypeNative;
        do {
            mCurrentAdapter = selectNextAdapter(type);
            if (mCurrentAdapter == null) {
                return false;
            }
            mCurrentAdapter.setRequestType(type);
            mCurrentAdapter.setNativeListener(this);
            mCurrentAdapter.setClickListener(this);
            mCurrentAdapter.setDebugMode(MNGConstants.DEBUG_MODE || mIsModeDebug);
            loadStarted(mCurrentAdapter);
        }
        while (!mCurrentAdapter.createNative(preference, withOutCover));
        return true;
    }

    /**
     * Same counting rules as onThumbnailError, forwarded to the native listener.
     */
    private void onNativeError(AdError e) {
        boolean counted = isCounted(e);
        if (counted || !mBusy) mReqNative = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (counted) onDidFail();
                if (mNativeListener != null) {
                    mNativeListener.nativeObjectDidFail(e);
                }
            }
        });
    }

    /**
     * Unlike the other error paths, no request flag is cleared here because collection requests do
     * not use the last-placement check.
     */
    private void onNativeCollectionError(AdError e) {
        boolean counted = isCounted(e);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (counted) onDidFail();
                if (mNativeCollectionListener != null) {
                    mNativeCollectionListener.nativeAdCollectionDidFail(e);
                }
            }
        });
    }

    /**
     * The collection adapter is released and dropped before each new collection request and on
     * releaseMemory.
     */
    private void releaseCollection() {
        if (mCollectionAdapter != null) {
            mCollectionAdapter.releaseMemory();
            mCollectionAdapter = null;
        }
    }

    /**
     * Create infeed.
     *
     * @return false when no adapter is left
     */
    private boolean reCreateInfeed(MAdvertiseInfeedFrame frame, MNGPreference preference) {

        // Same retry loop as the other types, passing the infeed frame and preference to each
        // adapter.
        SolteBexType type = SolteBexType.SolteBexTypeInfeed;
        do {
            mCurrentAdapter = selectNextAdapter(type);
            if (mCurrentAdapter == null) {
                return false;
            }
            mCurrentAdapter.setRequestType(type);
            mCurrentAdapter.setInfeedListener(this);
            mCurrentAdapter.setClickListener(this);
            mCurrentAdapter.setDebugMode(MNGConstants.DEBUG_MODE || mIsModeDebug);
            loadStarted(mCurrentAdapter);
        }
        while (!mCurrentAdapter.createInfeed(frame, preference));
        return true;
    }

    /**
     * Same counting rules as onThumbnailError, forwarded to the infeed listener.
     */
    private void onInfeedError(AdError e) {
        boolean counted = isCounted(e);
        if (counted || !mBusy) mReqInfeed = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (counted) onDidFail();
                if (mInfeedListener != null) {
                    mInfeedListener.infeedDidFail(e);
                }

            }
        });
    }

    /**
     * Check if SDK is initialized and ready to issue requests
     *
     * @throws SDKUninitializedError
     * @throws BusyFactoryError
     * @throws WrongPlacementIdError
     * @throws RequestCappedError
     * @throws InternetError
     */
    private void initializeRequest(String method, MNGPreference preference) throws BusyFactoryError, InternetError, RequestCappedError, SDKUninitializedError, WrongPlacementIdError {
        // Checks run in a fixed order: uninitialized SDK first, then a missing placement id, then
        // a busy factory; for example a busy factory with no placement id reports
        // WrongPlacementIdError. mBusy is not set here; callers set it after an adapter accepts.
        if (!sIsInitialized || sPlacementsAdServers == null || mBusy || mPlacementId == null) {
            if (!sIsInitialized || sPlacementsAdServers == null) {
                throw new SDKUninitializedError();
            } else if (mPlacementId == null) {
                throw new WrongPlacementIdError();
            } else {
                throw new BusyFactoryError();
            }
        }

        // Each request starts from priority 0 with fresh details, re-reads the placement's servers
        // and opens a debug event before the remaining checks so their end status can be recorded.
        mRequestDetails = "";
        mCurrentAdapterPriority = 0;
        selectAdServers();
        initializeMNGEvent(method, preference);

        // Offline ends the event with status "5", an unknown placement with "2", and a capped
        // placement with "3"; the capping message is used when present, otherwise an empty
        // message.
        if (!MNGUtils.isOnline(mContext)) {
            eventEnd("5");
            throw new InternetError();
        } else if (mAdServers == null) {
            eventEnd("2");
            throw new WrongPlacementIdError();
        } else {
            AdConfig adConfig = sPlacementsAdServers.get(mPlacementId);
            if (CappingManager.getInstance(mSharedPreferences).isCapped(mPlacementId, adConfig)) {
                eventEnd("3");
                CappingInfo cappingInfo = CappingManager.getInstance(mSharedPreferences).getCappingInfo(mPlacementId, adConfig);
                if (cappingInfo.getMessage() != null) {
                    throw new RequestCappedError(cappingInfo.getMessage());
                } else {
                    throw new RequestCappedError("");
                }
            }
        }
    }

    /**
     * Refresh rate, keywords, servers and the stored debug mode come from the placement's
     * AdConfig; any missing level leaves mAdServers null.
     */
    private void selectAdServers() {
        if (sPlacementsAdServers != null) {
            AdConfig adConfig = sPlacementsAdServers.get(mPlacementId);
            if (adConfig != null) {
                mRefreshRate = adConfig.getRefreshRate();
                mKeyWords = adConfig.getKeywords();
                mAdServers = adConfig.getServers();
                mIsModeDebug = new MNGSharedPreferences(mContext).getDebugMode();
            } else {
                mAdServers = null;
            }
        } else {
            mAdServers = null;
        }
    }

    /**
     * Ends the debug stack entry and event, cancels the pending global time out, releases the busy
     * state, then records a result of 1 in analytics for the server at the current priority and
     * sends the debug report when debug mode and a preference are set.
     */
    private void onDidLoad() {

        stackEnd(null);
        eventEnd("1");

        stopTimeoutGlobal();
        sNumberOfRunningFactory--;
        mBusy = false;

        if (mPlacementId != null && mContext != null){
            MNGServer mngServer = getMNGServer(mPlacementId, mCurrentAdapterPriority);
            if (mngServer != null) {
                AnalyticsTracker.getInstance().trackRequest(
                        mContext, mPlacementId, mngServer.getServerName(), mCurrentAdapterPriority, 1);
            }
            if (mSharedPreferences != null && mIsModeDebug && mPreference != null) {
                DebugReportSender.getInstance(mContext).send(mPlacementId, mPreference, mRequestDetails, mFrame);
            }
        }
    }

    /**
     * True for a request that was counted and is running, as when the global time out fires. A
     * request refused before it started (no SDK, no placement id, busy, same placement pending)
     * leaves the running request, its count and its flags as they are.
     */
    private boolean isCounted(AdError e) {
        return mBusy && !(e instanceof SDKUninitializedError || e instanceof WrongPlacementIdError
                || e instanceof BusyFactoryError || e instanceof LastIdError);
    }

    /**
     * The failure counterpart of onDidLoad: it stops the global time out, ends the debug event
     * with "-1", decrements the running count and clears mBusy.
     */
    private void onDidFail() {
        stopTimeoutGlobal();
        eventEnd("-1");
        sNumberOfRunningFactory--;
        mBusy = false;
    }

    /**
     * Records the adapter's own time out on the debug stack entry and reports the start for the
     * server at the current priority.
     */
    private void loadStarted(SolteBexAdapter adapter) {
        stackStart(String.valueOf(adapter.getTimeOut()));
        MNGServer mngServer = getMNGServer(mPlacementId, mCurrentAdapterPriority);
        if (mngServer != null) {
            AnalyticsTracker.getInstance().trackStart(mPlacementId, mngServer.getServerName(), mCurrentAdapterPriority);
        }
    }

    /**
     * Start event
     */
    private void initializeMNGEvent(String method, MNGPreference preference) {
        // Only built in debug mode with a known placement; the current capping count is read from
        // CappingManager and stored with the placement's capping limit in the report.
        if (mIsModeDebug && mPlacementId != null && sPlacementsAdServers != null && mContext != null) {
            AdConfig adConfig = sPlacementsAdServers.get(mPlacementId);
            if (adConfig != null && mSharedPreferences != null) {
                int cappingCurrent = 0;
                if (CappingManager.getInstance(mSharedPreferences).getCappingInfo(mPlacementId, adConfig) != null) {
                    cappingCurrent = CappingManager.getInstance(mSharedPreferences).getCappingInfo(mPlacementId, adConfig)
                            .getCurrent();
                }
                mEvent = new AdRequestReport(mContext, mPlacementId, method,
                        cappingCurrent, adConfig.getCapping(), preference);
            }
            mRequestDetails += "methode : " + method + "\n\n";

        }
    }

    /**
     * Start stack entry
     */
    private void stackStart(String timeOut) {
        // Only the adapter time out is recorded here; the entry itself is created in
        // initializeMNGStack.
        if (mIsModeDebug && mAdStackEntry != null) {
            mAdStackEntry.setTimeout(timeOut);
        }
    }

    /**
     * End stack entry
     */
    private void stackEnd(Exception e) {
        // Creates an entry for the current priority when none exists, then maps the outcome to a
        // status: null for success, TimeoutException, AdapterNotFoundError, BlockedByGDPRError,
        // and any other failure; without an entry only the text details are appended.
        if (mIsModeDebug) {
            if (mAdStackEntry == null) {
                initializeMNGStack(mAdServers.get(String.valueOf(mCurrentAdapterPriority)));
            }

            if (mAdStackEntry != null) {
                if (e == null) {
                    mAdStackEntry.setStatus("1");
                    mRequestDetails += "success\n";
                } else if (e instanceof TimeoutException) {
                    mAdStackEntry.setStatus("3");
                    mRequestDetails += "fail time out\n";
                } else if (e instanceof AdapterNotFoundError) {
                    mAdStackEntry.setStatus("7");
                } else if (e instanceof BlockedByGDPRError) {
                    mAdStackEntry.setStatus("10");
                } else {
                    mAdStackEntry.setStatus("2");
                    mRequestDetails += "noAd\n";
                }
            } else {
                fillRequestDetails(e);
            }
        }
    }

    /**
     * Appends the same outcome text as stackEnd for the cases where no stack entry could be
     * created.
     */
    private void fillRequestDetails(Exception e) {
        if (e == null) {
            mRequestDetails += "success\n";
        } else if (e instanceof TimeoutException) {
            mRequestDetails += "fail time out\n";
        } else {
            mRequestDetails += "noAd\n";
        }
    }

    /**
     * Sets a process-wide flag; every adapter receives it OR'd with the instance's own debug mode,
     * and it also switches tracking consent.
     */
    public static void setDebugModeEnabled(boolean mode) {
        MNGConstants.DEBUG_MODE = mode;
        TrackingsManager.getInstance().setConsent(mode);
    }

    /**
     * Runs only when no app id is set yet and the SDK already reports initialized; the app id
     * extracted from the placement id is stored in memory and in preferences, and an empty
     * extraction only logs the expected format.
     */
    private void setAppIdFromPlacementId(String placementId) {
        if (sAppId == null) {
            if (isInitialized()) {
                if (!PlacementUtils.extractAppId(placementId).isEmpty()) {
                    sAppId = PlacementUtils.extractAppId(placementId);
                    new MNGSharedPreferences(mContext).setAppId(sAppId);
                } else {
                    Log.e(TAG, "You must put you placementId in this format : /YOUR_APP_ID/PLACEMENT_ID");
                }
            } else {
                Log.e(TAG, "You must call SolteBexFactory.initialize(YOUR_APP_ID)");
            }
        }
    }

    /**
     * A missing or past expiry triggers a new dispatcher fetch; if the placement is capped the
     * event is ended with "3" and the capping error is built and caught here, so setPlacementId
     * continues without being told.
     */
    private void fetchDispatcherIfExpired() {
        Date date = MNGUtils.getDate(mSharedPreferences.getExpiresDate());
        Date currentDate = MNGUtils.getCurrentDate();
        if (date == null || currentDate == null || currentDate.after(date)) {
            fetchDispatcher(mContext, mSharedPreferences);
            AdConfig adConfig = sPlacementsAdServers.get(mPlacementId);
            if (adConfig != null && CappingManager.getInstance(mSharedPreferences).isCapped(mPlacementId, adConfig)) {
                CappingInfo cappingInfo = CappingManager.getInstance(mSharedPreferences).getCappingInfo(mPlacementId, adConfig);
                MNGDebugLog.d(TAG, "Your request has been capped _ current capping is :" + cappingInfo.getCurrent());
                eventEnd("3");
                try {
                    if (cappingInfo.getMessage() != null) {
                        throw new RequestCappedError(cappingInfo.getMessage());
                    } else {
                        throw new RequestCappedError("");
                    }
                } catch (RequestCappedError ignored) {
                }
            }
        }
    }

    /**
     * Rebuilds one AdConfig from the placement JSON stored by the last dispatcher fetch, with the
     * same clamping as initPlacements; a placement without "adservers" is not added, and any JSON
     * error leaves the placement absent so requests later fail with WrongPlacementIdError.
     */
    private void loadStoredPlacementConfig() {
        String placement = mSharedPreferences.getPlacement(mPlacementId);
        if (placement != null) {
            try {
                JSONObject obj = new JSONObject(placement);

                HashMap<String, MNGServer> adServers = new HashMap<>();

                int refreshRate = obj.getInt("refresh-rate");
                int capping = obj.getInt("capping");
                capping = capping < 0 ? 0 : capping;

                String name = obj.getString("id");

                int cappingShift = obj.getInt("capping-shift");
                cappingShift = cappingShift < 0 ? 0 : cappingShift;

                int cappingPeriod = obj.optInt("capping-period");
                cappingPeriod = cappingPeriod < 0 ? 0 : cappingPeriod;

                int cappingPeriodDelay = obj.optInt("capping-period-delay");

                String keywords = obj.getString("keywords");

                if (obj.has("adservers")) {
                    JSONObject adserversJsonObject = obj.getJSONObject("adservers");

                    for (int j = 0; j < adserversJsonObject.names().length(); j++) {
                        String key = (String) adserversJsonObject.names().get(j);
                        Pair<Integer, MNGServer> server = PlacementUtils.parseServer(key, adserversJsonObject.getJSONObject(key));
                        adServers.put(String.valueOf(server.first), server.second);
                    }
                    sPlacementsAdServers.put(name, new AdConfig(capping,
                            cappingShift,
                            cappingPeriod,
                            cappingPeriodDelay,
                            refreshRate,
                            keywords,
                            adServers));

                }

            } catch (JSONException ignored) {

            }
        }
    }

    /**
     * Get next Adapter in adapterStack to mCurrentAdapter.
     * Returns null when there is no more adapters to run or the adapter could not be created
     *
     * @return the next adapter
     */
    private SolteBexAdapter selectNextAdapter(SolteBexType type) {

        // The previous adapter is released before the priority is advanced, so every retry starts
        // from a fresh adapter (native keeps the previous reference until it is overwritten).
        releaseCurrentAdapter(type);
        mCurrentAdapterPriority++;

        if (mAdServers != null) {
            MNGServer server = mAdServers.get("" + mCurrentAdapterPriority);
            if (server != null) {
                // Default adapter returned for unknown adapter names; the switch replaces it for
                // every known name.
                SolteBexAdapter adapter = new SolteBexAdapter(mContext);
                currentMNGServer = server;
                adapterName = server.getAdapterName();
                initializeMNGStack(server);
                // The lists describe the reflective constructor: the server parameter's runtime
                // class, Context, Handler and int, with matching values; they are copied into
                // ArrayLists because the bidding branch replaces the first element.
                List<Class<?>> classes = new ArrayList<>(List.of(server.getParameter().getClass(), Context.class, Handler.class, int.class));
                List<Object> parameterList = new ArrayList<>(List.of(server.getParameter(), mContext, mTimeoutHandler, mTimeOut));

                // Matching is case-sensitive and exact; each known name loads its adapter class by
                // reflection through createAdapter, except the two adapters constructed directly.
                switch (adapterName) {
                    case "adMob":
                        MNGDebugLog.d(TAG, "MNGAdmob selected " + server);
                        adapter = createAdapter("com.zalnelia.bluestack.mediation.BlueStackAdMobAdapter", classes, parameterList);
                        break;

                    case "dfp":
                        MNGDebugLog.d(TAG, "MNGDFP selected " + server.toString());
                        adapter = createAdapter("com.zalnelia.bluestack.mediation.BlueStackDFPAdapter", classes, parameterList);
                        break;

                    case "smartAdServer":
                        MNGDebugLog.d(TAG, "MNGSmartAdServer selected " + server.toString());
                        adapter = createAdapter("com.zalnelia.bluestack.mediation.BlueStackSASAdapter", classes, parameterList);
                        break;

                    case "appsFire":
                        MNGDebugLog.d(TAG, "MNGAppsFire selected " + server.toString());
                        adapter = new AppsFireAdapter(server.getParameter(), mContext, mTimeoutHandler, mTimeOut);
                        break;

                    case "mngperf":
                        // A server without nested servers uses the built-in perf adapter; one with
                        // nested servers loads the bidding adapter, whose constructor takes the
                        // whole server in place of its parameter.
                        if (server.getMngServers() == null || server.getMngServers().isEmpty()) {
                            MNGDebugLog.d(TAG, "MNGMngperf selected " + server.toString());
                            adapter = new MNGMngPerfAdapter(server.getParameter(), mContext, mTimeoutHandler, mTimeOut);
                        } else {
                            MNGDebugLog.d(TAG, "Bluestack Bidding Adapter selected " + server.toString());
                            classes.set(0, server.getClass());
                            parameterList.set(0, server);
                            adapter = createAdapter("com.zalnelia.bluestack.mediation.BluestackBiddingAdapter", classes, parameterList);
                        }
                        break;

                    case "AdColony":
                        MNGDebugLog.d(TAG, "MAdvertiseAdColony selected " + server.toString());
                        adapter = createAdapter("com.zalnelia.bluestack.mediation.adcolony.MAdvertiseAdColonyAdapter", classes, parameterList);
                        break;

                    case "ogury":
                        MNGDebugLog.d(TAG, "MNGOgury selected " + server.toString());
                        adapter = createAdapter("com.zalnelia.bluestack.mediation.ogury.MNGOguryAdapter", classes, parameterList);
                        break;

                    default:
                        // the plain SolteBexAdapter created above is kept
                        stackEnd(new AdapterNotFoundError(server.getAdapterName()));
                        MNGDebugLog.d(TAG, "Adapter not found " + server.toString());
                }

                // The schain from the published configuration is given to every adapter created
                // while a configuration is present.
                ConfigHolder configHolder = ConfigHolder.INSTANCE;
                if (configHolder.getConfig() != null && adapter != null) {
                    adapter.setSchain(configHolder.getConfig().getSchain());
                }
                return adapter;
            } else {
                MNGDebugLog.d(TAG, "Current MNGServer mngServer is empty");
            }
        } else {
            MNGDebugLog.d(TAG, "Current HashMap<String, MNGServer> mAdServers is empty");
        }
        MNGDebugLog.d(TAG, "Current Adapter is empty");
        // Reached when the placement has no server at the next priority, which ends the retry
        // loops; the priority returns to 0.
        mCurrentAdapterPriority = 0;
        return null;
    }

    @Nullable
    private SolteBexAdapter createAdapter(@NotNull String className, @NotNull List<Class<?>> classes, @NotNull List<Object> objects) {
        try {
            return AdapterFactory.createAdapter(className, classes, objects);
        } catch (Exception e) {
            stackEnd(new AdapterNotFoundError(className));
            MNGDebugLog.d(TAG, className + " Exception " + e.toString());
        }
        return null;
    }

    /**
     * Release the container view for banner and infeed, and the current adapter except for native
     */
    private void releaseCurrentAdapter(SolteBexType type) {
        // Banner and infeed containers are released before a new adapter is chosen; native
        // requests leave the current adapter unreleased, and the caller then overwrites the
        // reference.
        if ((type == SolteBexType.SolteBexTypeBanner || type == SolteBexType.SolteBexTypeInfeed) && adContainerView != null) {
            adContainerView.release();
            adContainerView = null;
        }
        if (type != SolteBexType.SolteBexTypeNative && mCurrentAdapter != null) {
            mCurrentAdapter.releaseMemory();
            mCurrentAdapter = null;
        }
    }

    /**
     * Unconditional form used by the global time out and releaseCallbacks: it releases both the
     * container and the adapter for any ad type.
     */
    private void releaseCurrentAdapter() {
        if (adContainerView != null) {
            adContainerView.release();
            adContainerView = null;
        }
        if (mCurrentAdapter != null) {
            mCurrentAdapter.releaseMemory();
            mCurrentAdapter = null;
        }
    }

    /**
     * Create AdStackEntry
     *
     * @param mngServer server of the current adapter
     */
    private void initializeMNGStack(MNGServer mngServer) {
        // Adds one stack entry per adapter attempt, named after the server and its priority, and
        // appends the server name to the request details.
        if (mIsModeDebug) {
            mAdStackEntry = new AdStackEntry(mngServer.getServerName(), "" + mCurrentAdapterPriority);
            if (mEvent != null) {
                mEvent.addStack(mAdStackEntry);
            }
            mRequestDetails += mngServer.getServerName() + " - ";
        }
    }

    /**
     * Adds the frame size to the debug event
     *
     * @param w width
     * @param h height
     */
    private void addEventExtra(int w, int h) {
        // Both overloads add request details to the debug event only in debug mode and only once
        // initializeMNGEvent has created it.
        if (mIsModeDebug && mEvent != null) {
            mEvent.setFrame(w, h);
        }
    }

    private void addEventExtra(boolean autoDisplay) {
        if (mIsModeDebug && mEvent != null) {
            mEvent.setAutoDisplay(autoDisplay);
        }
    }

    /**
     * Sends the event with the given status; only in debug mode and only when an event exists.
     */
    private void eventEnd(String status) {
        if (mIsModeDebug && mEvent != null) {
            mEvent.setStatus(status);
            EventTracker.getInstance().startSending(mEvent, mContext);
        }
    }

    /**
     * Track failed load
     */
    private void loadEndWithException(@Nullable Exception e) {
        // A null exception records nothing.
        if (e != null){
            trackFailure(e);
        }
    }

    /**
     * Time outs are recorded with result 3 and other failures with 2, using the server's own
     * priority, not mCurrentAdapterPriority.
     */
    private void trackFailure(Exception e) {
        if (currentMNGServer != null) {
            if (e instanceof TimeoutException) {
                AnalyticsTracker.getInstance().trackRequest(
                        mContext, mPlacementId, currentMNGServer.getServerName(),
                        currentMNGServer.getPriority(), 3);
            } else {
                AnalyticsTracker.getInstance().trackRequest(
                        mContext, mPlacementId, currentMNGServer.getServerName(),
                        currentMNGServer.getPriority(), 2);
            }
        }
    }

    /**
     * Return MNGServer according to priority and placement id.
     *
     * @param placementId Placement ID
     * @param priority    Server priority
     * @return The corresponding MNGServer instance
     */
    @Nullable
    private MNGServer getMNGServer(String placementId, int priority) {
        // Looks up the server for a placement at a given priority; for example priority 2 reads
        // key "2", and a missing placement or priority gives null.
        MNGServer server = null;
        if (sPlacementsAdServers != null) {
            AdConfig adConfig = sPlacementsAdServers.get(placementId);
            if (adConfig != null && adConfig.getServers() != null) {
                server = adConfig.getServers().get(String.valueOf(priority));
            }
        }
        return server;
    }

    /**
     * Undoes the running state of a request cancelled by releaseMemory: busy flag, shared counter,
     * a debug cancellation report and, if this instance held it, the interstitial guard.
     */
    private void releaseMemoryWhenBusy() {
        if (isBusy()) {
            mBusy = false;
            sNumberOfRunningFactory--;
            if (mIsModeDebug) {
                Exception exception = new Exception("This operation has been canceled");
                loadEndWithException(exception);
                stackEnd(exception);
                EventTracker.getInstance().startSending(mEvent, mContext);
            }
            if (mCurrentFactoryIsShowingInterstitial) {
                InterstitialGuard.getInstance().setRunning(false);
                mCurrentFactoryIsShowingInterstitial = false;
            }
        }
    }

    /**
     * While this instance is showing an interstitial, the adapter and the pending posted callbacks
     * are left in place.
     */
    private void releaseCallbacks() {
        if (!mCurrentFactoryIsShowingInterstitial) {
            releaseCurrentAdapter();
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Removes the pending runnable and every other message on the handler, then drops both
     * references so no global time out can be scheduled again.
     */
    private void cancelTimeoutGlobal() {
        if (mTimeoutGlobalHandler != null) {
            mTimeoutGlobalHandler.removeCallbacks(mTimeoutGlobalRunnable);
            mTimeoutGlobalHandler.removeCallbacksAndMessages(null);
            mTimeoutGlobalHandler = null;
            mTimeoutGlobalRunnable = null;
        }
    }

    /**
     * Ends the global time out of the request that just ended; later requests arm it again.
     */
    private void stopTimeoutGlobal() {
        // Unlike cancelTimeoutGlobal, the handler is kept so the next request can arm a new global
        // time out.
        if (mTimeoutGlobalHandler != null && mTimeoutGlobalRunnable != null) {
            mTimeoutGlobalHandler.removeCallbacks(mTimeoutGlobalRunnable);
        }
    }

    private void initTimeoutGlobal(SolteBexType type) {
        // The runnable is replaced on every call. It is scheduled only while the handler still
        // exists, with a delay of mTimeOutGlobal ms (3000 by default).
        // The adapter still running is released first, so it cannot answer after the time out.
        this.mTimeoutGlobalRunnable = () -> {
            releaseCurrentAdapter();
            failOnGlobalTimeout(type);
        };
        if (mTimeoutGlobalHandler != null)
            mTimeoutGlobalHandler.postDelayed(mTimeoutGlobalRunnable, mTimeOutGlobal);
    }

    /**
     * Interstitials go through onDidFailInterstitial, which ends the request without the isCounted
     * check; the other types raise AdError("Time Out"), which isCounted accepts while the request
     * is busy.
     */
    private void failOnGlobalTimeout(SolteBexType type) {
        switch (type) {
            case SolteBexTypeBanner:
                onBannerError(new AdError("Time Out"));
                break;
            case SolteBexTypeInterstitial:
                onDidFailInterstitial();
                break;
            case SolteBexTypeVideo:
                onRewardedVideoError(new AdError("Time Out"));
                break;
            case SolteBexTypeNative:
                onNativeError(new AdError("Time Out"));
                break;
            case SolteBexTypeInfeed:
                onInfeedError(new AdError("Time Out"));
                break;
            case SolteBexTypeThumbnail:
                onThumbnailError(new AdError("Time Out"));
                break;
        }
    }

    @VisibleForTesting
    public static HashMap<String, AdConfig> getPlacementsAdServers() {
        return sPlacementsAdServers;
    }

    /**
     * Thumbnail
     */

    public void loadThumbnail() {
        // Thumbnail overloads default to no size, gravity BOTTOM_RIGHT and zero margins.
        this.createThumbnail(null, 0, 0, MNGPreference.BOTTOM_RIGHT, 0, 0);
    }

    public void loadThumbnail(MNGPreference preference) {
        this.createThumbnail(preference, 0, 0, MNGPreference.BOTTOM_RIGHT, 0, 0);
    }

    public void loadThumbnail(int maxWidth, int maxHeight) {
        this.createThumbnail(null, maxWidth, maxHeight, MNGPreference.BOTTOM_RIGHT, 0, 0);
    }

    public void loadThumbnail(MNGPreference preference, int maxWidth, int maxHeight) {
        this.createThumbnail(preference, maxWidth, maxHeight, MNGPreference.BOTTOM_RIGHT, 0, 0);
    }

    public void loadThumbnail(MNGPreference preference, int gravity, int leftRight, int topBottom) {
        this.createThumbnail(preference, 0, 0, gravity, leftRight, topBottom);
    }

    public void loadThumbnail(int gravity, int leftRight, int topBottom) {
        this.createThumbnail(null, 0, 0, gravity, leftRight, topBottom);
    }

    public void loadThumbnail(MNGPreference preference, int maxWidth, int maxHeight, int gravity, int leftRight, int topBottom) {
        this.createThumbnail(preference, maxWidth, maxHeight, gravity, leftRight, topBottom);
    }

    public void loadThumbnail(int maxWidth, int maxHeight, int gravity, int leftRight, int topBottom) {
        this.createThumbnail(null, maxWidth, maxHeight, gravity, leftRight, topBottom);
    }

    @Override
    public boolean createThumbnail(MNGPreference preference, int maxWidth, int maxHeight, int gravity, int leftRight, int topBottom) {
        boolean success;
        try {
            this.mMaxWidth = maxWidth;
            this.mMaxHeight = maxHeight;
            this.mLeftRight = leftRight;
            this.mTopBottom = topBottom;
            this.mGravity = gravity;

            if (mLastPlacementIdThumbnail.equals(mPlacementId)) {
                if (mReqThumbnail) {
                    throw new LastIdError();
                }
            } else {
                mLastPlacementIdThumbnail = mPlacementId;
            }
            mReqThumbnail = true;
            mPreference = PlacementUtils.resolvePreference(preference, mKeyWords, mSharedPreferences, mContext);
            initializeRequest("createThumbnail", mPreference);

            // The frame size is added to the debug event only when both width and height are
            // non-zero.
            if (mMaxWidth != 0 && mMaxHeight != 0) {
                addEventExtra(mMaxWidth, mMaxHeight);
            }

            success = reCreateThumbnail();

            // The shared count and global time out are started only after an adapter accepts; on
            // failure mBusy is false, so the NoAdError raised below is not counted and onDidFail
            // is not called.
            if (success) {
                sNumberOfRunningFactory++;
                initTimeoutGlobal(SolteBexType.SolteBexTypeThumbnail);
            } else {
                eventEnd("-1");
            }
            mBusy = success;
            if (!success) {
                throw new NoAdError();
            }
        } catch (AdError exception) {
            onThumbnailError(exception);
            success = false;
        }
        return success;
    }

    @Override
    public void thumbnailDidLoad() {
        mReqThumbnail = false;
        mHandler.post(() -> {
            onDidLoad();
            if (mThumbnailListener != null) {
                mThumbnailListener.thumbnailDidLoad();
            }
        });
    }

    @Override
    public void thumbnailDidFail(final Exception e) {
        mReqThumbnail = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                stackEnd(e);
                if (!reCreateThumbnail()) {
                    onDidFail();
                    if (mThumbnailListener != null) {
                        loadEndWithException(e);

                        if (e instanceof TimeoutException) {
                            mThumbnailListener.thumbnailDidFail(new TimeOutError());
                        } else {
                            mThumbnailListener.thumbnailDidFail(new NoAdError());
                        }
                    }
                }
            }
        });
    }

    /**
     * Displayed and clicked events from the adapter are not forwarded to the thumbnail listener.
     */
    @Override
    public void thumbnailDidDisplayed() {

    }

    @Override
    public void thumbnailDidClosed() {
        mHandler.post(() -> {
            if (mThumbnailListener != null) {
                mThumbnailListener.thumbnailDidClosed();
            }
        });
    }

    @Override
    public void thumbnailDidClicked() {

    }

    /**
     * Section Banner
     */
    public void loadBanner() {
        this.createBanner(null, null);
    }

    public void loadBanner(MNGFrame frame) {
        this.createBanner(frame, null);
    }

    public void loadBanner(MNGPreference preference) {
        this.createBanner(null, preference);
    }

    public void loadBanner(MNGFrame frame, MNGPreference preference) {
        this.createBanner(frame, preference);
    }

    /**
     * Applies to the current container if one exists and is remembered for containers created by
     * later loads.
     */
    public void toggleRefresh(boolean status) {
        if (adContainerView != null) {
            adContainerView.setRefreshStatus(status);
        }
        mIsBannerRefreshEnabled = status;
    }

    @Override
    @Deprecated
    public boolean createBanner(MNGFrame frame, MNGPreference preference) {
        boolean success;
        try {
            if (mLastPlacementIdBanner.equals(mPlacementId)) {
                if (mReqBanner) {
                    throw new LastIdError();
                }
            } else {
                mLastPlacementIdBanner = mPlacementId;
            }
            mReqBanner = true;

            mPreference = PlacementUtils.resolvePreference(preference, mKeyWords, mSharedPreferences, mContext);
            mFrame = PlacementUtils.resolveFrame(frame, mContext);

            initializeRequest("createBanner", mPreference);

            addEventExtra(mFrame.getWidth(), mFrame.getHeight());
            success = reCreateBanner(mFrame, mPreference);

            if (success) {
                sNumberOfRunningFactory++;
                initTimeoutGlobal(SolteBexType.SolteBexTypeBanner);
            } else {
                eventEnd("-1");
            }
            mBusy = success;
            if (!success) {
                throw new NoAdError();
            }
        } catch (AdError exception) {
            onBannerError(exception);
            success = false;
        }
        return success;
    }

    @Override
    public void bannerDidLoad(final View v, final int height) {
        mReqBanner = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onDidLoad();
                if (mBannerListener != null) {
                    if (mRequestContainer) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                (int) MNGUtils.convertDpToPixel(mFrame.getWidth(), mContext),
                                (int) MNGUtils.convertDpToPixel(height, mContext)
                        );
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        adContainerView = new AdContainerView(mContext, mFrame, mPreference,
                                mPlacementId, mRefreshRate, mCurrentAdapter, v, SolteBexFactory.this);
                        adContainerView.setRefreshStatus(mIsBannerRefreshEnabled);
                        adContainerView.setLayoutParams(params);
                        adContainerView.setGravity(Gravity.CENTER);
                        adContainerView.setClickListener(SolteBexFactory.this);
                        adContainerView.setRefreshListener(SolteBexFactory.this);
                        mBannerListener.bannerDidLoad(adContainerView, height);
                    } else {
                        mBannerListener.bannerDidLoad(v, height);
                    }
                }
            }
        });
    }

    @Override
    public void bannerDidFail(final Exception exception) {
        mReqBanner = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                stackEnd(exception);
                if (!reCreateBanner(mFrame, mPreference)) {
                    onDidFail();
                    if (mBannerListener != null) {
                        loadEndWithException(exception);
                        if (exception instanceof TimeoutException) {
                            mBannerListener.bannerDidFail(new TimeOutError(exception.getMessage()));
                        } else {
                            mBannerListener.bannerDidFail(new NoAdError(exception.getMessage()));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void bannerResize(final MNGFrame frame) {
        mReqBanner = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBannerListener != null) {
                    mBannerListener.bannerResize(frame);

                }
            }
        });
    }

    /**
     * Section Interstitial
     */
    public void loadInterstitial() {
        // Without an argument the interstitial is displayed as soon as it loads.
        this.createInterstitial(null, true);
    }

    public void loadInterstitial(boolean autoDisplay) {
        this.createInterstitial(null, autoDisplay);
    }

    public void loadInterstitial(MNGPreference preference) {
        this.createInterstitial(preference, true);
    }

    public void loadInterstitial(MNGPreference preference, boolean autoDisplay) {
        this.createInterstitial(preference, autoDisplay);
    }

    @Override
    @Deprecated
    public boolean createInterstitial(MNGPreference preference, boolean autoDisplay) {
        boolean success;
        mFailInter = false;
        try {
            if (mLastPlacementIdInter.equals(mPlacementId)) {
                if (mReqInter) {
                    throw new LastIdError();
                }
            } else {
                mLastPlacementIdInter = mPlacementId;
            }
            mReqInter = true;
            if (!autoDisplay && InterstitialManager.getInstance().isLoaded(mPlacementId, mContext)) {
                interstitialAlreadyLoaded();
                return true;
            }
            mPreference = PlacementUtils.resolvePreference(preference, mKeyWords, mSharedPreferences, mContext);
            initializeRequest("createInterstitial", preference);

            if (autoDisplay) {
                InterstitialGuard.getInstance().checkLock();
            }
            mAutoDisplay = autoDisplay;
            addEventExtra(autoDisplay);
            success = reCreateInterstitial(mPreference, mAutoDisplay);
            if (success) {
                if (mAutoDisplay) {
                    InterstitialGuard.getInstance().setRunning(true);
                    mCurrentFactoryIsShowingInterstitial = true;
                }
                sNumberOfRunningFactory++;
                initTimeoutGlobal(SolteBexType.SolteBexTypeInterstitial);
            } else {
                eventEnd("-1");
            }
            mBusy = success;
            if (!success) {
                throw new NoAdError();
            }
        } catch (AdError exception) {
            onInterstitialError(exception);
            success = false;
        }
        return success;
    }

    @Override
    public void interstitialDidLoad() {
        mReqInter = false;
        if (!mFailInter) {
            mHandler.post(() -> {
                onDidLoad();
                if (mAutoDisplay) {
                    if (!displayInterstitial()) {
                        onDidFailInterstitial();
                    }
                } else {
                    mLoadedInterstitialPlacementId = mPlacementId;
                    InterstitialManager.getInstance().register(SolteBexFactory.this, mClickListener, mInterstitialListener);
                    InterstitialManager.getInstance().setPlacementId(mPlacementId);
                    InterstitialManager.getInstance().setContext(mContext);
                }

                if (mInterstitialListener != null) {
                    mInterstitialListener.interstitialDidLoad();
                }
            });
        }
    }

    @Override
    public void interstitialDidFail(final Exception exception) {
        mReqInter = false;
        mHandler.post(() -> {
            stackEnd(exception);
            if (!reCreateInterstitial(mPreference, mAutoDisplay)) {
                mFailInter = true;
                loadEndWithException(exception);
                onDidFail();

                if (mAutoDisplay) {
                    InterstitialGuard.getInstance().setRunning(false);
                    mCurrentFactoryIsShowingInterstitial = false;
                }
                if (mInterstitialListener != null) {
                    if (exception instanceof TimeoutException) {
                        notifyInterstitialFailed(new TimeOutError(exception.getMessage()));
                    } else {
                        notifyInterstitialFailed(new NoAdError(exception.getMessage()));
                    }
                }
            }
        });
    }

    @Override
    public void interstitialDisappear() {
        mHandler.post(() -> {
            InterstitialGuard.getInstance().reset();
            mCurrentFactoryIsShowingInterstitial = false;
            if (mInterstitialListener != null) {
                mInterstitialListener.interstitialDisappear();
            }
            if (!mAutoDisplay) {
                InterstitialManager.getInstance().reset();
                InterstitialManager.getInstance().clear();
            }
        });
    }

    @Override
    public void interstitialDidShown() {
        mHandler.post(() -> {
            if (mInterstitialListener != null) {
                mInterstitialListener.interstitialDidShown();
            }
        });
    }

    @Override
    public boolean displayInterstitial() {

        if (!mAutoDisplay && InterstitialGuard.getInstance().isLocked()) {
            MNGDebugLog.d(TAG, "Display Interstitial ignored");
            return false;
        } else if (!mAutoDisplay) {
            if (!mLoadedInterstitialPlacementId.equals(InterstitialManager.getInstance().getPlacementId())) {
                return false;
            } else if (InterstitialManager.getInstance().getFactory() == null) {
                return false;
            } else if (InterstitialManager.getInstance().isOwnedBy(SolteBexFactory.this, mContext)) {
                MNGDebugLog.d(TAG, "Display Interstitial from other factory");
                mLoadedInterstitialPlacementId = "";
                InterstitialManager.getInstance().getFactory().setInterstitialListener(mInterstitialListener);
                InterstitialManager.getInstance().getFactory().setClickListener(mClickListener);
                InterstitialManager.getInstance().show();
                return true;
            }
        }

        if (mCurrentAdapter != null) {
            if (!mCurrentAdapter.isInterstitialConsumed()) {
                if (mCurrentAdapter.displayInterstitial()) {
                    if (!mAutoDisplay) {
                        InterstitialGuard.getInstance().setRunning(true);
                        mCurrentFactoryIsShowingInterstitial = true;
                    }
                    mCurrentAdapter.interstitialConsumed();
                    return true;
                } else {
                    InterstitialGuard.getInstance().setRunning(false);
                    MNGDebugLog.d(TAG, "Display Interstitial failed");
                    return false;
                }
            } else {
                MNGDebugLog.d(TAG, "Interstitial consumed");
                return false;
            }
        } else {
            MNGDebugLog.d(TAG, "You must do an interstitial request");
            return false;
        }
    }

    @Override
    public boolean showThumbnail(Activity activity) {
        if (mCurrentAdapter != null) {
            if (mCurrentAdapter.showThumbnail(activity)) {
                return true;
            } else {
                MNGDebugLog.d(TAG, "Display thumbnail failed");
                return false;
            }
        } else {
            MNGDebugLog.d(TAG, "You must do an thumbnail request");
            return false;
        }
    }

    @Override
    public boolean isThumbnailReady() {
        return mCurrentAdapter != null && mCurrentAdapter.isThumbnailReady();
    }

    @Override
    public boolean isInterstitialReady() {
        if (!mAutoDisplay && InterstitialGuard.getInstance().isLocked()) {
            return false;
        } else if (!mAutoDisplay) {
            if (!mLoadedInterstitialPlacementId.equals(InterstitialManager.getInstance().getPlacementId())){
                return false;
            } else if (InterstitialManager.getInstance().getFactory() == null){
                mLoadedInterstitialPlacementId = "";
                return false;
            } else if (InterstitialManager.getInstance().isOwnedBy(SolteBexFactory.this, mContext)) {
                return InterstitialManager.getInstance().getFactory().isInterstitialReady();
            }
        }

        if (mCurrentAdapter != null) {
            if (!mCurrentAdapter.isInterstitialConsumed()) {
                return mCurrentAdapter.isInterstitialReady();
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * A video already loaded for this placement is reported without a request; when
     * RewardedVideoManager reports it is not available, AlreadyShownRewardedError is raised.
     * Errors reach the listener through onRewardedVideoError.
     */
    public void loadRewardedVideo(MNGPreference preference) {
        try {
            if (mLastPlacementIdVideo.equals(mPlacementId)) {
                if (mReqVideo) {
                    throw new LastIdError();
                }
            } else {
                mLastPlacementIdVideo = mPlacementId;
            }
            mReqVideo = true;
            if (RewardedVideoManager.getInstance().isLoaded(mContext, mPlacementId)) {
                rewardedVideoAlreadyLoaded();
                return;
            } else if (!RewardedVideoManager.getInstance().isAvailable()) {
                throw new AlreadyShownRewardedError();
            }

            mPreference = PlacementUtils.resolvePreference(preference, mKeyWords, mSharedPreferences, mContext);
            initializeRequest("createRewardedVideo", preference);
            boolean success = reCreateRewardedVideo(mPreference);

            if (success) {
                sNumberOfRunningFactory++;
                initTimeoutGlobal(SolteBexType.SolteBexTypeVideo);
            } else {
                eventEnd("-1");
            }
            mBusy = success;
            if (!success) {
                throw new NoAdError();
            }
        } catch (AdError exception) {
            onRewardedVideoError(exception);
        }
    }

    @Override
    public boolean showRewardedVideo() {
        if (RewardedVideoManager.getInstance().isLoaded(mContext, mPlacementId)) {
            SolteBexFactory factory = RewardedVideoManager.getInstance().getFactory();
            RewardedVideoManager.getInstance().clear();

            if (factory != null && factory.mCurrentAdapter != null) {
                factory.setRewardedVideoListener(mRewardedVideoListener);
                return factory.mCurrentAdapter.showRewardedVideo();
            }
        }
        return false;
    }

    @Override
    public void onRewardedVideoLoaded() {
        mReqVideo = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                RewardedVideoManager.getInstance().register(mContext, SolteBexFactory.this, mPlacementId);

                onDidLoad();
                if (mRewardedVideoListener != null) {
                    mRewardedVideoListener.onRewardedVideoLoaded();
                }
            }
        });
    }

    @Override
    public void onRewardedVideoClicked() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRewardedVideoListener != null) {
                    mRewardedVideoListener.onRewardedVideoClicked();
                }
            }
        });
    }

    @Override
    public void onRewardedVideoClosed() {
        RewardedVideoManager.getInstance().setShowing(false);
        mHandler.post(() -> {
            if (mRewardedVideoListener != null) {
                mRewardedVideoListener.onRewardedVideoClosed();
            }
        });
    }

    @Override
    public void onRewardedVideoAppeared() {
        RewardedVideoManager.getInstance().setShowing(true);
        mHandler.post(() -> {
            if (mRewardedVideoListener != null) {
                mRewardedVideoListener.onRewardedVideoAppeared();
            }
        });
    }

    @Override
    public void onUserRewardEarned(final MAdvertiseVideoReward reward) {
        mHandler.post(() -> {
            if (mRewardedVideoListener != null) {
                mRewardedVideoListener.onUserRewardEarned(reward);
            }
        });
    }

    @Override
    public void onRewardedVideoError(final Exception exception) {
        mReqVideo = false;
        mHandler.post(() -> {
            stackEnd(exception);
            if (!reCreateRewardedVideo(mPreference)) {
                onDidFail();
                loadEndWithException(exception);
                if (mRewardedVideoListener != null) {
                    if (exception instanceof TimeoutException) {
                        mRewardedVideoListener.onRewardedVideoError(new TimeOutError(exception.getMessage()));
                    } else {
                        mRewardedVideoListener.onRewardedVideoError(new NoAdError(exception.getMessage()));
                    }
                }
            }
        });
    }

    @Override
    public boolean isRewardedVideoReady() {
        if (RewardedVideoManager.getInstance().isLoaded(mContext, mPlacementId)) {
            SolteBexFactory factory = RewardedVideoManager.getInstance().getFactory();
            if (factory != null && factory.mCurrentAdapter != null) {
                return factory.mCurrentAdapter.isRewardedVideoReady();
            }
        }
        return false;
    }

    /**
     * Section Native
     */
    public void loadNative() {
        // The plain overloads load natives with a cover; the WithOutCover variants pass true.
        this.createNative(null, false);
    }

    public void loadNative(MNGPreference preference) {
        this.createNative(preference, false);
    }

    public void loadNativeWithOutCover() {
        this.createNative(null, true);
    }

    public void loadNativeWithOutCover(MNGPreference preference) {
        this.createNative(preference, true);
    }

    @Override
    @Deprecated
    public boolean createNative(MNGPreference preference, boolean withOutCover) {
        // Same guard and start sequence as createThumbnail; the ad choice position from the
        // caller's preference is copied onto the resolved preference.
        boolean success;
        try {
            if (mLastPlacementIdNative.equals(mPlacementId)) {
                if (mReqNative) {
                    throw new LastIdError();
                }
            } else {
                mLastPlacementIdNative = mPlacementId;
            }
            mReqNative = true;
            mWithOutCover = withOutCover;
            mPreference = PlacementUtils.resolvePreference(preference, mKeyWords, mSharedPreferences, mContext);

            if (preference != null) {
                mPreference.setAdChoicePosition(preference.getAdChoicePosition());
            }

            initializeRequest("createNative", mPreference);
            success = reCreateNative(mPreference, withOutCover);

            if (success) {
                sNumberOfRunningFactory++;
                initTimeoutGlobal(SolteBexType.SolteBexTypeNative);
            } else {
                eventEnd("-1");
            }
            mBusy = success;
            if (!success) {
                throw new NoAdError();
            }
        } catch (AdError exception) {
            onNativeError(exception);
            success = false;
        }
        return success;
    }

    @Override
    public void nativeObjectDidLoad(final MNGNativeObject nativeObject) {
        mReqNative = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onDidLoad();
                if (mNativeListener != null) {
                    mNativeListener.nativeObjectDidLoad(nativeObject);
                }
            }
        });
    }

    @Override
    public void nativeObjectDidFail(final Exception exception) {
        mReqNative = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                stackEnd(exception);
                if (!reCreateNative(mPreference, mWithOutCover)) {
                    loadEndWithException(exception);
                    onDidFail();
                    if (mNativeListener != null) {
                        if (exception instanceof TimeoutException) {
                            mNativeListener.nativeObjectDidFail(new TimeOutError(exception.getMessage()));
                        } else {
                            mNativeListener.nativeObjectDidFail(new NoAdError(exception.getMessage()));
                        }
                    }
                }
            }
        });
    }

    public void loadNativeCollection(int count) {
        this.createNativeCollection(count, null, false);
    }

    public void loadNativeCollectionWithOutCover(int count) {
        this.createNativeCollection(count, null, true);
    }

    public void loadNativeCollectionWithOutCover(int count, MNGPreference preference) {
        this.createNativeCollection(count, preference, true);
    }

    public void loadNativeCollection(int count, MNGPreference preference) {
        this.createNativeCollection(count, preference, false);
    }

    @Override
    @Deprecated
    public boolean createNativeCollection(int count, MNGPreference preference, boolean withOutCover) {
        boolean success;
        try {
            boolean isInitialized = sIsInitialized;
            if (!isInitialized || sPlacementsAdServers == null || mBusy || mPlacementId == null) {
                if (!isInitialized || sPlacementsAdServers == null) {
                    throw new SDKUninitializedError();
                } else if (mPlacementId == null) {
                    throw new WrongPlacementIdError();
                } else {
                    throw new BusyFactoryError();
                }
            }
            releaseCollection();
            mCollectionAdapter = new NativeCollectionAdapter(mContext, count, mPlacementId, mTimeOut / 1000, preference, withOutCover);
            mCollectionAdapter.setNativeCollectionListener(this);
            mCollectionAdapter.setClickListener(this);
            success = mCollectionAdapter.load();
            if (success) {
                sNumberOfRunningFactory++;
            }
            mBusy = success;
        } catch (AdError exception) {
            onNativeCollectionError(exception);
            success = false;
        }
        return success;
    }

    @Override
    public void nativeAdCollectionDidLoad(final ArrayList<MNGNativeObject> nativeObjects) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onDidLoad();
                if (mNativeCollectionListener != null) {
                    mNativeCollectionListener.nativeAdCollectionDidLoad(nativeObjects);
                }
            }
        });
    }

    @Override
    public void nativeAdCollectionDidFail(final Exception exception) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onDidFail();
                if (mNativeCollectionListener != null) {
                    AdError adError;
                    if (exception instanceof TimeoutException) {
                        adError = new TimeOutError();
                    } else {
                        adError = (AdError) exception;
                    }
                    mNativeCollectionListener.nativeAdCollectionDidFail(adError);
                }
            }
        });
    }

    public void loadInfeed() {
        this.createInfeed(null, null);
    }

    public void loadInfeed(MAdvertiseInfeedFrame frame) {
        this.createInfeed(frame, null);
    }

    public void loadInfeed(MNGPreference preference) {
        this.createInfeed(null, preference);
    }

    public void loadInfeed(MAdvertiseInfeedFrame frame, MNGPreference preference) {
        this.createInfeed(frame, preference);
    }

    @Override
    @Deprecated
    public boolean createInfeed(MAdvertiseInfeedFrame frame, MNGPreference preference) {
        boolean success;
        try {
            if (mLastPlacementIdInfeed.equals(mPlacementId)) {
                if (mReqInfeed) {
                    throw new LastIdError();
                }
            } else {
                mLastPlacementIdInfeed = mPlacementId;
            }
            mReqInfeed = true;
            mPreference = PlacementUtils.resolvePreference(preference, mKeyWords, mSharedPreferences, mContext);

            initializeRequest("createInfeed", preference);

            if (frame == null) {
                mFrame = new MAdvertiseInfeedFrame(320); // Default Infeed width
            } else {
                mFrame = frame;
            }
            addEventExtra(mFrame.getWidth(), mFrame.getHeight());

            if (!(mFrame instanceof MAdvertiseInfeedFrame)) {
                mFrame = new MAdvertiseInfeedFrame(mFrame.getWidth());
            }
            success = reCreateInfeed((MAdvertiseInfeedFrame) mFrame, mPreference);
            if (success) {
                sNumberOfRunningFactory++;
                initTimeoutGlobal(SolteBexType.SolteBexTypeInfeed);
            } else {
                eventEnd("-1");
            }
            mBusy = success;
            if (!success) {
                throw new NoAdError();
            }
        } catch (AdError exception) {
            onInfeedError(exception);
            success = false;
        }
        return success;
    }

    @Override
    public void infeedDidLoad(final View v, final int height) {
        mReqInfeed = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onDidLoad();
                if (mInfeedListener != null) {
                    if (mRequestContainer) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                (int) MNGUtils.convertDpToPixel(mFrame.getWidth(), mContext),
                                (int) MNGUtils.convertDpToPixel(height, mContext));
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        adContainerView = new AdContainerView(mContext, mFrame, mPreference,
                                mPlacementId, mRefreshRate, mCurrentAdapter, v);
                        adContainerView.setRefreshStatus(mIsBannerRefreshEnabled);
                        adContainerView.setLayoutParams(params);
                        adContainerView.setGravity(Gravity.CENTER);
                        adContainerView.setClickListener(SolteBexFactory.this);
                        adContainerView.setRefreshListener(SolteBexFactory.this);
                        mInfeedListener.infeedDidLoad(adContainerView, height);
                    } else {
                        mInfeedListener.infeedDidLoad(v, height);
                    }
                }
            }
        });
    }

    @Override
    public void infeedDidFail(final Exception exception) {
        mReqInfeed = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                stackEnd(exception);
                if (!(mFrame instanceof MAdvertiseInfeedFrame)) {
                    mFrame = new MAdvertiseInfeedFrame(mFrame.getWidth());
                }
                if (!reCreateInfeed((MAdvertiseInfeedFrame) mFrame, mPreference)) {
                    loadEndWithException(exception);
                    onDidFail();
                    if (mInfeedListener != null) {
                        if (exception instanceof TimeoutException) {
                            mInfeedListener.infeedDidFail(new TimeOutError());
                        } else {
                            mInfeedListener.infeedDidFail(new NoAdError());
                        }
                    }
                }
            }
        });
    }

    /**
     * Set the global time out.
     *
     * @param timeOutGlobal Values of 1000 ms or less are ignored
     */
    public void setTimeOutGlobal(int timeOutGlobal) {
        // The new value is used the next time a request arms the global time out.
        if (timeOutGlobal > 1000) {
            mTimeOutGlobal = timeOutGlobal;
        }
    }

    public boolean isBusy() {
        return mBusy;
    }

    /**
     * Set placement id
     *
     * @param placementId placement id
     */
    public void setPlacementId(String placementId) {
        // Order matters: the app id is derived from the placement id first, the dispatcher is
        // refetched when expired, and only then is a missing placement loaded from stored JSON.
        setAppIdFromPlacementId(placementId);
        mPlacementId = placementId;
        fetchDispatcherIfExpired();

        if (sPlacementsAdServers.get(mPlacementId) == null) {
            loadStoredPlacementConfig();
        }
    }

    @Override
    public void onAdClicked() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mClickListener != null) {
                    mClickListener.onAdClicked();
                }
            }
        });
    }

    /**
     * Package-private switch for wrapping loaded banner and infeed views in AdContainerView.
     */
    void setRefreshable(boolean status) {
        mRequestContainer = status;
    }

    /**
     * Returns the host application's version name, or "" when the package cannot be found.
     */
    public String getVersion() {
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return "";
    }

    /**
     * Stores the vertical position of the view on screen in MNGConstants.MARGIN_TOP_PARALEX
     *
     * @param view reference view
     */
    public void setInfeedMarginTopParalex(View view) {
        // Stores the view's on-screen y coordinate in a shared static field, overwriting any
        // earlier value.
        int[] locations = new int[2];
        view.getLocationOnScreen(locations);
        MNGConstants.MARGIN_TOP_PARALEX = locations[1];
    }

    /**
     * Send refresh status success
     */
    @Override
    public void onRefreshSucceed() {
        // Refresh results from the container are forwarded on the main looper.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRefreshListener != null) {
                    mRefreshListener.onRefreshSucceed();
                }
            }
        });
    }

    /**
     * Send refresh status fail
     */
    @Override
    public void onRefreshFailed(Exception exception) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRefreshListener != null) {
                    mRefreshListener.onRefreshFailed(exception);
                }
            }
        });
    }

    @Override
    public void releaseMemory() {
        cancelTimeoutGlobal();
        releaseMemoryWhenBusy();
        releaseCollection();
        releaseCallbacks();
        InterstitialManager.getInstance().unregister(SolteBexFactory.this);
        RewardedVideoManager.getInstance().clear();
        sCallBackContext = null;
        currentMNGServer = null;
        super.releaseMemory();
    }

    /**
     * Returns the id set by setPlacementId, or null before it is called.
     */
    public String getPlacementId() {
        return mPlacementId;
    }
}
