/*
 * The price is fixed at construction. The network name stays null until mergeMaxAd copies it from
 * a MaxAd, and a later merge overwrites it; nothing else of the MaxAd is kept.
 */
package com.unity3d.ads.plugins.max;

import com.applovin.mediation.MaxAd;

/**
 * A loaded ad as Unity receives it: its price per thousand impressions in USD, and its network.
 */
public class MaxRevenueAd {
    private final double mPrice;
    private String mNetworkName;

    public MaxRevenueAd(double price) {
        mPrice = price;
    }

    public void mergeMaxAd(MaxAd ad) {
        mNetworkName = ad.getNetworkName();
    }

    public double getPrice() {
        return mPrice;
    }

    public String getNetworkName() {
        return mNetworkName;
    }
}
