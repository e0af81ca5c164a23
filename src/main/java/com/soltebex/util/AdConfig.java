/*
 * Holds ad delivery settings that stay fixed after construction: capping values, a refresh rate,
 * keywords and a map of MNGServer entries keyed by string, each returned by a plain getter.
 */
package com.soltebex.util;

import java.util.HashMap;

public class AdConfig {

    private int capping;
    private int cappingShift;
    private int cappingPeriod;
    private int cappingPeriodDelay;
    private int refreshRate;
    private String keywords;

    /**
     * The constructor stores the caller's map reference directly, so any later change the caller
     * makes to that map is also seen through getServers.
     */
    private HashMap<String, MNGServer> servers;

    public AdConfig(int capping, int cappingShift, int cappingPeriod, int cappingPeriodDelay, int refreshRate, String keywords, HashMap<String, MNGServer> servers) {
        this.capping = capping;
        this.cappingShift = cappingShift;
        this.cappingPeriod = cappingPeriod;
        this.cappingPeriodDelay = cappingPeriodDelay;
        this.refreshRate = refreshRate;
        this.servers = servers;
        this.keywords = keywords;
    }

    public int getCapping() {
        return capping;
    }

    public int getCappingShift() {
        return cappingShift;
    }

    public int getRefreshRate() {
        return refreshRate;
    }

    public HashMap<String, MNGServer> getServers() {
        return servers;
    }

    public String getKeywords() {
        return keywords;
    }

    public int getCappingPeriod() {
        return cappingPeriod;
    }

    public int getCappingPeriodDelay() {
        return cappingPeriodDelay;
    }
}
