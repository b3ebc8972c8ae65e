/*
 * Commits a prompt edit under the shared sync lock. The prompt is first saved as a local draft,
 * then a non-takeover lease is requested. The prompt is then either confirmed against the server
 * or sent with PUT. On success the committed copy replaces the cached prompt and the draft is
 * removed, and the resume position is updated without failing the commit.
 */
package app.sync

import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class PromptLeaseSync(
    private val workspace: WorkspaceSync,
    private val prompt: JSONObject,
    private val scrollY: Int,
) {
    suspend operator fun invoke(): JSONObject = workspace.syncLock.withLock {
        workspace.workspace.putItem("drafts", prompt)
        val lease = workspace.request(
            "POST",
            "/prompts/${prompt.getString("id")}/lease",
            JSONObject().put("takeover", false),
        )
        // A different lease token means another device holds the edit. Throwing here leaves the
        // draft saved above in place.
        if (lease.getString("lease_token") != prompt.getString("lease_token")) {
            throw IllegalStateException(
                "Editing moved to another device. Your local draft is preserved.",
            )
        }

        val stored = workspace.workspace.findById("prompts", prompt.getString("id"))
        // If the cached prompt already matches the draft in revision, title, instruction and
        // blocks (compared as strings), there is nothing to upload. The server copy is then only
        // fetched to confirm its revision has not moved on.
        val committed = if (
            stored != null &&
                stored.optLong("revision") == prompt.getLong("revision") &&
                listOf("title", "instruction", "blocks").all { stored.opt(it)?.toString() == prompt.opt(it)?.toString() }
        ) {
            val current = workspace.request("GET", "/prompts/${prompt.getString("id")}")
            if (current.getLong("revision") != prompt.getLong("revision")) {
                throw IllegalStateException(
                    "This prompt changed on another device. Your local draft is preserved.",
                )
            }
            current
        } else {
            // Otherwise the edit is uploaded with base_revision set to the draft's revision.
            workspace.request(
                "PUT",
                "/prompts/${prompt.getString("id")}",
                prompt.deepCopyJson().put("base_revision", prompt.getLong("revision")),
            )
        }

        workspace.workspace.putItem("prompts", committed)
        workspace.workspace.removeItem("drafts", prompt.getString("id"))
        try {
            val resume = workspace.request("GET", "/resume")
            workspace.request(
                "PUT",
                "/resume",
                JSONObject()
                    .put("prompt_id", prompt.getString("id"))
                    .put("block_id", JSONObject.NULL)
                    .put("scroll_y", scrollY)
                    .put("base_revision", resume.optLong("revision")),
            )
        } catch (_: Throwable) {
            // A failed position read or update is ignored: the prompt is already committed.
        }
        workspace.statusNotifier.post(status = "Synced")
        // The returned prompt carries the lease token that the lease check compares against on a
        // later call.
        committed.put("lease_token", lease.getString("lease_token"))
    }
}
