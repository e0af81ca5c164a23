/*
 * Static helpers with no shared state: class lookup, dp conversion, connectivity through
 * ConnectivityManager, date formatting and HTTP-date parsing, the user agent, the device id, the
 * app label and a JSON check. Each date helper builds its own SimpleDateFormat instead of sharing
 * one, because that class is not thread-safe.
 */
package com.soltebex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.soltebex.service.MNGAnalyticsService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Small device, date and JSON helpers.
 */
public class MNGUtils {

    /**
     * Day and month names are English, which is why Locale.US is used wherever this pattern is
     * used.
     */
    private static final String HTTP_DATE_PATTERN = "EEE, dd MMM yyyy HH:mm:ss zzz";

    /**
     * True when the class can be loaded; the class is not initialized.
     */
    public static boolean isClass(String className) {
        try {
            // initialize=false keeps static initializers from running; LinkageError covers a class
            // that is found but cannot be loaded.
            Class.forName(className, false, MNGUtils.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    public static float convertDpToPixel(float dp, Context context) {
        // Example: 50 dp at density 2.0 gives 100.0 px; the result is not rounded.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * "wifi", "mobile" (any other connected network), or "none" when not connected.
     */
    @SuppressWarnings("deprecation")
    public static String getNetworkClass(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Only TYPE_WIFI is tested, so ethernet, Bluetooth or VPN connections are also reported as
        // "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    /**
     * Formats the date with the pattern in Locale.US; null for a null date.
     */
    public static String getStringTimeStamp(String pattern, Date date) {
        if (date == null) {
            return null;
        }
        // A new formatter on each call; an invalid pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * The time from the first date to the second, in the given unit.
     */
    public static long getDateDifference(Date from, Date to, TimeUnit timeUnit) {
        // Negative when to is before from, and convert truncates: 1999 ms in SECONDS is 1. A null
        // date throws NullPointerException.
        return timeUnit.convert(to.getTime() - from.getTime(), TimeUnit.MILLISECONDS);
    }

    public static String buildUserAgent() {
        // The system property holds the VM's default agent; "Android" is used when it is unset or
        // empty.
        String agent = System.getProperty("http.agent");
        return agent != null && !agent.isEmpty() ? agent : "Android";
    }

    /**
     * The device's Settings.Secure.ANDROID_ID (no advertising service is used); null when none.
     */
    public static String getAdvertisingId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getApplicationName(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    public static boolean isMyServiceRunning() {
        return MNGAnalyticsService.isRunning();
    }

    @SuppressWarnings("deprecation")
    public static boolean isOnline(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager gives null info, which both callers treat as offline.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * True when the text is a JSON object or array.
     */
    public static boolean isJSONValid(String text) {
        if (text == null) {
            return false;
        }
        try {
            // Tries an object first, then an array; a bare number or a quoted string is neither
            // and gives false.
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            try {
                new JSONArray(text);
                return true;
            } catch (JSONException e2) {
                return false;
            }
        }
    }

    /**
     * Parses an HTTP-date ("Wed, 21 Oct 2015 07:28:00 GMT"); null when absent or malformed.
     */
    public static Date getDate(String httpDate) {
        if (httpDate == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(HTTP_DATE_PATTERN, Locale.US);
        // GMT becomes the formatter's zone; a zone written in the text still sets the parsed
        // instant.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            // Trims the spaces that header values often carry; parse reads from the start, so text
            // after a valid date is ignored.
            return format.parse(httpDate.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date getCurrentDate() {
        return new Date();
    }
}
