/*
 * Static helpers for the MAX banner path: they choose a MaxAdFormat from a dp size, turn a loaded
 * ad into JSON text, and read one extra parameter of a unit from a per-unit map of Bundles.
 */
package com.unity3d.ads.plugins.max;

import android.os.Bundle;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.unity3d.ads.plugins.banner.AdSize;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public final class ApplovinCfg {
    public static final String sPlatform = "applovin";

    /**
     * 300x250 is a MREC and 728x90 a leaderboard; every other size is a banner.
     */
    public static MaxAdFormat getBannerFormat(int width, int height) {
        // Both sides must match exactly: 300x250 gives MREC, but 300x251 or 320x250 falls through
        // to BANNER.
        if (width == AdSize.MEDIUM_RECTANGLE.getWidth() && height == AdSize.MEDIUM_RECTANGLE.getHeight()) {
            return MaxAdFormat.MREC;
        }
        if (width == AdSize.LEADERBOARD.getWidth() && height == AdSize.LEADERBOARD.getHeight()) {
            return MaxAdFormat.LEADER;
        }
        return MaxAdFormat.BANNER;
    }

    /**
     * The ad as a JSON object for Unity: its unit, network and revenue in USD.
     */
    public static String buildExtraParams(MaxAd ad) {
        try {
            // Revenue goes in as a double; org.json leaves out a key whose value is null, such as
            // a missing network name.
            return new JSONObject()
                    .put("ad_unit_id", ad.getAdUnitId())
                    .put("network_name", ad.getNetworkName())
                    .put("revenue", ad.getRevenue())
                    .toString();
        } catch (JSONException e) {
            // org.json throws here only for a non-finite revenue, such as NaN, which yields an
            // empty object.
            return "{}";
        }
    }

    /**
     * Null when the unit has no extras or no such key.
     */
    public static String findValueForKey(Map<String, Bundle> extras, String unitId, String key) {
        Bundle bundle = extras.get(unitId);
        return bundle == null ? null : bundle.getString(key);
    }
}
