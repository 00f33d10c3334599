/*
 * Two callbacks for drawing the rationale and permanently-denied panels. Each receives the
 * activity to show on, a UIResponder and the chain, and Panels.kt adapts them into the panel
 * function type.
 */
package arch.talent.permissions.proto

import android.app.Activity
import v3.arch.permissions.Chain
import v3.arch.permissions.UIResponder

/**
 * The older panel factory, set through the deprecated UIProfile.uiFactory.
 */
interface PermissionUIFactory {
    fun onRationale(activity: Activity, responder: UIResponder, chain: Chain)

    fun onPermanentlyDenied(activity: Activity, responder: UIResponder, chain: Chain)
}
