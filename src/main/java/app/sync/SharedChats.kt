@file:JvmName("SharedChats")

package app.sync

import android.content.Context
import android.content.Intent
import app.chat.ChatMessage
import dev.dalsavik.App
import dev.dalsavik.workspace.SharedChatActivity
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import prompting.promptText

/**
 * The one builder of the shared-chat screen's intent: the chat id and, optionally, the run
 * (request) to show. [ChatRequestJson.createIntent], `navigation.SharedChatIntents.create` and
 * `app.share.SharedChatLauncher.intent` all come here.
 */
fun sharedChatIntent(context: Context, chatId: String?, requestId: String?): Intent =
    Intent(context, SharedChatActivity::class.java)
        .putExtra(SharedChatActivity.EXTRA_CHAT, chatId.orEmpty())
        .putExtra(SharedChatActivity.EXTRA_CHAT_REQUEST, requestId.orEmpty())

/** The latest host run of a chat, or null. */
fun sharedChatRun(app: App, chatId: String): JSONObject? = ChatRequestJson.latestForChat(app, chatId)

/** The prompt attached to a chat: its local draft or its stored copy; null without attachment. */
fun promptSpec(app: App, chatId: String): JSONObject? {
    val store = app.workQueue.store
    val attachment = store.findById("chat_attachments", chatId) ?: return null
    val promptId = attachment.optString("prompt_id")
    return store.findById("drafts", promptId) ?: store.findById("prompts", promptId)
}

/** A one-line status of a run for banners and lists. */
fun JSONObject.statusSummary(): String = ChatRequestJson.statusText(this)

/** A one-line summary of an approval request. */
fun JSONObject.approvalSummary(): String = ChatRequestJson.approvalSummary(this)

/** What Home sends for a chat with an attached prompt: the prompt's text and its id. */
data class RetryRequest(val text: String, val promptId: String)

/**
 * Builds the request for the current chat's attached prompt. Throws IllegalStateException
 * (with the message to show) when the prompt is missing or cannot be run.
 */
fun buildRetryRequest(app: App): RetryRequest {
    val chatId = app.history.currentId()
    val link = app.workQueue.store.findById("shared_chat_links", chatId)
    // A shared link keeps the original question, so a retry re-sends exactly that.
    if (link != null) {
        return RetryRequest(link.optString("text"), chatId)
    }
    val prompt = promptSpec(app, chatId)
        ?: throw IllegalStateException("Sync to restore this prompt")
    sync.validateForConversation(prompt)
    return RetryRequest(promptText(prompt), prompt.getString("id"))
}

/** Reading of the host's run records (a chat's "requests"). */
object ChatRequestJson {
    private val approvalStatuses = setOf("waiting_for_approval", "awaiting_approval", "waiting_approval")

    /** A run still in progress: not in a terminal status. */
    @JvmStatic
    fun isActive(request: JSONObject): Boolean =
        request.optString("status") !in SharedChatActivity.TERMINAL_STATUSES

    /** The approval's id ("" when missing or JSON null). */
    @JvmStatic
    fun approvalId(approval: JSONObject): String =
        approval.optStringOrEmpty("id").ifBlank { approval.optStringOrEmpty("approval_id") }

    /**
     * The run shown for a chat: the run linked to it, else the newest run of the chat's prompt
     * (shared chats use the chat id as prompt id).
     */
    @JvmStatic
    fun latestForChat(app: App, chatId: String): JSONObject? {
        val store = app.workQueue.store
        val link = store.findById("shared_chat_links", chatId)
        val linked = link?.optStringOrEmpty("run_id")?.takeIf { it.isNotBlank() }
        if (linked != null) store.findById("runs", linked)?.let { return it }
        return store.listItems("runs")
            .filter { it.optString("prompt_id") == chatId || it.optString("chat_id") == chatId }
            .maxByOrNull { it.optLong("updated_at", it.optLong("created_at")) }
    }

    /** The text that was sent to Hermes for this run (its prompt snapshot). */
    @JvmStatic
    fun sentText(request: JSONObject): String {
        val snapshot = request.optJSONObject("snapshot") ?: return request.optStringOrEmpty("text")
        return promptText(snapshot)
    }

    /** A readable status line. */
    @JvmStatic
    fun statusText(request: JSONObject): String = when (val status = request.optString("status")) {
        "submitting" -> "Sending to Hermes…"
        in approvalStatuses -> "Waiting for your approval"
        "submission_unknown" -> "Not yet confirmed by Hermes"
        "stopping" -> "Stopping…"
        "completed" -> "Completed"
        "failed" -> "Failed"
        "cancelled", "canceled" -> "Stopped"
        "interrupted" -> "Interrupted"
        "unknown", "unsupported" -> "Status unknown · check the host"
        "running", "working", "queued" -> "Hermes is working…"
        "" -> "Status unknown"
        else -> status.replace('_', ' ').replaceFirstChar { it.uppercase() }
    }

