/*
 * A plain holder for three strings of a bid: the adapter, the bid token and the bid payload. Each
 * is filled by its own setter and kept as given.
 */
package com.soltebex.sdk.perf.bidding;

/**
 * The header-bidding part ("bid_w") of an ad response.
 */
public class BluestackBiddingResponse {

    private String mAdapter;
    private String mBidToken;
    private String mBidPayload;

    public void setAdapter(String adapter) {
        this.mAdapter = adapter;
    }

    public void setBidToken(String bidToken) {
        this.mBidToken = bidToken;
    }

    public void setBidPayload(String bidPayload) {
        this.mBidPayload = bidPayload;
    }
}
