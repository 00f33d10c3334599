package com.applovin.mediation;

import com.applovin.sdk.AppLovinSdkUtils;

/**
 * Stand-in for AppLovin MAX (an ad service that can't run here): the banner formats and their
 * sizes in dp.
 */
public final class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat(320, 50);
    public static final MaxAdFormat LEADER = new MaxAdFormat(728, 90);
    public static final MaxAdFormat MREC = new MaxAdFormat(300, 250);

    private final AppLovinSdkUtils.Size mSize;

    private MaxAdFormat(int width, int height) {
        mSize = new AppLovinSdkUtils.Size(width, height);
    }

    public AppLovinSdkUtils.Size getSize() {
        return mSize;
    }
}
