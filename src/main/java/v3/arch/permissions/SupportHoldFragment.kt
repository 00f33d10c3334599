/*
 * Headless support fragment that passes its lifecycle and result callbacks to a HolderDelegate,
 * which it builds in onAttach around a SupportFragmentHolder for itself. beginCall is the entry
 * point: it takes the next Chain from Runtime and hands it to the delegate through inCall. Every
 * callback except beginCall reads the lateinit handler, so it must run after onAttach or Kotlin
 * throws UninitializedPropertyAccessException.
 */
package v3.arch.permissions

import android.content.Context
import android.content.Intent

import androidx.fragment.app.Fragment

/**
 * A `Fragment` that forwards its lifecycle and result callbacks to a [HolderDelegate].
 */
internal class SupportHoldFragment : Fragment(),
    Holder {

    /**
     * Holder's handler, which is bound to this fragment's lifecycle.
     */
    private lateinit var handler: HolderDelegate

    override fun beginCall() {
        // Before onAttach nothing happens and no chain is taken from Runtime.
        if (::handler.isInitialized) {
            if (handler.isRequesting) {
                // a request is already in progress
                return
            }
            // A null result from Runtime means there is nothing to hand over.
            val chain = Runtime.beginCall()
            if (chain != null) {
                inCall(chain)
            }
        }
    }

    override fun inCall(chain: Chain) {
        handler.inCall(chain)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A new delegate is built on every attach, so nothing from an earlier attachment carries
        // over.
        handler = HolderDelegate(SupportFragmentHolder(this))
        handler.onAttach()
    }

    override fun onDetach() {
        // The delegate is told before the fragment's own teardown runs. Resume and stop reach it
        // only after super.
        handler.onDetach()
        super.onDetach()
    }

    override fun onResume() {
        super.onResume()
        handler.onResume()
    }

    override fun onStop() {
        super.onStop()
        handler.onStop()
    }

    override fun onPause() {
        handler.onPause()
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Super runs first, then the delegate receives the same request code and arrays unchanged.
        handler.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        handler.onActivityResult(requestCode, resultCode, data)
    }

}
