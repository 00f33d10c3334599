package com.safedk.android.internal.special;

import com.applovin.mediation.ads.MaxAdView;

/**
 * Stand-in for SafeDK's bridge (an ad-monitoring service that can't run here): it destroys the
 * view, as the service does after its own bookkeeping.
 */
public final class SpecialsBridge {

    public static void maxAdViewDestroy(MaxAdView adView) {
        adView.destroy();
    }
}
