/*
 * Fetches the init configuration for one app id on a worker thread and reports it through a
 * ResponseListener. execute checks the input and starts the thread, and run sends a GET with an
 * Expires header, plus the advertising id when the consent check allows it. A 200 with valid JSON
 * or a 304 is accepted; otherwise a non-empty cached body is handed back as a 304, and failing
 * that an error is reported. Every outcome ends in reset, which clears the listener so isFinished
 * turns true, and the callbacks run on the worker thread.
 */
package com.soltebex.tasks;

import android.content.Context;

import com.soltebex.global.MNGConstants;
import com.soltebex.util.HttpClient;
import com.soltebex.util.HttpResponse;
import com.soltebex.util.MNGDebugLog;
import com.soltebex.util.MNGUtils;
import com.soltebex.util.MNGUtilsCmp;

import java.util.HashMap;
import java.util.Map;

public class UrlRequestTask implements Runnable {

    private static final String TAG = "UrlRequestTask";

    private String appId;
    private String expiresHeader;
    private String cachedBody;
    private Context context;
    // Volatile: the worker thread clears these in reset() while the caller's thread reads them.
    private volatile ResponseListener listener;

    /**
     * requested is set once execute gets a listener and is never cleared, while started stops a
     * second thread from starting while one is running.
     */
    private volatile boolean requested = false;
    private volatile boolean started = false;

    public UrlRequestTask(Context context, String appId, String expiresHeader, String cachedBody) {
        this.appId = appId;
        this.expiresHeader = expiresHeader;
        this.cachedBody = cachedBody;
        this.context = context;
    }

    private void handleResponse(HttpResponse response) {
        MNGDebugLog.d(TAG, "Dispatcher Response with success : " + response.getResponseCode());
        if (listener != null) {
            listener.onResponse(response, appId);
        }
        reset();
    }

    private void handleError(Exception e) {
        MNGDebugLog.d(TAG, "Dispatcher Response with fail : " + e.getMessage());
        if (listener != null) {
            listener.onError(e);
        }
        reset();
    }

    public static UrlRequestTask create(Context context, String appId, String expiresHeader, String cachedBody) {
        return new UrlRequestTask(context, appId, expiresHeader, cachedBody);
    }

    /**
     * Work starts only with a non-null listener on a task that isn't already running. A repeat
     * call while running just swaps the listener. A missing app id or context is reported to the
     * listener at once, on the caller's thread.
     */
    public void execute(final ResponseListener listener) {
        this.listener = listener;
        if (listener != null && !started) {
            requested = true;
            if (appId == null || appId.isEmpty() || context == null) {
                handleError(new Exception("App id and init context should not be null or empty."));
                return;
            }
            started = true;
            Thread thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Also nulls context, so calling execute again on the same instance fails the context check
     * and reports an error instead of fetching.
     */
    public void reset() {
        listener = null;
        context = null;
        started = false;
    }

    public boolean isFinished() {
        return listener == null && requested;
    }

    @Override
    public void run() {

        try {

            Map<String, String> headers = new HashMap<>();

            headers.put("Expires", expiresHeader);

            if (!MNGUtilsCmp.getDecodeConsentStringTCFTrack(context)) {
                headers.put("android-id", MNGUtils.getAdvertisingId(context));
            }

            HttpResponse response = HttpClient.get(MNGConstants.WebService.initUrl(appId), headers);

            // Example: a 500, or a 200 whose body isn't valid JSON, reaches the listener as a 304
            // carrying cachedBody and expiresHeader when a cached body is set; with no cached body
            // it becomes an error naming the status code.
            if ((response.getResponseCode() == 200 && MNGUtils.isJSONValid(response.getResponseBody())) ||
                    response.getResponseCode() == 304) {
                handleResponse(response);
            } else {
               if (cachedBody != null && !cachedBody.isEmpty()) {
                   handleResponse(new HttpResponse(304, cachedBody, expiresHeader));
               } else {
                   handleError(new Exception("Failed with status code: " + response.getResponseCode()));
               }
            }
        } catch (Exception e){
            // Network and parsing failures land here, and so do exceptions thrown by the
            // listener's onResponse, which are then reported through onError.
            handleError(e);
        }
    }

    public interface ResponseListener {
        void onResponse(HttpResponse response, String appId);
        void onError(Exception e);
    }
}
