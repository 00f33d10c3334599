/*
 * Snapshots four build fields of the device into a JSON object and passes its text to
 * PluginManager as an extra parameter. Every update builds a fresh object and sends it again under
 * the same group and key.
 */
package com.unity3d.ads.plugins;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mirrors the device into the extra parameters, as a short JSON under the device-info group and
 * key.
 */
final class AndroidDeviceMirror {

    static void update() {
        JSONObject device = new JSONObject();
        try {
            // The SDK level goes in as a number and the other fields as strings; org.json drops a
            // key whose value is null instead of storing it.
            device.put("manufacturer", Build.MANUFACTURER)
                    .put("model", Build.MODEL)
                    .put("os_version", Build.VERSION.RELEASE)
                    .put("sdk_int", Build.VERSION.SDK_INT);
        } catch (JSONException ignored) {
            // Only non-finite numbers are refused, and none is put.
        }
        PluginManager.setExtraParameter(PluginManager.EXTRA_PARAMETER_GROUP_ID_DEVICE_INFO,
                PluginManager.EXTRA_PARAMETER_KEY_DEVICE_INFO, device.toString());
    }
}
