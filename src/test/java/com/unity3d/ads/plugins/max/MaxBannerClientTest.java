/*
 * Drives MaxBannerClient between Unity's UnityBannerCallback2 and MaxAdView under Robolectric,
 * recording every callback as a short string in unity. Each test starts the AutoInitializer
 * provider, resumes an activity, and turns off both test mode and adaptive banners. The banner is
 * read back as the newest child of the content view. Load results arrive only when the main looper
 * is idled, and the tests cover show, click, hide and destroy, the format chosen per unit, extra
 * parameters reaching the view, and APS bids attached before the load.
 */
package com.unity3d.ads.plugins.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdResponse;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.ads.MaxAdView;
import com.unity3d.ads.plugins.PluginManager;
import com.unity3d.ads.plugins.base.AdValue;
import com.unity3d.ads.plugins.base.ErrorClient;
import com.unity3d.ads.plugins.core.AutoInitializer;
import com.unity3d.ads.plugins.transform.UnityBannerCallback2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MaxBannerClientTest {
    /**
     * A slot id whose bid ends in a DTBAdResponse, where "not a slot" below ends in an AdError.
     */
    private static final String APS_SLOT = "9f0b1b6e-3c1a-4f7e-8a2b-5d6c7e8f9a0b";

    private final List<String> unity = new ArrayList<>();
    private final UnityBannerCallback2 callback = new UnityBannerCallback2() {
        @Override
        public void OnAdLoaded(String unitId, MaxRevenueAd ad) {
            unity.add("loaded " + unitId + " " + ad.getPrice());
        }

        @Override
        public void OnAdFailedToLoad(String unitId, ErrorClient error) {
            unity.add("failed " + unitId + " " + error.getCode());
        }

        @Override
        public void OnAdImpression(String unitId, String extras) {
            unity.add("impression " + unitId);
        }

        @Override
        public void OnAdPaid(String unitId, AdValue value, String extras) {
            unity.add("paid " + unitId + " " + value.getValueMicros());
        }

        @Override
        public void OnAdClicked(String unitId) {
            unity.add("clicked " + unitId);
        }

        @Override
        public void OnBannerDetailOpened(String unitId) {
            unity.add("opened " + unitId);
        }

        @Override
        public void OnBannerDetailClosed(String unitId) {
            unity.add("closed " + unitId);
        }
    };
    private final MaxBannerClient client = new MaxBannerClient(callback);
    private Activity activity;

    @Before
    public void startTheGame() {
        Robolectric.setupContentProvider(AutoInitializer.class);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PluginManager._testMode = false;
        PluginManager.setExtraParameter(PluginManager.EXTRA_PARAMETER_GROUP_ID_CONFIGURATION,
                PluginManager.EXTRA_PARAMETER_KEY_ADAPTIVE_BANNER, "false");
    }

    /**
     * The newest banner is the last child of android.R.id.content; this gives null when the
     * content is empty or ends with another view.
     */
    private MaxAdView banner() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof MaxAdView ? (MaxAdView) last : null;
    }

    /**
     * Runs everything posted to the main looper, which is where load results arrive.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadShowClickHideAndDestroyReportToUnity() {
        client.setExtraParameter("banner", "max_show_scene", "home");
        // The view is added at once but stays GONE, both before the idle and after it, until show.
        client.load("banner", 320, 50, 0);
        MaxAdView view = banner();
        assertEquals(View.GONE, view.getVisibility());
        idle();
        // show makes the view visible and applies the max_show_scene value set above as its
        // placement.
        client.show();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals("home", view.getPlacement());
        view.performClick();

        client.hide();
        // Idling past two refresh periods after hide keeps the view GONE, and the list gains no
        // second load or impression.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MaxAdView.REFRESH_MS * 2));
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(List.of("loaded banner 2.5", "impression banner", "paid banner 2500", "clicked banner"), unity);

        // destroy removes the view, and a new client loading the same unit id gets a new
        // MaxAdView.
        client.destroy();
        assertNull(banner());
        new MaxBannerClient(callback).load("banner", 320, 50, 0);
        assertNotSame(view, banner());
    }

    @Test
    public void formatIsKeptPerUnitAndConfigurationReachesTheView() {
        client.load("format", 320, 50, 0);
        // The first load fixed "format" at 320 by 50, so loading that unit again at 300 by 250
        // throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> client.load("format", 300, 250, 0));

        // With test mode and adaptive banners on, the view gets the adaptive flag as an extra and
        // local extras for the width and test mode.
        PluginManager._testMode = true;
        PluginManager.setExtraParameter(PluginManager.EXTRA_PARAMETER_GROUP_ID_CONFIGURATION,
                PluginManager.EXTRA_PARAMETER_KEY_ADAPTIVE_BANNER, "true");
        client.setExtraParameter("mrec", "custom", "value");
        client.load("mrec", 300, 250, 0);
        MaxAdView view = banner();
        assertSame(MaxAdFormat.MREC, view.getAdFormat());
        assertEquals("value", view.getExtraParameter("custom"));
        assertEquals("true", view.getExtraParameter(PluginManager.EXTRA_PARAMETER_KEY_ADAPTIVE_BANNER));
        // 320 is the width handed to load.
        assertEquals(320, view.getLocalExtraParameter("adaptive_banner_width"));
        assertEquals(true, view.getLocalExtraParameter("pm_test_mode"));
        assertSame(MaxAdFormat.LEADER, ApplovinCfg.getBannerFormat(728, 90));
    }

    @Test
    public void apsBidsBeforeTheLoadAndADestroyedClientFails() {
        AdRegistration.getInstance("app-key", activity);
        client.setExtraParameter("aps", "aps_unit_id", APS_SLOT);
        client.load("aps", 320, 50, 0);
        MaxAdView bid = banner();
        client.setExtraParameter("aps-error", "aps_unit_id", "not a slot");
        client.load("aps-error", 320, 50, 0);
        MaxAdView error = banner();
        // No bid result is attached right after load. A bid error still lets its banner load, so
        // both units end in "loaded".
        assertNull(bid.getLocalExtraParameter("amazon_ad_response"));
        idle();
        assertTrue(bid.getLocalExtraParameter("amazon_ad_response") instanceof DTBAdResponse);
        assertTrue(error.getLocalExtraParameter("amazon_ad_error") instanceof AdError);
        idle();
        assertEquals(List.of("loaded aps 2.5", "loaded aps-error 2.5"), unity);

        // Destroying the client while this bid is still pending fails the load to Unity with code
        // -1, the third entry.
        client.setExtraParameter("late", "aps_unit_id", APS_SLOT);
        client.load("late", 320, 50, 0);
        client.destroy();
        idle();
        assertEquals("failed late -1", unity.get(2));
    }
}
