/*
 * A non-instantiable set of static helpers whose only state is the debug flag, which HttpConnector
 * reads before logging each request. Unit conversion uses the passed context's display density,
 * while the close-button margin uses the system resources' density. readStream always closes the
 * stream it is given, and getConnectionType takes the network type from NetworkTypeResolver.
 */
package com.soltebex.sdk.perf.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.PowerManager;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static device helpers of the ad SDK: screen units, the request's device fields, stream reading
 * and the close button's placement.
 */
public class DeviceInfo {

    /**
     * Sent as connection_type when the network type is not known.
     */
    private static final String UNKNOWN_CONNECTION = "UNKNOWN";

    /**
     * Margin, in dp, between the close button and the corner it sits in.
     */
    private static final int CLOSE_BUTTON_MARGIN_DP = 10;

    /**
     * Shared by every adapter, since the field is static.
     */
    private static boolean sDebugMode = false;

    /**
     * Private so the helpers are only used statically.
     */
    private DeviceInfo() {
    }

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    public static boolean isDebugMode() {
        return sDebugMode;
    }

    /**
     * True while the screen is interactive, so a full-screen ad is not opened behind a locked or
     * dark screen. A null context cannot show anything.
     */
    public static boolean canDisplayAd(Context context) {
        if (context == null) {
            return false;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing power service is treated as interactive, so the ad is allowed rather than
        // blocked.
        return powerManager == null || powerManager.isInteractive();
    }

    public static float convertDpToPixel(int dp, Context context) {
        // Example: 10 dp at density 2.0 gives 20.0 px. The result is a float, and rounding is left
        // to the caller.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float pxToDp(int px, Context context) {
        // The inverse of convertDpToPixel: 30 px at density 1.5 gives 20.0 dp.
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Reads the whole stream as UTF-8 and closes it. A null stream gives null.
     */
    public static String readStream(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 4 KB chunks, and only the bytes actually read are copied, so a short final
            // read adds no stale data.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The whole buffer is decoded in one step, so a multi-byte character split across two
            // chunks still decodes correctly.
            return out.toString("UTF-8");
        } finally {
            // The finally closes the stream even when a read throws; that IOException still
            // reaches the caller.
            inputStream.close();
        }
    }

    /**
     * The platform's HTTP user agent, or null when the platform has none.
     */
    public static String getUserAgent() {
        return System.getProperty("http.agent");
    }

    /**
     * The OpenRTB name of the active network ("WIFI", "4G", …), or "UNKNOWN" when there is none.
     */
    public static String getConnectionType(Context context) {
        NetworkTypeResolver.ConnectionType type = new NetworkTypeResolver(context).getConnectionType();
        // A null type from the resolver is mapped here, so the request field is never null.
        return type != null ? type.getOpenRtbValue() : UNKNOWN_CONNECTION;
    }

    /**
     * The SDK has no limit-ad-tracking signal of its own, so tracking is never refused here.
     */
    public static boolean isDoNotTrack() {
        return false;
    }

    /**
     * The application's label, or its package name when it has none.
     */
    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = info != null ? info.loadLabel(context.getPackageManager()) : null;
        return label != null ? label.toString() : context.getPackageName();
    }

    public static boolean isClassAvailable(String className) {
        try {
            // Class.forName also runs the class's static initialisers. A LinkageError, such as a
            // failing initialiser or a missing dependency, counts as unavailable instead of
            // propagating.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * Wrap-content params aligned to the given corner (TOP_RIGHT when null), with a small margin.
     */
    public static RelativeLayout.LayoutParams getCloseButtonLayoutParams(ClosePosition position) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Null is mapped before the switch, because switching on a null enum throws a
        // NullPointerException.
        if (position == null) {
            position = ClosePosition.TOP_RIGHT;
        }
        switch (position) {
            case TOP_LEFT:
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case BOTTOM_LEFT:
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case BOTTOM_RIGHT:
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case TOP_RIGHT:
            default:
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
        }
        // The margin in px: 10 dp at density 3.0 gives 30 px, truncated by the int cast. The
        // system density is used because no context is passed.
        int margin = (int) (CLOSE_BUTTON_MARGIN_DP * Resources.getSystem().getDisplayMetrics().density);
        params.setMargins(margin, margin, margin, margin);
        return params;
    }
}
