package com.applovin.sdk;

/**
 * Stand-in for AppLovin MAX (an ad service that can't run here): a size in dp.
 */
public final class AppLovinSdkUtils {

    public static final class Size {
        private final int mWidth;
        private final int mHeight;

        public Size(int width, int height) {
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
}
