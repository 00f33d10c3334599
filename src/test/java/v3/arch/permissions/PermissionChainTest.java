/*
 * Runs PermissionsDog's default instance under Robolectric. A chain built with newChain,
 * requestPermissions, callback and build starts with request, SystemPermissionDialog.answer
 * answers the system dialog, and click presses the default panels, which are AlertDialogs.
 * Callbacks become strings in reports, each carrying the request code it received. The tests cover
 * queuing from a non-activity context into PermissionHolderActivity, default and replaced panels,
 * the settings round trip, the retry limit, and ExecPermissionChecker probing providers for real
 * access.
 */
package v3.arch.permissions;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_CONTACTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.ads.plugins.core.AutoInitializer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import arch.talent.permissions.PermissionCallbacks;
import arch.talent.permissions.PermissionsDog;
import arch.talent.permissions.proto.PermissionUIFactory;
import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class PermissionChainTest {
    private final List<String> reports = new ArrayList<>();
    /**
     * Built per instance, so every test has one resumed activity, which the settings test pauses,
     * stops and restarts.
     */
    private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    private final Activity activity = controller.get();

    private PermissionCallbacks report(String name) {
        return new PermissionCallbacks() {
            @Override
            public void onPermissionGranted(int requestCode, List<String> granted, boolean allGranted) {
                reports.add(name + " granted " + requestCode);
            }

            @Override
            public void onPermissionDenied(int requestCode, List<String> denied, List<String> permanently) {
                // The " permanently" suffix separates a permanent denial from a plain one.
                reports.add(name + " denied " + requestCode + (permanently.isEmpty() ? "" : " permanently"));
            }
        };
    }

    /**
     * Sets what shouldShowRequestPermissionRationale reports, which picks the rationale panel over
     * the permanently-denied path.
     */
    private void rationale(String permission, boolean show) {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, show);
    }

    /**
     * Presses a button on the newest AlertDialog. Resetting the shadow keeps the next lookup from
     * finding this dialog again, and idling lets the panel's answer reach the chain.
     */
    private static void click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        ShadowAlertDialog.reset();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The profile belongs to the shared default PermissionsDog, so panels one test installs would
     * outlive it. Clearing both fields by reflection brings back the default AlertDialogs for the
     * next test.
     */
    @After
    public void defaultPanels() {
        UIProfile profile = PermissionsDog.getDefault().getUiProfile();
        ReflectionHelpers.setField(profile, "rationalePanel", null);
        ReflectionHelpers.setField(profile, "permanentlyDeniedPanel", null);
    }

    @Test
    public void nonActivityContextRunsQueuedChainsInHolderActivityThenCloses() {
        Application app = RuntimeEnvironment.getApplication();
        // Both requests start PermissionHolderActivity, which then asks for the chains in request
        // order and finishes only after the last answer.
        PermissionsDog.getDefault().newChain(app).requestPermissions(CAMERA).callback(report("camera")).build().request();
        PermissionsDog.getDefault().newChain(app).requestPermissions(RECORD_AUDIO).callback(report("audio")).build().request();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionHolderActivity.class.getName(), started.getComponent().getClassName());

        PermissionHolderActivity holder = Robolectric.buildActivity(PermissionHolderActivity.class, started).setup().get();
        // answer returns the permissions asked, so this dialog is for CAMERA; the holder stays
        // open while the audio chain waits.
        assertEquals(CAMERA, SystemPermissionDialog.answer(holder, true)[0]);
        assertFalse(holder.isFinishing());
        assertEquals(RECORD_AUDIO, SystemPermissionDialog.answer(holder, true)[0]);

        assertEquals(List.of("camera granted 0", "audio granted 0"), reports);
        assertTrue(holder.isFinishing());
    }

    @Test
    public void defaultRationaleAsksAgainOnPositiveAndEndsDeniedOnNegative() {
        rationale(CAMERA, true);
        // CAMERA shows a rationale, so the default rationale dialog comes before any system
        // dialog; positive asks the system, giving "first granted 0".
        PermissionsDog.getDefault().newChain(activity).requestPermissions(CAMERA).callback(report("first")).build().request();
        assertEquals(activity.getString(evtatec.match3d.tilemaster.cube.R.string.permissions_rationale_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        click(DialogInterface.BUTTON_POSITIVE);
        SystemPermissionDialog.answer(activity, true);

        PermissionsDog.getDefault().newChain(activity).requestPermissions(RECORD_AUDIO).callback(report("second")).build().request();
        // The flag is set after the request but before the denial, and the panel appears after
        // that denial. Negative ends the chain, leaving "second denied 0" then "second denied 1".
        rationale(RECORD_AUDIO, true);
        SystemPermissionDialog.answer(activity, false);
        click(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(List.of("first granted 0", "second denied 0", "second denied 1"), reports);
        // Every chain has finished, so no system dialog is pending and answer returns null.
        assertNull(SystemPermissionDialog.answer(activity, false));
    }

    @Test
    public void panelsSetOnTheProfileReplaceTheDefaults() {
        List<String> shown = new ArrayList<>();
        UIProfile profile = PermissionsDog.getDefault().getUiProfile();
        // This lambda replaces the default rationale dialog, answering positive at once; it
        // returns Unit.INSTANCE as a Kotlin function type seen from Java.
        profile.rationalePanel((activity, responder, chain) -> {
            shown.add("rationale " + chain.getPermissions()[0]);
            responder.responsePositive(chain);
            return Unit.INSTANCE;
        });
        rationale(CAMERA, true);
        PermissionsDog.getDefault().newChain(activity).requestPermissions(CAMERA).callback(report("camera")).build().request();
        SystemPermissionDialog.answer(activity, true);

        // With no rationale for RECORD_AUDIO, the denial reaches onPermanentlyDenied, and its
        // negative answer ends the chain with no report at all.
        profile.uiFactory(new PermissionUIFactory() {
            @Override
            public void onRationale(Activity activity, UIResponder responder, Chain chain) {
                shown.add("factory rationale");
            }

            @Override
            public void onPermanentlyDenied(Activity activity, UIResponder responder, Chain chain) {
                shown.add("factory permanently denied");
                responder.responseNegative(chain);
            }
        });
        PermissionsDog.getDefault().newChain(activity).requestPermissions(RECORD_AUDIO).callback(report("audio")).build().request();
        SystemPermissionDialog.answer(activity, false);

        assertEquals(List.of("rationale " + CAMERA, "factory permanently denied"), shown);
        assertEquals(List.of("camera granted 0"), reports);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void permanentDenialGuidesToSettingsAndRechecksOnReturn() {
        PermissionsDog.getDefault().newChain(activity).requestPermissions(CAMERA).callback(report("camera")).build().request();
        // Without a rationale the denial is permanent, and positive on the default dialog opens
        // app details settings for a result.
        SystemPermissionDialog.answer(activity, false);
        click(DialogInterface.BUTTON_POSITIVE);

        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The permission is granted while settings is open, and even a cancelled result leads to a
        // recheck on resume that reports the grant.
        controller.pause().stop();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        controller.restart().start().resume();

        assertEquals(List.of("camera granted 0"), reports);
    }

    @Test
    public void retriesStopAtMaxRetryCount() {
        rationale(CAMERA, true);
        // With maxRationCount(0) no rationale panel interrupts, so each denial retries the system
        // dialog until no dialog is left.
        PermissionsDog.getDefault().newChain(activity).requestPermissions(CAMERA).maxRetryCount(2).maxRationCount(0)
                .callback(report("camera")).build().request();
        while (SystemPermissionDialog.answer(activity, false) != null) {
            // each retry asks again
        }
        // One first ask plus maxRetryCount 2 gives three denials, with request codes 0, 1 and 2.
        assertEquals(List.of("camera denied 0", "camera denied 1", "camera denied 2"), reports);
    }

    @Test
    public void accessPermissionRealProbesTheResource() {
        // With no calendar provider the probe fails; once a provider answers with an empty cursor,
        // READ_CALENDAR counts as accessible.
        assertFalse(ExecPermissionChecker.accessPermissionReal(activity, READ_CALENDAR));
        ShadowContentResolver.registerProviderInternal("com.android.calendar", new AutoInitializer() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return new MatrixCursor(new String[] {"_id"});
            }
        });
        assertTrue(ExecPermissionChecker.accessPermissionReal(activity, READ_CALENDAR));
    }

    @Test
    public void writeContactsProbeDeletesItsContact() {
        // Contacts as the provider keeps them: a raw contact's display name comes from its name
        // row, the display-name column first, else the given name.
        Map<Long, String> displayNames = new HashMap<>();
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new AutoInitializer() {
            @Override
            public Uri insert(Uri uri, ContentValues values) {
                // A raw contact gets the next id, 1 for the first, with no name until its name row
                // arrives.
                if (uri.getPath().equals("/raw_contacts")) {
                    long id = displayNames.size() + 1;
                    displayNames.put(id, null);
                    return ContentUris.withAppendedId(uri, id);
                }
                if ("vnd.android.cursor.item/name".equals(values.getAsString("mimetype"))) {
                    String name = values.getAsString("data1");
                    displayNames.put(values.getAsLong("raw_contact_id"), name != null ? name : values.getAsString("data2"));
                }
                return ContentUris.withAppendedId(uri, 1);
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // Returns the ids whose display name equals the first argument, ignoring the
                // selection text.
                MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
                displayNames.forEach((id, name) -> {
                    if (args != null && args[0].equals(name)) cursor.addRow(new Object[] {id});
                });
                return cursor;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                // Deletes only by display_name=?, and reports one row if any name matched, else 0.
                return displayNames.values().removeIf(name -> selection.equals("display_name=?") && args[0].equals(name)) ? 1 : 0;
            }
        });
        // A true result with an empty map means the contact the probe inserted was deleted again.
        assertTrue(ExecPermissionChecker.accessPermissionReal(activity, WRITE_CONTACTS));
        assertEquals(Map.of(), displayNames);
    }
}
