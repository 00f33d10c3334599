/*
 * A headless platform Fragment that forwards its lifecycle events, permission results and activity
 * results to a HolderDelegate built around itself. The delegate is created in onAttach, so each
 * forwarding method depends on attachment having happened first. beginCall asks Runtime for the
 * next Chain and hands it to the delegate.
 */
package v3.arch.permissions

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.os.Build

class HoldFragment : Fragment(), Holder {
    private lateinit var handler: HolderDelegate

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // From API 23 the framework calls the Context overload, which also invokes this one, so
        // the version check stops the delegate from being built twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            handler = HolderDelegate(FragmentHolder(this))
            handler.onAttach()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        handler = HolderDelegate(FragmentHolder(this))
        handler.onAttach()
    }

    override fun onDetach() {
        handler.onDetach()
        super.onDetach()
    }

    override fun onResume() {
        super.onResume()
        handler.onResume()
    }

    override fun onPause() {
        handler.onPause()
        super.onPause()
    }

    override fun onStop() {
        handler.onStop()
        super.onStop()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        handler.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        handler.onActivityResult(requestCode, resultCode, data)
    }

    override fun beginCall() {
        // Only starts a call once attached and no request is in progress
        if (this::handler.isInitialized && !handler.isRequesting) {
            val chain = Runtime.beginCall()
            // When Runtime returns null, nothing is passed on and the fragment stays idle.
            if (chain != null) {
                inCall(chain)
            }
        }
    }

    override fun inCall(chain: Chain) {
        handler.inCall(chain)
    }
}
