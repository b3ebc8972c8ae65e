package location

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A one-shot readiness signal: [onReady] is called once (by a network callback) and wakes every
 * coroutine waiting in [await].
 */
class LocationTracker {
    private val ready = CompletableDeferred<Boolean>()

    val isReady: Boolean get() = ready.isCompleted

    fun onReady(value: Boolean) {
        ready.complete(value)
    }

    /** Waits at most [timeoutMs]; true when ready in time. */
    suspend fun await(timeoutMs: Long): Boolean = withTimeoutOrNull(timeoutMs) { ready.await() } ?: false
}
