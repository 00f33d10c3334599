/*
 * A two-way string channel between Java and Unity's native code, with one process-wide handler for
 * incoming commands.
 */
package com.unity3d.ads.plugins.jni;

/**
 * The native link with Unity: commands from the game arrive in onCommandFromUnity, and
 * sendCmd2Unity is implemented by Unity's native side, which registers it when the game loads.
 */
public final class MediationJni {

    public interface CommandHandler {
        String onCommand(String command);
    }

    /**
     * Volatile, so a handler set on one thread is seen by the native caller on another.
     */
    private static volatile CommandHandler sCommandHandler;

    public static void setCommandHandler(CommandHandler handler) {
        sCommandHandler = handler;
    }

    /**
     * Called by Unity's native side; answers null while no handler is set.
     */
    public static String onCommandFromUnity(String command) {
        // Read once into a local, so a concurrent set to null between the check and the call
        // cannot cause a NullPointerException.
        CommandHandler handler = sCommandHandler;
        return handler == null ? null : handler.onCommand(command);
    }

    /**
     * Calling it before the native side has registered it throws UnsatisfiedLinkError.
     */
    public static native String sendCmd2Unity(String command);
}
