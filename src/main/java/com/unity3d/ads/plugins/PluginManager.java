/*
 * Static hub for the Unity mediation plugin. It holds the test and debug flags, a per-group
 * key/value store of extra parameters, and a type-keyed registry of providers, and it owns the
 * bridge that sends command strings to Unity through MediationJni. The static initializer
 * registers a handler for commands from Unity that logs each one and returns null. initialize
 * stores the flags and then needs an Activity from AutoInitializer. With one, it refreshes
 * AndroidDeviceMirror, starts MediationDebugger on the same bridge, and reports success; without
 * one it reports false. Banner code reads the configuration group to decide on adaptive banners.
 */
package com.unity3d.ads.plugins;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.unity3d.ads.plugins.banner.AdSize;
import com.unity3d.ads.plugins.bridge.DebuggerMessageProtocolImpl;
import com.unity3d.ads.plugins.bridge.IMessageBridge;
import com.unity3d.ads.plugins.core.AutoInitializer;
import com.unity3d.ads.plugins.debugger.MediationDebugger;
import com.unity3d.ads.plugins.jni.MediationJni;
import com.unity3d.ads.plugins.utils.L;
import com.unity3d.ads.plugins.utils.Utils;
import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PluginManager {
    public static final String TAG = "MPlugins:";

    public static final String EXTRA_PARAMETER_KEY_ADAPTIVE_BANNER = "adaptive_banner";
    public static final String EXTRA_PARAMETER_KEY_ADAPTIVE_BANNER_HEIGHT_IN_PX = "adaptive_banner_height_in_px";
    public static final String EXTRA_PARAMETER_GROUP_ID_CONFIGURATION = "configuration";
    // banner 边距
    public static final String EXTRA_PARAMETER_GROUP_ID_BANNER_MARGINS = "banner_margins";

    public static final String EXTRA_PARAMETER_KEY_APP_RESUMED_TIME = "app_resumed_time";

    public static final String EXTRA_PARAMETER_KEY_APPLOVIN_PLACEMENT_IDS = "key_applovin_placement_ids";

    // 设备信息
    public static final String EXTRA_PARAMETER_GROUP_ID_DEVICE_INFO = "group_id_device_info";
    public static final String EXTRA_PARAMETER_KEY_DEVICE_INFO = "key_device_info";


    /**
     * Volatile so a write in initialize is visible to readers on any thread.
     */
    public static volatile boolean _testMode;
    public static volatile boolean _debugMode;

    /**
     * Maps a group id, such as configuration or banner_margins, to a Bundle of string values; the
     * concurrent map guards only the map itself, and the Bundles inside are changed without
     * locking.
     */
    protected static final Map<String, Bundle> mExtraParameters = new ConcurrentHashMap<>();

    /**
     * The default bridge forwards every outgoing command to MediationJni and returns its reply;
     * the field is public and volatile, so a bridge assigned later is seen by all threads.
     */
    public static volatile IMessageBridge _messageBridge = new IMessageBridge() {
        @Override
        public String SendMessage2Unity(String command) {
            L.d(String.format("CommandBridge -> Android send message to Unity, command = [%s]", command));
            return MediationJni.sendCmd2Unity(command);
        }
    };

    static {
        // Registered once when the class is loaded, so commands from Unity are handled as soon as
        // anything first touches PluginManager.
        MediationJni.setCommandHandler(commandString -> {
            L.d(String.format("CommandBridge -> Android receive message from Unity, command = [%s]", commandString));
            if (commandString == null) {
                return null;
            }

            try {
                Uri.parse(commandString);
            } catch (Exception ex) {
            }

            return null;
        });
    }

    /**
     * Thin pass-through to UnityPlayer.UnitySendMessage, which addresses a named GameObject and
     * method.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        UnityPlayer.UnitySendMessage(gameObject, methodName, message);
    }

    /**
     * The flags are stored before the activity check, so isTestMode and isDebugMode reflect the
     * arguments even when initialization reports false; initializedCallback is dereferenced
     * without a check and must not be null.
     */
    public static void initialize(boolean testMode, boolean debugMode, InitializedCallback initializedCallback) {
        _testMode = testMode;
        _debugMode = debugMode;

        Activity activity = AutoInitializer.getActivity();
        if (activity == null) {
            initializedCallback.OnInitialized(false);
            return;
        }

        AndroidDeviceMirror.update();
        // The debugger talks to Unity through the same _messageBridge, wrapped in
        // DebuggerMessageProtocolImpl.
        MediationDebugger.getInstance().init(activity, testMode, new DebuggerMessageProtocolImpl(_messageBridge));

        initializedCallback.OnInitialized(true);
    }

    /**
     * Creates the group's Bundle on first use; a second call with the same group and key
     * overwrites the earlier value.
     */
    public static void setExtraParameter(String groupId, String key, String value) {
        Bundle bundle = mExtraParameters.get(groupId);
        if (bundle == null) {
            bundle = new Bundle();
            mExtraParameters.put(groupId, bundle);
        }

        bundle.putString(key, value);
    }

    public static String getExtraParameter(String groupId, String key) {
        Bundle bundle = mExtraParameters.get(groupId);

        // Returns null when either the group or the key is absent.
        return bundle == null ? null : bundle.getString(key);
    }

    public static boolean isTestMode() {
        return _testMode;
    }

    public static boolean isDebugMode() {
        return _debugMode;
    }

    public static IMessageBridge getSendMessageBridge() {
        return _messageBridge;
    }

    public static Context getAppContext() {
        return AutoInitializer.getAppContext();
    }

    public static Activity getCurrentActivity() {
        return AutoInitializer.getActivity();
    }

    /**
     * Holds one provider per Class key; registering again for the same class replaces the previous
     * provider.
     */
    private static final Map<Class, Object> _providers = new ConcurrentHashMap<>();

    public static <T> void registerProvider(Class<T> clazz, T provider) {
        if (clazz == null) {
            throw new IllegalArgumentException("clazz can not be null.");
        }

        if (provider == null) {
            throw new IllegalArgumentException("provider can not be null.");
        }

        _providers.put(clazz, provider);
    }

    public static <T> T retrieveProvider(Class<T> clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("clazz can not be null.");
        }

        // The cast relies on registerProvider's generic signature, which pairs each key with an
        // instance of that type; returns null when nothing is registered for the class.
        return (T) _providers.get(clazz);
    }

    /**
     * Reads adaptive_banner from the configuration group. A missing group or key gives false, and
     * parseBoolean accepts only a case-insensitive "true", e.g. "TRUE" gives true and "1" gives
     * false.
     */
    public static boolean adaptiveBanner(){
        Bundle configurations = mExtraParameters.get(EXTRA_PARAMETER_GROUP_ID_CONFIGURATION);
        if (configurations == null) {
            return false;
        }

        String value = configurations.getString(EXTRA_PARAMETER_KEY_ADAPTIVE_BANNER, String.valueOf(false));
        return Boolean.parseBoolean(value);
    }

    public static int GetAdaptiveBannerHeightInPx(){
        // Falls back to the fixed AdSize.BANNER when Utils cannot compute an adaptive size.
        AdSize size = Utils.getAdaptiveAdSize(getAppContext());
        if (size == null){
            size = AdSize.BANNER;
        }

        // Adding 0.5 before the int cast rounds a non-negative pixel value to the nearest whole
        // number, e.g. 131.25 becomes 131 and 131.5 becomes 132.
        return (int) (Utils.convertDpToPixel(size.getHeight()) + 0.5f);
    }
}
