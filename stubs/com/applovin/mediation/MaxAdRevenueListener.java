package com.applovin.mediation;

/**
 * Stand-in for AppLovin MAX (an ad service that can't run here).
 */
public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
