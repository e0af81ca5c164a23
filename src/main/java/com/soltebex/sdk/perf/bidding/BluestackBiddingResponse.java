package com.soltebex.sdk.perf.bidding;

/**
 * The header-bidding part ("bid_w") of an ad response.
 */
public class BluestackBiddingResponse {

    private String mAdapter;
    private String mBidToken;
    private String mBidPayload;

    public String getAdapter() {
        return mAdapter;
    }

    public void setAdapter(String adapter) {
        this.mAdapter = adapter;
    }

    public String getBidToken() {
        return mBidToken;
    }

    public void setBidToken(String bidToken) {
        this.mBidToken = bidToken;
    }

    public String getBidPayload() {
        return mBidPayload;
    }

    public void setBidPayload(String bidPayload) {
        this.mBidPayload = bidPayload;
    }
}
