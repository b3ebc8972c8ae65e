/*
 * Runs the text-messaging screen. It has three tabs: a thread list, one conversation, and compose.
 * Each tab is rebuilt in full by renderFull from the fields on this activity. showScreen switches
 * tabs and starts a reload; the loaded snapshot is handed to ThreadStateUpdater together with the
 * thread id and request id captured when the load began. Sending is held back while the current
 * tab's data hasn't loaded, and is blocked while another send is busy. A successful send opens
 * that number's conversation. Broadcast receivers reach the screen that is open through a weak
 * reference, and refresh it on its UI thread.
 */
package dev.dalsavik.messages

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.actions.TwoArgTask
import app.actions.DispatchAction
import app.actions.EditorActionListener
import app.actions.InsetsListener
import app.json.HerdUtils
import app.ui.PageLayout
import app.ui.createButton
import dev.dalsavik.App
import java.lang.ref.WeakReference
import sms.ActivityStartupTask
import sms.ComposeTextWatcher
import sms.DraftTextHandler
import sms.Draft
import sms.TextMessage
import sms.MessagesRepository
import sms.MessagesTab
import sms.RecipientsDialogUpdater
import sms.RecipientStore
import sms.RetryDialogListener
import sms.SmsThread
import sms.ThreadStateUpdater
import app.ui.BaseActivity

/**
 * Messages: the threads, one conversation with the state of each sent text, and compose. Data
 * comes from [MessagesRepository] (App's `sms`); the sms.* helpers are this screen's parts.
 */
class MessagesActivity : BaseActivity() {
    val app: App get() = application as App

    /**
     * True only between onResume and onPause; refresh defers its work while it is false.
     */
    @JvmField var active = false
    lateinit var status: TextView
    @JvmField var composeDraft = Draft()
    /**
     * A draft handed in by openDraft; the next switch to compose moves it into composeDraft and
     * clears this field.
     */
    @JvmField var draft: Draft? = null
    /**
     * When set, onPause saves composeDraft, but only while the compose tab is showing.
     */
    @JvmField var draftEdited = false
    /**
     * Raised by each reload, so every load started there carries a larger id than the loads before
     * it.
     */
    @JvmField var draftRequestId = 0L
    /**
     * Cleared by every showScreen; while it is false, submitDraft parks the draft in pendingSend
     * instead of sending.
     */
    @JvmField var loaded = false
    @JvmField var threads: List<*>? = null
    @JvmField var messages: List<*>? = null
    @JvmField var mmsNotices = 0
    @JvmField var replyRequests: List<*>? = null
    @JvmField var pendingSend: Draft? = null
    @JvmField var smsOnlyNotice: String? = null
    @JvmField var screen = MessagesTab.THREADS
    /**
     * Is 0 outside a conversation; inside one, showScreen sets it to the hash of the peer string.
     */
    @JvmField var threadId = 0L
    @JvmField var peer: String? = null
    /**
     * Maps a peer to a saved name; the titles fall back to the raw peer when no name is found.
     */
    @JvmField var recipientLabels: Map<*, *> = emptyMap<String, String>()
    @JvmField var pendingRefresh = false
    /**
     * Raised only while addField writes the initial value into a field.
     */
    @JvmField var suppressTextEvents = false
    @JvmField var imeVisible = false
    @JvmField var busy = false
    /**
     * The last page built; relayout scrolls its scroll view.
     */
    private var page: PageLayout? = null

    fun getRepository(): MessagesRepository = app.sms

