/*
 * A plain holder for a reward's amount and currency. Both are kept as strings exactly as set, so
 * any numeric parsing of the amount is left to the caller.
 */
package com.soltebex.sdk.perf.rewardedvideo;

/**
 * The reward of a rewarded video, as the ad server sets it in "videosettings.reward".
 */
public class MAdvertiseReward {

    private String mAmount;
    private String mCurrency;

    public String getAmount() {
        return mAmount;
    }

    public void setAmount(String amount) {
        this.mAmount = amount;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public void setCurrency(String currency) {
        this.mCurrency = currency;
    }
}
