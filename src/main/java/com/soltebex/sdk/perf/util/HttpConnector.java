/*
 * A single static factory builds every GET connection. It logs the URL when DeviceInfo's debug
 * flag is on, installs a TLSSocketFactory on HTTPS connections, and sets the method, the timeouts
 * and the user agent.
 */
package com.soltebex.sdk.perf.util;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Opens the GET connections of the ad request and of the tracking URLs.
 */
public class HttpConnector {

    private static final String TAG = "MNGHttpConnector";
    /**
     * Applied separately to connecting and to reading, in milliseconds.
     */
    private static final int TIMEOUT_MS = 10000;

    private HttpConnector() {
    }

    /**
     * Returns an unconnected GET connection with 10 s connect and read timeouts and the device's
     * user agent. The caller connects it by reading it and disconnects it when done.
     */
    public static HttpURLConnection openConnection(String url) throws IOException {
        if (DeviceInfo.isDebugMode()) {
            Log.d(TAG, "GET " + url);
        }
        // new URL throws MalformedURLException, an IOException, for a malformed string, so callers
        // receive it through the declared throws.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Only HTTPS connections get the custom socket factory; a plain HTTP connection is left as
        // opened.
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(new TLSSocketFactory());
        }
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        String userAgent = DeviceInfo.getUserAgent();
        // The header is left out when no user agent is known, so the library's own default
        // applies.
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }
}
