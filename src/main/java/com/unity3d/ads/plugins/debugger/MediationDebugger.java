/*
 * Holds one eager, process-wide instance. init replaces all three values together, so before any
 * init the activity and protocol are null and test mode is off. The activity is kept weakly, so
 * getActivity turns null once that activity is collected, even if init is not called again.
 */
package com.unity3d.ads.plugins.debugger;

import android.app.Activity;

import com.unity3d.ads.plugins.bridge.DebuggerMessageProtocolImpl;

import java.lang.ref.WeakReference;

/**
 * Keeps what PluginManager.initialize gives it: the activity, the test flag and the way to Unity.
 */
public final class MediationDebugger {
    private static final MediationDebugger sInstance = new MediationDebugger();

    private WeakReference<Activity> mActivity = new WeakReference<>(null);
    private boolean mTestMode;
    private DebuggerMessageProtocolImpl mProtocol;

    public static MediationDebugger getInstance() {
        return sInstance;
    }

    public void init(Activity activity, boolean testMode, DebuggerMessageProtocolImpl protocol) {
        mActivity = new WeakReference<>(activity);
        mTestMode = testMode;
        mProtocol = protocol;
    }

    public Activity getActivity() {
        return mActivity.get();
    }

    public boolean isTestMode() {
        return mTestMode;
    }

    public DebuggerMessageProtocolImpl getProtocol() {
        return mProtocol;
    }
}
