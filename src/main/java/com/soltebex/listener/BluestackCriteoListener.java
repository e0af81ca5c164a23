/*
 * Callback contract for Criteo results: loadCriteo passes the loaded ad object with app and device
 * details, and failCriteo passes an error message.
 */
package com.soltebex.listener;

import com.soltebex.util.MNGStackHB;

public interface BluestackCriteoListener {

    public abstract void loadCriteo(String appKey, String adTypeStr, MNGStackHB stack, String region, String appVer, String osVer, Object adObject);

    public abstract void failCriteo(String appKey, String adTypeStr, String errorMsg, MNGStackHB stack);
}
