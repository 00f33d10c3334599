/*
 * An activity that hosts permission requests. It wraps itself in ActivityHolder, hands its
 * lifecycle and result callbacks to a HolderDelegate, and finishes once the delegate finds no
 * chain left.
 */
package v3.arch.permissions

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

internal class PermissionHolderActivity : AppCompatActivity(), Holder {

    private lateinit var handler: HolderDelegate

    override fun beginCall() {
        // Skips the call before onCreate has built the handler, and while a chain is running.
        // Unlike the delegate, an empty queue does not finish the activity here.
        if (!::handler.isInitialized || handler.isRequesting) {
            return
        }
        Runtime.beginCall().apply {
            if (this != null) {
                inCall(this)
            }
        }
    }

    override fun inCall(chain: Chain) {
        handler.inCall(chain)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate to suppress the transition animation.
        overridePendingTransition(0, 0)
        super.onCreate(savedInstanceState)
        Runtime.sessionsManager.notifyActivityCreated()
        val holder = ActivityHolder(this)
        handler = object : HolderDelegate(holder) {
            override fun onSessionEmpty() {
                // nothing left to request, close the holder page
                finish()
            }
        }
        handler.onAttach()
    }

    /**
     * A new intent to a live instance asks for the next chain, which beginCall ignores while one
     * is running.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Runtime.sessionsManager.notifyActivityCreated()
        beginCall()
    }

    override fun onStop() {
        super.onStop()
        handler.onStop()
    }

    override fun onPause() {
        handler.onPause()
        super.onPause()
    }

    /**
     * The delegate's onResume is forwarded from onRestart, so it runs only when the activity
     * returns after being stopped.
     */
    override fun onRestart() {
        super.onRestart()
        handler.onResume()
    }

    override fun onDestroy() {
        handler.onDetach()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        handler.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        handler.onActivityResult(requestCode, resultCode, data)
    }
}
