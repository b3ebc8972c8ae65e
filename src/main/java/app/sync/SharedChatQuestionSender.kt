/*
 * Sends a question into a shared chat, then polls the host until the run completes, fails, needs
 * attention or three minutes pass. A local "shared_chat_links" record ties the chat to one
 * operation id, one request id and later one run id. Because of this, resending the same text,
 * instruction and prompt resumes that run rather than starting another. Under
 * SharedChatSupport.lock, resolveRun reuses or creates the link, makes sure the host prompt exists
 * and writes the question as its single block under a lease. startPromptRun then posts the run and
 * records its id.
 */
package app.sync

import app.json.HerdUtils
import dev.dalsavik.App
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal class SharedChatQuestionSender(
    private val sharedChatId: String,
    private val app: App,
    private val questionText: String,
    private val instructionText: String,
    private val initialPrompt: JSONObject?,
    private val onRunCreated: (String) -> Unit,
    private val onStatus: (String) -> Unit,
) {
    suspend fun send(): String {
        check(sharedChatId.startsWith("shared-"))
        val client = app.getWorkQueue()
        check(!client.isRestricted()) { "Shared workspace access is restricted" }
        // A chat that has a stored attachment entry can only be sent together with its prompt
        // object.
        check(
            initialPrompt != null ||
                app.getWorkQueue().workspace.findById("chat_attachments", sharedChatId) == null,
        ) { "Open this chat and send or edit its attached prompt first" }
        // Holding the shared lock serialises link and prompt changes across concurrent sends.
        // Polling below runs outside the lock.
        val run = SharedChatSupport.lock.withLock { resolveRun(client) }
        val runId = run.getString("id")
        client.workspace.putItem("runs", run)
        onRunCreated(runId)
        SharedChatSupport.runSync.refresh(app)
        // The 180,000 ms limit gives three minutes counted from here, so the time spent in
        // resolveRun is not included.
        val deadline = System.currentTimeMillis() + 180_000L
        var current = run
        while (true) {
            check(!client.isRestricted()) { "Shared workspace access is restricted" }
            // Terminal and attention states end the loop; any other status goes on to the deadline
            // check and another poll.
            when (current.getString("status")) {
                "completed" -> {
                    SharedChatSupport.runSync.refresh(app)
                    client.workspace.clearSharedChatLinkIfRun(sharedChatId, current.getString("id"))
                    val text = HerdUtils.optStringOrEmpty("output", current)
                    // A missing output and the literal string "null" both produce an empty reply.
                    return text.takeUnless { it == "null" }.orEmpty()
                }
                "interrupted", "failed", "canceled", "cancelled" -> {
                    client.workspace.clearSharedChatLinkIfRun(sharedChatId, current.getString("id"))
                    throw IOException(
                        HerdUtils.optStringOrEmpty("error", current)
                            .takeIf { it.isNotBlank() && it != "null" }
                            ?: "This chat stopped. Check its activity.",
                    )
                }
                "awaiting_approval",
                "waiting_for_approval",
                "waiting_approval",
                "unknown",
                "unsupported",
                "submission_unknown",
                -> throw IOException(
                    "This chat needs attention. Tap its activity to review it.",
                )
            }
            // The deadline is checked after the status, so a run that finishes on the last poll
            // still returns its output.
            if (System.currentTimeMillis() >= deadline) {
                throw IOException(
                    "Hermes is still working. The reply will appear in this chat when ready.",
                )
            }
            onStatus("Host is ${current.getString("status").replace('_', ' ')}…")
            delay(1000)
            // Each poll waits one second, refreshes the workspace on the IO dispatcher, then
            // re-reads and stores the run so the next pass sees its new status.
            withContext(Dispatchers.IO) { client.refreshWorkspace() }
            current = client.request("GET", "/runs/${current.getString("id")}")
            client.workspace.putItem("runs", current)
            SharedChatSupport.runSync.refresh(app)
        }
    }

    /**
     * Returns the run for this question. It reuses the linked run when the question is unchanged;
     * otherwise it prepares the host prompt and starts a new run. The caller holds
     * SharedChatSupport.lock.
     */
    private suspend fun resolveRun(client: WorkspaceSync): JSONObject {
        val workspace = client.workspace
        var link = workspace.findById("shared_chat_links", sharedChatId)
        // The linked run is re-read from the host. If it has ended and the stored question
        // differs, the link is dropped so the new question can go ahead.
        if (link?.optString("run_id")?.isNotBlank() == true) {
            val existing = client.request("GET", "/runs/${link.getString("run_id")}", null, false)
            workspace.putItem("runs", existing)
            val sameQuestion = link.optString("text") == questionText &&
                link.optString("instruction") == instructionText &&
                link.optJSONObject("prompt")?.toString() == initialPrompt?.toString()
            if (existing.optString("status") in SharedChatSupport.terminalStatuses && !sameQuestion) {
                workspace.clearSharedChatLinkIfRun(sharedChatId, link.getString("run_id"))
                link = null
            }
        }
        // A remaining link with a different question means an earlier send is unfinished, so the
        // new question is refused rather than overwriting it.
        if (link != null) {
            val sameQuestion = link.optString("text") == questionText &&
                link.optString("instruction") == instructionText &&
                link.optJSONObject("prompt")?.toString() == initialPrompt?.toString()
            if (!sameQuestion) {
                throw IOException(
                    "The previous question is still pending. Check this chat before sending another.",
                )
            }
        }
        // The new link is saved before any host write, so a retry after a failure reuses its
        // operation and request ids.
        if (link == null) {
            link = JSONObject()
                .put("id", sharedChatId)
                .put("operation", HerdUtils.newUuid())
                .put("text", questionText)
                .put("instruction", instructionText)
                .put("request_id", HerdUtils.newUuid())
                .put("prompt", initialPrompt)
            workspace.putItem("shared_chat_links", link)
        }
        if (link.optString("run_id").isNotBlank()) {
            return client.request("GET", "/runs/${link.getString("run_id")}", null, false)
        }
        val prompt = try {
            client.request("GET", "/prompts/$sharedChatId", null, false)
        } catch (error: HostRequestException) {
            // Only a 404 creates the prompt. It gets an empty instruction and no blocks, and its
            // title comes from the given prompt or the question's first 80 characters with
            // newlines turned into spaces.
            if (error.code != 404) throw error
            client.request(
                "POST",
                "/prompts",
                JSONObject()
                    .put("id", sharedChatId)
                    .put(
                        "title",
                        initialPrompt?.optString("title")?.takeIf { it.isNotBlank() }
                            ?: questionText.replace('\n', ' ').take(80),
                    )
                    .put("instruction", "")
                    .put("blocks", JSONArray()),
                false,
            )
        }
        val lastRunId = prompt.optString("last_run_id").takeIf { it.isNotBlank() && it != "null" }
        val lastRun = lastRunId?.let { client.request("GET", "/runs/$it", null, false) }
        // If the last run is still active and its first snapshot block is not this link's
        // operation, that run belongs to another question, so sending is blocked.
        if (lastRun != null && lastRun.optString("status") !in SharedChatSupport.terminalStatuses &&
            lastRun.optJSONObject("snapshot")
                ?.optJSONArray("blocks")
                ?.optJSONObject(0)
                ?.optString("id") != link.getString("operation")
        ) {
            throw IOException(
                "This chat has a task in progress. Check its activity before sending another question.",
            )
        }
        // A stored revision means an earlier attempt already committed the prompt, so the lease
        // and commit are skipped.
        val localRevision = link.optLong("revision", 0)
        if (localRevision != 0L) {
            return startPromptRun(client, link, localRevision)
        }
        val remote = client.leasePrompt(sharedChatId, false)
        var saved = remote
        try {
            val remoteBlocks = remote.getJSONArray("blocks")
            // This is true only when the prompt holds exactly one block that carries this
            // operation id, question text and prompt, along with the link's instruction.
            val sameRemote = remoteBlocks.length() == 1 &&
                remoteBlocks.getJSONObject(0).optString("id") == link.getString("operation") &&
                remoteBlocks.getJSONObject(0).optString("text") == questionText &&
                remote.optString("instruction") == link.getString("instruction") &&
                remoteBlocks.getJSONObject(0).optJSONObject("prompt")?.toString() ==
                link.optJSONObject("prompt")?.toString()
            // The base is the revision first seen by this link. For example, if the base is 7 and
            // the host is now at 8 without our block, another device edited the prompt and the
            // send stops.
            val base = link.optLong("base_revision", remote.getLong("revision"))
            if (!sameRemote && remote.getLong("revision") != base) {
                throw IOException(
                    "This chat changed on another device. Your question is saved locally; refresh this chat.",
                )
            }
            // The base is stored only once, so every later retry compares against that first
            // revision.
            if (!link.has("base_revision")) {
                link.put("base_revision", base)
                workspace.putItem("shared_chat_links", link)
            }
            if (!sameRemote) {
                // The remote instruction and blocks are replaced by one text block keyed by the
                // operation id, then committed from revision 0.
                val merged = remote
                    .put("instruction", link.getString("instruction"))
                    .put(
                        "blocks",
                        JSONArray().put(
                            JSONObject()
                                .put("id", link.getString("operation"))
                                .put("kind", "text")
                                .put("text", questionText)
                                .put("prompt", link.optJSONObject("prompt")),
                        ),
                    )
                saved = client.commitPrompt(merged, 0)
            }
            // Recording the committed revision lets a later retry go straight to startPromptRun.
            link.put("revision", saved.getLong("revision"))
            workspace.putItem("shared_chat_links", link)
            workspace.putItem("prompts", saved)
        } catch (error: Throwable) {
            // The lease is released on the failure path here and on the success path below.
            client.releaseLease(remote)
            throw error
        }
        client.releaseLease(remote)
        return startPromptRun(client, link, saved.getLong("revision"))
    }

    /**
     * Posts the run with the link's fixed request_id, so repeated posts for one link carry the
     * same id, and stores the returned run id on the link.
     */
    private suspend fun startPromptRun(
        client: WorkspaceSync,
        link: JSONObject,
        revision: Long,
    ): JSONObject {
        val run = client.request(
            "POST",
            "/prompts/$sharedChatId/run",
            JSONObject()
                .put("revision", revision)
                .put("request_id", link.getString("request_id"))
                .put("run_again", false),
            false,
        )
        link.put("run_id", run.getString("id"))
        client.workspace.putItem("shared_chat_links", link)
        return run
    }
}
