package com.soltebex.util;

import android.content.Context;
import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains information about publisher preferences 
 */
public class MNGPreference
{
    /**
     * Corner codes for the ad choice icon. setAdChoicePosition stores any int without checking it,
     * and the field starts at 0, which matches none of these.
     */
    public static final int TOP_LEFT = 1;
    public static final int BOTTOM_RIGHT = 2;
    public static final int BOTTOM_LEFT = 3;
    public static final int TOP_RIGHT = 4;

    /** Gender of the targeted audience  */
    private MNGGender mGender = MNGGender.MNGGenderUnknown;
    /** Age(s) of the targeted audience */
	private int mAge = -1;
	/** Location of the targeted audience */
	private Location mLocation;
	/** Language of the targeted audience */
	private String mLanguage;
	/** Keywords for targeting, without spaces */
	private String mKeyword = null;
	/** Position of the ad choice icon */
	private int mAdChoicePosition;
    /** The URL of the web page where the banner ad will be displayed*/
    private String mContentUrl;
    /** The type of location authorization agreed to by the user*/
    private int mConsentFlag = 0;

	/** Set the keywords for targeting. <br>Ex: sport movie future cars */
    public void setKeyword(String value) {
    	// A null keyword is ignored and the previous value stays. Only the space character is
    	// removed, so "sport movie" becomes "sportmovie" while tabs are kept.
    	if (value != null) this.mKeyword = value.replaceAll(" ", "");
	}

	/**Set the content Url where the banner is displayed.*/
    public void setContentUrl(String contentUrl) {
        this.mContentUrl = contentUrl;
    }

    /** Set the ad choice position. Ex BOTTOM_LEFT or TOP_RIGHT*/
    public void setAdChoicePosition(int adChoice) {
        this.mAdChoicePosition = adChoice;
    }

    /**
     * Get the content Url.
     */
    public String getContentUrl() {
        return mContentUrl;
    }

    /**
     * Get the value of ad choice
     */
    public int getAdChoicePosition(){
        return mAdChoicePosition;
    }

	/**
	 * Returns information about the user's preferences.
	 */
    public JSONObject getJson(Context context){
    	
    	JSONObject publisherJsonObject = new JSONObject();
    	
    	try {
    	
			// -1 means the age was never set, so no "age" key is written. Otherwise the age is
			// sent as text, so 30 becomes "30".
			if (mAge != -1){
				publisherJsonObject.put("age", ""+mAge);
			}
			
			// In org.json, putting a null value removes the key, so an unset language or keyword
			// is left out of the JSON.
			publisherJsonObject.put("language", mLanguage);
			publisherJsonObject.put("keyword", this.mKeyword);

			// MNGGenderUnknown and any other constant fall through to "U".
			switch (mGender)
			{
				case MNGGenderMale:
					publisherJsonObject.put("gender", "M");
					break;
				case MNGGenderFemale:
					publisherJsonObject.put("gender", "F");
					break;
				default:
					publisherJsonObject.put("gender", "U");
					break;
			}
			
			// The "location" key is always written. It is an empty object when no location was
			// accepted by setLocation.
			JSONObject location = new JSONObject();
			
			if (this.mLocation != null)
			{
				location.put("lat", mLocation.getLatitude());
				location.put("lon", mLocation.getLongitude());
			}
						
            publisherJsonObject.put("location", location);
            // Consent is read from storage on every call, not cached.
            publisherJsonObject.put("consent", getJsonConsent(context));
            
		} catch (JSONException e) {
			// On failure, the keys put so far are still returned.
			e.printStackTrace();
		}
		return publisherJsonObject;
    }

    /**
     * Each optional string is added only when non-null. The getter runs twice, once for the check
     * and once for the value.
     */
    private JSONObject getJsonConsent(Context context)
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            if (MNGUtilsCmp.getConsentStringTCF(context) != null)
            {
                jsonObject.put("IABTCF_TCString", MNGUtilsCmp.getConsentStringTCF(context));
            }
            if (MNGUtilsCmp.getIABTCFVendorConsents(context) != null)
            {
                jsonObject.put("IABTCF_VendorConsents", MNGUtilsCmp.getIABTCFVendorConsents(context));
            }
            if (MNGUtilsCmp.getIABTCFVendorLegitimateInterests(context) != null)
            {
                jsonObject.put("IABTCF_VendorLegitimateInterests", MNGUtilsCmp.getIABTCFVendorLegitimateInterests(context));
            }
            if (MNGUtilsCmp.getIABTCFPurposeConsents(context) != null)
            {
                jsonObject.put("IABTCF_PurposeConsents", MNGUtilsCmp.getIABTCFPurposeConsents(context));
            }
            if (MNGUtilsCmp.getIABTCFPurposeLegitimateInterests(context) != null)
            {
                jsonObject.put("IABTCF_PurposeLegitimateInterests", MNGUtilsCmp.getIABTCFPurposeLegitimateInterests(context));
            }
            if (MNGUtilsCmp.getIABTCFSpecialFeaturesOptIns(context) != null)
            {
                jsonObject.put("IABTCF_SpecialFeaturesOptIns", MNGUtilsCmp.getIABTCFSpecialFeaturesOptIns(context));
            }
            if (MNGUtilsCmp.getIABTCFPublisherConsent(context) != null)
            {
                jsonObject.put("IABTCF_PublisherConsent", MNGUtilsCmp.getIABTCFPublisherConsent(context));
            }
            if (MNGUtilsCmp.getIABTCFPublisherLegitimateInterests(context) != null)
            {
                jsonObject.put("IABTCF_PublisherLegitimateInterests", MNGUtilsCmp.getIABTCFPublisherLegitimateInterests(context));
            }
            if (MNGUtilsCmp.getIABTCFPublisherCustomPurposesConsents(context) != null)
            {
                jsonObject.put("IABTCF_PublisherCustomPurposesConsents", MNGUtilsCmp.getIABTCFPublisherCustomPurposesConsents(context));
            }
            if (MNGUtilsCmp.getIABTCFPublisherCustomPurposesLegitimateInterests(context) != null)
            {
                jsonObject.put("IABTCF_PublisherCustomPurposesLegitimateInterests", MNGUtilsCmp.getIABTCFPublisherCustomPurposesLegitimateInterests(context));
            }
            if (MNGUtilsCmp.getIABTCFPublisherCC(context) != null)
            {
                jsonObject.put("IABTCF_PublisherCC", MNGUtilsCmp.getIABTCFPublisherCC(context));
            }
            if (MNGUtilsCmp.getPublisherRestrictions1(context) != null)
            {
                jsonObject.put("IABTCF_PublisherRestrictions1", MNGUtilsCmp.getPublisherRestrictions1(context));
            }
            if (MNGUtilsCmp.getPublisherRestrictions2(context) != null)
            {
                jsonObject.put("IABTCF_PublisherRestrictions2", MNGUtilsCmp.getPublisherRestrictions2(context));
            }

