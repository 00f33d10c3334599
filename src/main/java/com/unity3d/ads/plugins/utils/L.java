/*
 * Two log levels, both sent under PluginManager.TAG, so every plugin message filters under one
 * tag.
 */
package com.unity3d.ads.plugins.utils;

import android.util.Log;

import com.unity3d.ads.plugins.PluginManager;

public final class L {

    public static void d(String message) {
        Log.d(PluginManager.TAG, message);
    }

    public static void i(String message) {
        Log.i(PluginManager.TAG, message);
    }
}
