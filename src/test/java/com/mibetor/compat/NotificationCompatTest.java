/*
 * Drives NotificationCompat's notification-permission flow under Robolectric, answering the system
 * dialog with SystemPermissionDialog.answer and recording each RequestPermissionCallback result in
 * answers. A grant must flip both hasNotificationPermission and shouldRequestNotification, and a
 * request made after a grant must report granted again. A denial counts as permanent only when the
 * platform would no longer show a rationale. The settings shortcut must open this app's details
 * page.
 */
package com.mibetor.compat;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import v3.arch.permissions.SystemPermissionDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationCompatTest {
    /**
     * JUnit builds a fresh instance per test, so answers holds only one test's results, in the
     * order the callback fired.
     */
    private final List<String> answers = new ArrayList<>();
    private final RequestPermissionCallback callback = new RequestPermissionCallback() {
        @Override
        public void OnGranted() {
            answers.add("granted");
        }

        @Override
        public void OnDenied(boolean permanently) {
            answers.add(permanently ? "denied permanently" : "denied");
        }
    };

    @Test
    public void grantOnActivityEndsInOnGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(NotificationCompat.hasNotificationPermission(activity));
        assertTrue(NotificationCompat.shouldRequestNotification(activity));

        NotificationCompat.requestNotificationPermission(activity, callback);
        SystemPermissionDialog.answer(activity, true);

        assertEquals(List.of("granted"), answers);
        assertTrue(NotificationCompat.hasNotificationPermission(activity));
        assertFalse(NotificationCompat.shouldRequestNotification(activity));
        // Asked again once granted, the callback fires with no dialog answered, which gives the
        // second "granted".
        NotificationCompat.requestNotificationPermission(activity, callback);
        assertEquals(List.of("granted", "granted"), answers);
    }

    @Test
    public void denialOnFragmentActivityTellsWhetherItCanBeAskedAgain() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // With the rationale flag on, the denial can still be asked again, so it reports plain
        // "denied". Turning the flag off before the second denial makes that one "denied
        // permanently".
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, true);
        NotificationCompat.requestNotificationPermission(activity, callback);
        SystemPermissionDialog.answer(activity, false);

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, false);
        NotificationCompat.requestNotificationPermission(activity, callback);
        SystemPermissionDialog.answer(activity, false);

        assertEquals(List.of("denied", "denied permanently"), answers);
    }

    @Test
    public void startCompatAsksThePlatformAndSettingsOpenTheAppsPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NotificationCompat.startCompat(activity);
        // startCompat asks the platform directly, and this only pins the request code that request
        // carries.
        assertEquals(16714017, shadowOf(activity).getLastRequestedPermission().requestCode);

        NotificationCompat.navigateToSettings(activity);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }
}
