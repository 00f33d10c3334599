/*
 * Events that a banner client raises toward Unity. A load success carries a MaxRevenueAd with
 * price and network, a load failure carries an ErrorClient, and a payment carries an AdValue in
 * micros beside the JSON extras; the other events pass only the unit id.
 */
package com.unity3d.ads.plugins.transform;

import com.unity3d.ads.plugins.base.AdValue;
import com.unity3d.ads.plugins.base.ErrorClient;
import com.unity3d.ads.plugins.max.MaxRevenueAd;

/**
 * Implemented by Unity's C#: what a banner client reports, each by unit id. The extras are a JSON
 * object of the ad.
 */
public interface UnityBannerCallback2 {
    void OnAdLoaded(String unitId, MaxRevenueAd ad);

    void OnAdFailedToLoad(String unitId, ErrorClient error);

    void OnAdImpression(String unitId, String extras);

    void OnAdPaid(String unitId, AdValue value, String extras);

    void OnAdClicked(String unitId);

    void OnBannerDetailOpened(String unitId);

    void OnBannerDetailClosed(String unitId);
}
