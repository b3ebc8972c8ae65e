/*
 * Shows one shared-chat request from the workspace, lets the user answer a pending approval, stop
 * an active task or re-check an unconfirmed submission, and refreshes by polling the host through
 * WorkspaceSync. onResume creates a coroutine scope and launches a refresh job and a poller in it,
 * and onPause and onDestroy cancel it, so a null chatScope means nothing may be launched. Each
 * state change in this class (busy, statusMessage, showingSentDetail) is followed by render.
 * render rebuilds the views only when a joined snapshot of the visible state has changed. The
 * approval handler on app.turns is set or cleared on every render and cleared on pause.
 */
package dev.dalsavik.workspace

import android.os.Bundle
import android.view.WindowManager
import android.widget.LinearLayout
import app.json.HerdUtils
import app.scope.CoroutineScopeHolder
import app.sync.ApprovalButtonListener
import app.sync.ChatActionListener
import app.sync.HostRequestException
import app.sync.ChatRequestJson
import app.sync.RefreshResumeJob
import app.sync.SendSharedChatJob
import app.sync.SharedChatPoller
import app.sync.SharedChatDecisionTask
import app.sync.WorkspaceSync
import app.tasks.Coroutines
import app.ui.BaseActivity
import dev.dalsavik.App
import dev.dalsavik.R
import org.json.JSONObject
import java.util.concurrent.CancellationException

class SharedChatActivity : BaseActivity() {
    @JvmField
    var chatScope: CoroutineScopeHolder? = null
    lateinit var body: LinearLayout
    /**
     * Falls back in onCreate to the history's current id when the intent carries none.
     */
    @JvmField
    var chatId = ""
    /**
     * When non-blank, currentRequest looks up exactly this run instead of the chat's latest
     * request.
     */
    @JvmField
    var requestId = ""
    /**
     * True while a poll or a decision send is in flight; it blocks new polls and decisions and
     * disables the action buttons.
     */
    @JvmField
    var busy = false
    @JvmField
    var statusMessage = ""
    /**
     * The "|"-joined snapshot from the last full rebuild; it starts empty, so the first render
     * always builds the page.
     */
    @JvmField
    var renderedState = ""
    @JvmField
    var showingSentDetail = false

