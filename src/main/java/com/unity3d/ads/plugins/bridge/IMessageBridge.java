/*
 * A synchronous round trip: Unity's answer is the return value of the same call.
 */
package com.unity3d.ads.plugins.bridge;

/**
 * Sends a command to Unity and returns Unity's answer.
 */
public interface IMessageBridge {
    String SendMessage2Unity(String command);
}
