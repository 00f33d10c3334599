/*
 * Runs a queue of permission requests for one host. Each Chain is taken from Runtime.beginCall and
 * stored in savedChain. It may first get a rationale page, is then sent through
 * Runtime.sessionsManager, and its outcome is sorted into granted, denied and to-page lists for
 * the session callbacks before the next chain is pulled. The state in savedChain, mRequesting and
 * mAttached and the two pending flags is shared between the host's lifecycle callbacks, which must
 * be forwarded here. onAttach must come first, and onDetach ends any outstanding chain with ERROR.
 */
package v3.arch.permissions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import arch.talent.permissions.isDefferDevices

internal open class HolderDelegate(val target: HolderTarget) : UIResponder, Holder {

    /**
     * Set when a chain whose flag has bit 1 is dispatched, or when the permission page is opened:
     * the result is expected only after the user returns from another page.
     */
    private var pendingResultForActivity: Boolean = false

    /**
     * Set by notifyPageOpenSuccess, and only while pendingResultForActivity is true. Both flags
     * must be true before performCheckPermissionCallback moves on.
     */
    private var pendingStatePrepared: Boolean = false

    /**
     * 辅助请求权限信息
     */
    private var savedChain: Chain? = null

    /**
     * 是否处于请求权限中
     */
    private var mRequesting: Boolean = false

    /**
     * Read by the host so it does not start a second chain while one is in flight.
     */
    internal val isRequesting: Boolean
        get() = mRequesting

    /**
     * 是否处于生命周期之中
     */
    private var mAttached: Boolean = false

    /**
     * Unlike beginCall, this path does not check target.isValid() and does not call onSessionEmpty
     * when the queue is empty.
     */
    internal fun onAttach() {
        mAttached = true
        if (!mRequesting) {
            Runtime.beginCall()?.apply {
                inCall(this)
            }
        }
    }

    /**
     * The chain is saved before the request so that lifecycle callbacks, result callbacks and
     * onDetach can finish it.
     */
    override fun inCall(chain: Chain) {
        savedChain = chain
        this.request(chain)
    }

    /**
     * Reached from the rationale page. Dispatching with callRationale=true also reports the
     * rationale as allowed; any throw ends the chain with ERROR.
     */
    override fun responsePositive(chain: Chain) {
        try {
            this.dispatchRequestPermission(chain, true)
        } catch (_: Throwable) {
            this.endCallDirectly(chain, PermissionResult.ERROR)
        }
    }

    /**
     * userCancel=true keeps endCallDirectly from retrying the chain after the rationale is
     * refused.
     */
    override fun responseNegative(chain: Chain) {
        try {
            chain.call()
            Runtime.sessionsManager.callRationaleDenied(chain)
            this.endCall(chain, userCancel = true)
        } catch (_: Throwable) {
            this.endCallDirectly(chain, PermissionResult.ERROR)
        }
    }

    /**
     * Both flags are cleared first. As a result, the beginCall inside endCallDirectly returns
     * early and no further chain starts on this detached host.
     */
    internal fun onDetach() {
        mAttached = false
        mRequesting = false
        savedChain?.apply {
            this@HolderDelegate.endCallDirectly(this, PermissionResult.ERROR)
        }
    }

    /**
     * Finishes a pending chain only once the other page was seen to open and the host has come
     * back.
     */
    internal fun onResume() {
        if (pendingResultForActivity && pendingStatePrepared) {
            performCheckPermissionCallback()
        }
    }

    /**
     * Chains with bit 0x200 clear count the host's onStop as proof that the other page opened;
     * chains with the bit set use onPause instead.
     */
    internal fun onStop() {
        savedChain?.apply {
            if ((this.flag and 0x200) == 0) {
                this@HolderDelegate.notifyPageOpenSuccess()
            }
        }
    }

    internal fun onPause() {
        savedChain?.apply {
            if ((this.flag and 0x200) != 0) {
                this@HolderDelegate.notifyPageOpenSuccess()
            }
        }
    }

