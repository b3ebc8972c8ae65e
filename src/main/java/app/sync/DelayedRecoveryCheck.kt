/*
 * After waiting delayMs, asks the client to schedule another recovery check, but only while the
 * screen is still on and the client is still recovering.
 */
package app.sync

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class DelayedRecoveryCheck(
    private val delayMs: Long,
    private val client: WorkspaceSync,
    private val screenStillOn: () -> Boolean,
) {
    suspend fun checkAfterDelay() {
        delay(delayMs)
        val stillOn = withContext(Dispatchers.Main) { screenStillOn() }
        if (stillOn) {
            if (client.isRecovering()) {
                client.scheduleRecoveryCheck()
            }
        }
    }
}
