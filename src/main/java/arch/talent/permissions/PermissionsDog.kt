/*
 * Gives callers one shared PermissionsDog, reached through getDefault from Runtime. Its newChain
 * starts a Chain.Builder, and its uiProfile is the single UIProfile held in Runtime's profiles.
 * Rationale panels go through showRationalPage, which registers a session with Runtime's
 * SessionsManager before the profile draws anything. The same file declares the callbacks a chain
 * reports to, and vendor checks that compare Build.MANUFACTURER against fixed names.
 */
package arch.talent.permissions

import android.app.Activity
import android.content.Context
import android.os.Build
import v3.arch.permissions.ActivityHolder
import v3.arch.permissions.Chain
import v3.arch.permissions.Runtime
import v3.arch.permissions.UIProfile
import v3.arch.permissions.UIResponder

/**
 * The entry point: builds chains, and holds the UIProfile whose panels they show.
 */
class PermissionsDog internal constructor() {

    /**
     * A getter, so every read goes to Runtime; it still returns one instance each time, because
     * Profiles holds it in a val.
     */
    val uiProfile: UIProfile
        get() = Runtime.defaultProfiles.uiFactory

    fun newChain(context: Context) = Chain.Builder(context)

    /**
     * The chain ends from the current permission state if the rationale is declined, so a session
     * is opened for it before the panel shows.
     */
    internal fun showRationalPage(activity: Activity, responder: UIResponder, chain: Chain) {
        Runtime.sessionsManager.open(ActivityHolder(activity), chain)
        uiProfile.onRationale(activity, responder, chain)
    }

    companion object {
        /**
         * JvmStatic lets Java call PermissionsDog.getDefault() directly. Runtime creates the
         * client only once, so every caller shares it.
         */
        @JvmStatic
        fun getDefault() = Runtime.client
    }
}

/**
 * What a chain reports after each request; requestCode counts the requests from 0.
 */
interface PermissionCallbacks {
    fun onPermissionGranted(requestCode: Int, grantedPermissions: List<String>, allGranted: Boolean)

    fun onPermissionDenied(requestCode: Int, deniedPermissions: List<String>, permanentlyPermissions: List<String>)
}

/**
 * A whole-string, case-insensitive comparison: a maker name that merely contains one of the given
 * names does not match. The getters below run it again on every read.
 */
private fun madeBy(vararg makers: String) = makers.any { Build.MANUFACTURER.equals(it, ignoreCase = true) }

val isXiaoMiPhone: Boolean get() = madeBy("xiaomi")

val isMeizuPhone: Boolean get() = madeBy("meizu")

val isOppoPhone: Boolean get() = madeBy("oppo")

/**
 * Vendors whose content providers answer an empty cursor instead of refusing.
 */
val isSpecialApplyDevice: Boolean get() = isXiaoMiPhone || isMeizuPhone || isOppoPhone

/**
 * Vendors that report a permission's new state only a moment after the settings page closes.
 */
fun isDefferDevices() = isSpecialApplyDevice
