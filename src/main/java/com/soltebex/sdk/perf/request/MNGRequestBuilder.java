/*
 * Collects targeting, device and consent parameters for an ad request and turns them into the ad
 * server URL. Callers set optional values such as location, age, zip, gender, size, feature flags
 * and target. buildUrl then re-reads device info from the Context, appends each value as an
 * encoded query pair and returns the URL string. writeToParcel and the Parcel constructor carry a
 * fixed subset of the fields, in matching order. The OAID is filled in by a background thread that
 * buildUrl starts, so its value may arrive after the call that started it.
 */
package com.soltebex.sdk.perf.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.soltebex.global.MNGConstants;
import com.soltebex.sdk.perf.util.DeviceInfo;
import com.soltebex.sdk.perf.util.Gender;
import com.soltebex.util.MNGSharedPreferences;
import com.soltebex.util.MNGUtils;
import com.soltebex.util.MNGUtilsCmp;

import java.lang.reflect.Method;
import java.util.Locale;

public class MNGRequestBuilder implements Parcelable {

    // Request parameters
    private String siteId;
    /**
     * Defaults to "android_app_json" in the public constructor and is sent as "rt".
     */
    private String requestType;
    private String age;
    private String zip;
    private double longitude = 0.0;
    private double latitude = 0.0;
    private Gender gender;
    private String userAgent;
    private String carrier;
    private String packageName;
    private String connectionType;
    private String locale;
    private String extraParams;
    /**
     * -1 means no size was set. buildUrl sends "w" and "h" only when both are positive.
     */
    private int width = -1;
    private int height = -1;
    private String vast;
    private String infeed;
    private String parallax;
    /**
     * buildUrl depends on this context for system services, resources, shared preferences and the
     * package name.
     */
    private Context context;
    private String target;
    /**
     * Sent as "c_video" with the value "1" or "0". It is never carried through a Parcel.
     */
    private Boolean video = false;

    /**
     * Measured in density-independent units. These stay at -1, and "sc_w"/"sc_h" are omitted,
     * until updateScreenSize is called.
     */
    private int screenWidth  = -1;
    private int screenHeight = -1;

    private String advertisingId;

    /**
     * OAID fetched from Huawei Mobile Services, used when no advertising id is available
     */
    private String oaid;

    /**
     * Only stores its arguments. Device details are gathered later, by buildUrl.
     */
    public MNGRequestBuilder(Context context, String siteId, String extraParams) {
        this.context = context;
        this.siteId = siteId;
        this.extraParams = extraParams;
        this.requestType = "android_app_json";
    }

    /**
     * Runs at the start of every buildUrl, so carrier, user agent, connection type, package and
     * locale are refreshed on each call, and a new OAID thread is started each time.
     */
    private void initDeviceInfo() {
        advertisingId = MNGUtils.getAdvertisingId(context);
        fetchHuaweiId(context);

        TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telMan != null) {
            carrier = telMan.getNetworkOperatorName();
        }

