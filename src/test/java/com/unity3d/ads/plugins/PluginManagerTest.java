/*
 * Exercises PluginManager's static state under Robolectric, starting the AutoInitializer provider
 * before each test so getAppContext returns the application. The tests check that initialize picks
 * up the resumed activity and passes on its flags, and cover the group-and-key extra-parameter
 * store and class-keyed providers. They also cover the adaptive-banner switch and height, and the
 * routing of messages through the replaceable _messageBridge.
 */
package com.unity3d.ads.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;

import com.unity3d.ads.plugins.bridge.IMessageBridge;
import com.unity3d.ads.plugins.core.AutoInitializer;
import com.unity3d.ads.plugins.debugger.MediationDebugger;
import com.unity3d.ads.plugins.jni.MediationJni;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PluginManagerTest {
    /**
     * Collects the Boolean that each initialize call hands to its callback; here the first call
     * gives true and the second false.
     */
    private final List<Boolean> initialized = new ArrayList<>();

    @Before
    public void startTheProvider() {
        Robolectric.setupContentProvider(AutoInitializer.class);
    }

    @Test
    public void initializeNeedsTheCurrentActivity() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PluginManager.initialize(true, false, initialized::add);

        // initialize took the activity resumed just before it, and MediationDebugger was handed
        // that same activity.
        assertSame(activity, PluginManager.getCurrentActivity());
        assertSame(RuntimeEnvironment.getApplication(), PluginManager.getAppContext());
        assertSame(activity, MediationDebugger.getInstance().getActivity());
        assertTrue(PluginManager.isTestMode());
        JSONObject device = new JSONObject(PluginManager.getExtraParameter(
                PluginManager.EXTRA_PARAMETER_GROUP_ID_DEVICE_INFO, PluginManager.EXTRA_PARAMETER_KEY_DEVICE_INFO));
        assertEquals(Build.MODEL, device.getString("model"));

        // Builds and destroys another activity before the second initialize, which switches test
        // mode off and debug mode on.
        Robolectric.buildActivity(Activity.class).setup().destroy();
        PluginManager.initialize(false, true, initialized::add);
        assertEquals(List.of(true, false), initialized);
        assertFalse(PluginManager.isTestMode());
        assertTrue(PluginManager.isDebugMode());
    }

    @Test
    public void extraParametersAndProviders() {
        PluginManager.setExtraParameter("group", "key", "first");
        // Setting the same group and key twice keeps only the latest value; an unknown key or
        // group gives null rather than throwing.
        PluginManager.setExtraParameter("group", "key", "second");
        assertEquals("second", PluginManager.getExtraParameter("group", "key"));
        assertNull(PluginManager.getExtraParameter("group", "other"));
        assertNull(PluginManager.getExtraParameter("no such group", "key"));

        // registerProvider rejects a null class or a null provider with IllegalArgumentException,
        // and a class never registered retrieves null.
        assertThrows(IllegalArgumentException.class, () -> PluginManager.registerProvider(null, "x"));
        assertThrows(IllegalArgumentException.class, () -> PluginManager.registerProvider(String.class, null));
        assertNull(PluginManager.retrieveProvider(Integer.class));
        PluginManager.registerProvider(String.class, "provider");
        assertEquals("provider", PluginManager.retrieveProvider(String.class));
    }

    @Test
    public void adaptiveBannerFollowsTheConfiguration() {
        PluginManager.setExtraParameter(PluginManager.EXTRA_PARAMETER_GROUP_ID_CONFIGURATION,
                PluginManager.EXTRA_PARAMETER_KEY_ADAPTIVE_BANNER, "TRUE");
        assertTrue(PluginManager.adaptiveBanner());
        // "TRUE" switches adaptive banners on while "yes" switches them off, so other truthy words
        // are not accepted.
        PluginManager.setExtraParameter(PluginManager.EXTRA_PARAMETER_GROUP_ID_CONFIGURATION,
                PluginManager.EXTRA_PARAMETER_KEY_ADAPTIVE_BANNER, "yes");
        assertFalse(PluginManager.adaptiveBanner());

        // 411 dp wide: 15% is 62 dp, at xxhdpi's 3 px a dp.
        assertEquals(186, PluginManager.GetAdaptiveBannerHeightInPx());
    }

    @Test
    public void messagesGoThroughTheBridgeAndUnitysCommandsAreAnswered() {
        IMessageBridge defaultBridge = PluginManager.getSendMessageBridge();
        // The echoing bridge shows the debugger's protocol sending through PluginManager. The
        // finally restores the default bridge so later tests never see the stub.
        PluginManager._messageBridge = command -> "unity got " + command;
        try {
            Robolectric.buildActivity(Activity.class).setup();
            PluginManager.initialize(false, false, initialized::add);
            assertEquals("unity got open", MediationDebugger.getInstance().getProtocol().send("open"));
        } finally {
            PluginManager._messageBridge = defaultBridge;
        }
        // Commands from Unity, including a null one, are answered with null.
        assertNull(MediationJni.onCommandFromUnity("mplugins://debugger?show=1"));
        assertNull(MediationJni.onCommandFromUnity(null));
    }
}
