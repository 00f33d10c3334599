package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for AppLovin MAX's banner view (an ad service that can't run here): a plain coloured
 * View that serves one house ad with no network. loadAd() answers on the main looper; a loaded ad
 * that is visible on screen reports its impression and revenue once; a click on the view reports a
 * click; auto refresh loads again every REFRESH_MS; destroy() stops it all. A blank unit id gets
 * no fill.
 */
public class MaxAdView extends View {
    public static final String HOUSE_NETWORK = "house";
    public static final double HOUSE_AD_REVENUE = 0.0025;
    public static final long REFRESH_MS = 30_000;

    private final String mAdUnitId;
    private final MaxAdFormat mAdFormat;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> mExtraParameters = new HashMap<>();
    private final Map<String, Object> mLocalExtraParameters = new HashMap<>();
    private final Runnable mRefresh = this::loadAd;
    private MaxAdViewAdListener mListener;
    private MaxAdRevenueListener mRevenueListener;
    private String mPlacement;
    private MaxAd mAd;
    private boolean mImpressed;
    private boolean mAutoRefresh;
    private boolean mDestroyed;

    public MaxAdView(String adUnitId, MaxAdFormat adFormat, Context context) {
        super(context);
        mAdUnitId = adUnitId;
        mAdFormat = adFormat;
        // A solid colour stands in for the creative that MAX would render.
        setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));
        setOnClickListener(v -> {
            if (mAd != null && mListener != null) {
                mListener.onAdClicked(mAd);
            }
        });
    }

    public MaxAdFormat getAdFormat() {
        return mAdFormat;
    }

    public void setListener(MaxAdViewAdListener listener) {
        mListener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        mRevenueListener = listener;
    }

    public void setExtraParameter(String key, String value) {
        mExtraParameters.put(key, value);
    }

    public String getExtraParameter(String key) {
        return mExtraParameters.get(key);
    }

    public void setLocalExtraParameter(String key, Object value) {
        mLocalExtraParameters.put(key, value);
    }

    public Object getLocalExtraParameter(String key) {
        return mLocalExtraParameters.get(key);
    }

    public void setPlacement(String placement) {
        mPlacement = placement;
    }

    public String getPlacement() {
        return mPlacement;
    }

    public void loadAd() {
        mHandler.removeCallbacks(mRefresh);
        mHandler.post(() -> {
            if (mDestroyed || mListener == null) {
                return;
            }
            if (TextUtils.isEmpty(mAdUnitId)) {
                mListener.onAdLoadFailed(mAdUnitId, new MaxError(204, "No fill"));
                return;
            }
            // Every load serves the same local house ad at a fixed revenue, with no network
            // request, where MAX returns whatever ad a mediated network wins.
            mAd = new MaxAd(mAdUnitId, HOUSE_NETWORK, HOUSE_AD_REVENUE);
            mImpressed = false;
            mListener.onAdLoaded(mAd);
            impressIfShown();
            if (mAutoRefresh) {
                mHandler.postDelayed(mRefresh, REFRESH_MS);
            }
        });
    }

    public void startAutoRefresh() {
        mAutoRefresh = true;
        mHandler.removeCallbacks(mRefresh);
        mHandler.postDelayed(mRefresh, REFRESH_MS);
    }

    public void stopAutoRefresh() {
        mAutoRefresh = false;
        mHandler.removeCallbacks(mRefresh);
    }

    public void destroy() {
        mDestroyed = true;
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        impressIfShown();
    }

    private void impressIfShown() {
        if (mAd == null || mImpressed || mDestroyed || getVisibility() != VISIBLE || getParent() == null) {
            return;
        }
        mImpressed = true;
        mListener.onAdDisplayed(mAd);
        if (mRevenueListener != null) {
            mRevenueListener.onAdRevenuePaid(mAd);
        }
    }
}
