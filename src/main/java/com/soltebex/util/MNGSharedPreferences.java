/*
 * Wraps one private SharedPreferences file and gives typed reads and writes for the dispatcher,
 * expiry date, app id, tracking data and intervals, debug and in-all flags, GDPR user id, SDK
 * version, raw placement keys, and the per-placement capping strings required by CappingStorage.
 * Each setter opens an editor, puts one value and calls apply. The getters fall back to fixed
 * defaults when a key is absent: null for most strings, "" for the tracking strings, -1 for the
 * intervals and false for the booleans. Every key lives in the same file, so clearAll also wipes
 * placements, capping and the GDPR id.
 */
package com.soltebex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class MNGSharedPreferences implements CappingStorage {

    /**
     * Used as the log tag in getCurrentCappingLast.
     */
    public static final String TAG = "MNGSharedPreferences";
    private SharedPreferences mSharedPreferences;
    private final String MNG_Dispatcher_FLAG = "mng_dispatcher";
    private final String MNG_Expires_Date_FLAG = "mng_expire_date";
    private final String MNG_APP_ID_FLAG = "mng_app_id";
    private final String MNG_TRACKING_REQUESTS_FLAG = "mng_tracking_requests";
    private final String MNG_TRACKING_EVENTS_FLAG = "mng_tracking_events";
    private final String MNG_EVENT_INTERVAL_FLAG = "mng_event_interval";
    private final String MNG_REQUEST_INTERVAL_FLAG = "mng_request_interval";
    private final String MNG_DEBUG_MODE_FLAG = "mng_debug_mode";
    private final String MNG_CURRENT_CAPPING_KEY =  "madvertise_current_capping";
    /**
     * Starts with the current-capping prefix, which is why the keys can overlap as described in
     * setCurrentCapping.
     */
    private final String MNG_CURRENT_CAPPING_LAST_KEY =  "madvertise_current_capping_last";
    private final String MNG_IN_ALL_FLAG = "mng_in_all_flag";
    private final String MNG_SDK_VERSION =  "mng_sdk_version";
    /**
     * Public so other code can open the same file by name; every instance reads and writes this
     * one file.
     */
    public static final String MNG_FILE_NAME_FLAG = "mng_ads_file";
    /**
     * Stored in the same file as the SDK settings, so clearAll removes it too.
     */
    public static final String MNG_GDPR_UID_FLAG = "BlueStackConsent_UserId_Flag";


    /**
     * Builds a fresh wrapper on each call; Android caches the underlying preferences object per
     * file name, so all wrappers see the same data.
     */
    public static MNGSharedPreferences newInstance(Context context) {
        return new MNGSharedPreferences(context);
    }

    /**
     * MODE_PRIVATE limits the file to this app.
     */
    public MNGSharedPreferences(Context context) {
        mSharedPreferences = context.getSharedPreferences(MNG_FILE_NAME_FLAG,
                                                          Context.MODE_PRIVATE);
    }

    public String getDispatcher() {
        return mSharedPreferences.getString(MNG_Dispatcher_FLAG,
                                            null);
    }

    public void setDispatcher(String value) {

        Editor editor = mSharedPreferences.edit();
        editor.putString(MNG_Dispatcher_FLAG,
                         value);
        // apply updates the in-memory values at once and writes to disk in the background,
        // returning no success result.
        editor.apply();
    }

    /**
     * Kept as a raw string; nothing here parses or checks the date.
     */
    public String getExpiresDate() {

        return mSharedPreferences.getString(MNG_Expires_Date_FLAG,
                                            null);

    }

    public void setExpiresDate(String value) {

        Editor editor = mSharedPreferences.edit();
        editor.putString(MNG_Expires_Date_FLAG,
                         value);
        editor.apply();
    }

    /**
     * Removes every key in the file, not only the fixed ones.
     */
    public void clearAll() {

        Editor editor = mSharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

    public String getAppId() {
        return mSharedPreferences.getString(MNG_APP_ID_FLAG,
                                            null);
    }

    public void setAppId(String appId) {

        Editor editor = mSharedPreferences.edit();
        editor.putString(MNG_APP_ID_FLAG,
                         appId);
        editor.apply();
    }

    /**
     * Defaults to "" rather than null, so callers get an empty string when nothing is stored.
     */
    public String getTrackingRequests() {
        return mSharedPreferences.getString(MNG_TRACKING_REQUESTS_FLAG,
                                            "");
    }

    public void setTrackingRequests(String dataString) {

        Editor editor = mSharedPreferences.edit();
        editor.putString(MNG_TRACKING_REQUESTS_FLAG,
                         dataString);
        editor.apply();
    }

    public String getTrackingEvents() {
        return mSharedPreferences.getString(MNG_TRACKING_EVENTS_FLAG,
                                            "");
    }

    public void setTrackingEvents(String newStringEvent) {
        Editor editor = mSharedPreferences.edit();
        editor.putString(MNG_TRACKING_EVENTS_FLAG,
                         newStringEvent);
        editor.apply();
    }

    public void setTrackingRequestsInterval(long value) {
        Editor editor = mSharedPreferences.edit();
        editor.putLong(MNG_REQUEST_INTERVAL_FLAG,
                       value);
        editor.apply();
    }

    /**
     * Boxes the primitive read, so the result is never null; -1 means no interval was stored.
     */
    public Long getTrackingRequestsInterval() {
        return mSharedPreferences.getLong(MNG_REQUEST_INTERVAL_FLAG,
                                          -1);
    }

    public void setTrackingEventsInterval(long value) {
        Editor editor = mSharedPreferences.edit();
        editor.putLong(MNG_EVENT_INTERVAL_FLAG,
                       value);
        editor.apply();
    }

    public long getTrackingEventsInterval() {
        return mSharedPreferences.getLong(MNG_EVENT_INTERVAL_FLAG,
                                          -1);
    }

    /**
     * The key is used without a prefix, so a placement key such as "mng_app_id" would overwrite
     * the app id.
     */
    public void setPlacement(String key, String value) {
        Editor editor = mSharedPreferences.edit();
        editor.putString(key,
                         value);
        editor.apply();
    }

    /**
     * Returns null when the key is absent.
     */
    public String getPlacement(String key) {
        return mSharedPreferences.getString(key,
                                            null);
    }

    public void setDebugMode(boolean mode) {

        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(MNG_DEBUG_MODE_FLAG,
                         mode);
        editor.apply();
    }

    public boolean getDebugMode() {
        return mSharedPreferences.getBoolean(MNG_DEBUG_MODE_FLAG,
                                            false);
    }

    /**
     * Deletes whatever key is passed, fixed keys included.
     */
    public void removePlacement(String key) {
        mSharedPreferences.edit().remove(key).apply();
    }

    /**
     * Stores the capping string for one placement and replaces any earlier value under that key.
     */
    @Override
    public void setCurrentCapping(String placementId, String capping)
    {
        // The key is the prefix followed by placementId. Because the "last" prefix extends this
        // one, a current entry for "_lastX" and a last entry for "X" share one key.
        String key = MNG_CURRENT_CAPPING_KEY + placementId;
        Editor editor = mSharedPreferences.edit();
        editor.putString(key,
                capping);
        editor.apply();
    }

    @Override
    public void setCurrentCappingLast(String placementId, String capping)
    {
        // For placement "42" this gives the key "madvertise_current_capping_last42".
        String key = MNG_CURRENT_CAPPING_LAST_KEY + placementId;
        Editor editor = mSharedPreferences.edit();
        editor.putString(key,
                capping);
        editor.apply();
    }

    @Override
    public String getCurrentCapping(String placementId)
    {
        // Returns null when no capping has been stored for the placement.
        String key = MNG_CURRENT_CAPPING_KEY + placementId;
        return mSharedPreferences.getString(key, null);
    }

    @Override
    public String getCurrentCappingLast(String placementId)
    {
        String key = MNG_CURRENT_CAPPING_LAST_KEY + placementId;

        // Passes the full key to MNGDebugLog.d under TAG before the read.
        MNGDebugLog.d(TAG,"getCurrentCapping - "+key);

        return mSharedPreferences.getString(key, null);
    }

    public void setInAll(boolean value) {

        Editor editor = mSharedPreferences.edit();
       // The in-all flag reads back as false until it is set.
       editor.putBoolean(MNG_IN_ALL_FLAG, value);
       editor.apply();
    }

    public void setGDPRUid(String value) {
        Editor editor = mSharedPreferences.edit();
        editor.putString(MNG_GDPR_UID_FLAG, value);
        editor.apply();
    }

    public String getGDPRUid() {
        return mSharedPreferences.getString(MNG_GDPR_UID_FLAG, null);
    }

    public boolean isInAll() {
       return mSharedPreferences.getBoolean(MNG_IN_ALL_FLAG,
                                            false);
    }

    /**
     * Read back by getSDKVersion, which returns null until a value is stored.
     */
    public void setSDKVersion(String value)
    {
        Editor editor = mSharedPreferences.edit();
        editor.putString(MNG_SDK_VERSION, value);
        editor.apply();
    }

    public String getSDKVersion()
    {
        return mSharedPreferences.getString(MNG_SDK_VERSION, null);
    }
}
