/*
 * Runs a background sync every 30 seconds while the given scope is active. A round is skipped when
 * pairing is not ready or the network is off.
 */
package app.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class PeriodicSyncLoop(
    private val workspace: WorkspaceSync,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            if (workspace.pairing.isReady() && workspace.network.isOn) {
                // Any failure from one round is caught, so the loop carries on to the next.
                runCatching { workspace.runInBackground() }
            }
            delay(30_000)
        }
    }
}
