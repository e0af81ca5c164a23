/*
 * Holds the string keys the SDK uses to read its JSON configuration, such as sync settings,
 * placements, ad unit parameters, capping rules and per-provider options. The constants are
 * compile-time strings, so changing a value changes the field name that every reader looks up.
 * Several constants share a value, and org.json lookups are case-sensitive, so each value must
 * match the server's field name exactly.
 */
package com.soltebex.util;

public class MNGParameter {
	
	/**
	 * The MNG_SYNC_ keys are camelCase, unlike the hyphenated capping keys further down.
	 */
	public final static String MNGSync = "sync";
	public final static String MNG_SYNC_APP_ID = "appId";
	public final static String MNG_SYNC_API_URL = "apiUrl";
	public final static String MNG_SYNC_ACR = "acr";
	public final static String MNG_SYNC_BUFFER_INJECTION = "bufferInjection";
	public final static String MNGDFP = "dfp";
	public final static String MNGAdMob = "adMob";
	public final static String MNGImproveDigital = "improveDigital";
	public final static String MNGFb = "fb";
	public final static String MNGFlurry = "flurry";
	public final static String MNGOgury = "ogury";
	public final static String MNGSmartAdServer = "smartAdServer";
	public final static String MAdvertiseMopubMarketplace = "mopubMarketplace";
    public final static String MAdvertiseAdColony = "AdColony";
	public final static String MAdvertiseAppLovin= "AppLovin";
	public final static String MNGMngperf = "mngperf";
	public final static String MNGAppsFire = "appsFire";
	/**
	 * Shares the value "id" with MAdvertiseMopubId, so both read the same field name in whichever
	 * object they are applied to.
	 */
	public final static String MNGPlacementsId = "id";
	public final static String MNGPlacements = "placements";
	public final static String MNGAdUnits = "adunits";
	public final static String MNGINIT = "init";
	public final static String MNGAdservers = "adservers";
	public final static String MNGSmartAdServerHB = "smartAdserverRtbHBinApp";
	public final static String MNGFaceBookHB = "FBInAppBidding";
	public final static String APSAMAZON = "AmazonAPS";
	public final static String CRITEO = "criteo";
	public final static String MNGPriority = "priority";
	public final static String MNGPageId = "pageId";
	public final static String MNGSiteId = "siteId";
	public final static String MNGRefreshRate = "refresh-rate";
	public final static String MNGFormatId = "formatId";
	/**
	 * LocationTrackingHandler reads the params object under this key to get app_id and
	 * consentFlag.
	 */
	public final static String MNGParams = "params";
	public final static String MNGPlacementId = "placementId";
	public final static String MNGPlacementIdFB = "placement_id";
	public final static String MNGPropertyFB = "property_id";
	public final static String MNGUnitId = "unitId";
	/**
	 * Same value "s" as MNGAppsFireKey below.
	 */
	public final static String MNGMngperfId = "s";
	public final static String MNGAppsFireKey = "s";
	public final static String MNGTimeOut = "timeout";
	public final static String MNGCapping = "capping";
	/**
	 * Equal to MNGCapping, since both resolve to "capping".
	 */
	public final static String MNGCappingTag = "capping";
	/**
	 * A hyphenated key and its camelCase Tag partner are distinct strings, e.g. "capping-shift"
	 * versus "cappingShift", so a lookup with one never finds a field stored under the other.
	 */
	public final static String MNGCappingShift= "capping-shift";
	public final static String MNGCappingShiftTag = "cappingShift";

    public final static String MAdvertiseCappingPeriod = "capping-period";
    public final static String MAdvertiseCappingPeriodTag = "cappingPeriod";
    /**
     * Has no camelCase Tag partner, unlike the two capping-period keys above it.
     */
    public final static String MAdvertiseCappingPeriodDelay = "capping-period-delay";

    public final static String MNGDebug = "debug";
	public final static String MNGKeywords = "keywords";
	public final static String MNGForceSize = "forceSize";
	public final static String MNGForceSizeW = "w";
	public final static String MNGForceSizeH = "h";
	public final static String MNGAdapter = "adapter";
	
	//providers param
	public final static String MNGAmazonAppKey = "appKey";
	/**
	 * Provider keys use exactly the case their values show, uppercase here and snake_case for some
	 * others, because a lookup with different case misses the field.
	 */
	public final static String MNGFlurryApiKey = "FLURRY_API_KEY";
	public final static String MNGPUBLISHER_ID = "publisherId";
	public final static String MNGFlurryAdSpace = "ADSPACEID";
	public final static String MNGOguryKey = "presage_key";
	public final static String MNGContentUrl = "contentUrl";
	public final static String MNGInAll = "inall";
	public final static String GDPR_UID = "gdpr_uid";
	public final static String GDPR = "gdpr";
	public final static String MNGTIMEOUTMS = "timeoutms";

    public final static String MAdvertiseMopubId = "id";
    public final static String MAdvertiseAppLovinID = "zoneId";
    public final static String MAdvertiseURLCriteo = "crt_displayUrl";
	public final static String MAdvertiseCRTCPM = "crt_cpm";
	public final static String MAdvertiseAdUnitId = "adUnitId";
	public final static String MAdvertiseSlotUUID = "SlotUUID";
	public final static String MAdvertiseSlotSize = "SlotSize";
	/**
	 * Each size constant's value equals the suffix of its name, such as "320x50" for the _320x50
	 * constant.
	 */
	public final static String MAdvertiseCriteoBanner_320x160 = "320x160";
	public final static String MAdvertiseCriteoBanner_320x100 = "320x100";
	public final static String MAdvertiseCriteoBanner_320x50 = "320x50";
	public final static String MAdvertiseCriteoBanner_300x250 = "300x250";
	public final static String MAdvertiseCriteoBanner_728x90 = "728x90";
	public final static String MAdvertiseCriteoBanner_320x480 = "320x480";
	public final static String MAdvertiseAdColonyAppId = "APP_ID";
	public final static String MAdvertiseAdColonyZoneId = "ZONE_ID";

	public final static String MAdvertiseNetworkId = "networkId";
	public final static String MAdvertiseHB = "hb";
	public final static String MAdvertiseCheckConsent = "checkConsent";
    public final static String MAdvertiseIsStaticPlacement = "isStaticPlacement";
    public final static String MAdvertiseCoppaCompliant = "coppaCompliant";
}
