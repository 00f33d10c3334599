/*
 * Each answer is printed through unity(), so running play shows the order and content of what the
 * plugins send back. These are the referrer, the initialize result, device info and banner height,
 * the notification grant, and one banner's load, show, click, hide and destroy. Nothing is
 * asserted, so changed behaviour shows only in the printed lines.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.game.util.firebase.referrer.ContextUtil;
import com.mibetor.compat.NotificationCompat;
import com.mibetor.compat.RequestPermissionCallback;
import com.unity3d.ads.plugins.PluginManager;
import com.unity3d.ads.plugins.base.AdValue;
import com.unity3d.ads.plugins.base.ErrorClient;
import com.unity3d.ads.plugins.core.AutoInitializer;
import com.unity3d.ads.plugins.max.MaxBannerClient;
import com.unity3d.ads.plugins.max.MaxRevenueAd;
import com.unity3d.ads.plugins.transform.UnityBannerCallback2;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import v3.arch.permissions.SystemPermissionDialog;

/**
 * Plays the Unity game's part under Robolectric, and is no test: Android starts the
 * AutoInitializer provider, the game's activity comes up as UnityPlayer.currentActivity, then the
 * calls that the game's C# makes, each printing what comes back to Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * Marks each printed line as travelling toward Unity, so the output reads as the messages the
     * game receives.
     */
    private static void unity(String message) {
        System.out.println("Unity <- " + message);
    }

    @Test
    public void play() {
        // The provider is started before any activity, as Android creates providers first.
        Robolectric.setupContentProvider(AutoInitializer.class);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before setReferrer, because ContextUtil drops a referrer while it has no context to
        // reach.
        UnityPlayer.currentActivity = game;

        ContextUtil.setReferrer("utm_source=example");
        unity("getReferrer() = " + ContextUtil.getReferrer() + ", isSendReferrer() = " + ContextUtil.isSendReferrer());

        // Test mode off and debug mode on; the lambda prints the flag that initialize hands back.
        PluginManager.initialize(false, true, success -> unity("OnInitialized(" + success + ")"));
        unity("device info = " + PluginManager.getExtraParameter(
                PluginManager.EXTRA_PARAMETER_GROUP_ID_DEVICE_INFO, PluginManager.EXTRA_PARAMETER_KEY_DEVICE_INFO));
        // No screen qualifiers are set here, so this number follows Robolectric's default screen.
        unity("GetAdaptiveBannerHeightInPx() = " + PluginManager.GetAdaptiveBannerHeightInPx());
        PluginManager.UnitySendMessage("AdsManager", "OnPluginsReady", "true");

        NotificationCompat.requestNotificationPermission(game, new RequestPermissionCallback() {
            @Override
            public void OnGranted() {
                unity("notifications OnGranted()");
            }

            @Override
            public void OnDenied(boolean permanently) {
                unity("notifications OnDenied(" + permanently + ")");
            }
        });
        // Answers the pending system dialog; only then does OnGranted print.
        SystemPermissionDialog.answer(game, true);

        MaxBannerClient banner = new MaxBannerClient(new UnityBannerCallback2() {
            @Override
            public void OnAdLoaded(String unitId, MaxRevenueAd ad) {
                unity("OnAdLoaded(" + unitId + ", price " + ad.getPrice() + " from " + ad.getNetworkName() + ")");
            }

            @Override
            public void OnAdFailedToLoad(String unitId, ErrorClient error) {
                unity("OnAdFailedToLoad(" + unitId + ", " + error.getCode() + " " + error.getMessage() + ")");
            }

            @Override
            public void OnAdImpression(String unitId, String extras) {
                unity("OnAdImpression(" + unitId + ", " + extras + ")");
            }

            @Override
            public void OnAdPaid(String unitId, AdValue value, String extras) {
                unity("OnAdPaid(" + unitId + ", " + value.getValueMicros() + " micros)");
            }

            @Override
            public void OnAdClicked(String unitId) {
                unity("OnAdClicked(" + unitId + ")");
            }

            @Override
            public void OnBannerDetailOpened(String unitId) {
                unity("OnBannerDetailOpened(" + unitId + ")");
            }

            @Override
            public void OnBannerDetailClosed(String unitId) {
                unity("OnBannerDetailClosed(" + unitId + ")");
            }
        });
        // The idle runs the queued load, so OnAdLoaded prints before show.
        banner.load("example-banner", 320, 50, 0);
        shadowOf(Looper.getMainLooper()).idle();
        banner.show();
        // The banner is the content view's last child, so clicking it prints OnAdClicked.
        ViewGroup content = game.findViewById(android.R.id.content);
        content.getChildAt(content.getChildCount() - 1).performClick();
        banner.hide();
        banner.destroy();
        // destroy has already removed the banner, so the count excludes it.
        unity("views left on the game's screen after destroy: " + content.getChildCount());
    }
}
