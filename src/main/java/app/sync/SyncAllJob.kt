/*
 * Performs one full sync round under the shared sync lock, only when pairing is ready. The round
 * polls policy, uploads pending notes and fetches a change set. It then reloads each changed
 * collection and the resume position, records the change clock, and posts a status describing what
 * is still held locally. Any exception posts a status and is rethrown to the caller.
 */
package app.sync

import kotlinx.coroutines.sync.withLock

class SyncAllJob(
    private val workspace: WorkspaceSync,
) {
    suspend operator fun invoke() = workspace.syncLock.withLock {
        if (workspace.pairing.isReady()) {
            syncOnce()
        }
    }

    private suspend fun syncOnce() {
        workspace.statusNotifier.post(status = "Syncing…")
        try {
            workspace.pollPolicy()
            // The policy is still polled while restricted, but pending notes are not uploaded.
            if (workspace.isRestricted()) {
                workspace.statusNotifier.post(status = "Workspace access restricted")
                return
            }
            workspace.uploadPendingNotes()
            val changes = workspace.fetchChanges()
            val snapshot = workspace.workspace
            val kinds = changes.kinds
            listOf(
                Pair("note", "notes"),
                Pair("prompt", "prompts"),
                Pair("run", "runs"),
            ).forEach { (kind, path) ->
                if (kinds == null || kind in kinds) {
                    // The cache clock is read before the request and handed to mergeLive together
                    // with the fetched items.
                    val before = snapshot.workspace.optLong("cache_clock")
                    val response = workspace.request("GET", "/$path")
                    snapshot.mergeLive(path, response.getJSONArray("items").toJsonObjectList(), before)
                }
            }
            AppNotifier.notifyApp(workspace.app)
            if (kinds == null || "resume" in kinds) {
                workspace.request("GET", "/resume").also(snapshot::applyResume)
            }
            // The clock is stored only after every fetch has succeeded, so an earlier exception
            // leaves the previous value.
            snapshot.lastRevision = changes.clock
            workspace.statusNotifier.post(
                status = when {
                    // Pending notes take priority over drafts in the status text.
                    snapshot.listItems("notes").any { it.optBoolean("pending") } ->
                        "Saved on this R1 · waiting for connection"
                    snapshot.listItems("drafts").isNotEmpty() -> "Notes synced · prompt draft on this R1"
                    else -> "Synced"
                },
            )
        } catch (error: Exception) {
            workspace.statusNotifier.post(
                status = if (error is HostRequestException) {
                    error.message ?: ""
                } else {
                    "Saved on this R1 · waiting for connection"
                },
            )
            throw error
        }
    }
}
