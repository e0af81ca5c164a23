/*
 * Overlay page that shows, on a white screen that scrolls, a text report of which optional ad SDKs
 * are on the classpath and, where it can read one, their version. getAdNetworkStatus builds the
 * report once, during construction. It checks each SDK with MNGUtils.isClass and, except for Omid,
 * reads versions by reflection through static String fields or static getVersion methods, so those
 * SDKs are never referenced directly. The report ends with a check that MNGAnalyticsService is
 * declared as a service. Closing and the back key come from BaseOverlayView, and buildLayout
 * attaches the inherited closeButton.
 */
package com.soltebex.views;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.iab.omid.library.madvertise.Omid;
import com.soltebex.service.MNGAnalyticsService;
import com.soltebex.util.MNGDebugLog;
import com.soltebex.util.MNGUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class MediationSettingsView extends BaseOverlayView {
    public MediationSettingsView(Context context) {
        super(context);

        buildLayout();
    }

    private void buildLayout() {
        ScrollView scrollView = new ScrollView(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(layoutParams);
        // fillViewport stretches the white layout to the full screen even when the report is
        // shorter than the screen.
        scrollView.setFillViewport(true);

        RelativeLayout layout = new RelativeLayout(context);
        layout.setBackgroundColor(Color.WHITE);
        // Added first, so the title and status text draw above it if they overlap.
        layout.addView(closeButton);

        LayoutParams contentLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        contentLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        TextView title = new TextView(context);
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setText("MAdvertise Mediation Settings");
        title.setGravity(Gravity.CENTER);
        LayoutParams layoutTitleParams = new LayoutParams(LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT);
        int marginTop = (int) MNGUtils.convertDpToPixel(30, context);
        layoutTitleParams.setMargins(0, marginTop, 0, marginTop);
        layoutTitleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutTitleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        title.setLayoutParams(layoutTitleParams);

        layout.addView(title);

        TextView mediationState = new TextView(context);
        mediationState.setTextColor(Color.BLACK);
        mediationState.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mediationState.setGravity(Gravity.CENTER);
        // The status text is computed once, here, and is never refreshed while the view is shown.
        mediationState.setText(getAdNetworkStatus());
        LayoutParams paramsSDKState = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsSDKState.addRule(RelativeLayout.CENTER_IN_PARENT);
        mediationState.setLayoutParams(paramsSDKState);

        layout.addView(mediationState);

        layout.setLayoutParams(contentLayoutParams);
        scrollView.addView(layout);
        addView(scrollView);
    }

    /**
     * className is passed to Class.forName, so it must be a full class name. Any reflection
     * failure, including a missing or non-String field, is logged and gives "". A null field value
     * is returned as null and prints as "null".
     */
    private String readStaticField(String className, String fieldName) {
        if (MNGUtils.isClass(className)) {
            try {
                Class buildConfigClass = Class.forName(className);
                Field field = buildConfigClass.getField(fieldName);
                return (String) field.get(null);
            } catch (Exception e) {
                MNGDebugLog.e("MAdvertiseSettingsView", e.getMessage());
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Calls the static, no-argument getVersion on the Amazon registration class and turns the
     * result into text with String.valueOf, so a null return shows as "null". Returns "" when the
     * class is absent or any reflection step throws, after logging the exception message.
     */
    private String getAmazonSDKVersionName() {
        if (MNGUtils.isClass("com.amazon.device.ads.AdRegistration")) {
            try {
                Class amazonAdRegistrarClass = Class.forName("com.amazon.device.ads.AdRegistration");
                Method amazonGetVersionMethod = amazonAdRegistrarClass.getMethod("getVersion");
                return String.valueOf(amazonGetVersionMethod.invoke(null));
            } catch (Exception e) {
                MNGDebugLog.e("MAdvertiseSettingsView", e.getMessage());
                return "";
            }
        } else {
            return  "";
        }
    }

    /**
     * Works the same way as the Amazon lookup, using the location SDK's static getVersion.
     */
    private String getLocationSDKVersionName() {
        if (MNGUtils.isClass("com.madvertiselocation.MadvertiseLocation")) {
            try {
                Class locationClass = Class.forName("com.madvertiselocation.MadvertiseLocation");
                Method locationGetVersionMethod = locationClass.getMethod("getVersion");
                return String.valueOf(locationGetVersionMethod.invoke(null));
            } catch (Exception e) {
                MNGDebugLog.e("MAdvertiseSettingsView", e.getMessage());
                return "";
            }
        } else {
            return  "";
        }
    }

    /**
     * Appends one line per SDK in a fixed order. For SmartAdServer and DFP, presence is judged by
     * the mediation adapter class, and the SmartAdServer version comes from the SDK's BuildConfig.
     * So if the adapter is present but that BuildConfig is absent, the line reads "SmartAdServer :
     * Ok - version : " with an empty version.
     */
    public String getAdNetworkStatus() {
        String mediationState = "";
        mediationState += "MAdvertise Sdk Version : 5.0.1\n\n\n";

        if (MNGUtils.isClass("com.zalnelia.bluestack.mediation.BlueStackSASAdapter")) {
            mediationState += "SmartAdServer : Ok - version : " + this.readStaticField("com.smartadserver.android.library.BuildConfig", "DISPLAY_VERSION_NAME") + "\n";
        } else {
            mediationState += "SmartAdServer : missing library\n";
        }

        if (MNGUtils.isClass("com.zalnelia.bluestack.mediation.BlueStackDFPAdapter")) {
            mediationState += "DFP : Ok \n";
        } else {
            mediationState += "DFP : missing library\n";
        }

        if (MNGUtils.isClass("com.facebook.ads.AudienceNetworkAds")) {
            mediationState += "Facebook : Ok -version : " + this.readStaticField("com.facebook.ads.BuildConfig", "VERSION_NAME") + "\n";
        } else {
            mediationState += "Facebook : missing library\n";
        }

        // Presence is checked with DTBAdUtil, but the version is read from AdRegistration, so an
        // Ok line can still carry an empty version.
        if (MNGUtils.isClass("com.amazon.device.ads.DTBAdUtil")) {
            mediationState += "Amazon : Ok -version : " + this.getAmazonSDKVersionName() + "\n";
        } else {
            mediationState += "Amazon : missing library\n";
        }

        if (MNGUtils.isClass("io.presage.Presage")) {
            mediationState += "Ogury : Ok\n";
        } else {
            mediationState += "Ogury : missing library\n";
        }

        if (MNGUtils.isClass("com.adcolony.sdk.AdColony")) {
            mediationState += "AdColony : Ok \n";
        } else {
            mediationState += "Adcolony : missing library\n";
        }

        if (MNGUtils.isClass("com.criteo.publisher.Criteo")) {
            mediationState += "Criteo : Ok\n";
        } else {
            // Only the missing branch adds a blank line, so the spacing before the OM SDK line
            // depends on whether Criteo is present.
            mediationState += "Criteo : missing library\n \n";
        }

        if (MNGUtils.isClass("com.iab.omid.library.madvertise.Omid")) {
            // Omid is called directly here, not through reflection, so its version needs no string
            // lookup.
            mediationState += "OM SDK : Ok -version : " + Omid.getVersion()+ "\n";
        } else {
            mediationState += "OM SDK : missing library\n";
        }
        if (MNGUtils.isClass("com.madvertiselocation.MadvertiseLocation")) {
            try {
                mediationState += "MAdvertiseLocation : Ok -version : " + getLocationSDKVersionName() + "\n";
            } catch (Exception e) {
                mediationState += "MAdvertiseLocation : Ok -version : < 2.3";
            }
        } else {
            mediationState += "MAdvertiseLocation : missing library\n \n";
        }

        // Only a missing declaration is reported.
        if (!isAnalyticsServiceDeclared()) {
            mediationState += "MNGAnalyticsService : missing manifest declaration\n";
        }

        return mediationState;
    }

    /**
     * True only if at least one service resolves for the explicit intent to MNGAnalyticsService.
     */
    public boolean isAnalyticsServiceDeclared() {
        PackageManager packageManager = context.getPackageManager();
        // An explicit intent naming this app's service class, so the query can only match a
        // declaration of that component.
        Intent mngAnalyticsIntent = new Intent(context, MNGAnalyticsService.class);
        List<ResolveInfo> services = null;

        // MATCH_ALL is only available from API 23 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            services = packageManager.queryIntentServices(mngAnalyticsIntent, PackageManager.MATCH_ALL);
        } else {
            services = packageManager.queryIntentServices(mngAnalyticsIntent, 0);
        }

        // A null list and an empty list both count as not declared. One or more matches counts as
        // declared.
        return !(services == null || services.size() <= 0);
    }
}
