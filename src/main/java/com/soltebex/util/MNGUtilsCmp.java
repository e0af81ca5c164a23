/*
 * Reads values that a consent tool wrote under IABTCF_ keys and turns two of them into yes/no
 * restrictions. Every getter opens the same preferences file by name and reads one key, with no
 * caching, so values the consent tool writes show up on the next call. The two getDecode methods
 * combine IABTCF_gdprApplies with single characters of IABTCF_PurposeConsents. Whenever GDPR is
 * not known to apply, both return false and nothing is restricted.
 */
package com.soltebex.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the IAB TCF v2 values a consent tool stores in the app's default preferences file.
 * String getters return null and int getters return null when the key is absent.
 */
public class MNGUtilsCmp {

    private static SharedPreferences getPreferences(Context context) {
        // The name is the package name plus "_preferences", for example
        // com.example.app_preferences.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    private static Integer getInt(Context context, String key) {
        SharedPreferences preferences = getPreferences(context);
        // contains is checked first because getInt with a default cannot tell an absent key from a
        // stored 0; a value of another type under the key makes getInt throw ClassCastException.
        return preferences.contains(key) ? preferences.getInt(key, 0) : null;
    }

    /**
     * True when GDPR applies and the user did not consent to purpose 1 (store and access
     * information on the device): the device id must then not be sent. False when GDPR does not
     * apply or is unknown.
     */
    public static boolean getDecodeConsentStringTCFTrack(Context context) {
        if (!isGdprApplied(context)) {
            return false;
        }
        // Example: gdprApplies 1 with consents "0111" means character 0 is '0', so purpose 1 lacks
        // consent and the result is true. A missing or empty consent string also gives true.
        return !hasPurposeConsent(context, 1);
    }

    /**
     * True when GDPR applies and the user did not consent to both purpose 3 (create a
     * personalised ads profile) and purpose 4 (select personalised ads): no personal targeting
     * (age, gender) may be sent. False when GDPR does not apply or is unknown.
     */
    public static boolean getDecodeConsentStringTCFOnly(Context context) {
        if (!isGdprApplied(context)) {
            return false;
        }
        // Example: "1101" consents to purposes 1, 2 and 4, but character 2 is '0', so purpose 3
        // lacks consent and the result is true; "1111" gives false.
        return !(hasPurposeConsent(context, 3) && hasPurposeConsent(context, 4));
    }

    private static boolean isGdprApplied(Context context) {
        Integer gdprApplies = getIABTCFgdprApplies(context);
        // Only exactly 1 counts; 0, any other number or a missing key mean GDPR does not apply.
        return gdprApplies != null && gdprApplies == 1;
    }

    /**
     * Purpose n is consented when character n-1 of IABTCF_PurposeConsents is '1'.
     */
    private static boolean hasPurposeConsent(Context context, int purpose) {
        String purposes = getIABTCFPurposeConsents(context);
        // The length check comes before charAt; for example, purpose 4 against "101" is false
        // because the length is 3. purpose must be at least 1, because 0 passes the check and
        // charAt(-1) throws.
        return purposes != null && purposes.length() >= purpose && purposes.charAt(purpose - 1) == '1';
    }

    public static String getConsentStringTCF(Context context) {
        return getString(context, "IABTCF_TCString");
    }

    /**
     * "1" when GDPR applies, "0" otherwise (also when unknown).
     */
    public static String getIABConsentSubjectToGDPR(Context context) {
        // A missing key gives "0", the same as a stored 0.
        return isGdprApplied(context) ? "1" : "0";
    }

    public static Integer getIABTCFgdprApplies(Context context) {
        return getInt(context, "IABTCF_gdprApplies");
    }

    public static Integer getIABTCFCmpSdkID(Context context) {
        return getInt(context, "IABTCF_CmpSdkID");
    }

    public static Integer getIABTCFCmpSdkVersion(Context context) {
        return getInt(context, "IABTCF_CmpSdkVersion");
    }

    public static Integer getIABTCFPolicyVersion(Context context) {
        return getInt(context, "IABTCF_PolicyVersion");
    }

    public static Integer getIABTCFPurposeOneTreatment(Context context) {
        return getInt(context, "IABTCF_PurposeOneTreatment");
    }

    public static Integer getIABTCFUseNonStandardStacks(Context context) {
        return getInt(context, "IABTCF_UseNonStandardStacks");
    }

    public static String getIABTCFVendorConsents(Context context) {
        return getString(context, "IABTCF_VendorConsents");
    }

    public static String getIABTCFVendorLegitimateInterests(Context context) {
        return getString(context, "IABTCF_VendorLegitimateInterests");
    }

    public static String getIABTCFPurposeConsents(Context context) {
        return getString(context, "IABTCF_PurposeConsents");
    }

    public static String getIABTCFPurposeLegitimateInterests(Context context) {
        return getString(context, "IABTCF_PurposeLegitimateInterests");
    }

    public static String getIABTCFSpecialFeaturesOptIns(Context context) {
        return getString(context, "IABTCF_SpecialFeaturesOptIns");
    }

    public static String getIABTCFPublisherConsent(Context context) {
        return getString(context, "IABTCF_PublisherConsent");
    }

    public static String getIABTCFPublisherLegitimateInterests(Context context) {
        return getString(context, "IABTCF_PublisherLegitimateInterests");
    }

    public static String getIABTCFPublisherCustomPurposesConsents(Context context) {
        return getString(context, "IABTCF_PublisherCustomPurposesConsents");
    }

    public static String getIABTCFPublisherCustomPurposesLegitimateInterests(Context context) {
        return getString(context, "IABTCF_PublisherCustomPurposesLegitimateInterests");
    }

    public static String getIABTCFPublisherCC(Context context) {
        return getString(context, "IABTCF_PublisherCC");
    }

    public static String getPublisherRestrictions1(Context context) {
        return getString(context, "IABTCF_PublisherRestrictions1");
    }

    public static String getPublisherRestrictions2(Context context) {
        return getString(context, "IABTCF_PublisherRestrictions2");
    }
}
