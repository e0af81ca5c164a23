package com.soltebex.models;

/**
 * The reward a watched rewarded video grants: an amount of a currency.
 */
public class MAdvertiseVideoReward {

    private final double mAmount;
    private final String mType;

    public MAdvertiseVideoReward(double amount, String type) {
        this.mAmount = amount;
        this.mType = type;
    }

    public double getAmount() {
        return mAmount;
    }

    public String getType() {
        return mType;
    }
}