    private fun notifyPageOpenSuccess() {
        // Calls the counterpart of the startReCheckPageOpen call in markPendingTag.
        Runtime.sessionsManager.stopReCheckPageOpen()
        if (pendingResultForActivity) {
            pendingStatePrepared = true
        }
    }

    internal fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Results are taken while a request is active, or for request code 10010. Real result
        // arrays go to endCall with requested=true, so permissions can be sorted into the to-page
        // group.
        if (mRequesting || requestCode == 10010) {
            savedChain.let {
                var chain = it
                // A saved chain with no active request is treated as absent, so only the next
                // chain is started.
                if (chain != null && !mRequesting) {
                    chain = null
                }
                if (chain != null) {
                    this.endCall(chain, permissions, grantResults, true)
                } else {
                    this.beginCall()
                }
            }
        }
    }

    internal fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // nextCall runs here only when performCheckPermissionCallback returns true. If that method
        // already advanced the chain itself, it returns false, which avoids a double advance.
        if (requestCode == 10010 &&
            performCheckPermissionCallback()
        ) {
            this.nextCall()
        }
    }

    /**
     * While requesting with both flags set, it clears them, advances through nextCall and returns
     * false. If either flag is unset, it returns pendingStatePrepared. When not requesting, it
     * returns false.
     */
    private fun performCheckPermissionCallback(): Boolean {
        if (mRequesting) {
            if (!pendingResultForActivity || !pendingStatePrepared) {
                return pendingStatePrepared
            }
            pendingStatePrepared = false
            pendingResultForActivity = false
            this.nextCall()
        }
        return false
    }

    private fun nextCall() {
        savedChain.let {
            var chain = it
            if (chain != null && !mRequesting) {
                chain = null
            }
            when (chain) {
                null -> {
                    this.beginCall()
                }
                else -> {
                    // Chains with bit 1 clear end with requested=true. Chains with bit 1 set end
                    // without result arrays, so every permission is rechecked.
                    if ((chain.flag and 1) == 0) {
                        endCall(chain, requested = true)
                    } else {
                        // On devices that pass isDefferDevices the final check is queued through
                        // markFeatureWork, and it is skipped if the target has become invalid by
                        // then.
                        if (isDefferDevices()) {
                            Runtime.sessionsManager.markFeatureWork(Runnable {
                                if (!target.isValid()) return@Runnable
                                this.endCall(chain)
                            })
                        } else {
                            this.endCall(chain)
                        }
                    }
                }
            }
        }
    }

    override fun beginCall() {
        // Refuses to start while a chain is running, after detach, or when the target is invalid.
        // An empty queue triggers onSessionEmpty.
        if (mRequesting || !mAttached || !target.isValid()) return
        Runtime.beginCall().let {
            if (it != null) {
                inCall(it)
            } else {
                this.onSessionEmpty()
            }
        }
    }

    /**
     * Hook that runs when no chain is left; PermissionHolderActivity overrides it to finish
     * itself.
     */
    internal open fun onSessionEmpty() {}

    private fun request(chain: Chain) {
        // mRequesting is set before any UI is shown, so re-entrant beginCall calls return early.
        // If handling fails, endCall still checks the current permission state.
        mRequesting = true
        if (!handleChainPermissions(chain)) {
            endCall(chain)
        }
    }

    /**
     * Returns true when the chain now waits for a rationale, a system dialog or a page result.
     * Returns false when the context is not a usable Activity or showing the UI throws.
     */
    private fun handleChainPermissions(chain: Chain): Boolean {
        val activity: Activity = target.context as? Activity ?: return false
        if (!isValid(activity)) {
            return false
        }
        return try {
            if (this.shouldShowRationaleBySettings(chain)) {
                Runtime.client.showRationalPage(activity, this, chain)
            } else {
                this.dispatchRequestPermission(chain, false)
            }
            true
        } catch (_: Throwable) {
            false
        }
    }

    private fun dispatchRequestPermission(
        chain: Chain,
        callRationale: Boolean
    ) {
        // chain.call() always runs before the session dispatch, so it also precedes
        // callRationaleAllowed.
        chain.call()
        if (callRationale) {
            Runtime.sessionsManager.callRationaleAllowed(chain)
        }
        Runtime.sessionsManager.call(target, chain)
        if ((chain.flag and 1) != 0) {
            markPendingTag(chain)
        }
    }

    /**
     * Arms the page-open re-check. The runnable ends the chain with ERROR only if the result is
     * still pending and no page-open signal has arrived. It clears the flag first, so a later
     * onResume does nothing.
     */
    private fun markPendingTag(chain: Chain) {
        pendingResultForActivity = true
        Runtime.sessionsManager.startReCheckPageOpen(Runnable {
            if (!pendingResultForActivity || pendingStatePrepared) return@Runnable
            pendingResultForActivity = false
            this.endCallDirectly(chain, PermissionResult.ERROR)
        })
    }

    private fun shouldShowRationaleBySettings(chain: Chain): Boolean {
        return target.isValid() && chain.isAccessRationale() && shouldShowPermissionRationale(chain)
    }

    /**
     * Flag bits 1 and 0x40 force the rationale. Below API 23 (M) it returns false, because runtime
     * permission prompts start at M.
     */
    private fun shouldShowPermissionRationale(chain: Chain): Boolean {
        val context: Context = target.context ?: return false
        if ((chain.flag and 1) != 0) {
            return true
        }
        if ((chain.flag and 0x40) != 0) {
            return true
        }
        val isAfterMarshmallow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        if (!isAfterMarshmallow) {
            return false
        }
        return shouldRationale(context, chain.permissions)
    }

    private fun endCall(
        chain: Chain,
        permissions: Array<String> = chain.permissions,
        grantResults: IntArray = intArrayOf(),
        requested: Boolean = false,
        userCancel: Boolean = false
    ) {
        // Chains with bit 0x100 skip result sorting and end as IGNORE. A missing session ends as
        // ERROR.
        if ((chain.flag and 0x100) != 0) {
            this.endCallDirectly(chain, PermissionResult.IGNORE, userCancel)
            return
        }
        val session = Runtime.sessionsManager.takeSession(chain)
        if (session == null) {
            this.endCallDirectly(chain, PermissionResult.ERROR, userCancel)
            return
        }
        val permissionCount = chain.permissions.size
        val afterMarshmallow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        // True only when both arrays match the chain's permission count. With the default empty
        // grantResults, this happens only for a chain with no permissions, which ends as GRANTED
        // since 0 == 0.
        val effectiveResult =
            permissionCount == permissions.size && permissionCount == grantResults.size
        // Permissions can go to the to-page group only for real request results on M or later.
        val shouldClassifyDenied = requested && afterMarshmallow && effectiveResult
        val context = session.target.context
        val groupedPermissions = if (effectiveResult) {
            // With bit 4, a granted code must also pass accessPermissionReal.
            val groupFlag = if ((chain.flag and 4) != 0) {
                0b1
            } else {
                0
            }
            // Keys are 0 for granted, 1 for denied and 2 for to-page. Example: [A,B,C] with codes
            // [0,-1,-1], where shouldRationale is true for B and false for C, gives
            // {0:[A],1:[B],2:[C]}, which is PERMANENTLY_DENIED.
            permissions.mapIndexed { index, _ -> permissions[index] to grantResults[index] }
                .groupBy {
                    when {
                        it.second == PackageManager.PERMISSION_GRANTED &&
                            (groupFlag == 0 || ExecPermissionChecker.accessPermissionReal(context, it.first)) -> 0 // granted
                        shouldClassifyDenied && !shouldRationale(context, it.first) -> 2 // to page
                        else -> 1
                    }
                }
                .mapValues { (_, value) -> value.map { it.first } }
        } else {
            // shouldClassifyDenied is false in this branch, so every permission that is not
            // granted lands in group 1.
            chain.permissions.groupBy {
                when {
                    Runtime.sessionsManager.checkPermissionByMatchPort(
                        session.sessionPort,
                        context,
                        it,
                        chain.flag
                    ) -> 0
                    shouldClassifyDenied && !shouldRationale(context, it) -> 2 // to page
                    else -> 1
                }
            }
        }
        val grantedPermissions: List<String> = groupedPermissions[0] ?: listOf()
        val deniedPermissions: List<String> = groupedPermissions[1] ?: listOf()
        val toPermissionPage: List<String> = groupedPermissions[2] ?: listOf()
        val isGranted = grantedPermissions.size == permissionCount
        val hasToPage = toPermissionPage.isNotEmpty()
        val hasDenied = deniedPermissions.isNotEmpty()
        // Precedence is: all granted, then any to-page, then any denied, then ERROR.
        var result = when {
            isGranted -> PermissionResult.GRANTED
            hasToPage -> PermissionResult.PERMANENTLY_DENIED
            hasDenied -> PermissionResult.DENIED
            else -> PermissionResult.ERROR
        }
        when (result) {
            PermissionResult.GRANTED -> session.grantedCall?.invoke(chain.calls - 1, grantedPermissions, true) // call granted
            PermissionResult.DENIED -> session.deniedCall?.invoke(chain.calls - 1, deniedPermissions, toPermissionPage)
            PermissionResult.PERMANENTLY_DENIED -> {
                // Bit 0x10 shows the guide UI and returns with the chain still open; if no valid
                // Activity exists, the result becomes ERROR. Without 0x10, a clear 0x80 opens the
                // permission page directly.
                if (chain.shouldContinueWhenPermanentlyDenied()) {
                    if ((chain.flag and 0x10) != 0) {
                        val activity = target.context as? Activity
                        if (activity != null && isValid(activity)) {
                            chain.permanentlyDeniedGuideNotAtAll()
                            Runtime.defaultProfiles.uiFactory.onPermanentlyDenied(
                                activity,
                                permanentlyUIResponder,
                                chain
                            )
                            return
                        }
                        result = PermissionResult.ERROR
                    } else {
                        chain.permanentlyDeniedGuideNotAtAll()
                        if ((chain.flag and 0x80) == 0) {
                            permanentlyUIResponder.responsePositive(chain)
                            return
                        }
                    }
                }
                // A partial grant is reported with isGranted=false before the denied callback.
                if (grantedPermissions.isNotEmpty()) {
                    session.grantedCall?.invoke(chain.calls - 1, grantedPermissions, isGranted) // call granted
                }
                if (!isGranted) {
                    session.deniedCall?.invoke(chain.calls - 1, deniedPermissions, toPermissionPage)
                }
            }
            else -> Unit
        }
        this.endCallDirectly(chain, result, userCancel)
    }

    private fun endCallDirectly(chain: Chain, result: PermissionResult, userCancel: Boolean = false) {
        // State is cleared first, so the following inCall or beginCall can proceed. A retry
        // re-enters the same chain unless its calls are maxed or the user cancelled.
        this.savedChain = null
        this.mRequesting = false
        Runtime.sessionsManager.unMarkFeatureWork()
        if (result.isRetryState() && !chain.isMaxCalls() && !userCancel) {
            inCall(chain)
        } else {
            Runtime.sessionsManager.outCall(chain, result)
            this.beginCall()
        }
    }

    /**
     * Positive arms the pending flag, then opens the permission page with request code 10010; the
     * outcome returns through onActivityResult or onResume. On failure it undoes the pending
     * state. Negative ends the chain as PERMANENTLY_DENIED with no retry.
     */
    private val permanentlyUIResponder = object : UIResponder {

        override fun responsePositive(chain: Chain) {
            try {
                markPendingTag(chain)
                Permissions.goPermissionPage(target, 10010)
            } catch (_: Throwable) {
                pendingResultForActivity = false
                Runtime.sessionsManager.stopReCheckPageOpen()
                endCallDirectly(chain, PermissionResult.ERROR)
            }
        }

        override fun responseNegative(chain: Chain) {
            endCallDirectly(chain, PermissionResult.PERMANENTLY_DENIED, userCancel = true)
        }
    }
}