        userAgent = DeviceInfo.getUserAgent();
        connectionType = DeviceInfo.getConnectionType(context);
        packageName = context.getPackageName();
        locale = Locale.getDefault().toString();

    }

    /**
     * Runs only when the Huawei mediation class is on the classpath, and reaches it by reflection.
     * The thread is not awaited, so oaid is set whenever it finishes. Any exception is swallowed
     * and leaves oaid unchanged.
     */
    private void fetchHuaweiId(Context context) {
        if (MNGUtils.isClass("com.zalnelia.bluestack.mediation.huawei.MNGH")) {
            try {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Object mnghInstance = Class.forName("com.zalnelia.bluestack.mediation.huawei.MNGH").getConstructor().newInstance();
                            boolean result = (boolean) mnghInstance.getClass().getMethod("isHmsAvailable").invoke(mnghInstance);
                            if (result) {
                                Method method = mnghInstance.getClass().getMethod("getId", Context.class);
                                oaid = (String) method.invoke(mnghInstance, context);
                            }
                        } catch (Exception e) {
                        }
                    }
                };
                thread.start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change must be made in
     * both. requestType, target, video, screen size, oaid and context are not read and keep their
     * field defaults.
     */
    protected MNGRequestBuilder(Parcel in) {
        siteId = in.readString();
        age = in.readString();
        zip = in.readString();
        longitude = in.readDouble();
        latitude = in.readDouble();
        final int genderOrdinal = in.readInt();
        // -1 stands for a null gender. Other values index Gender.values(), so they depend on the
        // enum's declaration order staying the same on both sides.
        gender = genderOrdinal == -1 ? null : Gender.values()[genderOrdinal];
        userAgent = in.readString();
        extraParams = in.readString();
        carrier = in.readString();
        packageName = in.readString();
        locale = in.readString();
        connectionType = in.readString();
        width = in.readInt();
        height = in.readInt();
        advertisingId = in.readString();
        vast = in.readString();
        infeed = in.readString();
        parallax = in.readString();
    }

    public Context getContext() {
        return context;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * A null siteId becomes "", so the "s" parameter is always appended.
     */
    public String getSiteId() {
        return (siteId != null) ? siteId : "";
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }
    
    /**
     * If either value is zero or negative, both "w" and "h" are left out of the URL.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Converts pixels to density-independent units, truncating the result. Example: 1080 px at
     * density 2.625 gives 411.43, stored as 411. This must be called before buildUrl for the
     * screen size to be sent.
     */
    public void updateScreenSize() {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        screenHeight = (int)(displayMetrics.heightPixels / displayMetrics.density);
        screenWidth = (int)(displayMetrics.widthPixels / displayMetrics.density);
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCarrier() {
        return carrier;
    }

    public String getLocale() {
        return locale;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Each flag only adds its query parameter once it is enabled, and nothing here clears it
     * again.
     */
    public void enableVast() { vast = "2"; }
    public void enableInfeed() { infeed = "1";}
    public void enableParallax() { parallax = "1";}
    public void setTarget(String target) { this.target = target; }
    public void enableVideo() { this.video = true; }

    /**
     * Each call re-gathers device info and builds the URL from scratch. appendQueryParameter
     * percent-encodes every value.
     */
    public String buildUrl() {
        initDeviceInfo();

        Uri.Builder builder = Uri.parse(MNGConstants.WebService.adServerUrl()).buildUpon();
        builder.appendQueryParameter("rt", getRequestType());

        if (userAgent != null) {
            builder.appendQueryParameter("u", userAgent);
        }

        // Site id
        builder.appendQueryParameter("s", getSiteId());
        // SDK version
        builder.appendQueryParameter("v", "5.0.1");
        // MRAID
        builder.appendQueryParameter("c_mraid", "1");

        // The advertising id is sent only when it is non-empty and do-not-track is off.
        String dnt = DeviceInfo.isDoNotTrack() ? "1" : "0";
        if (this.advertisingId != null && !this.advertisingId.isEmpty() && dnt.equals("0")) {
            builder.appendQueryParameter("o[andadvid]", this.advertisingId);
        }

        // The same rule applies to the OAID, which may still be null if its background thread has
        // not finished.
        if (this.oaid != null && !this.oaid.isEmpty() && dnt.equals("0")) {
            builder.appendQueryParameter("o[oaid]", this.oaid);
        }

        // donotTrack
        builder.appendQueryParameter("donottrack", dnt);

        // connection type
        builder.appendQueryParameter("connection_type", connectionType);

        // lon -lat
        builder.appendQueryParameter("long", Double.toString(longitude));
        builder.appendQueryParameter("lat", Double.toString(latitude));

        // age
        if (age != null) {
            builder.appendQueryParameter("age", age);
        }

        // zip
        if (zip != null) {
            builder.appendQueryParameter("zip", zip);
        }

        // gender
        if (gender != null) {
            builder.appendQueryParameter("gender", gender.getValue());
        }

        // width & height
        if (width > 0 && height > 0) {
            // Both dimensions must be positive for either one to be sent.
            builder.appendQueryParameter("w", width + "");
            builder.appendQueryParameter("h", height + "");
        }

        // c_vast
        if (vast != null) {
            builder.appendQueryParameter("c_vast", vast);
        }

        // c_infeed
        if (infeed != null) {
            builder.appendQueryParameter("c_infeed", infeed);
        }

        // c_parallax
        if (parallax != null) {
            builder.appendQueryParameter("c_parallax", parallax);
        }

        // screen size
        if (screenWidth > 0 && screenHeight > 0) {
            // These are positive only after updateScreenSize has run.
            builder.appendQueryParameter("sc_w", screenWidth + "");
            builder.appendQueryParameter("sc_h", screenHeight + "");
        }

        // MCC/MNC pair
        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null){
            // getNetworkOperator gives the MCC and MNC digits together, as one string.
            builder.appendQueryParameter("mccmnc", String.valueOf(telephonyManager.getNetworkOperator()));
        }

        // density
        builder.appendQueryParameter("pxratio", String.valueOf(getContext().getResources().getDisplayMetrics().density));

        // carrier
        if (carrier != null && !carrier.isEmpty()) {
            builder.appendQueryParameter("carrier", carrier);
        }

        // APP NAME
        builder.appendQueryParameter("appName", DeviceInfo.getAppName(context));

        // bundle id
        builder.appendQueryParameter("bundleId", packageName);

        if (locale != null && !locale.isEmpty()) {
            builder.appendQueryParameter("locale", locale);
        }

        // os version
        builder.appendQueryParameter("osVersion", Build.VERSION.RELEASE);

        // The target is sent only when it is non-empty.
        if (target != null && !target.isEmpty())
            builder.appendQueryParameter("tgt", target);

        // c_video is always present, as "1" or "0".
        if(video)
            builder.appendQueryParameter("c_video", "1");
        else
            builder.appendQueryParameter("c_video", "0");

        // GDPR
        builder.appendQueryParameter("gdpr", MNGUtilsCmp.getIABConsentSubjectToGDPR(context));
        // The format and value pair is appended only when a TCF consent string exists.
        String consentStringTCF = MNGUtilsCmp.getConsentStringTCF(context);
        if(consentStringTCF != null) {
            builder.appendQueryParameter("consent[1][format]", "IABTCF_TCString");
            builder.appendQueryParameter("consent[1][value]", consentStringTCF);
        }
        // Reads a stored consent failure, keyed by the app id, from the CMP preferences. Any
        // exception is ignored, so a consent lookup problem never stops the URL from being built.
        try {
            SharedPreferences cmpPreferences = context.getSharedPreferences("com.madvertise.cmp.pref", Context.MODE_PRIVATE);
            MNGSharedPreferences preferences = new MNGSharedPreferences(context);
            String consentError = cmpPreferences.getString("Madvertise_Consent_Failed_" + preferences.getAppId(), null);
            if(consentError != null)
                builder.appendQueryParameter("consent[1][error]", consentError);
        } catch (Exception err) {

        }

        // OM SDK support
        if(DeviceInfo.isClassAvailable("com.iab.omid.library.madvertise.Omid"))
            builder.appendQueryParameter("c_omsdk", "1");

        // extraParams
        for (String param : extraParams.split(";")) {
            // Only exact key=value pairs with both sides non-empty are appended. Example:
            // "a=1;b=2=3;c=" adds a=1. "b=2=3" splits into three parts and is dropped. "c=" splits
            // to just ["c"], because split drops trailing empty strings, and is also dropped.
            String[] extra = param.split("=");
            if (extra.length == 2) {
                String key = extra[0];
                String value = extra[1];
                if (key != null && value != null && !key.equals("") && !value.equals("")) {
                    builder.appendQueryParameter(key, value);
                }
            }
        }

        // appendQueryParameter encodes the values itself.
        builder.appendQueryParameter("model", Build.MODEL);
        builder.appendQueryParameter("brand", Build.BRAND);

        return builder.build().toString();

    }

    /**
     * Returns the advertising id unless it is null and an OAID exists. An empty advertising id is
     * returned as it is.
     */
    public String getAdvertisingIdOrOaid() {
        return (this.advertisingId == null && this.oaid != null) ? this.oaid : this.advertisingId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order field for field.
        dest.writeString(siteId);
        dest.writeString(age);
        dest.writeString(zip);
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
        dest.writeInt(gender == null ? -1 : gender.ordinal());
        dest.writeString(userAgent);
        dest.writeString(extraParams);
        dest.writeString(carrier);
        dest.writeString(packageName);
        dest.writeString(locale);
        dest.writeString(connectionType);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(advertisingId);
        dest.writeString(vast);
        dest.writeString(infeed);
        dest.writeString(parallax);
    }

    /**
     * Required by the Parcelable contract to rebuild instances through the Parcel constructor.
     */
    public static final Creator<MNGRequestBuilder> CREATOR = new Creator<MNGRequestBuilder>() {
        @Override
        public MNGRequestBuilder createFromParcel(Parcel in) {
            return new MNGRequestBuilder(in);
        }

        @Override
        public MNGRequestBuilder[] newArray(int size) {
            return new MNGRequestBuilder[size];
        }
    };
}
