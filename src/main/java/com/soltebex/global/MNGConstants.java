/*
 * Global mutable settings and builders for back-end URLs. Every URL is derived from baseUrl(),
 * which is read again on each call.
 */
package com.soltebex.global;

/**
 * SDK-wide settings and the back-end addresses.
 */
public class MNGConstants {

    /**
     * Set by SolteBexFactory.setDebugModeEnabled; read by the logger and the adapters.
     */
    public static boolean DEBUG_MODE = false;
    /**
     * On-screen y of the reference view given to SolteBexFactory.setInfeedMarginTopParalex.
     */
    public static int MARGIN_TOP_PARALEX = 0;

    /**
     * Every back-end URL is built here from one base address. It defaults to the ad server
     * address and is read from the JVM system property {@link #BASE_URL_PROPERTY} when set.
     */
    public static class WebService {
        public static final String BASE_URL_PROPERTY = "bluestack.baseUrl";
        public static final String DEFAULT_BASE_URL = "https://mobile.adserver.example/";

        public static String baseUrl() {
            // The property is read on every call, so setting it at runtime changes all URLs built
            // afterwards.
            String base = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
            // Ensures exactly one trailing slash for the paths below: a base "a/b" becomes "a/b/",
            // and initUrl("42") then gives "a/b/init/42".
            return base.endsWith("/") ? base : base + "/";
        }

        /**
         * Dispatcher (configuration) of an app.
         */
        public static String initUrl(String appId) {
            return baseUrl() + "init/" + appId;
        }

        /**
         * Debug request events of an app.
         */
        public static String eventUrl(String appId) {
            return baseUrl() + "events/" + appId;
        }

        /**
         * Request analytics of an app.
         */
        public static String analyticsUrl(String appId) {
            return baseUrl() + "analytics/" + appId;
        }

        /**
         * Ad server; MNGRequestBuilder appends the query.
         */
        public static String adServerUrl() {
            // Always ends with "/", because baseUrl() adds it.
            return baseUrl();
        }
    }
}
