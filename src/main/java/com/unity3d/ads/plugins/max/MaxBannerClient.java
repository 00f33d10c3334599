/*
 * Loads AppLovin MAX banners for the Unity plugin and relays MAX events to the Unity callback
 * handler. loadBannerImpl reuses or creates one MaxAdView per unit id in a static map and hands it
 * to the caller. It then copies the unit's extra parameters onto the view and loads it, either
 * directly or after fetching an Amazon APS bid that is attached as a local extra. Showing and
 * hiding turn auto-refresh on and off on the cached view, and destroying removes the view from the
 * map and tears it down through SpecialsBridge. A single listener converts revenue figures before
 * forwarding them.
 */
package com.unity3d.ads.plugins.max;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.safedk.android.internal.special.SpecialsBridge;
import com.unity3d.ads.plugins.PluginManager;
import com.unity3d.ads.plugins.QueryCallback;
import com.unity3d.ads.plugins.banner.AdSize;
import com.unity3d.ads.plugins.banner.BaseSingleBannerClient;
import com.unity3d.ads.plugins.base.AdValue;
import com.unity3d.ads.plugins.base.ErrorClient;
import com.unity3d.ads.plugins.transform.UnityBannerCallback2;
import com.unity3d.ads.plugins.utils.L;
import com.unity3d.ads.plugins.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class MaxBannerClient extends BaseSingleBannerClient {

    /**
     * Static, so the map is shared by every MaxBannerClient instance and keyed by MAX unit id; an
     * entry stays until destroyInternalImpl removes it.
     */
    private final static Map<String, MaxAdView> sAdViews = new HashMap<>();

    /**
     * Joins the two MAX listener interfaces so one object can be set as both the ad listener and
     * the revenue listener.
     */
    private interface MaxBannerCallback extends MaxAdViewAdListener, MaxAdRevenueListener { }
    private final MaxBannerCallback mListener = new MaxBannerCallback() {
        @Override
        public void onAdRevenuePaid(MaxAd maxAd)
        {
            double revenue = maxAd.getRevenue(); // In USD

            // Converts USD to micros by multiplying by one million and truncating, e.g. 0.0012345
            // becomes 1234.
            long valueMicros = (long) (revenue * 1000000);
            mUnityHandler.OnAdPaid(maxAd.getAdUnitId(), new AdValue(valueMicros), ApplovinCfg.buildExtraParams(maxAd));
        }
        @Override
        public void onAdLoaded(MaxAd ad)
        {
            // The same revenue times 1000 becomes the load price, e.g. 0.0012345 becomes 1.2345;
            // MaxRevenueAd then takes its remaining data from the MaxAd.
            double price = ad.getRevenue() * 1000; // In USD
            MaxRevenueAd maxRevenueAd = new MaxRevenueAd(price);
            maxRevenueAd.mergeMaxAd(ad);
            mUnityHandler.OnAdLoaded(ad.getAdUnitId(), maxRevenueAd);
        }

        @Override
        public void onAdDisplayed(MaxAd ad)
        {
            mUnityHandler.OnAdImpression(ad.getAdUnitId(), ApplovinCfg.buildExtraParams(ad));
        }

        @Override
        public void onAdHidden(MaxAd ad)
        {}

        @Override
        public void onAdClicked(MaxAd ad)
        {
            mUnityHandler.OnAdClicked(ad.getAdUnitId());
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error)
        {
            mUnityHandler.OnAdFailedToLoad(adUnitId, ErrorClient.create(error.getCode(), error.getMessage()));
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error)
        {}

        // Expand and collapse events from MAX map onto Unity's banner-detail opened and closed
        // events.
        @Override
        public void onAdExpanded(MaxAd ad) {
            mUnityHandler.OnBannerDetailOpened(ad.getAdUnitId());
        }

        @Override
        public void onAdCollapsed(MaxAd ad) {
            mUnityHandler.OnBannerDetailClosed(ad.getAdUnitId());
        }
    };

    public MaxBannerClient(UnityBannerCallback2 handler) {
        super(ApplovinCfg.sPlatform, handler);
    }

    /**
     * The caller receives the view through queryCallback before any ad request starts, so it can
     * place the view while loading goes on.
     */
    @Override
    protected void loadBannerImpl(
            final Activity activity, final String unitId,
            final int width, final int height, int biddingCpm,
            QueryCallback<View> queryCallback) {
        MaxAdFormat adFormat = ApplovinCfg.getBannerFormat(width, height);
        MaxAdView adView = sAdViews.get(unitId);
        if (adView != null) {
            // A unit id stays bound to the format of its first view; a request whose size maps to
            // another format throws instead of replacing the cached view.
            if (adView.getAdFormat() != adFormat) {
                throw new IllegalArgumentException("This unitId(" + unitId + ") already used by another format banner");
            }
        }
        else {
            adView = new MaxAdView(unitId, adFormat, activity);
            adView.setRevenueListener(mListener);
            adView.setListener(mListener);
            // Adaptive mode comes from the plugin-wide configuration group; the adaptive width is
            // set only when Utils can compute an adaptive size.
            if (PluginManager.adaptiveBanner()){
                adView.setExtraParameter(PluginManager.EXTRA_PARAMETER_KEY_ADAPTIVE_BANNER, "true");

                Context context = activity.getApplicationContext();
                AdSize size = Utils.getAdaptiveAdSize(context);
                if (size != null){
                    adView.setLocalExtraParameter("adaptive_banner_width", size.getWidth());
                }
            }

            if (PluginManager.isTestMode()){
                adView.setLocalExtraParameter("pm_test_mode", true);
            }
            // Cached only after the listeners and one-time extras are set; a reused view keeps the
            // adaptive and test settings it had when created.
            sAdViews.put(unitId, adView);
        }

        queryCallback.onResult(adView);

        // The unit's extras are applied again on every load as MAX string extra parameters;
        // aps_unit_id is taken out and never forwarded to MAX.
        Bundle extra = mExtraParameters.get(unitId);
        String apsUnitId = null;
        if (extra != null){
            for (String key: extra.keySet()) {
                if ("aps_unit_id".equals(key)){
                    apsUnitId = extra.getString("aps_unit_id");
                    L.i("MAX->APS get aps unit id: \"" + apsUnitId + "\"");
                    continue;
                }

                adView.setExtraParameter(key, extra.getString(key));
            }
        }

        AppLovinSdkUtils.Size size = adFormat.getSize();
        // Loads straight from MAX unless three things hold: an APS unit id is set, Amazon's
        // AdRegistration is initialized, and the format size equals BANNER, LEADERBOARD or
        // MEDIUM_RECTANGLE. For example, a unit with aps_unit_id whose size matches none of the
        // three still loads directly.
        if (TextUtils.isEmpty(apsUnitId) || !AdRegistration.isInitialized()
                || (!isSizeEqual(size, AdSize.BANNER) && !isSizeEqual(size, AdSize.LEADERBOARD) && !isSizeEqual(size, AdSize.MEDIUM_RECTANGLE))){
            adView.loadAd();
        }
        else {
            // An effectively final copy, so the anonymous callback can capture the view.
            final MaxAdView ad = adView;
            L.i("MAX->APS banner start load aps bid response");
            ApsHelper.loadApsBid(
                    new DTBAdSize(size.getWidth(), size.getHeight(), apsUnitId),
                    new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) { // 通知MAX，Bidding失败
                    L.i("MAX->APS banner bid failed." + adError.getCode() + " " + adError.getMessage());

                    // Both bid outcomes end in a MAX load; only the local extra's key and value
                    // differ.
                    loadMaxAd(ad, unitId, "amazon_ad_error", adError);
                }

                @Override
                public void onSuccess(DTBAdResponse dtbAdResponse) { // 通知MAX，Bidding成功
                    L.i("MAX->APS banner bid success.");

                    loadMaxAd(ad, unitId, "amazon_ad_response", dtbAdResponse);
                }
            });
        }
    }

    @Override
    protected void onBannerHidden(String unitId) {
        // Hiding only pauses auto-refresh; the view stays cached and can be shown again.
        MaxAdView adView = sAdViews.get(unitId);
        if (adView == null) {
            return;
        }

        adView.stopAutoRefresh();
    }

    @Override
    protected void destroyInternalImpl(String unitId) {
        // Removing the view from the static map first means a later load for this unit id builds a
        // fresh view.
        MaxAdView adView = sAdViews.remove(unitId);
        if (adView != null){
            SpecialsBridge.maxAdViewDestroy(adView);
        }
    }

    @Override
    protected void onBannerShown(String unitId) {
        MaxAdView adView = sAdViews.get(unitId);
        if (adView == null) {
            return;
        }


        // The placement comes from this unit's max_show_scene extra and is set on every show,
        // before refresh resumes.
        String showScene = ApplovinCfg.findValueForKey(mExtraParameters, unitId, "max_show_scene");
        adView.setPlacement(showScene);
        adView.startAutoRefresh();
    }

    /**
     * Compares width and height only, and both must match exactly.
     */
    private boolean isSizeEqual(AppLovinSdkUtils.Size size1, AdSize size2){
        return size1.getWidth() == size2.getWidth() && size1.getHeight() == size2.getHeight();
    }

    /**
     * Called from the asynchronous APS callback, so the client may already be destroyed; in that
     * case Unity gets a load failure with code -1 and the view is left untouched.
     */
    private void loadMaxAd(MaxAdView banner, String adUnit, String key, Object localExtra){
        if (isDestroyed()){
            mUnityHandler.OnAdFailedToLoad(adUnit, ErrorClient.create(-1, "Max banner ad already destroyed when load"));
        }
        else {
            banner.setLocalExtraParameter(key, localExtra);
            banner.loadAd();
        }
    }
}
