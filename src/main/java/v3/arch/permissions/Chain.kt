/*
 * A mutable request record: the builder fills permissions, limits, flags and callbacks, and
 * request hands the chain to Runtime's queue. During a run, the holders and SessionsManager count
 * requests and rationale panels here. These counters decide whether to ask again, show the
 * rationale, or stop. The chain is also the key of its session in SessionsManager.
 */
package v3.arch.permissions

import android.content.Context
import arch.talent.permissions.PermissionCallbacks

/**
 * One request of a set of permissions, with its limits, flags and callbacks. It is built by
 * PermissionsDog.newChain and run by a holder once [request] queues it.
 */
class Chain internal constructor(val context: Context) {
    var permissions: Array<String> = emptyArray()
        internal set

    /**
     * Bits read by the holders. Only 0x10, the tips panel shown when permanently denied, is set by
     * default and has a setter; the others start clear.
     */
    internal var flag = 0x10
    internal var maxRetryCount = 1
    internal var maxRationCount = 1
    internal var noticeOnDeniedPermanently = true
    internal var callbacks: PermissionCallbacks? = null

    /**
     * Requests made so far. The callbacks get calls - 1, so the first request reports 0.
     */
    var calls = 0
        private set
    internal var rationCalls = 0
    private var permanentlyDeniedGuided = false

    internal fun call() {
        calls++
    }

    /**
     * The first request and maxRetryCount retries are allowed.
     */
    internal fun isMaxCalls() = calls > maxRetryCount

    /**
     * With maxRationCount 1, the rationale can show once: rationCalls goes from 0 to 1, and the
     * check turns false.
     */
    internal fun isAccessRationale() = rationCalls < maxRationCount

    /**
     * The permanently-denied notice is given at most once a chain.
     */
    internal fun shouldContinueWhenPermanentlyDenied() = noticeOnDeniedPermanently && !permanentlyDeniedGuided

    internal fun permanentlyDeniedGuideNotAtAll() {
        permanentlyDeniedGuided = true
    }

    fun request() = Runtime.request(this)

    class Builder internal constructor(context: Context) {
        private val chain = Chain(context)

        // The spread copies the arguments into a new array, so later changes to a caller's array
        // do not reach the chain.
        fun requestPermissions(vararg permissions: String) = apply { chain.permissions = arrayOf(*permissions) }

        fun maxRetryCount(count: Int) = apply { chain.maxRetryCount = count }

        fun maxRationCount(count: Int) = apply { chain.maxRationCount = count }

        fun noticeOnDeniedPermanently(notice: Boolean) = apply { chain.noticeOnDeniedPermanently = notice }

        // Clears only bit 0x10: the default 0x10 becomes 0, and any other bits stay as they are.
        fun closePermanentlyDeniedTips() = apply { chain.flag = chain.flag and 0x10.inv() }

        fun callback(callbacks: PermissionCallbacks) = apply { chain.callbacks = callbacks }

        // Returns the same instance every time, so later builder calls still change a chain that
        // was already built.
        fun build() = chain
    }
}

internal enum class PermissionResult {
    GRANTED, DENIED, PERMANENTLY_DENIED, IGNORE, ERROR;

    /**
     * Only a plain denial is asked again.
     */
    fun isRetryState() = this == DENIED
}
