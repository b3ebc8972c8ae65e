/*
 * Shows the chat list screen and the options dialog for each chat. onCreate builds the page once
 * and keeps its body layout. onResume starts two collectors on a new main-thread scope, one on the
 * history snapshots and one on the work queue status, and onPause cancels them. populateChats
 * clears the body and refills it with shared chats, local chats and, when the work queue is ready,
 * earlier runs. createChatRow builds each row, and showChatOptions chooses a dialog from the
 * chat's attachment and link records.
 */
package dev.dalsavik

import android.app.AlertDialog
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.TypefaceSpan
import android.view.Gravity
import android.widget.LinearLayout
import app.actions.ChatDialogClickListener
import app.actions.ChatLongClickListener
import app.actions.ChatsFinishAction
import app.actions.ClickHandler
import app.actions.DispatchAction
import app.actions.RenderBinding
import app.actions.SortComparator
import app.actions.StateObserver
import app.chat.ChatSnapshot
import app.chat.ConversationSummary
import app.sync.ChatRequestJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import app.ui.FontCache
import app.ui.BaseActivity
import app.ui.createButton

class ChatsActivity : BaseActivity() {
    /**
     * Set in onCreate, so calling populateChats before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var bodyLayout: LinearLayout
    /**
     * Casts on every access and throws ClassCastException if the application object is not an App.
     */
    val app: App get() = application as App
    /**
     * Holds a value only between onResume and onPause. It is null while the screen is paused.
     */
    var observerScope: CoroutineScope? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val screen = screenBuilder.createPage("Chats", ChatsFinishAction(this, 0))
        bodyLayout = screen.body
        setWheelScrollTarget(screen.scrollTarget)
        setContentView(screen.root)
    }

    override fun onResume() {
        super.onResume()
        // A scope cancelled in onPause cannot run new coroutines, so each resume creates its own.
        // MainScope runs both collectors on the main thread, where views can be changed.
        val scope = MainScope()
        scope.launch { app.history.snapshots.collect(RenderBinding(this@ChatsActivity, 0)) }
        // The list follows the workspace sync status (shared chats, runs, attachments).
        scope.launch { app.workQueue.status.collect(StateObserver(this@ChatsActivity, 0)) }
        // Stored after both collectors start, so onPause cancels both together.
        observerScope = scope
    }

    override fun onPause() {
        // Cancelling here stops the chat and sync status observers while the screen is not
        // visible. Clearing the field prevents a later cancel of a scope that is already gone.
        observerScope?.cancel()
        observerScope = null
        super.onPause()
    }

    fun populateChats(snapshot: ChatSnapshot) {
        // Clearing first keeps repeated calls from stacking duplicate rows.
        bodyLayout.removeAllViews()
        // When restricted, the body holds only this message, with no New chat button and no lists.
        if (app.workQueue.isRestricted()) {
            bodyLayout.addView(screenBuilder.createBodyText("Workspace access is restricted on this R1. Check its status in Workspace.", 16f))
            return
        }
        bodyLayout.addView(screenBuilder.createButton("New chat", primary = true, onClick = ChatsFinishAction(this, 1)))
        // Uses the same prefix test as the filterNot below, so each conversation lands in exactly
        // one group. For example, ids "shared-a" and "b" give one shared row and one local row,
        // each in snapshot order.
        val sharedChats = snapshot.conversations.filter { it.id.startsWith("shared-") }
        val activeId = snapshot.activeId
        if (sharedChats.isNotEmpty()) {
            bodyLayout.addView(screenBuilder.createSectionHeader("Shared chats"))
            for (conversation in sharedChats) {
                bodyLayout.addView(createChatRow(conversation, conversation.id == activeId))
            }
        }
        val localChats = snapshot.conversations.filterNot { it.id.startsWith("shared-") }
        if (localChats.isNotEmpty()) bodyLayout.addView(screenBuilder.createSectionHeader("On this R1"))
        for (conversation in localChats) {
            bodyLayout.addView(createChatRow(conversation, conversation.id == activeId))
        }
        // While the status is not ready, the run store is not read and the Earlier chats section
        // is left out.
        if (app.workQueue.status.ready) {
            // org.json's optString returns an empty string for a missing key, so runs without a
            // prompt_id are kept as local.
            val localRuns = app.workQueue.store.list("runs").filter { !it.optString("prompt_id").startsWith("shared-") }
            // sortedWith returns a new stable-sorted list and leaves the store's list unchanged.
            val sortedRuns = localRuns.sortedWith(SortComparator(0))
            if (sortedRuns.isNotEmpty()) bodyLayout.addView(screenBuilder.createSectionHeader("Earlier chats"))
            for (run in sortedRuns) {
                // A missing snapshot gives null, orEmpty turns it into an empty string, and
                // ifBlank replaces that, or a whitespace-only title, with "Earlier chat".
                val title = run.optJSONObject("snapshot")?.optString("title").orEmpty().ifBlank { "Earlier chat" }
                bodyLayout.addView(screenBuilder.createListItem(title, ChatRequestJson.runSummary(run), null, DispatchAction(0, this, run)))
            }
        }
    }

    fun createChatRow(conversation: ConversationSummary, current: Boolean): LinearLayout {
        val row = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            isFocusable = true
            // A current chat titled "Plans" is read as "Plans. Current chat. Long press for chat
            // options".
            val currentState = if (current) "Current chat. " else ""
            contentDescription = "${conversation.title}. ${currentState}Long press for chat options"
            background = screenBuilder.createRipple(
                screenBuilder.createRoundedBackground(
                    R.color.colorSurface,
                    20
                ).apply {
                    // Only the current row gets the 2dp green outline. Other rows keep the plain
                    // rounded surface.
                    if (current) setStroke(screenBuilder.dp(2), getColor(R.color.good))
                },
                20,
                false
            )
            minimumHeight = screenBuilder.dp(76)
            // The end padding is smaller because the 48dp options button sits at that edge.
            setPadding(screenBuilder.dp(16), screenBuilder.dp(12), screenBuilder.dp(6), screenBuilder.dp(12))
        }
        val textColumn = screenBuilder.createVerticalLayout()
        val title = screenBuilder.createStyledText(conversation.title, 17f, 600).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            if (current) {
                // setCompoundDrawablesRelative uses the drawable's existing bounds, so setBounds
                // is needed or the dot would have zero size.
                setCompoundDrawablesRelative(screenBuilder.createOvalDrawable(R.color.good, 9).apply {
                    setBounds(0, 0, screenBuilder.dp(9), screenBuilder.dp(9))
                }, null, null, null)
                compoundDrawablePadding = screenBuilder.dp(8)
            }
        }
        textColumn.addView(title)
        // updatedAt is read as epoch milliseconds and formatted relative to now at minute
        // resolution. The current chat shows "Current" instead.
        val updated = if (current) "Current" else DateUtils.getRelativeTimeSpanString(
            conversation.updatedAt,
            System.currentTimeMillis(),
            DateUtils.MINUTE_IN_MILLIS,
            DateUtils.FORMAT_ABBREV_RELATIVE
        ).toString()
        val summary = screenBuilder.createPlainText("", 14f, true).apply {
            text = SpannableStringBuilder().apply {
                // The builder is empty here, so the spans run from 0 to the end of the uppercased
                // label, for example 0..7 for "CURRENT". With SPAN_EXCLUSIVE_EXCLUSIVE the spans
                // do not grow over the spaces and message appended after them.
                val timestampStart = length
                append(updated.uppercase(java.util.Locale.ROOT))
                setSpan(TypefaceSpan(FontCache.getDisplayTypeface(this@ChatsActivity, 700)), timestampStart, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(ForegroundColorSpan(getColor(if (current) R.color.good else R.color.textMuted)), timestampStart, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(RelativeSizeSpan(0.8f), timestampStart, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                append("  ")
                // ifEmpty replaces only an empty string, so a whitespace-only message is shown as
                // it is.
                append(conversation.lastMessage.ifEmpty { "No messages yet" })
            }
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setPadding(0, screenBuilder.dp(3), 0, 0)
        }
        textColumn.addView(summary)
        // Zero width with weight 1 gives the text column all the space left over, so the options
        // button keeps its full size.
        row.addView(textColumn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val options = screenBuilder.createImageButton(
            R.drawable.ic_more_vert,
            R.color.iconTint,
            R.color.colorSurface,
            DispatchAction(1, this, conversation),
            "Options for ${conversation.title}"
        ).apply {
            layoutParams = LinearLayout.LayoutParams(screenBuilder.dp(48), screenBuilder.dp(48)).apply {
                marginStart = screenBuilder.dp(2)
            }
        }
        row.addView(options)
        // Tap and long press act on the whole row. The options button has its own DispatchAction.
        row.setOnClickListener(ClickHandler(0, this, conversation))
        row.setOnLongClickListener(ChatLongClickListener(this, conversation))
        row.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = screenBuilder.dp(8) }
        return row
    }

    fun showChatOptions(conversation: ConversationSummary) {
        // A conversation counts as attached when the chat_attachments store has a record under its
        // id.
        val attached = app.workQueue.store.find("chat_attachments", conversation.id) != null
        val title = conversation.title
        when {
            // Branch order matters. An attached chat with no shared link gets the draft dialog
            // even if its id starts with "shared-". Attached chats that do have a link fall
            // through to the checks below.
            attached && app.workQueue.store.find("shared_chat_links", conversation.id) == null -> showDialog(AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage("This prompt is attached on this R1 and has not been sent. Your saved prompt stays in Prompt Builder.")
                .setPositiveButton("Open chat", ChatDialogClickListener(this, conversation, 1))
                .setNeutralButton("Discard chat draft", ChatDialogClickListener(this, conversation, 2))
                .setNegativeButton("Close", null))
            conversation.id.startsWith("shared-") -> showDialog(AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage("This conversation is synced from the host. Review its current reply or pending request in Chat activity.")
                .setPositiveButton("Chat activity", ChatDialogClickListener(this, conversation, 3))
                .setNegativeButton("Close", null))
            else -> showDialog(AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(arrayOf("Rename", "Remove from this R1"), ChatDialogClickListener(this, conversation, 4)))
        }
    }

    companion object {
        const val DEFAULT_SORT = 0
    }
}