    /** What the approval asks for, in one line. */
    @JvmStatic
    fun approvalSummary(approval: JSONObject): String =
        listOf("summary", "description", "prompt", "question", "title")
            .map { approval.optStringOrEmpty(it) }
            .firstOrNull { it.isNotBlank() }
            ?: approval.optStringOrEmpty("command").takeIf { it.isNotBlank() }?.let { "Run: ${it.lineSequence().first()}" }
            ?: "Hermes asks for approval"

    /** Whether a poll should refresh: while the run is still active. */
    @JvmStatic
    fun needsRefresh(request: JSONObject?): Boolean = request != null && isActive(request)

    @JvmStatic
    fun createIntent(context: Context, chatId: String?, requestId: String?): Intent =
        sharedChatIntent(context, chatId, requestId)

    /** The list summary of an earlier run: its status and, when present, its output's start. */
    @JvmStatic
    fun runSummary(run: JSONObject): String {
        val output = run.optStringOrEmpty("output").replace('\n', ' ').trim()
        return if (output.isBlank()) statusText(run) else output.take(80)
    }
}

/** What the shared-chat code shares across screens. */
object SharedChatSupport {
    /** Keeps two sends of one chat from each creating a link or a run. */
    @JvmField
    val lock = Mutex()

    @JvmField
    val terminalStatuses: Set<String> = SharedChatActivity.TERMINAL_STATUSES

    @JvmField
    val runSync = RunSync()

    /** The delivery key of the reply that run [runId] gave in its shared chat. */
    @JvmStatic
    fun replyKey(runId: String): String = "run-$runId-reply"

    /**
     * Keeps the "shared-…" chats of the history (Chats' "Shared chats") in step with the host's
     * runs held in the workspace store: a chat's messages are its runs' questions and, once
     * completed, their outputs, oldest first; its title is the host prompt's
     * ([app.chat.ConversationStore.upsertShared], which saves only what changed).
     */
    @JvmStatic
    fun syncChats(app: App) {
        val store = app.workQueue.store
        store.listItems("runs")
            .filter { it.optString("prompt_id").startsWith("shared-") }
            .groupBy { it.optString("prompt_id") }
            .forEach { (chatId, runs) ->
                val sorted = runs.sortedBy { it.optLong("created_at") }
                val messages = sorted.flatMap { run ->
                    val id = run.optString("id")
                    val question = ChatMessage("user", ChatRequestJson.sentText(run), run.optLong("created_at"), "run-$id", 0)
                    val output = run.optStringOrEmpty("output").takeUnless { it == "null" }.orEmpty()
                    if (run.optString("status") != "completed" || output.isBlank()) listOf(question)
                    else listOf(question, ChatMessage("assistant", output, run.optLong("updated_at"), replyKey(id), 0))
                }
                val title = store.findById("prompts", chatId)?.optStringOrEmpty("title")?.takeIf { it.isNotBlank() }
                    ?: ChatRequestJson.sentText(sorted.first()).replace('\n', ' ').take(80).ifBlank { "Shared chat" }
                app.history.upsertShared(chatId, title, messages)
            }
    }

    /** Re-draws the open screens after a run changed. */
    class RunSync {
        fun refresh(app: App) = AppNotifier.notifyApp(app)
    }
}

/** Tells the open screens that the workspace changed. */
object AppNotifier {
    @JvmStatic
    fun notifyApp(app: App) {
        // The shared chats follow the runs just stored (after a sync, a send or a decision).
        SharedChatSupport.syncChats(app)
        app.workQueue.store.touch()
    }
}

/**
 * Asks [question] in the shared chat [chatId] ("shared-…"): links the chat to a host prompt,
 * runs it and waits (up to three minutes) for the run's output, which is returned. Progress
 * lines go to [onStatus]; [onRunCreated] gets the run id as soon as it exists.
 */
suspend fun askSharedChat(
    app: App,
    chatId: String,
    question: String,
    instruction: String = "",
    prompt: JSONObject? = null,
    onRunCreated: (String) -> Unit = {},
    onStatus: (String) -> Unit = {},
): String = SharedChatQuestionSender(chatId, app, question, instruction, prompt, onRunCreated, onStatus).send()