            // These entries are written even when nothing is stored. A null value from a getter
            // drops the key.
            jsonObject.put("IABTCF_gdprApplies", MNGUtilsCmp.getIABTCFgdprApplies(context));
            jsonObject.put("IABTCF_CmpSdkID", MNGUtilsCmp.getIABTCFCmpSdkID(context));
            jsonObject.put("IABTCF_CmpSdkVersion", MNGUtilsCmp.getIABTCFCmpSdkVersion(context));
            jsonObject.put("IABTCF_PolicyVersion", MNGUtilsCmp.getIABTCFPolicyVersion(context));
            jsonObject.put("IABTCF_PurposeOneTreatment", MNGUtilsCmp.getIABTCFPurposeOneTreatment(context));
            jsonObject.put("IABTCF_UseNonStandardStacks", MNGUtilsCmp.getIABTCFUseNonStandardStacks(context));

        }
        catch (JSONException e)
        {
        }
        return jsonObject;
    }
    
	/**
	 * Get the AGE of users
	 * @return the mAge
	 */
	public int getAge() {
		return mAge;
	}

	/**
	 * Set the AGE of users
	 * @param mAge the mAge to set
	 */
	public void setAge(int mAge) {
		this.mAge = mAge;
	}

	/**
	 * Get the GPS location of users
	 * @return the mLocation
	 */
	public Location getLocation() {
		return mLocation;
	}

    /**
     * Get the GPS location consent of users
     * @return the mConsentFlag
     */
    public int getConsentFlag()
    {
        return mConsentFlag;
    }

	/**
	 * @param location the location value
     * @param flag the user consent
     * @param context the context used to read the stored consent
	 */
	public void setLocation(Location location, int flag, Context context)
    {
        // The flag is stored even when the location is rejected. For any flag other than 1, 2 or
        // 3, or when consent fails, the previously stored location stays.
        mConsentFlag = flag;
        // An exception while reading consent is swallowed and leaves mLocation unchanged.
        try
        {
            switch (flag) {
                case 1:
                    this.mLocation = location;
                    break;
                case 2:
                    checkConsentIAB(context, location);
                    break;
                case 3:
                    checkConsentMadvertise(context, location);
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
        }
	}

    /**
     * The location is kept only if the special feature opt-ins start with "11" and the purpose
     * consents contain at least one '1'. For example, "110" passes and "10" fails.
     */
    private void checkConsentIAB(Context context, Location location) {
        if (MNGUtilsCmp.getIABTCFSpecialFeaturesOptIns(context) != null &&
                MNGUtilsCmp.getIABTCFPurposeConsents(context) != null) {
            if (MNGUtilsCmp.getIABTCFSpecialFeaturesOptIns(context).startsWith("11") &&
                    MNGUtilsCmp.getIABTCFPurposeConsents(context).contains("1")) {
                this.mLocation = location;
            }
        }
    }

    /**
     * Same rule as checkConsentIAB, and both publisher restriction strings must also contain a
     * '1'.
     */
    private void checkConsentMadvertise(Context context, Location location) {
        if (MNGUtilsCmp.getIABTCFSpecialFeaturesOptIns(context) != null &&
                MNGUtilsCmp.getIABTCFPurposeConsents(context) != null &&
                MNGUtilsCmp.getPublisherRestrictions1(context) != null &&
                MNGUtilsCmp.getPublisherRestrictions2(context) != null) {
            if (MNGUtilsCmp.getIABTCFSpecialFeaturesOptIns(context).startsWith("11") &&
                    MNGUtilsCmp.getIABTCFPurposeConsents(context).contains("1") &&
                    MNGUtilsCmp.getPublisherRestrictions1(context).contains("1") &&
                    MNGUtilsCmp.getPublisherRestrictions2(context).contains("1")) {
                this.mLocation = location;
            }
        }
    }

    /**
	 * @return the mLanguage
	 */
	public String getLanguage() {
		return mLanguage;
	}

	/**
	 * @param language the mLanguage to set
	 */
	public void setLanguage(String language) {
		this.mLanguage = language;
	}

	/**
	 * Get the gender of users
	 * @return the mGender
	 */
	public MNGGender getGender() {
		return mGender;
	}

	/**
	 * Set the gender of users
	 * @param gender the gender to set
	 */
	public void setGender(MNGGender gender) {
		this.mGender = gender;
	}

	/**
	 * Get the keyword
	 * @return the mKeyword
	 */
	public String getKeyword() {
		return mKeyword;
	}

}
