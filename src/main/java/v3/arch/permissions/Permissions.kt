/*
 * Small helpers for the permission flow: they open the app's settings page through a HolderTarget,
 * test whether an activity can still host UI, and ask whether Android wants a rationale for any of
 * a set of permissions.
 */
package v3.arch.permissions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat

object Permissions {
    /**
     * Opens the app's details page in the system settings; the return arrives in the target's
     * onActivityResult under requestCode.
     */
    @JvmStatic
    fun goPermissionPage(target: HolderTarget, requestCode: Int) {
        // Throws IllegalArgumentException when the target has no context, as with a detached
        // fragment.
        val context = requireNotNull(target.context) { "The holder has no context" }
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null)
        )
        target.startActivityForResult(intent, requestCode)
    }
}

/**
 * Both checks are needed: an activity can be finishing before it is destroyed.
 */
internal fun isValid(activity: Activity) = !activity.isFinishing && !activity.isDestroyed

/**
 * Whether Android asks for a rationale before requesting again; only an activity can tell.
 */
internal fun shouldRationale(context: Context, permission: String) =
    context is Activity && ActivityCompat.shouldShowRequestPermissionRationale(context, permission)

/**
 * True if at least one permission needs a rationale; an empty array gives false.
 */
internal fun shouldRationale(context: Context, permissions: Array<String>) =
    permissions.any { shouldRationale(context, it) }
