package com.soltebex.mediation;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;

/**
 * Adapter of the "mngperf" server: the project's own ad server, reached with the site id of the
 * server param "s". Banners, interstitials and natives take AppsFireAdapter's paths, which request
 * the ad for that site id; the other ad types are refused (the base create methods answer false).
 */
public class MNGMngPerfAdapter extends AppsFireAdapter {

    public MNGMngPerfAdapter(HashMap<String, String> params, Context context, Handler handler, int timeOutDuration) {
        super(params, context, handler, timeOutDuration);
    }
}
