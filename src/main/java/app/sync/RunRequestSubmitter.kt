/*
 * Submits one run request while holding the client's sync lock, keeping a pending copy in the
 * workspace "requests" list until the host's POST returns.
 */
package app.sync

import app.json.HerdUtils
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal class RunRequestSubmitter(
    private val client: WorkspaceSync,
    private val runId: String,
    private val requestId: String,
    private val approvalId: String?,
    private val choice: String?,
) {
    suspend fun submit(): JSONObject = client.syncLock.withLock {
        // The same arguments always give the same key, so a retry reuses the stored request and
        // its request_id instead of creating new ids.
        val key = "$runId:$requestId:${approvalId.orEmpty()}:${choice.orEmpty()}"
        val workspace = client.workspace
        val request = workspace.listItems("requests").firstOrNull { it.optString("key") == key }
            ?: JSONObject()
                .put("id", HerdUtils.newUuid())
                .put("key", key)
                .put("request_id", HerdUtils.newUuid())
                .put("approval_id", approvalId)
                .put("choice", choice)
                .also { workspace.putItem("requests", it) }
        val result = client.request("POST", "/runs/$runId/$requestId", request, false)
        workspace.putItem("runs", result)
        // This runs only after the POST returns, so if the POST throws, the pending request stays
        // stored for the next attempt.
        workspace.removeItem("requests", request.getString("id"))
        result
    }
}
