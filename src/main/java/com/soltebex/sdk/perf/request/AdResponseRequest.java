/*
 * Turns the ad server's JSON reply into an MNGRequestAdResponse. parseBody maps each known key
 * onto the response, resolves the format, click type and ad type strings into enums, and builds
 * nested video, reward, bidding and viewability settings objects. Any failure comes out as a
 * RequestException: "No fill" for a null body or an "error" key, and "Internal error" for JSON
 * that cannot be parsed or a key of the wrong type. RequestExecutor calls parseBody with the body
 * of a 200 reply, and calls parseEmpty when it already holds a body.
 */
package com.soltebex.sdk.perf.request;

import com.soltebex.sdk.perf.bidding.BluestackBiddingResponse;
import com.soltebex.sdk.perf.rewardedvideo.MAdvertiseReward;
import com.soltebex.sdk.perf.util.AdFormat;
import com.soltebex.sdk.perf.util.AdType;
import com.soltebex.sdk.perf.util.ClickType;
import com.soltebex.sdk.perf.util.ClosePosition;
import com.soltebex.sdk.perf.video.util.MNGVideoSettings;
import com.soltebex.sdk.perf.viewability.MAdvertiseViewability.MAdvertiseViewabilitySettings;
import com.soltebex.util.MNGDebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AdResponseRequest extends RequestExecutor<MNGRequestAdResponse> {
    @Override
    public MNGRequestAdResponse parseBody(String body, MNGRequestBuilder builder) {
        // A null body is treated as no ad rather than as an error.
        if (body != null) {
            MNGDebugLog.d("MNGRequest", builder.buildUrl());
            MNGDebugLog.d("MNGRequestAd", "response body is : " + body);
            try {
                JSONObject jsonObject = new JSONObject(body);
                // The presence of an "error" key alone counts as no fill, whatever its value.
                if (jsonObject.has("error")) {
                    throw new RequestException("No fill");
                }

                MNGRequestAdResponse response = new MNGRequestAdResponse(builder);

                // optString with a null fallback leaves these fields null when the key is missing.
                // The later optString calls have no fallback and yield "" instead.
                response.setTitle(jsonObject.optString("title", null));
                response.setDescription(jsonObject.optString("description", null));
                response.setCategory(jsonObject.optString("category", null));
                response.setPrice(jsonObject.optString("price", null));
                response.setCTAText(jsonObject.optString("cta", null));
                response.setIconURL(jsonObject.optString("iconurl", null));
                response.setScreenshotURLs(jsonObject.optJSONArray("screenshotUrls"));
                response.setVideoURLs(jsonObject.optJSONArray("videoUrls"));
                // A missing rating count becomes 0 and a missing average becomes 0.0.
                response.setUserRatingCount(jsonObject.optInt("userRatingCount", 0));
                response.setAverageUserRating(jsonObject.optDouble("averageUserRating", 0));

                // optInt without a fallback gives 0 when the key is missing or not numeric.
                response.setAutoplay(jsonObject.optInt("autoplay"));

                // set video settings
                MNGVideoSettings videoSettings = new MNGVideoSettings();
                // getJSONObject throws JSONException when "videosettings" is present but not an
                // object, and that ends as "Internal error".
                if (jsonObject.has("videosettings")) {
                    JSONObject videoSettingsJson = jsonObject.getJSONObject("videosettings");

                    videoSettings.setAudio(videoSettingsJson.optString("audio"));
                    videoSettings.setAutoplay(videoSettingsJson.optInt("autoplay"));
                    videoSettings.setRadius(videoSettingsJson.optString("radius"));
                    videoSettings.setOpacity(videoSettingsJson.optString("opacity"));
                    videoSettings.setBlur(videoSettingsJson.optInt("blur"));
                    // The reward is optional, so the video settings may carry no reward.
                    JSONObject reward = videoSettingsJson.optJSONObject("reward");
                    if(reward != null) {
                        MAdvertiseReward advertiseReward = new MAdvertiseReward();
                        advertiseReward.setAmount(reward.optString("amount"));
                        advertiseReward.setCurrency(reward.optString("currency"));
                        videoSettings.setReward(advertiseReward);
                    }
                }
                // The video settings are attached even without a "videosettings" key, as a
                // default-constructed object.
                response.setVideoSettings(videoSettings);

                // The tests run in the order IMAGE, VAST, HTML, VIDEO. Only the IMAGE test treats
                // a missing "format" key as "image". A VAST match sets the vast flag but not the
                // format, and a value matching none of the four leaves the format unset. Example:
                // a format equal to HTML's string fails IMAGE and VAST, then sets HTML.
                AdFormat format = AdFormat.IMAGE;
                boolean matches = format.getFormat().equals(jsonObject.optString("format", "image"));
                if (matches)
                    response.setFormat(format);
                else {
                    format = AdFormat.VAST;
                    if (format.getFormat().equals(jsonObject.optString("format")))
                        response.setVast(true);
                    else {
                        format = AdFormat.HTML;
                        matches = format.getFormat().equals(jsonObject.optString("format"));
                        if (matches)
                            response.setFormat(format);
                        else {
                            format = AdFormat.VIDEO;
                            matches = format.getFormat().equals(jsonObject.optString("format"));
                            if (matches)
                                response.setFormat(format);
                        }
                    }
                }

                // Only an exact match of EXTERNAL's value selects it. Any other value, including a
                // missing key, gives INAPP.
                ClickType clickType = ClickType.EXTERNAL;
                matches = clickType.getValue().equals(jsonObject.optString("clicktype"));
                if (matches)
                    response.setClicktype(clickType);
                else
                    response.setClicktype(ClickType.INAPP);

                // BANNER is tested first, then INTERSTITIAL. Anything else, including a missing
                // "type", falls back to NATIVE.
                AdType adType = AdType.BANNER;
                matches = adType.getValue().equals(jsonObject.optString("type"));
                if (matches)
                    response.setType(adType);
                else {
                    adType = AdType.INTERSTITIAL;
                    matches = adType.getValue().equals(jsonObject.optString("type"));
                    if (matches)
                        response.setType(adType);
                    else
                        response.setType(AdType.NATIVE);
                }

                // From here, a missing string key gives "" and a missing int key gives 0, not
                // null.
                response.setTemplate(jsonObject.optString("template"));
                response.setAdId(jsonObject.optInt("adid"));
                response.setPublisherId(jsonObject.optString("publisherid"));
                // These setters also receive the builder alongside the raw value.
                response.setUrlClick(jsonObject.optString("clickurl"), builder);
                response.setContentUrl(jsonObject.optString("contentUrl"), builder);
                response.setContent(jsonObject.optString("content"), builder);
                response.setUrlImpressions(jsonObject.optJSONArray("impurl"), builder);
                response.setScriptImpressions(jsonObject.optJSONArray("impscript"));
                response.setClickTrackers(jsonObject.optJSONArray("clicktrackers"));
                response.setBackground(jsonObject.optString("background"));
                response.setMraid(jsonObject.optBoolean("mraid"));
                response.setAutoclose(jsonObject.optInt("autoclose"));
                // ClosePosition.fromString receives "" when "closePosition" is absent.
                response.setClosePosition(ClosePosition.fromString(jsonObject.optString("closePosition")));
                response.setCloseAppearanceDelay(jsonObject.optInt("closeAppearanceDelay"));

                response.setDuration(jsonObject.optInt("duration"));
                response.setRefresh(jsonObject.optInt("refresh"));

                response.setAdChoiceImageUrl(jsonObject.optString("adchoiceimg", null));
                response.setAdChoiceUrl(jsonObject.optString("adchoiceurl", null));
                response.setAdChoicePosition(ClosePosition.fromString(jsonObject.optString("adchoiceposition")));
                response.setPreferredHeight(jsonObject.optInt("adspaceHeight"));
                response.setPreferredWidth(jsonObject.optInt("adspaceWidth"));

                // These setters are guarded by has(), so an absent key never reaches getString and
                // never overwrites the response's own value.
                if (jsonObject.has("baseUrl")) {
                    response.setBaseUrl(jsonObject.getString("baseUrl"));
                }

                if (jsonObject.has("closeimg")) {
                    response.setCloseImageUrl(jsonObject.getString("closeimg"));
                }

                if (jsonObject.has("omscript")) {
                    response.setOMScriptUrl(jsonObject.getString("omscript"));
                }

                if (jsonObject.has("omverificationscript")) {
                    response.setOmVerificationScriptUrl(jsonObject.getString("omverificationscript"));
                }

                if (jsonObject.has("omvendorkey")) {
                    response.setOMVendorKey(jsonObject.getString("omvendorkey"));
                }

                if (jsonObject.has("omverificationparameters")) {
                    response.setOMVerificationParams(jsonObject.getString("omverificationparameters"));
                }

                // optJSONArray yields null when "vastUrls" is missing or not an array.
                response.setVastUrls(jsonObject.optJSONArray("vastUrls"));

                // A bidding response is attached only when "bid_w" is an object. The token and
                // payload are set only when it holds a "data" object.
                JSONObject biddingJson = jsonObject.optJSONObject("bid_w");
                if(biddingJson != null) {
                    BluestackBiddingResponse biddingResponse = new BluestackBiddingResponse();
                    biddingResponse.setAdapter(biddingJson.optString("adapter"));
                    JSONObject data = biddingJson.optJSONObject("data");
                    if(data != null) {
                        biddingResponse.setBidToken(data.optString("bidToken"));
                        biddingResponse.setBidPayload(data.optString("bid_payload"));
                    }
                    response.setBluestackBiddingResponse(biddingResponse);
                }

                // Viewability settings are attached only when "viewabilitySettings" is a JSON
                // object.
                JSONObject viewabilitySettingsJson = jsonObject.optJSONObject("viewabilitySettings");

                if (viewabilitySettingsJson != null) {
                    MAdvertiseViewabilitySettings viewabilitySettings = new MAdvertiseViewabilitySettings();
                    viewabilitySettings.setSize(viewabilitySettingsJson.optString("size"));
                    viewabilitySettings.setPercent(viewabilitySettingsJson.optString("percent"));
                    viewabilitySettings.setPeriod(viewabilitySettingsJson.optString("period"));
                    viewabilitySettings.setAlpha(viewabilitySettingsJson.optString("alpha"));

                    response.setViewabilitySettings(viewabilitySettings);
                }

                response.setViewabilityUrl(jsonObject.optString("viewabilityurl"));

                // Unlike the optInt fields above, this setter runs only when the key exists, so an
                // absent key does not overwrite the value with 0.
                if (jsonObject.has("maxViewabilityTime")) {
                    response.setMaxViewabilityTime(jsonObject.optInt("maxViewabilityTime"));
                }

                return response;
            } catch (JSONException e) {
                // A JSONException comes from a malformed body at the constructor or from a wrongly
                // typed key read with getJSONObject or getString.
                throw new RequestException("Internal error", e);
            }
        } else {
            throw new RequestException("No fill");
        }
    }

    @Override
    public MNGRequestAdResponse parseEmpty() {
        // parseEmpty always ends in the null-body branch and throws "No fill". The null builder is
        // never used, because the only use of the builder on that path sits inside the non-null
        // branch.
        return this.parseBody(null, null);
    }
}
