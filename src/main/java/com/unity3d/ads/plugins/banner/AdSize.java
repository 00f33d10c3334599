/*
 * An immutable width and height in dp. ApplovinCfg matches the three standard sizes exactly to
 * choose a banner format, and Utils uses them as the lower and upper bounds of an adaptive height.
 */
package com.unity3d.ads.plugins.banner;

/**
 * A banner size in dp.
 */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
