/*
 * Wraps the Android 13 (TIRAMISU, API 33) POST_NOTIFICATIONS runtime permission; below API 33 it
 * is treated as granted and nothing is requested. requestNotificationPermission prompts through a
 * PermissionsDog chain and reports the result to a RequestPermissionCallback. startCompat asks the
 * platform directly and leaves the result to the activity's own onRequestPermissionsResult. Both
 * check the current grant first, then run the prompt on the main looper, and skip activities that
 * are finishing or destroyed; only startCompat and shouldRequestNotification also require the app
 * to target API 33 or higher.
 */
package com.mibetor.compat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import arch.talent.permissions.PermissionCallbacks;
import arch.talent.permissions.PermissionsDog;

import java.util.List;

import v3.arch.permissions.ActivityHolder;
import v3.arch.permissions.Permissions;

public final class NotificationCompat {

    /**
     * Returns true on devices below API 33, where no runtime grant exists; otherwise reports the
     * live grant state whatever the app's targetSdkVersion is.
     */
    public static boolean hasNotificationPermission(final Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
            return true;
        }
        return activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only when the device is API 33+, the app targets API 33+, and the permission is not yet
     * granted; failing any of the three gives false.
     */
    public static boolean shouldRequestNotification(final Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
            return false;
        }
        if (getTargetSdkVersion(activity) < Build.VERSION_CODES.TIRAMISU){
            return false;
        }
        return activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * OnGranted is called synchronously when the device is below API 33 or the grant already
     * exists; otherwise any callback comes later from the PermissionsDog chain. The callback may
     * be null.
     */
    public static void requestNotificationPermission(final Activity activity, RequestPermissionCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
            if (callback != null){
                callback.OnGranted();
            }
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED){
            if (callback != null){
                callback.OnGranted();
            }
            return;
        }

        Runnable request = () -> {
            // A posted request may run after the activity has gone away; it is then dropped and
            // the callback is never invoked.
            if (activity.isDestroyed() || activity.isFinishing()) return;

            PermissionsDog.getDefault()
                    .newChain(activity)
                    .requestPermissions(Manifest.permission.POST_NOTIFICATIONS)
                    .maxRetryCount(0)
                    .maxRationCount(0)
                    .noticeOnDeniedPermanently(false)
                    .closePermanentlyDeniedTips()
                    .callback(new PermissionCallbacks() {
                        @Override
                        public void onPermissionGranted(int requestCode, List<String> grantedPermissions, boolean allGranted) {
                            if (callback != null){
                                callback.OnGranted();
                            }
                        }

                        @Override
                        public void onPermissionDenied(int requestCode, List<String> deniedPermissions, List<String> permanentlyPermissions) {
                            if (callback != null){
                                // The flag is true only if at least one permission was reported as
                                // permanently denied; a null or empty list gives false.
                                callback.OnDenied(permanentlyPermissions != null && permanentlyPermissions.size() > 0);
                            }
                        }
                    }).build().request();
        };
        // The permission request must run on the main thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Posting makes the request asynchronous, so it runs after this method returns.
            new Handler(Looper.getMainLooper()).post(request);
        } else {
            request.run();
        }
    }

    public static void navigateToSettings(final Activity activity) {
        // Delegates to the Permissions library, with the activity wrapped in an ActivityHolder.
        Permissions.goPermissionPage(new ActivityHolder(activity), 1);
    }

    /**
     * Uses the same API, target and grant checks as shouldRequestNotification, then makes a plain
     * platform request with no callback; the outcome reaches only the activity's
     * onRequestPermissionsResult, under the request code passed below.
     */
    public static void startCompat(final Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
            return;
        }
        if (getTargetSdkVersion(activity) < Build.VERSION_CODES.TIRAMISU){
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED){
            return;
        }

        Runnable request = () -> {
            if (activity.isDestroyed() || activity.isFinishing()) return;

            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 16714017);
        };
        // The permission request must run on the main thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(request);
        } else {
            request.run();
        }
    }

    private static int getTargetSdkVersion(Context context) {
        // Reads the app's declared target level from ApplicationInfo, which is separate from the
        // device's SDK_INT.
        return context.getApplicationInfo().targetSdkVersion;
    }
}
