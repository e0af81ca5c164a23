/*
 * Starts an optional location library through reflection when the dispatcher config lists it.
 * configureFromParams acts only on an Application context, only when the library class is present,
 * and from Android M on only when fine or coarse location is granted. It then reads app_id and
 * consentFlag from the params object and passes them to configureLocation, which calls the
 * library's static configure and then start on the returned object. Failures are logged and
 * swallowed, and the handler is returned either way.
 */
package com.soltebex.trackings;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

import com.soltebex.util.MNGDebugLog;
import com.soltebex.util.MNGParameter;
import com.soltebex.util.MNGUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class LocationTrackingHandler extends TrackingHandler {

    private Context context;

    public LocationTrackingHandler(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Reflection errors, such as a missing configure(Context, String, int) or start() method,
     * propagate to configureFromParams and are logged there.
     */
    private void configureLocation(String appKey, int consentFlag) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        Class locationTrackingClass = Class.forName("com.madvertiselocation.MadvertiseLocation");
        Method configureMethod = locationTrackingClass.getMethod("configure", Context.class, String.class, int.class);
        Method startMethod = locationTrackingClass.getMethod("start");

        // The null receiver makes this a static call, and its return value is the object that
        // start is invoked on.
        Object configureInstance = configureMethod.invoke(null, context, appKey, consentFlag);
        startMethod.invoke(configureInstance);

        MNGDebugLog.d("MAdvertiseDataLocationHandler", "Configured and call start MAdvertiseLocation. appId: " + appKey + " consentFlag: " + consentFlag);
    }

    /**
     * Consent changes from TrackingsManager have no effect here; consent reaches the library only
     * as the consentFlag read at configure time.
     */
    @Override
    void setConsent(boolean hasConsent) {/* consent option not supported */}

    synchronized TrackingHandler configureFromParams(JSONObject jpParams) {

        if (context instanceof Application) {
            try {

                if (MNGUtils.isClass("com.madvertiselocation.MadvertiseLocation")) {

                    // Before Android M, location permissions are granted at install time, so the
                    // default of true stands.
                    boolean hasPermission = true;

                    boolean fineLocationPermission;
                    boolean coarseLocationPermission;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        fineLocationPermission = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                        coarseLocationPermission = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                        hasPermission =  fineLocationPermission || coarseLocationPermission;
                    }

                    if(hasPermission) {

                        JSONObject jpMParams = jpParams.getJSONObject(MNGParameter.MNGParams);
                        String appId = jpMParams.getString("app_id");
                        String consentFlagParam = jpMParams.getString("consentFlag");

                        try {
                            // A consentFlag that isn't an integer string, e.g. "yes", falls back
                            // to 0, while a missing app_id or consentFlag key throws JSONException
                            // and nothing is started.
                            int consentFlag = Integer.parseInt(consentFlagParam);
                            configureLocation(appId, consentFlag);
                        } catch (NumberFormatException e) {
                            configureLocation(appId, 0);
                        }
                    }
                }
            } catch (Exception e) {
                MNGDebugLog.d("MAdvertiseDataLocationHandler", e.getMessage());
            }
        }
        return this;
    }
}
