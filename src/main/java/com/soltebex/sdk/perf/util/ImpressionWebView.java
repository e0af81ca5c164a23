/*
 * A WebView with JavaScript turned on. loadResponse builds one HTML document from a response's
 * script impressions and loads it in a single call, so every script runs in the same page.
 */
package com.soltebex.sdk.perf.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

import com.soltebex.sdk.perf.request.MNGRequestAdResponse;

/**
 * An off-screen web view that runs the impression scripts of an ad response once it is shown.
 */
public class ImpressionWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public ImpressionWebView(Context context) {
        super(context);
        // JavaScript must be on, or neither the script tags nor any inline scripts in the built
        // page would run.
        getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Loads the response's impression scripts as one HTML page, against its base URL. An entry
     * that is a URL is loaded as a script source; any other entry is taken as HTML. Nothing is
     * loaded for a null response or one without scripts.
     */
    public void loadResponse(MNGRequestAdResponse response) {
        if (response == null) {
            return;
        }
        String[] scripts = response.getScriptImpressions();
        if (scripts.length == 0) {
            return;
        }
        StringBuilder html = new StringBuilder("<html><body>");
        for (String script : scripts) {
            if (script.startsWith("http://") || script.startsWith("https://")) {
                html.append("<script src=\"").append(script).append("\"></script>");
            } else {
                html.append(script);
            }
        }
        html.append("</body></html>");
        // The base URL lets relative src and href values in the inlined entries resolve against
        // it.
        loadDataWithBaseURL(response.getBaseUrl(), html.toString(), "text/html", "UTF-8", null);
    }
}
