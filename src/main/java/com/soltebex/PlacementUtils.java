/*
 * Static helpers that turn stored settings and caller settings into what a load needs.
 * isCacheInvalid and syncPreferences decide whether the cached configuration is reused and apply
 * its debug flag. parseServer turns the dispatcher's "adservers" JSON into a tree of MNGServer
 * sorted by priority. resolvePreference and resolveFrame fill in the defaults for each request.
 * Only the two constants are kept between calls, so the methods can be called in any order.
 */
package com.soltebex;

import android.content.Context;
import android.util.Pair;

import com.soltebex.trackings.TrackingsManager;
import com.soltebex.util.MNGAdSize;
import com.soltebex.util.MNGDebugLog;
import com.soltebex.util.MNGFrame;
import com.soltebex.util.MNGPreference;
import com.soltebex.util.MNGServer;
import com.soltebex.util.MNGSharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers the factory uses to read the stored configuration and to complete a request's
 * preference and frame.
 */
public class PlacementUtils {

    /**
     * Compared with the version saved alongside the cached configuration; any other saved value,
     * or none, makes isCacheInvalid true.
     */
    private static final String SDK_VERSION = "5.0.1";
    /** Separator between keywords; MNGPreference.setKeyword removes spaces, so they can't be used. */
    private static final String KEYWORD_SEPARATOR = ";";

    /**
     * True when the stored configuration can't be used: it was stored by another SDK version, or
     * no dispatcher or app id is stored.
     */
    public static boolean isCacheInvalid(MNGSharedPreferences preferences) {
        // A null stored version fails equals, so a cache that never saved one counts as invalid.
        return !SDK_VERSION.equals(preferences.getSDKVersion())
                || preferences.getDispatcher() == null
                || preferences.getAppId() == null;
    }

    /**
     * Applies the stored debug flag to the logger and the trackings, as a fresh dispatcher does,
     * so a start from the cached configuration behaves the same.
     */
    public static void syncPreferences(Context context, MNGSharedPreferences preferences) {
        // The one stored flag drives both the logger and the tracking consent.
        boolean debugMode = preferences.getDebugMode();
        MNGDebugLog.setDebugEvent(debugMode);
        TrackingsManager.getInstance().setConsent(debugMode);
    }

    /**
     * Parses one "adservers" entry: {"adapter": "...", "priority": 1, "params": {...},
     * "adservers": {...}}. "params" and the nested "adservers" are optional.
     *
     * @return the priority and the server; sub-servers are sorted by priority, null when absent
     */
    public static Pair<Integer, MNGServer> parseServer(String key, JSONObject server) throws JSONException {
        // getInt throws JSONException when "priority" is missing or not a number, and so does
        // getString("adapter") below; the whole parse then fails.
        int priority = server.getInt("priority");

        HashMap<String, String> params = new HashMap<>();
        JSONObject paramsJson = server.optJSONObject("params");
        if (paramsJson != null) {
            Iterator<String> names = paramsJson.keys();
            while (names.hasNext()) {
                String name = names.next();
                params.put(name, paramsJson.getString(name));
            }
        }

        // Stays null when there is no "adservers" object, but becomes an empty list when that
        // object is present and empty.
        List<MNGServer> subServers = null;
        JSONObject subServersJson = server.optJSONObject("adservers");
        if (subServersJson != null) {
            subServers = new ArrayList<>();
            JSONArray names = subServersJson.names();
            // names() returns null for an empty JSONObject, hence the null check.
            for (int i = 0; names != null && i < names.length(); i++) {
                String name = names.getString(i);
                // Recurses with each nested key as the server key. The Pair's priority is dropped
                // because the MNGServer carries its own. Nesting has no depth limit.
                subServers.add(parseServer(name, subServersJson.getJSONObject(name)).second);
            }
            // Sorts ascending, so priority 1 comes before 2. Collections.sort is stable, so
            // servers with equal priorities keep the order that names() gave.
            Collections.sort(subServers, new Comparator<MNGServer>() {
                @Override
                public int compare(MNGServer a, MNGServer b) {
                    return Integer.compare(a.getPriority(), b.getPriority());
                }
            });
        }

        return new Pair<>(priority, new MNGServer(params, key, server.getString("adapter"), priority, subServers));
    }

    /**
     * Returns APP_ID from a placement id written as /APP_ID/PLACEMENT_ID, "" otherwise.
     */
    public static String extractAppId(String placementId) {
        // A null id, or one without a leading slash such as "123/home", yields "".
        if (placementId == null || !placementId.startsWith("/")) {
            return "";
        }
        // Example: "/123/home" splits into ["", "123", "home"] and returns "123", and "/a/b/c"
        // returns "a". For "/123/", split drops the trailing empty part and leaves length 2, so
        // the result is "".
        String[] parts = placementId.split("/");
        if (parts.length < 3 || parts[1].isEmpty() || parts[2].isEmpty()) {
            return "";
        }
        return parts[1];
    }

    /**
     * Returns a copy of the caller's preference (a new one when null) whose keyword is the
     * caller's keywords, then the placement's keywords, then the inall key when the dispatcher
     * enabled it, separated by ';'. The caller's object is left unchanged, so repeated loads
     * don't add the keywords twice.
     */
    public static MNGPreference resolvePreference(MNGPreference preference, String keywords,
                                                  MNGSharedPreferences preferences, Context context) {
        // A fresh object is filled each time, so the caller's preference is never mutated.
        MNGPreference resolved = new MNGPreference();
        String keyword = null;
        if (preference != null) {
            resolved.setAge(preference.getAge());
            resolved.setGender(preference.getGender());
            resolved.setLanguage(preference.getLanguage());
            resolved.setContentUrl(preference.getContentUrl());
            resolved.setAdChoicePosition(preference.getAdChoicePosition());
            if (preference.getLocation() != null) {
                // The caller's preference only holds a location that passed its consent check.
                resolved.setLocation(preference.getLocation(), 1, context);
            }
            keyword = preference.getKeyword();
        }

        // Example: caller keyword "a" with placement keywords "b" gives "a;b". With inall enabled,
        // ";" and the inall key follow.
        keyword = appendKeyword(keyword, keywords);
        // A null preferences store skips the inall key.
        if (preferences != null && preferences.isInAll()) {
            keyword = appendKeyword(keyword, SolteBexFactory.INALL_TARGETTING_KEY);
        }
        resolved.setKeyword(keyword);
        return resolved;
    }

    private static String appendKeyword(String keyword, String value) {
        // A null or empty value leaves the keyword as it is. An empty keyword returns the value
        // alone, so there is never a leading or doubled separator.
        if (value == null || value.isEmpty()) {
            return keyword;
        }
        if (keyword == null || keyword.isEmpty()) {
            return value;
        }
        return keyword + KEYWORD_SEPARATOR + value;
    }

    /**
     * Returns the frame, or the 320x50 banner when none is given.
     */
    public static MNGFrame resolveFrame(MNGFrame frame, Context context) {
        return frame != null ? frame : MNGAdSize.MNG_BANNER;
    }
}
