/*
 * Picks the UI for the rationale and permanently-denied permission scenes. It uses a panel the
 * caller set and otherwise a lazily built default panel. The choice is made on each call, so a
 * setter affects only later calls. The deprecated uiFactory wraps one PermissionUIFactory into
 * both panels at once. showDialog builds a two-button alert that reports the user's choice and the
 * chain back to the UIResponder.
 */
package v3.arch.permissions

import android.app.Activity

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

import arch.talent.permissions.proto.PermissionUIFactory

/**
 * UI configuration information of the default interface.
 * You can set the callback of the custom UI panel.
 */
class UIProfile : UIFactory {

    /**
     * Null means the matching default panel is used.
     */
    private var permanentlyDeniedPanel: ((Activity, UIResponder, Chain) -> Unit)? = null
    private var rationalePanel: ((Activity, UIResponder, Chain) -> Unit)? = null

    /**
     * Built only the first time a scene runs with no custom panel, and it receives this profile.
     */
    private val defaultRationalPanel by lazy { DefaultRationalPanel(this) }
    private val defaultPermanentlyDeniedPanel by lazy { DefaultPermanentlyDeniedPanel(this) }

    /**
     * Set UI factory for scenes of rationale and permanently denied.
     * This method was replaced by [rationalePanel] and [permanentlyDeniedPanel].
     */
    @Deprecated("kotlin first")
    fun uiFactory(factory: PermissionUIFactory) {
        // Replaces both callbacks together. A later rationalePanel or permanentlyDeniedPanel call
        // replaces just one of them.
        rationalePanel = RationalePanelFromFactory(factory)
        permanentlyDeniedPanel = PermanentlyDeniedPanelFromFactory(factory)
    }

    /**
     * Set the callback for the rationale scenario.
     */
    fun rationalePanel(block: (Activity, UIResponder, Chain) -> Unit) {
        this.rationalePanel = block
    }

    /**
     * Set the callback for the permanently denied scenario.
     */
    fun permanentlyDeniedPanel(block: (Activity, UIResponder, Chain) -> Unit) {
        this.permanentlyDeniedPanel = block
    }

    override fun onRationale(
        activity: Activity,
        responder: UIResponder,
        chain: Chain
    ) {
        (rationalePanel ?: defaultRationalPanel)(activity, responder, chain)
    }

    override fun onPermanentlyDenied(
        activity: Activity,
        responder: UIResponder,
        chain: Chain
    ) {
        (permanentlyDeniedPanel ?: defaultPermanentlyDeniedPanel)(activity, responder, chain)
    }

    internal fun showDialog(
        activity: Activity,
        title: String,
        rationale: String,
        positive: String,
        negative: String,
        themeId: Int,
        responder: UIResponder,
        chain: Chain
    ) {
        // A FragmentActivity gets the AndroidX AlertDialog and any other Activity gets the
        // platform one. Both branches use the same settings. Only a positive themeId selects the
        // themed builder. For example, themeId 0 calls Builder(activity) with the activity's
        // default theme. The dialog is not cancelable, so back presses and outside taps do not
        // close it, and the chain advances only through responsePositive or responseNegative.
        if (activity is FragmentActivity) {
            (if (themeId > 0) AlertDialog.Builder(activity, themeId) else AlertDialog.Builder(activity))
                .setTitle(title)
                .setPositiveButton(positive) { _, _ ->
                    responder.responsePositive(
                        chain
                    )
                }
                .setNegativeButton(negative) { _, _ ->
                    responder.responseNegative(
                        chain
                    )
                }
                .setCancelable(false)
                .setMessage(rationale)
                .create().show()
        } else {
            (if (themeId > 0) android.app.AlertDialog.Builder(activity, themeId) else android.app.AlertDialog.Builder(
                activity
            ))
                .setTitle(title)
                .setPositiveButton(positive) { _, _ ->
                    responder.responsePositive(
                        chain
                    )
                }
                .setNegativeButton(negative) { _, _ ->
                    responder.responseNegative(
                        chain
                    )
                }
                .setCancelable(false)
                .setMessage(rationale)
                .create().show()
        }

    }
}
