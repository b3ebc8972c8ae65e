/*
 * Waits for a network signal for at most the retry limit, then pauses for one poll interval.
 */
package app.sync

import kotlinx.coroutines.delay

class ResumePollLoop(
    private val workspace: WorkspaceSync,
) {
    suspend operator fun invoke() {
        workspace.network.awaitSignal(timeoutMs = workspace.retryLimitMs)
        delay(workspace.pollIntervalMs)
    }
}
