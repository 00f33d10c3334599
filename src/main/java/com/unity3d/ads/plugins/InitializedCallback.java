/*
 * A single boolean tells Unity how initialization ended.
 */
package com.unity3d.ads.plugins;

/**
 * Unity's answer for PluginManager.initialize.
 */
public interface InitializedCallback {
    void OnInitialized(boolean success);
}
