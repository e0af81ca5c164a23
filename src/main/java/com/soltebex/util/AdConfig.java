package com.soltebex.util;

import java.util.HashMap;

/**
 * Values are fixed at construction. getServers returns the same map that was passed in, so changes
 * to it show up here.
 */
public class AdConfig {

    private int requestTimeout;
    private int retryCount;
    private int maxCapping;
    private int currentCapping;
    private int refreshRate;
    private String name;

    private HashMap<String, MNGServer> servers;

    public AdConfig(int requestTimeout, int retryCount, int maxCapping, int currentCapping, int refreshRate, String name, HashMap<String, MNGServer> servers) {
        this.requestTimeout = requestTimeout;
        this.retryCount = retryCount;
        this.maxCapping = maxCapping;
        this.currentCapping = currentCapping;
        this.refreshRate = refreshRate;
        this.servers = servers;
        this.name = name;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getRefreshRate() {
        return refreshRate;
    }

    public HashMap<String, MNGServer> getServers() {
        return servers;
    }

    public String getName() {
        return name;
    }

    public int getMaxCapping() {
        return maxCapping;
    }

    public int getCurrentCapping() {
        return currentCapping;
    }
}
