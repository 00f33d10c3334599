/*
 * Screen-size helpers for banners: an adaptive banner size in dp, and a conversion from dp to
 * pixels.
 */
package com.unity3d.ads.plugins.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.unity3d.ads.plugins.banner.AdSize;

public final class Utils {

    /**
     * The anchored adaptive banner: the screen's full width, and 15% of it as the height, kept
     * between the standard banner's 50 dp and the leaderboard's 90 dp. Null without a context.
     */
    public static AdSize getAdaptiveAdSize(Context context) {
        if (context == null) {
            return null;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The width in dp is truncated: 1080 px at density 2.75 is 392.7, kept as 392.
        int width = (int) (metrics.widthPixels / metrics.density);
        int height = Math.round(width * 0.15f);
        // 392 * 0.15 rounds to 59, which lies inside the 50 to 90 range. An 800 dp tablet gives
        // 120, cut to 90, and a 320 dp phone gives 48, raised to 50.
        return new AdSize(width, Math.max(AdSize.BANNER.getHeight(), Math.min(AdSize.LEADERBOARD.getHeight(), height)));
    }

    public static float convertDpToPixel(float dp) {
        // Uses the system's display density rather than that of any particular context.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
