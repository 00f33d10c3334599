/*
 * Two outcomes; the flag of OnDenied separates a permanent denial from a plain one.
 */
package com.mibetor.compat;

/**
 * Unity's answer for NotificationCompat.requestNotificationPermission.
 */
public interface RequestPermissionCallback {
    void OnGranted();

    void OnDenied(boolean permanently);
}
