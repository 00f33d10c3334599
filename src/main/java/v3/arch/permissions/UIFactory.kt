/*
 * Contracts for the permission chain's panels: a factory shows the rationale or permanently-denied
 * panel, and the responder passes the user's answer back to that same chain.
 */
package v3.arch.permissions

import android.app.Activity

/**
 * Takes the user's answer to a panel: positive goes on, negative gives up.
 */
interface UIResponder {
    fun responsePositive(chain: Chain)

    fun responseNegative(chain: Chain)
}

/**
 * Shows the rationale and permanently-denied panels, and hands the answer to the responder.
 */
interface UIFactory {
    fun onRationale(activity: Activity, responder: UIResponder, chain: Chain)

    fun onPermanentlyDenied(activity: Activity, responder: UIResponder, chain: Chain)
}