    val app: App get() = application as App
    val chatService: WorkspaceSync get() = app.workQueue

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // orEmpty then ifBlank sends both a missing and a blank extra to the fallback.
        chatId = intent.getStringExtra(EXTRA_CHAT).orEmpty().ifBlank { app.history.currentId() }
        requestId = intent.getStringExtra(EXTRA_CHAT_REQUEST).orEmpty()
        val screenLayout = screenBuilder.page(
            title = "Chat activity",
            back = ChatActionListener(activity = this, kind = 3),
        )
        body = screenLayout.body
        wheelScrollTarget = screenLayout.wheelTarget
        setContentView(screenLayout.root)
        // This render runs before onResume, so chatScope is still null and no approval handler is
        // installed yet.
        render()
    }

    override fun onResume() {
        super.onResume()
        // A fresh scope each resume; the previous one was cancelled in onPause.
        val scope = Coroutines.newScope()
        Coroutines.launch(scope, RefreshResumeJob(activity = this))
        Coroutines.launch(scope, SharedChatPoller(activity = this))
        // Assigned before render so updateApprovalWatch sees an active screen and may install the
        // handler.
        chatScope = scope
        render()
    }

    override fun onPause() {
        chatScope?.let(Coroutines::cancel)
        chatScope = null
        // Cleared here because updateApprovalWatch cannot run while paused.
        app.turns.approvalHandler = null
        super.onPause()
    }

    override fun onDestroy() {
        chatScope?.let(Coroutines::cancel)
        chatScope = null
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back first leaves the sent-text view and returns to the top of the activity view; only
        // otherwise does it close the screen.
        if (showingSentDetail) {
            showingSentDetail = false
            render()
            wheelScrollTarget?.post { wheelScrollTarget?.scrollTo(0, 0) }
        } else {
            finish()
        }
    }

    suspend fun pollStatus() {
        // A poll is skipped while another operation is busy, while access is restricted, or before
        // pairing.
        if (busy || chatService.isRestricted() || !chatService.pairing.isPaired()) return
        busy = true
        // Renders with busy set so the Refresh button shows "Checking…" and is disabled.
        render()
        try {
            chatService.runInBackground()
            statusMessage = ""
        } catch (e: CancellationException) {
            // Rethrown so cancelling the scope ends the coroutine instead of showing an error.
            throw e
        } catch (e: Exception) {
            // A HostRequestException shows its own message; any other failure gets the generic
            // unreachable-host note.
            statusMessage = if (e is HostRequestException) e.message.orEmpty() else "The host could not be reached. The original request is preserved; refresh to check its status."
        } finally {
            busy = false
            render()
        }
    }

    /**
     * The passed request is the snapshot a button captured at render time, so it is checked
     * against a fresh read before anything is sent.
     */
    fun submitDecision(request: JSONObject, action: String, approvalId: String?, sudoPassword: String?) {
        if (busy || chatService.isRestricted() || chatScope == null) return
        val current = currentRequest() ?: return
        // A mismatched id or a request no longer active shows the changed-request note and sends
        // nothing.
        if (request.optString("id") != current.optString("id") || !ChatRequestJson.isActive(current)) {
            statusMessage = "This request has changed. Review its current status."
            render()
            return
        }
        // For example, if a button was built for approval A but a poll since replaced it with B,
        // approvalId A differs from B and the decision is refused.
        val currentApprovalId = current.optJSONObject("approval")?.let { ChatRequestJson.approvalId(it) }
        if (action == "approval" && (
                current.optString("status") != "waiting_for_approval" ||
                approvalId != currentApprovalId
                )
        ) {
            statusMessage = "This request has changed. Review its current status."
            render()
            return
        }
        busy = true
        statusMessage = ""
        render()
        val scope = chatScope ?: return
        // Sends the freshly read request, not the possibly stale one passed in.
        Coroutines.launch(scope, SendSharedChatJob(activity = this, request = current, action = action, approvalId = approvalId, sudoPassword = sudoPassword))
    }

    fun currentRequest(): JSONObject? =
        if (requestId.isNotBlank()) {
            chatService.workspace.find("runs", requestId)
        } else {
            ChatRequestJson.latestForChat(app, chatId)
        }

    fun updateApprovalWatch(request: JSONObject?) {
        // A null chatScope means the activity is paused, and onPause has already cleared the
        // handler; this keeps a late render from reinstalling it.
        if (chatScope == null) return
        // The handler is installed only when access is not restricted and the request waits for
        // approval; any other state clears it.
        val approval = !chatService.isRestricted() &&
            request?.optString("status") == "waiting_for_approval"
        app.turns.approvalHandler = if (approval) ChatActionListener(this, 4) else null
    }

    fun render() {
        val request = currentRequest()
        // Any change in access, the request JSON, the chat's link record, busy, the status message
        // or the detail flag yields a different string. A poll that returns identical JSON
        // produces the same string and skips the rebuild.
        val screenState = listOf(
            chatService.isRestricted(),
            request?.toString(),
            chatService.workspace.find("shared_chat_links", chatId)?.toString(),
            busy,
            statusMessage,
            showingSentDetail
        ).joinToString("|")
        if (screenState == renderedState) {
            // Even without a rebuild, the approval watch is re-evaluated.
            updateApprovalWatch(request)
            return
        }
        renderedState = screenState
        // Read before removeAllViews so the position can be restored after the rebuild.
        val scrollY = wheelScrollTarget?.scrollY ?: 0
        body.removeAllViews()
        // A restricted screen shows only this note, with no Refresh button and no approval
        // handler.
        if (chatService.isRestricted()) {
            body.addView(screenBuilder.note("Chat access is restricted on this R1. Verify its recovery status to continue."))
            updateApprovalWatch(null)
            return
        }
        if (statusMessage.isNotBlank()) body.addView(screenBuilder.note(statusMessage))
        if (request == null) {
            body.addView(
                screenBuilder.note(
                    when {
                        // A saved link record without a request means the request exists locally
                        // but its reply has not been found.
                        chatService.workspace.find("shared_chat_links", chatId) != null ->
                            "The original request is saved on this R1. Refresh to look for its reply, or return to the chat and tap Send to check the same request."
                        requestId.isNotBlank() -> "This reply has not synced to the R1 yet. Refresh to check the host."
                        else -> "No request has been sent in this chat."
                    }
                )
            )
        } else if (showingSentDetail) {
            body.addView(screenBuilder.heading("Sent to Hermes"))
            body.addView(SharedChatViews.createBodyText(screenBuilder, ChatRequestJson.sentText(request)).apply { setTextIsSelectable(true) })
            body.addView(SharedChatViews.createButton(screenBuilder, "Back to activity", onClick = ChatActionListener(this, 0)))
        } else {
            val status = request.optString("status")
            val statusText = ChatRequestJson.statusText(request)
            body.addView(SharedChatViews.createLabel(screenBuilder, statusText, if (ChatRequestJson.isActive(request)) R.color.accent else R.color.text_secondary))
            val approval = request.optJSONObject("approval")
            // The approval controls need both the waiting status and an approval object.
            if (status == "waiting_for_approval" && approval != null) {
                body.addView(SharedChatViews.createTitleText(screenBuilder, "Review request", sizeSp = 20f))
                body.addView(SharedChatViews.createBodyText(screenBuilder, ChatRequestJson.approvalSummary(approval)))
                val command = HerdUtils.stringOrEmpty("command", approval).takeIf { it.isNotBlank() }
                if (command != null) {
                    body.addView(
                        SharedChatViews.createBodyText(screenBuilder, command, sizeSp = 14f).apply {
                            setTextIsSelectable(true)
                        }
                    )
                }
                body.addView(screenBuilder.note("The side button cannot approve this request."))
                val approvalId = ChatRequestJson.approvalId(approval)
                // With a blank approval id both decision buttons stay disabled and this note asks
                // for a refresh.
                if (approvalId.isBlank()) {
                    body.addView(screenBuilder.note("Refresh to retrieve the current approval."))
                }
                body.addView(
                    SharedChatViews.createButton(screenBuilder, "Allow once", true, onClick = ApprovalButtonListener(activity = this, request = request, approvalId = approvalId, kind = 0)).apply {
                        isEnabled = !busy && approvalId.isNotBlank()
                    }
                )
                body.addView(
                    SharedChatViews.createButton(screenBuilder, "Deny", onClick = ApprovalButtonListener(activity = this, request = request, approvalId = approvalId, kind = 1)).apply {
                        isEnabled = !busy && approvalId.isNotBlank()
                    }
                )
            }
            // Offers a re-check that keeps the same request identity instead of a new send.
            if (status == "submission_unknown") {
                body.addView(
                    screenBuilder.note(
                        "Hermes has not confirmed whether it accepted this request. Checking keeps the original request identity."
                    )
                )
                body.addView(
                    SharedChatViews.createButton(
                        screenBuilder,
                        "Check submission",
                        true,
                        onClick = SharedChatDecisionTask(this, request, 0),
                    ).apply { isEnabled = !busy }
                )
            }
            val output = HerdUtils.stringOrEmpty("output", request)
            val error = HerdUtils.stringOrEmpty("error", request)
            if (output.isNotBlank()) body.addView(SharedChatViews.createBodyText(screenBuilder, output).apply { setTextIsSelectable(true) })
            if (error.isNotBlank()) body.addView(screenBuilder.note(error))
            // Stop is shown for any active request but disabled while its status is already
            // "stopping".
            if (ChatRequestJson.isActive(request)) {
                body.addView(
                    SharedChatViews.createButton(
                        screenBuilder,
                        "Stop task",
                        onClick = SharedChatDecisionTask(this, request, 1),
                    ).apply {
                        isEnabled = !busy && status != "stopping"
                    }
                )
            }
            if (ChatRequestJson.sentText(request).isNotBlank()) body.addView(
                SharedChatViews.createButton(screenBuilder, "View text sent to Hermes", onClick = ChatActionListener(this, 1))
            )
        }
        // The Refresh button appears in the activity view only, not in the sent-text view.
        if (!showingSentDetail) body.addView(SharedChatViews.createButton(screenBuilder, if (busy) "Checking…" else "Refresh", onClick = ChatActionListener(activity = this, kind = 2)).apply {
            isEnabled = !busy
        })
        updateApprovalWatch(request)
        // Restore the scroll position after the views were rebuilt
        wheelScrollTarget?.post{wheelScrollTarget?.scrollTo(0,scrollY)}
    }

    /** Shows or leaves the "text sent" view; either way the page starts at its top. */
    fun showSentDetail(show: Boolean) {
        // Both entering and leaving the detail view land at the top of the page.
        showingSentDetail = show
        render()
        // Posted after render's own scroll restore, so the top wins.
        wheelScrollTarget?.post { wheelScrollTarget?.scrollTo(0, 0) }
    }

    /** Refresh: one poll in the screen's scope. */
    fun refreshNow() {
        // Does nothing while paused; the poll itself also returns early when busy.
        val scope = chatScope ?: return
        Coroutines.launch(scope) { pollStatus() }
    }

    companion object {
        /**
         * Intent extra keys read in onCreate for the chat id and the specific request id.
         */
        const val EXTRA_CHAT = "dev.dalsavik.workspace.CHAT"
        const val EXTRA_CHAT_REQUEST = "dev.dalsavik.workspace.CHAT_REQUEST"

        /** One poll of the host for this screen. */
        @JvmStatic
        suspend fun pollStatus(activity: SharedChatActivity) = activity.pollStatus()

        @JvmField
        val TERMINAL_STATUSES: Set<String> = setOf("completed", "failed", "cancelled", "canceled", "interrupted")
    }
}
