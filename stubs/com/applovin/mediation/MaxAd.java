package com.applovin.mediation;

/**
 * Stand-in for AppLovin MAX (an ad service that can't run here): a served ad.
 */
public final class MaxAd {
    private final String mAdUnitId;
    private final String mNetworkName;
    private final double mRevenue;

    public MaxAd(String adUnitId, String networkName, double revenue) {
        mAdUnitId = adUnitId;
        mNetworkName = networkName;
        mRevenue = revenue;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public String getNetworkName() {
        return mNetworkName;
    }

    /**
     * What one impression pays, in USD.
     */
    public double getRevenue() {
        return mRevenue;
    }
}
