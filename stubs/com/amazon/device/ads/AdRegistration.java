package com.amazon.device.ads;

import android.content.Context;

/**
 * Stand-in for Amazon's APS SDK (an ad service that can't run here): it counts as initialized
 * once the host has initialized it with its app key.
 */
public final class AdRegistration {
    private static volatile AdRegistration sInstance;

    /**
     * The app key is ignored; APS registers the app with it.
     */
    public static AdRegistration getInstance(String appKey, Context context) {
        if (sInstance == null) {
            sInstance = new AdRegistration();
        }
        return sInstance;
    }

    public static boolean isInitialized() {
        return sInstance != null;
    }
}