    fun recoveryState(): RecipientStore = app.sms.recipients

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same status view is reused across page rebuilds; renderFull moves it into each new
        // body.
        status = TextView(this)
        // The keyboard coming up or going down relays the page out.
        window.decorView.setOnApplyWindowInsetsListener(InsetsListener(this, 1))
        // A text opened from an sms:/smsto: link starts in compose with its number and body.
        val opened = HerdUtils.parseSmsIntent(intent)
        // The cases are checked in order: a parsed sms link wins over everything, so an
        // ACTION_SENDTO intent reaches the second case only when it couldn't be parsed into a
        // draft.
        val target = intent.getStringExtra(EXTRA_PEER)
        when {
            opened != null -> { composeDraft = opened; showScreen(MessagesTab.COMPOSE, null) }
            intent.action == Intent.ACTION_SENDTO -> {
                smsOnlyNotice = "Only plain text messages to one valid number can be sent from this R1."
                showScreen(MessagesTab.THREADS, null)
            }
            target != null -> showScreen(MessagesTab.CONVERSATION, target)
            else -> showScreen(MessagesTab.THREADS, null)
        }
        // RECEIVE_SMS is asked for together with SEND_SMS, but only SEND_SMS decides whether the
        // request is made.
        if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS), REQUEST_CODE)
        }
    }

    override fun onResume() {
        super.onResume()
        active = true
        // The reference is weak so that receivers can find this screen without keeping a finished
        // activity in memory.
        openActivity = WeakReference(this)
        // The saved recipients' names label the threads (the dialog opens only from its button).
        val recipients = recoveryState()
        recipients.executor.execute(TwoArgTask(16, recipients, RecipientsDialogUpdater(this, 1)))
        // Every resume reloads, whatever pendingRefresh holds, so a refresh deferred while paused
        // is covered here.
        reload()
    }

    override fun onPause() {
        active = false
        // Only compose drafts are saved; a reply typed in a conversation isn't saved here.
        if (screen == MessagesTab.COMPOSE && draftEdited) app.sms.saveDraft(composeDraft)
        super.onPause()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back from a conversation or from compose returns to the threads; only back from the
        // threads list closes the activity.
        if (screen == MessagesTab.THREADS) finish() else showScreen(MessagesTab.THREADS, null)
    }

    // ---- navigation ---------------------------------------------------------------------------

    fun showScreen(tab: MessagesTab, target: String?) {
        screen = tab
        // A conversation opened without a target keeps the previous peer.
        if (tab == MessagesTab.CONVERSATION && target != null) peer = target
        if (tab == MessagesTab.COMPOSE) {
            draft?.let { composeDraft = it; draft = null }
            // A target number replaces only the number; the body of the moved or current draft
            // stays.
            if (target != null) composeDraft = composeDraft.copy(number = target)
        }
        threadId = if (tab == MessagesTab.CONVERSATION) peer.orEmpty().hashCode().toLong() else 0L
        loaded = false
        // A draft opened into compose (a link, a retry) is kept over the stored one.
        draftEdited = tab == MessagesTab.COMPOSE && !composeDraft.isEmpty()
        // The page is drawn from the old data first, with loaded false, and the reload fills it in
        // when it answers.
        renderFull()
        reload()
    }

    fun showTab(tab: MessagesTab, target: String?) = showScreen(tab, target)

    fun navigate(tab: MessagesTab, target: String?) = showScreen(tab, target)

    /** Reloads the screen's data; [ThreadStateUpdater] applies it. */
    fun reload() {
        // Each load gets a new request id and the current thread id, so a snapshot that arrives
        // after the user has moved on can be matched against the screen's state.
        draftRequestId++
        val request = draftRequestId
        val id = threadId
        val callback = ThreadStateUpdater(this, id, true, request)
        app.sms.load(if (screen == MessagesTab.CONVERSATION) peer else null) { snapshot, error ->
            callback.invoke(snapshot, error)
        }
    }

    /** A refresh after a status change: a redraw of the current data without replacing the draft. */
    fun refresh() {
        if (!active) {
            pendingRefresh = true
            return
        }
        pendingRefresh = false
        val id = threadId
        // Unlike reload, this leaves the request id unchanged. It passes draftRequestId as read
        // when the load answers, and false for the flag that reload sets to true.
        app.sms.load(if (screen == MessagesTab.CONVERSATION) peer else null) { snapshot, error ->
            ThreadStateUpdater(this, id, false, draftRequestId).invoke(snapshot, error)
        }
    }

    fun setBusy(value: Boolean) {
        busy = value
        // The whole page is rebuilt, so the Send buttons pick up the new busy label and their
        // enabled state.
        render()
    }

    fun onDraftChanged() {
        draftEdited = true
    }

    fun relayout() {
        // post defers the scroll until the pending layout has run; the page scrolls to the bottom
        // only while the keyboard is up.
        page?.scroll?.post { if (imeVisible) page?.scroll?.fullScroll(android.view.View.FOCUS_DOWN) }
    }

    // ---- sending ------------------------------------------------------------------------------

    /** The compose button and the keyboard's send action. */
    fun send(): Boolean {
        submitDraft(composeDraft, null)
        return true
    }

    fun submitDraft(value: Draft, done: (() -> Unit)?) {
        if (!loaded) {
            // Sent once the thread is loaded (ThreadStateUpdater picks pendingSend up).
            pendingSend = value
            return
        }
        sendDraft(value, done ?: {})
    }

    fun sendDraft(value: Draft, done: () -> Unit) {
        // A second tap while a send is running is dropped, not queued.
        if (busy) return
        setBusy(true)
        // Set after setBusy(true), because that call has already rebuilt the page that holds this
        // view.
        status.text = "Sending…"
        app.sms.send(value) { sent, line ->
            setBusy(false)
            // Once Android has the text, its row shows how each part is doing.
            status.text = if (sent == true && line == MessagesRepository.HANDED_OVER) "" else line
            if (sent == true) {
                composeDraft = Draft()
                draftEdited = false
                // The number is reduced to digits and '+' before the conversation opens, so "+1
                // (555) 010-2000" becomes "+15550102000".
                peer = value.number.filter { it.isDigit() || it == '+' }
                showScreen(MessagesTab.CONVERSATION, peer)
            }
            // done runs after every answer, whether the send succeeded or not.
            done()
        }
    }

    /** Sends a text again as a new text to the same number. */
    fun resend(message: TextMessage) {
        // The new draft is sent straight away, without the loaded check that submitDraft makes.
        sendDraft(Draft(message.address, message.body)) {}
    }

    /** "Message details": the state of each part, with "Use as a new draft". */
    fun showDetails(message: TextMessage) {
        // Parts are counted from 1 for display, so part 0 shows as "Part 1"; the error is appended
        // only when a code is present.
        val lines = message.items.joinToString("\n") { item ->
            "Part ${item.part + 1}: ${item.state.name.lowercase()} · delivery ${item.delivery.name.lowercase()}" +
                (item.errorCode?.let { " · error $it" } ?: "")
        }
        showDialog(
            AlertDialog.Builder(this).setTitle("Message details")
                .setMessage("To ${message.address}\n${message.statusText()}\n\n$lines")
                .setPositiveButton("Use as a new draft", RetryDialogListener(this, message, 1))
                .setNegativeButton("Close", null),
        )
    }

    // ---- drawing ------------------------------------------------------------------------------

    fun render() = renderFull()

    fun renderFull() {
        val views = screenBuilder
        val title = when (screen) {
            MessagesTab.THREADS -> "Messages"
            // The title is looked up anew on each rebuild, so labels loaded later show on the next
            // render.
            MessagesTab.CONVERSATION -> (recipientLabels[peer] as? String) ?: peer.orEmpty()
            MessagesTab.COMPOSE -> "New text"
        }
        val built = views.createPage(title) { onBackPressed() }
        page = built
        setContentView(built.root)
        setWheelScrollTarget(built.scroll)
        val body = built.body
        (status.parent as? LinearLayout)?.removeView(status)
        status.textSize = 14f
        body.addView(status)
        when (screen) {
            MessagesTab.THREADS -> {
                body.addView(views.createButton("New text", true) { showScreen(MessagesTab.COMPOSE, null) })
                body.addView(views.createButton("Saved recipients") { openRecipients() })
                val threads = this.threads.orEmpty().filterIsInstance<SmsThread>()
                // "No texts yet." appears only after a load, so an empty list still loading shows
                // nothing.
                if (loaded && threads.isEmpty()) body.addView(views.createBodyText("No texts yet."))
                for (thread in threads) {
                    val name = (recipientLabels[thread.peer] as? String) ?: thread.peer
                    // Outgoing texts are prefixed and show their status. The preview is cut to its
                    // first 80 characters.
                    val line = if (thread.last.incoming) thread.last.body else "You: ${thread.last.body} · ${thread.last.statusText()}"
                    body.addView(views.createListItem(if (thread.unread) "● $name" else name, line.take(80), null, DispatchAction(23, this, thread)))
                }
            }
            MessagesTab.CONVERSATION -> {
                for (message in messages.orEmpty().filterIsInstance<TextMessage>()) {
                    if (message.incoming) {
                        body.addView(views.createBodyText(message.body))
                    } else {
                        body.addView(
                            views.createListItem("You: ${message.body}", message.statusText(), null) {
                                // Tapping a failed or still-unsettled outgoing text takes the
                                // dispatch action; tapping a settled one opens its details.
                                if (message.isFailed() || !message.isSettled()) {
                                    DispatchAction(24, this, message).invoke()
                                } else {
                                    showDetails(message)
                                }
                            },
                        )
                    }
                }
                val reply = addField("Text", composeDraft.body, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE, 1)
                body.addView(reply)
                body.addView(views.createButton(if (busy) "Sending…" else "Send", true) {
                    // The reply is built from the peer and the field's current text, not from
                    // composeDraft.
                    submitDraft(Draft(peer.orEmpty(), reply.text.toString()), null)
                }.apply { isEnabled = !busy })
            }
            MessagesTab.COMPOSE -> {
                body.addView(addField("Number", composeDraft.number, InputType.TYPE_CLASS_PHONE, 0))
                body.addView(addField("Text", composeDraft.body, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE, 1).apply {
                    imeOptions = EditorInfo.IME_ACTION_SEND
                    // The keyboard's send key is marked here; the listener handles that key.
                    setOnEditorActionListener(EditorActionListener(this@MessagesActivity, 1))
                })
                // While busy, the button is disabled and relabelled, so the busy flag is visible
                // on the page as well as in send's early return.
                body.addView(views.createButton(if (busy) "Sending…" else "Send", true) { send() }.apply { isEnabled = !busy })
                body.addView(views.createButton("Saved recipients") { openRecipients() })
            }
        }
    }

    /** The saved recipients dialog (and fresh thread labels). */
    private fun openRecipients() {
        ActivityStartupTask(this, 2).invoke()
    }

    private fun addField(hint: String, value: String, type: Int, kind: Int): EditText {
        val field = screenBuilder.createTextField(type, hint, value)
        // The flag is raised only around setText, and the watcher is attached after it, so the
        // starting value doesn't count as an edit.
        suppressTextEvents = true
        field.setText(value)
        suppressTextEvents = false
        // kind tells the handler which draft field this is: 0 for the number and 1 for the body.
        field.addTextChangedListener(ComposeTextWatcher(this, DraftTextHandler(this, kind)))
        return field
    }

    companion object {
        const val REQUEST_CODE = 92
        const val MESSAGE_LIMIT = 1600
        const val EXTRA_PEER = "dev.dalsavik.messages.PEER"

        @JvmField
        var staticMarker = 0

        private var openActivity: WeakReference<MessagesActivity>? = null

        /** Opens compose with [draft] (a retry or a text to a saved recipient). */
        @JvmStatic
        fun openDraft(activity: Activity, draft: Draft) {
            // If this screen is already open, the draft is stored and compose is switched to in
            // place. Otherwise a SENDTO intent carries it, and onCreate parses that intent back
            // into a draft.
            if (activity is MessagesActivity) {
                activity.draft = draft
                activity.showScreen(MessagesTab.COMPOSE, null)
            } else {
                activity.startActivity(
                    Intent(activity, MessagesActivity::class.java)
                        .setAction(Intent.ACTION_SENDTO)
                        .setData(android.net.Uri.parse("smsto:${draft.number}"))
                        .putExtra("sms_body", draft.body),
                )
            }
        }

        /** Refreshes the open Messages screen, if any, from any thread. */
        @JvmStatic
        fun refreshOpen() {
            // Returns quietly when no screen has resumed yet or the activity has been collected.
            val activity = openActivity?.get() ?: return
            // Callers run on the repository's executor, so the refresh is moved onto the
            // activity's UI thread.
            activity.runOnUiThread { activity.refresh() }
        }
    }
}
