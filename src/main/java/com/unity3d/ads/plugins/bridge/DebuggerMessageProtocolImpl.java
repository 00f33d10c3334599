/*
 * Forwards each command unchanged to the IMessageBridge given at construction and returns its
 * answer as is; MediationDebugger keeps one of these.
 */
package com.unity3d.ads.plugins.bridge;

/**
 * The mediation debugger's way to Unity: its commands go through the bridge it was given.
 */
public class DebuggerMessageProtocolImpl {
    private final IMessageBridge mBridge;

    public DebuggerMessageProtocolImpl(IMessageBridge bridge) {
        mBridge = bridge;
    }

    public String send(String command) {
        return mBridge.SendMessage2Unity(command);
    }
}
