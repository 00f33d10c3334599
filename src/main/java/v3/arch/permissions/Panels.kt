/*
 * Panels are plain functions of activity, responder and chain, so the built-in dialogs and the
 * deprecated factory callbacks can stand in for each other. DialogPanel resolves its four string
 * resources against the activity and asks the UIProfile to show a dialog; the FromFactory classes
 * just forward to a PermissionUIFactory.
 */
package v3.arch.permissions

import android.app.Activity
import arch.talent.permissions.proto.PermissionUIFactory
import evtatec.match3d.tilemaster.cube.R

/**
 * A dialog of the profile with a title, a message and the positive and negative buttons, each
 * text a string resource.
 */
internal open class DialogPanel(
    private val profile: UIProfile,
    private vararg val texts: Int
) : (Activity, UIResponder, Chain) -> Unit {
    override fun invoke(activity: Activity, responder: UIResponder, chain: Chain) {
        // Destructuring takes the first four strings, in the order title, message, positive,
        // negative. Fewer than four ids throws IndexOutOfBoundsException, and extra ids are
        // ignored.
        val (title, message, positive, negative) = texts.map { activity.getString(it) }
        // The texts are resolved on every show, so each panel uses the activity's current
        // resources.
        profile.showDialog(activity, title, message, positive, negative, 0, responder, chain)
    }
}

internal class DefaultRationalPanel(profile: UIProfile) : DialogPanel(
    profile,
    R.string.permissions_rationale_title,
    R.string.permissions_rationale_message,
    R.string.permissions_rationale_positive,
    R.string.permissions_rationale_negative
)

internal class DefaultPermanentlyDeniedPanel(profile: UIProfile) : DialogPanel(
    profile,
    R.string.permissions_denied_title,
    R.string.permissions_denied_message,
    R.string.permissions_denied_positive,
    R.string.permissions_denied_negative
)

@Suppress("DEPRECATION")
internal class RationalePanelFromFactory(private val factory: PermissionUIFactory) :
    (Activity, UIResponder, Chain) -> Unit {
    override fun invoke(activity: Activity, responder: UIResponder, chain: Chain) =
        factory.onRationale(activity, responder, chain)
}

@Suppress("DEPRECATION")
internal class PermanentlyDeniedPanelFromFactory(private val factory: PermissionUIFactory) :
    (Activity, UIResponder, Chain) -> Unit {
    override fun invoke(activity: Activity, responder: UIResponder, chain: Chain) =
        factory.onPermanentlyDenied(activity, responder, chain)
}
