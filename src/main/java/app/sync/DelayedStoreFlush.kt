package app.sync

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class DelayedStoreFlush(
    private val delayMs: Long,
    private val client: DeviceHub,
    private val shouldFlush: () -> Boolean,
) {
    suspend fun flushAfterDelay() {
        delay(delayMs)
        // The check runs on the main dispatcher after the delay, so it sees state as of that
        // moment.
        val confirmed = withContext(Dispatchers.Main) { shouldFlush() }
        if (confirmed) {
            if (client.isRecovering()) {
                client.scheduleRecoveryCheck()
            }
        }
    }
}
