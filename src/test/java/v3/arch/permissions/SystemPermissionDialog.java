/*
 * Plays the user's part when an activity under Robolectric asks for runtime permissions: the
 * activity's next intent started for a result is taken as the dialog, and every permission it
 * names gets one answer, granted or denied, which is delivered back to the activity as its result.
 */
package v3.arch.permissions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * The system's permission dialog, answered as a user would: the permissions are granted or not,
 * and the activity gets the answer as Android hands it back.
 */
public final class SystemPermissionDialog {
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /** Returns the permissions that were asked, or null when no dialog is open. */
    public static String[] answer(Activity activity, boolean grant) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
            return null;
        }
        String[] names = request.intent.getStringArrayExtra(NAMES);
        int[] results = new int[names.length];
        // One answer covers every name, so asking for two and denying gives two PERMISSION_DENIED
        // entries.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Only a grant changes the application's permission state, so a denial leaves earlier
            // grants in place.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(NAMES, names).putExtra(RESULTS, results));
        // Running the main looper dispatches the result, so the activity's permission callback has
        // run before answer returns.
        shadowOf(Looper.getMainLooper()).idle();
        return names;
    }
}
