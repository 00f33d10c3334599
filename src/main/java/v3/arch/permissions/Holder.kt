/*
 * Splits the permission flow into a Holder, the page that takes chains from the queue, and a
 * HolderTarget, the thing the system is asked through. ActivityHolder, FragmentHolder and
 * SupportFragmentHolder adapt an activity, a platform fragment and a support fragment to the same
 * calls. So sessions and settings navigation work with any of them.
 */
package v3.arch.permissions

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.app.ActivityCompat

/**
 * A page that runs chains: [beginCall] pulls the next queued chain, [inCall] runs the given one.
 */
interface Holder {
    fun beginCall()

    fun inCall(chain: Chain)
}

/**
 * What a holder asks through: the context, whether it is still alive, and the system calls that
 * answer in the holder's result callbacks.
 */
interface HolderTarget {
    val context: Context?

    fun isValid(): Boolean

    fun requestPermissions(permissions: Array<String>, requestCode: Int)

    fun startActivityForResult(intent: Intent, requestCode: Int)
}

class ActivityHolder(private val activity: Activity) : HolderTarget {
    /**
     * Never null, unlike the fragment targets, whose activity is null while they are detached.
     */
    override val context: Context get() = activity

    override fun isValid() = isValid(activity)

    /**
     * The answer arrives in the activity's onRequestPermissionsResult.
     */
    override fun requestPermissions(permissions: Array<String>, requestCode: Int) =
        ActivityCompat.requestPermissions(activity, permissions, requestCode)

    override fun startActivityForResult(intent: Intent, requestCode: Int) =
        activity.startActivityForResult(intent, requestCode)
}

@Suppress("DEPRECATION")
internal class FragmentHolder(private val fragment: android.app.Fragment) : HolderTarget {
    override val context: Context? get() = fragment.activity

    /**
     * A fragment counts as valid only while it is added and its activity is neither finishing nor
     * destroyed.
     */
    override fun isValid() = fragment.isAdded && fragment.activity?.let { isValid(it) } == true

    /**
     * The fragment's own requestPermissions routes the answer to that fragment's
     * onRequestPermissionsResult, not the activity's.
     */
    override fun requestPermissions(permissions: Array<String>, requestCode: Int) =
        fragment.requestPermissions(permissions, requestCode)

    override fun startActivityForResult(intent: Intent, requestCode: Int) =
        fragment.startActivityForResult(intent, requestCode)
}

@Suppress("DEPRECATION")
internal class SupportFragmentHolder(private val fragment: androidx.fragment.app.Fragment) : HolderTarget {
    override val context: Context? get() = fragment.activity

    override fun isValid() = fragment.isAdded && fragment.activity?.let { isValid(it) } == true

    override fun requestPermissions(permissions: Array<String>, requestCode: Int) =
        fragment.requestPermissions(permissions, requestCode)

    override fun startActivityForResult(intent: Intent, requestCode: Int) =
        fragment.startActivityForResult(intent, requestCode)
}
