/*
 * Queues each requested chain and makes sure a holder exists to pull it: a tagged fragment on an
 * activity, or PermissionHolderActivity when the context is not an activity. It also owns the
 * single SessionsManager, UIProfile and PermissionsDog used everywhere. SessionsManager keeps one
 * Session per running chain and sends the system request through a HolderTarget. It also schedules
 * two kinds of delayed main-thread work, each under its own token, so either can be cancelled
 * alone.
 */
package v3.arch.permissions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.os.HandlerCompat
import androidx.fragment.app.FragmentActivity
import arch.talent.permissions.PermissionsDog

/**
 * The process-wide queue of chains, run one after another on the main thread by the holder of the
 * context that requested them.
 */
internal object Runtime {
    private const val HOLDER_TAG = "v3.arch.permissions.holder"

    private val chains = ArrayDeque<Chain>()
    val sessionsManager = SessionsManager()
    val defaultProfiles = Profiles()
    val client = PermissionsDog()

    /**
     * Null when the queue is empty; chains leave in the order they were queued.
     */
    fun beginCall(): Chain? = chains.removeFirstOrNull()

    /**
     * Queues the chain, then wakes the holder: a fragment added to the activity, or
     * PermissionHolderActivity for any other context.
     */
    @Suppress("DEPRECATION")
    fun request(chain: Chain) {
        // Queued before the holder is touched, because a holder that already exists pulls from the
        // queue at once.
        chains.addLast(chain)
        when (val context = chain.context) {
            is FragmentActivity -> with(context.supportFragmentManager) {
                wake(findFragmentByTag(HOLDER_TAG)) {
                    // commitNow attaches the fragment before request returns, and the state-loss
                    // variant still commits after the activity has saved its state.
                    beginTransaction().add(SupportHoldFragment(), HOLDER_TAG).commitNowAllowingStateLoss()
                }
            }
            is Activity -> with(context.fragmentManager) {
                wake(findFragmentByTag(HOLDER_TAG)) {
                    beginTransaction().add(HoldFragment(), HOLDER_TAG).commitNowAllowingStateLoss()
                }
            }
            else -> sessionsManager.startHolderActivity(context)
        }
    }

    /**
     * A holder that is there pulls the chain now; a new one pulls it once attached.
     */
    private fun wake(holder: Any?, add: () -> Unit) {
        // Anything under the tag that is not a Holder, or nothing at all, leads to adding a new
        // fragment.
        if (holder is Holder) holder.beginCall() else add()
    }
}

internal class Profiles {
    val uiFactory = UIProfile()
}

/**
 * One attempt of a chain: the activity that asked, and whom to tell.
 */
internal class Session(val target: ActivityHolder, chain: Chain, val sessionPort: Int) {
    /**
     * Bound to the callbacks present when the session opens, so changing chain.callbacks later
     * does not reach this session; both calls are null when the chain has no callbacks.
     */
    val grantedCall = chain.callbacks?.let { it::onPermissionGranted }
    val deniedCall = chain.callbacks?.let { it::onPermissionDenied }
}

internal class SessionsManager {
    /**
     * A main-looper handler, so the delayed rechecks and the feature work run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Chain does not override equals, so sessions are keyed by chain identity; a chain has at most
     * one session, and opening again replaces it.
     */
    private val sessions = HashMap<Chain, Session>()
    /**
     * Tokens only: each marks one kind of posted work, so removeCallbacksAndMessages clears that
     * kind and leaves the other.
     */
    private val reCheckPageOpen = Any()
    private val featureWork = Any()
    /**
     * True from startHolderActivity until notifyActivityCreated.
     */
    private var holderActivityStarting = false

    /**
     * Asks Android for the chain's permissions through the target; the answer comes back in the
     * holder's onRequestPermissionsResult.
     */
    fun call(target: HolderTarget, chain: Chain) {
        // The session opens before the system request, so the result callback can find it.
        open(ActivityHolder(target.context as Activity), chain)
        target.requestPermissions(chain.permissions, REQUEST_PERMISSIONS)
    }

    /**
     * A session opened without a request lets the chain end from the current permission state.
     */
    fun open(target: ActivityHolder, chain: Chain) {
        sessions[chain] = Session(target, chain, REQUEST_PERMISSIONS)
    }

    /**
     * The session stays until the chain is out, so a recheck after the settings page finds it.
     */
    fun takeSession(chain: Chain): Session? = sessions[chain]

    fun outCall(chain: Chain, result: PermissionResult) {
        // Removing the session ends the chain's run; a later takeSession returns null.
        sessions.remove(chain)
    }

    fun callRationaleAllowed(chain: Chain) {
        // Accepting and declining the rationale count the same against maxRationCount.
        chain.rationCalls++
    }

    fun callRationaleDenied(chain: Chain) {
        chain.rationCalls++
    }

    /**
     * Every port here asks through requestPermissions, so the platform check answers; flag bit 4
     * also wants the resource itself to be reachable.
     */
    fun checkPermissionByMatchPort(port: Int, context: Context, permission: String, flag: Int): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED &&
            ((flag and 4) == 0 || ExecPermissionChecker.accessPermissionReal(context, permission))

    /**
     * Runs the runnable unless the page is confirmed open within PAGE_OPEN_TIMEOUT_MS.
     */
    fun startReCheckPageOpen(runnable: Runnable) {
        stopReCheckPageOpen()
        // Cancelling first keeps at most one recheck pending, and the token lets
        // stopReCheckPageOpen remove it without touching feature work.
        HandlerCompat.postDelayed(handler, runnable, reCheckPageOpen, PAGE_OPEN_TIMEOUT_MS)
    }

    fun stopReCheckPageOpen() = handler.removeCallbacksAndMessages(reCheckPageOpen)

    /**
     * On devices that report a change late, the end of a chain waits FEATURE_WORK_DELAY_MS.
     */
    fun markFeatureWork(runnable: Runnable) {
        unMarkFeatureWork()
        // A second mark within 500 ms cancels the first, so only the latest runnable runs.
        HandlerCompat.postDelayed(handler, runnable, featureWork, FEATURE_WORK_DELAY_MS)
    }

    fun unMarkFeatureWork() = handler.removeCallbacksAndMessages(featureWork)

    /**
     * Starts PermissionHolderActivity unless a start is still on its way; a running one takes the
     * new chain in onNewIntent.
     */
    fun startHolderActivity(context: Context) {
        // While a start is still on its way, a second request only queues its chain.
        if (holderActivityStarting) return
        holderActivityStarting = true
        context.startActivity(
            Intent(context, PermissionHolderActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun notifyActivityCreated() {
        // Clears the guard, so the next request that finds no holder may start the activity again.
        holderActivityStarting = false
    }

    private companion object {
        const val REQUEST_PERMISSIONS = 10086
        const val PAGE_OPEN_TIMEOUT_MS = 1500L
        const val FEATURE_WORK_DELAY_MS = 500L
    }
}
