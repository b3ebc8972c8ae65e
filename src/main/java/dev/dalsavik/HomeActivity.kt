/*
 * Runs the home chat screen. While resumed, it collects turn state, chat history, notes, store
 * changes and run state, and redraws the voice stage, live reply, status line, composer, banners
 * and message list from them. renderVoice is the central redraw: it maps the turn to the current
 * conversation, chooses one status line by phase, and ends in updateComposer, which text edits and
 * workspace changes also call. Remembered keys (lastStatusKey, lastComposerKey, lastMessage,
 * draft) skip view work when nothing shown has changed. onCreate binds views once, onResume starts
 * collectors, receivers and the network callback, and onPause stops them and saves history. The
 * ConversationInput overrides let the voice path insert, mark and send composer text.
 */
package dev.dalsavik

import app.actions.ConversationInput
import app.actions.IndicatorKind
import app.actions.StatusLine
import app.actions.TurnState
import app.actions.VoiceState

import app.chat.ChatMessage

import audio.AudioRouteCheck

import app.sync.approvalSummary
import app.sync.buildRetryRequest
import app.sync.promptSpec
import app.sync.sharedChatIntent
import app.sync.sharedChatRun
import app.sync.statusSummary

import app.ui.BatteryDrawable
import app.ui.FontCache
import app.ui.PulseMode
import app.actions.HomeClickListener
import app.actions.EditorActionListener
import app.actions.HomeActivityRunnable
import app.actions.HomeScrollListener
import app.actions.InsetsListener
import app.drawer.MarkdownRenderer
import app.ui.BaseActivity
import app.ui.createButton
import app.ui.createSettingRow

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.RelativeSizeSpan
import android.text.style.TypefaceSpan
import android.view.Gravity
import android.view.View
import android.view.ViewAnimationUtils
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import dev.dalsavik.ui.LevelBars
import dev.dalsavik.ui.PulseView
import dev.dalsavik.ui.VoiceStage
import dev.dalsavik.workspace.WorkspaceActivity

import hermes.HermesNote
import hermes.HermesRunState

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Implements ConversationInput so dictated text can be written into the composer. Its public
 * fields are the state that the listener helpers read and keep.
 */
class HomeActivity : BaseActivity(), ConversationInput {

    /** The message rows. */
    lateinit var listContainer: LinearLayout
    /**
     * Holds the streaming reply inside the live container. It is hidden while the reply is empty.
     */
    private lateinit var live: TextView
    /**
     * The composer field. The text watcher copies its text into the chat's stored draft on every
     * change, and selectionSpan may mark a pending inserted range in it.
     */
    private lateinit var input: EditText
    /**
     * Shown in place of the input when the current chat has an attached prompt. updateComposer
     * rebuilds its text on every call.
     */
    private lateinit var attachment: TextView
    /**
     * The talk/send button. It widens into a full-width stop button when updateComposer sets
     * showStop.
     */
    private lateinit var send: TextView
    /**
     * The voice overlay. Its revealed and showing flags decide in renderVoice whether the reveal
     * animation runs and whether transcription keeps the overlay open.
     */
    lateinit var stage: VoiceStage
    lateinit var menuSheet: FrameLayout
    /**
     * Text of the status rail. It is restyled only when lastStatusKey changes.
     */
    private lateinit var status: TextView
    /** The conversation's scroll view. */
    lateinit var scrollView: ScrollView
    /**
     * Owns every collector started in onResume. onPause cancels and clears it, so no collector
     * runs while the activity is paused.
     */
    private var scope: CoroutineScope? = null
    /** True while the on-screen keyboard shows; InsetsListener keeps it. */
    @JvmField var imeVisible = false
    /**
     * Set in onResume and cleared in onPause. While it is false, pollLive, updateQuickControls and
     * pause do nothing and isActive returns false.
     */
    private var isResumed = false
    /**
     * The last message drawn by renderMessages. Together with the row count, it decides whether
     * the list must be rebuilt.
     */
    private var lastMessage: ChatMessage? = null
    /**
     * The stored draft last seen by showDraft. It starts empty, so an empty stored draft on the
     * first collection leaves the field alone.
     */
    private var draft = ""
    /**
     * Text size passed to every message row that renderMessages builds.
     */
    private var baseTextSize = 17f
    private var followScroll = false
    /** True while the list follows its newest row; HomeScrollListener keeps it. */
    @JvmField var atBottom = true
    /**
     * Trimmed text of the last typed send. send() ignores the same text while a send is still in
     * progress, and renderVoice clears it once the phase is inactive.
     */
    private var lastSentText: String? = null
    /**
     * Battery percentage from the last battery broadcast, or null when that broadcast had no
     * usable level or scale.
     */
    private var batteryLevel: Int? = null
    private var charging = false
    /**
     * Starts false, so the idle status line reports no network until the default network callback
     * reports one.
     */
    private var networkOnline = false
    /**
     * Records whether registerDefaultNetworkCallback succeeded, so onPause unregisters only a
     * callback that was actually registered.
     */
    private var networkCallbackRegistered = false
    /**
     * elapsedRealtime when the stage was first shown for this recording. recordElapsed advances
     * only while LISTENING, so the timer freezes during TRANSCRIBING.
     */
    private var recordStartedAt = 0L
    private var recordElapsed = 0L
    /** The status line's tap action, if it has one. */
    @JvmField var actionCallback: (() -> Unit)? = null
    /** The chat whose scroll position HomeScrollListener saves; empty saves none. */
    @JvmField var scrollKey = ""
    /**
     * Text, colour, kind, icon and clickability of the line last drawn. It starts null, which
     * equals "no line", so a first render without a line leaves the rail as the layout set it.
     */
    private var lastStatusKey: List<Any?>? = null
    /**
     * Icon, cancel label, stop flag and attachment flag last applied by updateComposer. It starts
     * null, so the first call always applies.
     */
    private var lastComposerKey: List<Any?>? = null

    /**
     * Accent background for the send button whenever it shows something other than the terminal
     * icon. It is lazy because getColor and viewFactory need a created activity, and the same
     * instance is reused on every update.
     */
    private val sendRippleOn by lazy {
        RippleDrawable(
            ColorStateList.valueOf(getColor(R.color.text)),
            viewFactory().createRoundedBackground(R.color.accent, 24), null
        )
    }
    /**
     * Surface background, used only while the button shows the terminal icon.
     */
    private val sendRippleOff by lazy {
        RippleDrawable(
            ColorStateList.valueOf(getColor(R.color.text)),
            viewFactory().createRoundedBackground(R.color.surface, 24), null
        )
    }
    /**
     * Registered only between onResume and onPause. It handles battery changes and screen on and
     * off.
     */
    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            when (intent.action) {
                Intent.ACTION_BATTERY_CHANGED -> {
                    val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                    val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                    // Example: level 37 with scale 50 gives 37 * 100 / 50 = 74. Integer division
                    // truncates. A missing extra (-1) or a zero scale gives null, which the
                    // indicator shows as unknown.
                    batteryLevel = if (level >= 0 && scale > 0) level * 100 / scale else null
                    val state = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                    // A full battery counts as charging as well, so the indicator keeps its
                    // charging look at 100 percent.
                    charging = state == BatteryManager.BATTERY_STATUS_CHARGING ||
                                state == BatteryManager.BATTERY_STATUS_FULL
                    updateQuickControls(this@HomeActivity)
                }
                // Screen on resumes tracking unless the app is in local-only mode, and screen off
                // always stops it. This matches the condition applied in onResume.
                Intent.ACTION_SCREEN_ON ->
                    app().hermes.track(this@HomeActivity, !app().workQueue.mode.isLocalOnly())
                Intent.ACTION_SCREEN_OFF -> app().hermes.track(this@HomeActivity, false)
            }
        }
    }
    private val networkWatcher = object : ConnectivityManager.NetworkCallback() {
        // Network callbacks arrive off the main thread, so the flag and the views change inside
        // runOnUiThread.
        override fun onAvailable(network: Network) {
            runOnUiThread {
                networkOnline = true
                updateQuickControls(this@HomeActivity)
            }
        }

        // Losing one network does not mean offline. The currently active network is queried and
        // counts as online only if it is validated; with no active network the result is null, and
        // so false.
        override fun onLost(network: Network) {
            runOnUiThread {
                val connectivity = getSystemService(ConnectivityManager::class.java)
                networkOnline = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
                    ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
                updateQuickControls(this@HomeActivity)
            }
        }
    }
    /**
     * A single shared span instance marks the pending inserted range. Because there is only one
     * object, at most one range is marked at a time, and begin, resume and insertText find it by
     * identity.
     */
    private val selectionSpan by lazy { ForegroundColorSpan(getColor(R.color.on_accent)) }

    private fun app(): App = application as App

    /**
     * Public twin of app(), for callers outside this class.
     */
    fun getApp(): App = application as App

    /**
     * The connection's display name, used in message headers, banners, note titles and the
     * empty-state hint.
     */
    private fun agentName(): String = app().store.current().connection.displayName()

    /**
     * Truncates toward zero. For example, 3 dp at density 2.75 gives 8.25, which becomes 8 px.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * True only outside local-only mode and only when the connection lacks a URL or a token.
     * Local-only mode never counts as missing.
     */
    private fun connectionMissing(): Boolean = !app().workQueue.mode.isLocalOnly() &&
        app().store.current().connection.let { it.url.isBlank() || it.token.isBlank() }

    /**
     * Returns at once unless the sheet is visible. Otherwise it hands wheel scrolling back to the
     * conversation and fades the sheet over 120 ms, ending with HomeActivityRunnable kind 2.
     */
    fun hideMenu() {
        if (menuSheet.visibility != View.VISIBLE) return
        setWheelScrollTarget(scrollView)
        menuSheet.animate().alpha(0f).setDuration(120L)
            .withEndAction(HomeActivityRunnable(this, 2)).start()
    }

    /**
     * With a prompt attached the input stays hidden, so opening input opens the attachment
     * instead. Otherwise the field is shown, focused and the composer redrawn. The keyboard
     * request is posted so it runs after the focus change has been processed.
     */
    private fun beginInput() {
        if (app().workQueue.workspaceStore.find("chat_attachments", app().history.currentId()) != null) {
            openAttachment()
            return
        }
        input.visibility = View.VISIBLE
        input.requestFocus()
        updateComposer(currentState(this))
        input.post { getSystemService(InputMethodManager::class.java).showSoftInput(input, 0) }
    }

    /**
     * Does nothing while syncing and refuses while a send is in progress. A shared-chat link takes
     * precedence and opens the shared chat. Otherwise the attachment's prompt_id must resolve to a
     * stored prompt, whose id and the current chat id travel as extras.
     */
    private fun openAttachment() {
        if (app().workQueue.isSyncing) return
        if (app().turns.isSending) {
            showHint("Wait for this message to finish sending")
            return
        }
        val shared = app().workQueue.workspaceStore.find("shared_chat_links", app().history.currentId())
        if (shared != null) {
            startActivity(sharedChatIntent(this, app().history.currentId(), null))
            return
        }
        val attached = app().workQueue.workspaceStore.find("chat_attachments", app().history.currentId())
        val prompt = if (attached != null) {
            app().workQueue.workspaceStore.find("prompts", attached.getString("prompt_id"))
        } else {
            null
        }
        if (prompt == null) {
            showHint("Sync to restore this prompt")
            return
        }
        hideKeyboard()
        startActivity(
            Intent(this, WorkspaceActivity::class.java)
                .putExtra("dev.dalsavik.workspace.PROMPT_ID", prompt.getString("id"))
                .putExtra("dev.dalsavik.workspace.RETURN_CHAT", app().history.currentId())
        )
    }

    // A turn running for another conversation shows as a blank state here.
    private fun stateForConversation(state: TurnState): TurnState =
        app().turns.currentTurn?.conversation?.takeIf { it != app().history.currentId() }?.let { TurnState() } ?: state

    /**
     * The central redraw for a turn state. It is called by the state collector, pollLive, store
     * and load-error changes, permission results, send failures and quick-control updates. It
     * works on the per-conversation state s, so a turn running in another chat leaves this screen
     * idle.
     */
    private fun renderVoice(state: TurnState) {
        val s = stateForConversation(state)
        // Once the turn is no longer active, the duplicate-send guard in send() is reset.
        if (!s.phase.isActive) {
            lastSentText = null
        }
        val phase = s.phase
        // Kotlin's && binds tighter than ||. This therefore means LISTENING, or TRANSCRIBING with
        // the stage already showing: transcription never opens the stage by itself, it only keeps
        // an open one.
        if (phase == VoiceState.LISTENING || phase == VoiceState.TRANSCRIBING && stage.showing) {
            // The start time is set only when the stage was not yet showing, so repeated renders
            // during one recording keep the same timer base.
            if (!stage.showing) {
                recordStartedAt = SystemClock.elapsedRealtime()
                hideMenu()
                // The reveal runs once per recording. revealed is cleared when the stage fades out
                // further below.
                if (!stage.revealed) {
                    stage.revealed = true
                    stage.swiped = false
                    val stageBars = stage.bars
                    // Clears the level history so the meter of a new recording starts flat.
                    stageBars.levels.fill(0f)
                    stageBars.head = 0
                    stageBars.invalidate()
                    // Cancels a running fade-out. Its end action would otherwise set the stage to
                    // GONE after it was shown again.
                    stage.animate().cancel()
                    stage.translationX = 0f
                    stage.translationY = 0f
                    stage.alpha = 1f
                    stage.visibility = View.VISIBLE
                    // A circular reveal needs an attached, measured view, so before the first
                    // layout the stage simply appears. runCatching stops a failing animator from
                    // breaking the render.
                    if (stage.isAttachedToWindow && stage.width > 0) {
                        runCatching {
                            // Centred on the midpoint of the right edge, with the full diagonal as
                            // end radius. That radius reaches every corner from that point, so the
                            // whole stage is uncovered.
                            val animator = ViewAnimationUtils.createCircularReveal(
                                stage, stage.width, stage.height / 2, 0f,
                                Math.hypot(stage.width.toDouble(), stage.height.toDouble()).toFloat()
                            )
                            animator.duration = 260L
                            animator.interpolator = DecelerateInterpolator()
                            animator.start()
                        }
                    }
                }
            }
            if (phase == VoiceState.LISTENING) {
                recordElapsed = SystemClock.elapsedRealtime() - recordStartedAt
            }
            val transcribing = phase == VoiceState.TRANSCRIBING
            val editing = s.editing
            val title = stage.title
            // Editing wins in the title (Dictating). Otherwise transcription shows Sending and
            // recording shows Listening. In the hint line below, transcription wins over editing
            // instead.
            VoiceStage.setLabel(title, if (editing) "Dictating" else if (transcribing) "Sending" else "Listening")
            VoiceStage.setLabel(
                stage.hint,
                if (transcribing) "Transcribing" else if (editing) "Release to edit" else "Release to send"
            )
            VoiceStage.setLabel(stage.gestureHint, if (editing) "Swipe to cancel" else "Tap to edit · swipe to cancel")
            // The icon is swapped only when the editing flag changes, so repeated renders do not
            // reset the drawable.
            if (editing != stage.editing) {
                stage.editing = editing
                title.setCompoundDrawablesRelative(if (editing) stage.editIcon else stage.micIcon, null, null, null)
            }
            // Example: 125000 ms elapsed gives 125 s, shown as 2:05. A negative elapsed value is
            // clamped to 0:00.
            val seconds = (recordElapsed / 1000).coerceAtLeast(0L)
            VoiceStage.setLabel(stage.timer, String.format("%d:%02d", seconds / 60, seconds % 60))
            var heard = s.heard.trim()
            stage.heard.alpha = if (heard.isEmpty()) 0.5f else 1f
            if (heard.isEmpty()) {
                heard = if (transcribing) "…" else "Listening…"
            } else if (heard.length > 160) {
                val tail = heard.substring(heard.length - minOf(160, heard.length))
                heard = "…" + tail.substringAfter(' ', tail)
            }
            VoiceStage.setLabel(stage.heard, heard)
            // Levels are pushed only while listening, so the stage bars freeze during
            // transcription.
            if (!transcribing) {
                stage.bars.pushLevel(s.level)
            }
        } else if (stage.revealed) {
            stage.revealed = false
            stage.swiped = false
            stage.animate().alpha(0f).setDuration(180L).withEndAction { stage.visibility = View.GONE }.start()
        }
        // The live area shows while thinking or answering. It also stays visible with a non-empty
        // reply in any other busy phase.
        val working = phase == VoiceState.THINKING || phase == VoiceState.ANSWERING
        val content = findViewById<View>(R.id.live_container)
        val note = s.note
        val reply = s.reply
        if (working || isConversationBusy(s) && reply.isNotEmpty()) {
            content.visibility = View.VISIBLE
            findViewById<View>(R.id.working).visibility = if (working) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.live_note).text = note.ifEmpty {
                if (phase == VoiceState.THINKING) "Thinking" else ""
            }
            live.visibility = if (reply.isEmpty()) View.GONE else View.VISIBLE
            live.text = reply
            // Follows the reply only while the user has not scrolled away from the bottom.
            if (atBottom) {
                scrollToBottom()
            }
        } else {
            content.visibility = View.GONE
        }
        val meter = IndicatorKind.METER
        val dots = IndicatorKind.DOTS
        val barsKind = IndicatorKind.BARS
        val iconKind = IndicatorKind.ICON
        // Each phase yields one status line or none. In IDLE the checks run in priority order and
        // the first hit wins.
        val line: StatusLine? = when (phase) {
            VoiceState.IDLE -> run {
                // IDLE order: a note; a stored error (tap opens the menu); a history load error;
                // missing microphone permission (tap requests it); setup problems; the keyboard
                // hint; then offline (tap opens Wi-Fi settings).
                if (note.isNotEmpty()) return@run StatusLine(s.note, R.color.text_secondary, iconKind, R.drawable.ic_note)
                val openSettings: () -> Unit = { openMenu() }
                val stored = app().store.lastError()
                if (stored != null) return@run StatusLine(stored, R.color.error, iconKind, R.drawable.ic_error, openSettings)
                val loadError = app().history.loadError.value
                if (loadError != null) return@run StatusLine(loadError, R.color.error, iconKind, R.drawable.ic_error)
                val config = app().store.current()
                // Read before the setup checks, so a visible empty state is not echoed by the same
                // setup text in the rail.
                val emptyShown = findViewById<View>(R.id.empty_state).visibility == View.VISIBLE
                if (checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                    // Request code 1 is the same as in onCreate. onRequestPermissionsResult
                    // ignores the code and re-renders either way.
                    return@run StatusLine(getString(R.string.mic_permission), R.color.error, iconKind, R.drawable.ic_mic) {
                        requestPermissions(arrayOf("android.permission.RECORD_AUDIO"), 1)
                    }
                }
                if (emptyShown) {
                    val current = app().store.current()
                    // Mirrors the checks in updateEmptyState, so the rail stays quiet exactly when
                    // the empty state shows a setup message.
                    val setupError = if (connectionMissing()) {
                        "Connect Hermes to start."
                    } else if (current.needsSpeechKey()) {
                        "Add a speech key to start."
                    } else {
                        null
                    }
                    // The empty state already shows the setup hint.
                    if (setupError != null) return@run null
                }
                // Reached when the empty state is hidden, or shown with nothing missing. In the
                // second case these two checks are false as well.
                if (connectionMissing()) {
                    return@run StatusLine(getString(R.string.connect_hermes), R.color.accent, iconKind, R.drawable.ic_hermes, openSettings)
                }
                if (config.needsSpeechKey()) {
                    return@run StatusLine(getString(R.string.speech_key_missing), R.color.accent, iconKind, R.drawable.ic_mic, openSettings)
                }
                if (imeVisible) {
                    return@run StatusLine("Hold to dictate · tap to send", R.color.text_secondary, iconKind, R.drawable.ic_mic)
                }
                if (!networkOnline) {
                    return@run StatusLine("No network connection", R.color.text_secondary, iconKind, R.drawable.ic_offline) {
                        startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                    }
                }
                null
            }
            // These phases draw their own UI in the stage or the live area, so the rail is hidden.
            VoiceState.LISTENING, VoiceState.THINKING, VoiceState.ANSWERING -> null
            VoiceState.DICTATING -> StatusLine("Release to insert", R.color.accent, meter)
            VoiceState.TRANSCRIBING ->
                if (stage.showing) null else StatusLine("Transcribing", R.color.accent, dots)
            VoiceState.SPEAKING -> StatusLine("Speaking · wheel sets volume", R.color.accent, barsKind)
            VoiceState.ERROR -> StatusLine(s.note, R.color.error, iconKind, R.drawable.ic_error)
        }
        // The meter is fed on every render, even when the key below is unchanged, so it keeps
        // moving while the text stays the same.
        if (line?.kind == meter) findViewById<LevelBars>(R.id.level_bars).pushLevel(s.level)
        // The key records only whether a tap action exists, not the lambda itself. A new lambda is
        // built on each render and would never compare equal, forcing a restyle every time.
        val wanted: List<Any?>? = line?.let {
            listOf(it.text, it.color, it.kind, it.iconRes, it.onClick != null)
        }
        // Refreshed on every render, even when the view is not restyled, so a tap always runs the
        // newest action.
        actionCallback = line?.onClick
        if (wanted != lastStatusKey) {
            lastStatusKey = wanted
            val rail = findViewById<View>(R.id.status_rail)
            rail.isClickable = actionCallback != null
            if (line == null) {
                rail.visibility = View.GONE
                status.text = ""
            } else {
                rail.visibility = View.VISIBLE
                val toneColor = line.color
                val kind = line.kind
                // Bold, caps, spaced small text is used only for the R.color.accent tone on non-icon
                // kinds.
                val strong = toneColor == R.color.accent && kind != iconKind
                status.text = line.text
                status.setTextColor(getColor(toneColor))
                // The strong style uses the weight-700 face from FontCache, and the other styles
                // use the default face.
                status.typeface = if (strong) FontCache.typeface(this, 700) else Typeface.DEFAULT
                status.isAllCaps = strong
                status.letterSpacing = if (strong) .08f else 0f
                status.textSize = if (strong) 12f else 14f
                status.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null, null,
                    if (line.onClick != null) viewFactory().getTintedDrawable(R.drawable.ic_chevron, toneColor) else null, null
                )
                findViewById<PulseView>(R.id.pulse).apply {
                    // Dots for DOTS and bars for BARS. Other kinds hide the pulse view, and its
                    // mode then has no visible effect.
                    visibility = if (kind == dots || kind == barsKind) View.VISIBLE else View.GONE
                    mode = if (kind == barsKind) PulseMode.BARS else PulseMode.DOTS
                }
                findViewById<LevelBars>(R.id.level_bars).apply {
                    visibility = if (kind == meter) View.VISIBLE else View.GONE
                    // Leaving the meter clears its history, so it restarts flat the next time it
                    // shows.
                    if (kind != meter) {
                        levels.fill(0f)
                        head = 0
                        invalidate()
                    }
                }
                findViewById<ImageView>(R.id.status_icon).apply {
                    visibility = if (kind == iconKind) View.VISIBLE else View.GONE
                    if (kind == iconKind) {
                        // iconRes is read only for the ICON kind, the only kind that shows the
                        // image.
                        setImageDrawable(viewFactory().getTintedDrawable(line.iconRes, toneColor))
                    }
                }
            }
        }
        // The composer is refreshed after every voice render, from the same per-conversation
        // state.
        updateComposer(s)
        if (app().workQueue.mode.isLocalOnly()) {
            // In local-only mode the shared-chat banner is refreshed here as well as on workspace
            // store changes.
            updateSharedChat()
        }
        // The screen stays on only while listening or dictating. Every other phase clears the
        // flag.
        val keepAwake = phase == VoiceState.LISTENING || phase == VoiceState.DICTATING
        if (keepAwake) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Derives the composer look from the busy state, an attached prompt, the keyboard and the
     * typed text. It applies the look only when the key changed. The attachment text is rebuilt
     * before that check, so its title stays current even when the key is unchanged.
     */
    private fun updateComposer(state: TurnState) {
        val busy = isConversationBusy(state)
        val sharedPrompt =
            app().workQueue.workspaceStore.find("chat_attachments", app().history.currentId()) != null
        val spec = if (sharedPrompt) promptSpec(app(), app().history.currentId()) else null
        val shared = if (sharedPrompt) {
            app().workQueue.workspaceStore.find("shared_chat_links", app().history.currentId())
        } else {
            null
        }
        // A shared link's own prompt object takes precedence. Otherwise the title comes from
        // promptSpec, and a missing or blank title falls back to Saved prompt.
        val prompt = shared?.optJSONObject("prompt") ?: spec
        val title = prompt?.optString("title").orEmpty().ifBlank { "Saved prompt" }
        val action = if (shared != null) "Send to retry original request" else "Tap to edit · Send when ready"
        attachment.text = styledTitle(R.color.accent, "Prompt Builder").append(title)
            .append("\n").append(action, RelativeSizeSpan(.7f), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        attachment.contentDescription = "Prompt Builder: $title. $action"
        // While a turn runs and nothing is being typed, the send button widens into a stop button.
        val showStop = busy && !sharedPrompt && !imeVisible &&
            input.text.isEmpty() && !input.hasFocus()
        // Cancel label, checked in order: empty when idle; Stop speech while AudioRouteCheck
        // reports active; Disconnect in local-only mode or without a live run; otherwise Stop
        // task.
        val cancel = when {
            !busy -> ""
            AudioRouteCheck.isActive() -> "Stop speech"
            app().workQueue.mode.isLocalOnly() -> "Disconnect"
            (app().hermes.runState.value.run?.isLive() != true) -> "Disconnect"
            else -> "Stop task"
        }
        // Order matters. Busy always shows stop, then an attached prompt shows send, then talk
        // mode shows the mic, then empty text shows the terminal icon, and typed text shows send.
        val ic = when {
            busy -> R.drawable.ic_stop
            sharedPrompt -> R.drawable.ic_send
            // In talk mode (keyboard down, nothing typed) the button is the talk button: a mic.
            isTalkMode(currentMode(this)) -> R.drawable.ic_mic
            input.text.isBlank() -> R.drawable.ic_terminal
            else -> R.drawable.ic_send
        }
        val key = listOf(ic, cancel, showStop, sharedPrompt)
        if (key == lastComposerKey) return
        lastComposerKey = key
        // Every icon except the terminal icon counts as having an action, and gets the accent
        // background and an on-accent tint.
        val hasText = ic != R.drawable.ic_terminal
        input.visibility = if (showStop || sharedPrompt) View.GONE else View.VISIBLE
        attachment.visibility = if (sharedPrompt) View.VISIBLE else View.GONE
        findViewById<View>(R.id.stop).visibility = if (showStop) View.VISIBLE else View.GONE
        val params = send.layoutParams as LinearLayout.LayoutParams
        // In stop mode, width 0 with weight 1 fills the rest of the row next to the hidden input.
        // Otherwise the button wraps its icon with an 8 dp gap.
        params.width = if (showStop) 0 else LinearLayout.LayoutParams.WRAP_CONTENT
        params.weight = if (showStop) 1f else 0f
        params.marginStart = if (showStop) 0 else dp(8)
        send.layoutParams = params
        // In stop mode the icon becomes an ImageSpan followed by the cancel label, and the
        // compound drawable is cleared. Otherwise the text is empty and the icon is the compound
        // drawable.
        send.text = if (!showStop) "" else SpannableStringBuilder().append(" ",
            ImageSpan(viewFactory().getTintedDrawable(ic, R.color.on_accent).apply { setBounds(0, 0, dp(20), dp(20)) }, ImageSpan.ALIGN_CENTER), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            .append("  $cancel")
        send.contentDescription = when (ic) {
            R.drawable.ic_stop -> cancel
            R.drawable.ic_send -> getString(R.string.send)
            R.drawable.ic_mic -> "Talk"
            else -> "Type a message"
        }
        send.setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (showStop) null else viewFactory().getTintedDrawable(ic, if (hasText) R.color.on_accent else R.color.text),
            null, null, null
        )
        send.background = if (hasText) sendRippleOn else sendRippleOff
    }

    /**
     * Shows only the first note, with a count when there are more. With three notes, the title
     * ends in · 3.
     */
    private fun showNotes(notes: List<HermesNote>) {
        val view = findViewById<TextView>(R.id.note)
        view.visibility = if (notes.isEmpty()) View.GONE else View.VISIBLE
        val note = notes.firstOrNull()
        view.text = note?.let {
            styledTitle(R.color.accent, "Note from ${agentName()}${if (notes.size > 1) " · ${notes.size}" else ""}").append(it.text)
        } ?: ""
        view.contentDescription = "${view.text}. Tap to read or dismiss"
        view.background = viewFactory().rippled(
            viewFactory().createRoundedBackground(R.color.surface, 18).apply {
                setStroke(dp(1), getColor(R.color.accent))
            }, 18, false
        )
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(
            viewFactory().getTintedDrawable(R.drawable.ic_note, R.color.accent), null,
            viewFactory().getTintedDrawable(R.drawable.ic_chevron, R.color.dim), null
        )
    }

    /**
     * Applies only outside local-only mode. The banner shows while a run is live or not yet done;
     * an approval gets the accent fill, and the failing statuses get an error stroke.
     */
    private fun updateRunBanner(state: HermesRunState) {
        val banner = findViewById<TextView>(R.id.banner)
        if (app().workQueue.mode.isLocalOnly()) {
            banner.visibility = View.GONE
            return
        }
        val run = state.run
        banner.visibility = if (run != null && (run.isLive() || !run.done)) View.VISIBLE else View.GONE
        val approval = run?.status == "waiting_for_approval"
        val bad = run?.status in listOf("failed", "submission_unknown", "interrupted")
        val accent = when { approval -> R.color.on_accent; bad -> R.color.error; else -> R.color.accent }
        // The body is the approval summary when approval is awaited and the summary is non-blank.
        // Otherwise it is the state's message, or, when that is blank, the run's own description.
        banner.text = styledTitle(accent, if (approval) "Approval needed" else "${agentName()} task")
            .append(run?.approval?.summary?.takeIf { approval && it.isNotBlank() } ?: state.message.ifBlank { run?.describe(agentName()).orEmpty() })
        banner.setTextColor(getColor(if (approval) R.color.on_accent else R.color.text))
        val background = viewFactory().createRoundedBackground(
            if (approval) R.color.accent else R.color.surface, 18
        ).apply {
            if (!approval) setStroke(dp(1), getColor(if (bad) R.color.error else R.color.outline))
        }
        banner.background = viewFactory().rippled(background, 18, approval)
        banner.setCompoundDrawablesRelativeWithIntrinsicBounds(
            viewFactory().getTintedDrawable(R.drawable.ic_hermes, accent), null,
            viewFactory().getTintedDrawable(R.drawable.ic_chevron, if (approval) R.color.on_accent else R.color.dim), null
        )
    }

    /**
     * Local-only counterpart of updateRunBanner, read from the workspace store. The banner is
     * hidden while syncing, when there is neither a run nor a link, or once the run has completed.
     */
    private fun updateSharedChat() {
        val banner = findViewById<TextView>(R.id.banner)
        val run = sharedChatRun(app(), app().history.currentId())
        val link = app().workQueue.workspaceStore.find("shared_chat_links", app().history.currentId())
        if (app().workQueue.isSyncing || run == null && link == null ||
            run?.optString("status") == "completed") {
            banner.visibility = View.GONE
            return
        }
        banner.visibility = View.VISIBLE
        // Several spellings of the waiting-for-approval status count as an approval.
        val approval = run?.optString("status") in listOf(
            "waiting_for_approval", "waiting_approval", "awaiting_approval"
        )
        // A link without a run counts as bad, and its body reads Send not yet confirmed.
        val bad = run == null || run.optString("status") in listOf(
            "failed", "submission_unknown", "interrupted", "unknown"
        )
        val accent = when { approval -> R.color.on_accent; bad -> R.color.error; else -> R.color.accent }
        banner.text = styledTitle(accent, if (approval) "Approval needed" else "Chat activity").append(
            when {
                approval -> run?.optJSONObject("approval")?.approvalSummary() ?: "Review this request"
                run != null -> run.statusSummary()
                else -> "Send not yet confirmed"
            }
        )
        banner.setTextColor(getColor(if (approval) R.color.on_accent else R.color.text))
        val background = viewFactory().createRoundedBackground(
            if (approval) R.color.accent else R.color.surface, 18
        ).apply {
            if (!approval) setStroke(dp(1), getColor(if (bad) R.color.error else R.color.outline))
        }
        banner.background = viewFactory().rippled(background, 18, approval)
        banner.setCompoundDrawablesRelativeWithIntrinsicBounds(
            viewFactory().getTintedDrawable(R.drawable.ic_hermes, accent), null,
            viewFactory().getTintedDrawable(R.drawable.ic_chevron, if (approval) R.color.on_accent else R.color.dim), null
        )
    }

    /**
     * The empty state shows only with no message rows, the keyboard down and no attached prompt.
     * The scroll content is then centred vertically instead of pinned to the top.
     */
    private fun updateEmptyState() {
        val layout = findViewById<LinearLayout>(R.id.empty_state)
        val empty = listContainer.childCount == 0 && !imeVisible &&
            app().workQueue.workspaceStore.find("chat_attachments", app().history.currentId()) == null
        layout.visibility = if (empty) View.VISIBLE else View.GONE
        (scrollView.getChildAt(0) as LinearLayout).gravity =
            if (empty) Gravity.CENTER_VERTICAL else Gravity.TOP
        val config = app().store.current()
        // Same order as the setup checks of the idle status line, so both surfaces name the same
        // missing piece.
        val error = when {
            connectionMissing() -> "Connect Hermes to start."
            config.needsSpeechKey() -> "Add a speech key to start."
            else -> null
        }
        findViewById<TextView>(R.id.empty_text).text =
            error ?: "Release to send it to ${agentName()}."
        findViewById<View>(R.id.gestures).visibility = if (error == null) View.VISIBLE else View.GONE
        // The setup button is found by tag, so it is added at most once and removed once nothing
        // is missing.
        val button = layout.findViewWithTag<Button>("setup")
        if (error == null) {
            button?.let { layout.removeView(it) }
            return
        }
        if (button != null) return
        val setup = viewFactory().createButton("Open settings", true) { openMenu() }
        setup.tag = "setup"
        (setup.layoutParams as LinearLayout.LayoutParams).topMargin = dp(12)
        layout.addView(setup)
    }

    /**
     * The neutral button is offered only when more than one note exists. Close leaves every note
     * in place.
     */
    private fun showNoteDialog(note: HermesNote) {
        val container = ScrollView(this).apply {
            addView(viewFactory().createBodyText(note.text).apply {
                setTextIsSelectable(true)
                setPadding(dp(20), dp(12), dp(20), dp(12))
            })
        }
        val builder = AlertDialog.Builder(this)
            .setTitle("Note from ${agentName()}")
            .setView(container)
            .setPositiveButton("Dismiss note") { _, _ -> app().notes.dismiss(note) }
            .setNegativeButton("Close", null)
        if (app().notes.notes.value.size > 1) builder.setNeutralButton("All notes") { _, _ -> app().notes.dismissAll() }
        showDialog(builder)
    }

    /**
     * Rebuilds the message list of the current chat: the user's messages right-aligned on the
     * surface colour, the agent's replies (their Markdown styled) under a header with its name and
     * time. Only a change of the last message rebuilds, and the view follows the newest message
     * while atBottom is set.
     */
    private fun renderMessages(messages: List<ChatMessage>) {
        // Set before the early return, so the scroll listener saves against the current chat even
        // when no rebuild happens.
        scrollKey = app().history.currentId()
        val last = messages.lastOrNull()
        // Skips the rebuild when the last message equals the one drawn and the row count equals
        // the list size. An empty list with no rows also skips.
        if (last == lastMessage && listContainer.childCount == messages.size) return
        lastMessage = last
        listContainer.removeAllViews()
        for (message in messages) {
            // A user row is a wrap-width bubble at the end side. Every other role gets a
            // full-width row with a header at the start side.
            val mine = message.role == "user"
            val view = viewFactory().createBodyText(message.text, baseTextSize)
            view.setTextIsSelectable(true)
            if (mine) {
                view.background = viewFactory().createRoundedBackground(R.color.surface, 18)
                view.setPadding(dp(14), dp(10), dp(14), dp(10))
            } else {
                view.text = buildHeader(message).apply {
                    // The 0.7 size covers only the header, because the span is set before the body
                    // is appended and exclusive spans do not grow.
                    setSpan(RelativeSizeSpan(.7f), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // Inline code is tinted with the accent.
                    append("\n").append(MarkdownRenderer.INSTANCE.render(getColor(R.color.accent), message.text))
                }
                view.setPadding(dp(2), dp(6), dp(2), dp(6))
            }
            val params = LinearLayout.LayoutParams(
                if (mine) LinearLayout.LayoutParams.WRAP_CONTENT else LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            params.gravity = if (mine) Gravity.END else Gravity.START
            params.topMargin = dp(8)
            listContainer.addView(view, params)
        }
        // The follow scroll runs only while the user is at the bottom, so reading older messages
        // is not interrupted.
        if (atBottom) scrollToBottom()
    }

    /**
     * Shows the chat's stored draft in the input when the store changed it: emptied once the text
     * was sent, or another chat's draft after a switch. The input's own edits come back equal.
     */
    private fun showDraft(stored: String) {
        // Compares with the last stored value, not the field. The draft the text watcher writes
        // back therefore returns here equal, and the caret stays where it is.
        if (stored == draft) return
        draft = stored
        // setText is skipped when the field already holds the stored text, avoiding another
        // watcher pass and a caret jump.
        if (input.text.toString() == stored) return
        input.setText(stored)
        // After an external change, the caret goes to the end of the new text.
        input.setSelection(stored.length)
    }

    /**
     * The agent name and the time, in capitals, with the time dimmed. Messages from another day
     * also show the abbreviated month and day, without the year.
     */
    private fun buildHeader(message: ChatMessage): SpannableStringBuilder =
        SpannableStringBuilder(agentName().uppercase(Locale.ROOT)).append(
            "  ·  ${DateUtils.formatDateTime(this, message.createdAt,
                DateUtils.FORMAT_SHOW_TIME or if (DateUtils.isToday(message.createdAt)) 0
                else DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR or DateUtils.FORMAT_ABBREV_MONTH)
                .uppercase(Locale.ROOT)}", ForegroundColorSpan(getColor(R.color.dim)), 0
        )

    /**
     * Returns a builder ending in a newline, ready for callers to append the body text.
     */
    private fun styledTitle(color: Int, title: String): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        // SPAN_EXCLUSIVE_EXCLUSIVE is used, so the newline and the body appended later do not
        // inherit the title style.
        builder.append(title.uppercase(Locale.ROOT), TypefaceSpan(FontCache.typeface(this, 800)), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(RelativeSizeSpan(.7f), 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(ForegroundColorSpan(getColor(color)), 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.append("\n")
        return builder
    }

    fun scrollToBottom() {
        // The scroll is posted so it runs after layout measures the new height. atBottom is
        // checked again in case the user scrolled meanwhile.
        // HomeActivityRunnable 0 also hides the jump-to-bottom button once there.
        scrollView.post(HomeActivityRunnable(this, 0))
    }

    /* The members below are what the Java helpers of Home (HomeClickListener, HomeActivityRunnable,
     * HomeScrollListener, InsetsListener) call; each leads to the Kotlin code that does the job. */

    /** Builds and opens the menu sheet, as the menu button does. */
    fun openMenu() = HomeClickListener(this, 9).onClick(menuSheet)

    /** The header title opens the list of chats. */
    fun onTitleTap() = startActivity(Intent(this, ChatsActivity::class.java))

    /** Runs the status line's action, if it has one. */
    fun onStatusTap() {
        actionCallback?.invoke()
    }

    /** Opens input: the keyboard, or Prompt Builder for an attached prompt. */
    fun onInputTap() = beginInput()

    /** What the talk button does when there is nothing to send: open input. */
    fun startTalk() = beginInput()

    /** Opens one of the agent's notes. */
    fun openEntry(note: HermesNote) = showNoteDialog(note)

    /** Draws a turn state: the voice stage, the live reply, the status line and the composer. */
    fun renderTalkState(state: TurnState) = renderVoice(state)

    /** Lays Home out again after the keyboard showed or hid: the empty state and the composer. */
    fun updateLayout() {
        updateEmptyState()
        updateComposer(currentState(this))
    }

    /** The label of this device for the menu header: its user-given name, else the model. */
    fun deviceLabel(): String =
        Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME) ?: Build.MODEL.orEmpty()

    private fun focusComposer() {
        if (app().workQueue.workspaceStore.find("chat_attachments", app().history.currentId()) != null) {
            openAttachment()
            return
        }
        input.requestFocus()
        getSystemService(InputMethodManager::class.java).showSoftInput(input, 0)
    }

    // Replaces the pending partial text, or the selection, and returns where the insertion starts.
    private fun insertText(text: String): Int {
        // With a prompt attached, nothing is inserted and 0 is returned.
        if (app().workQueue.workspaceStore.find("chat_attachments", app().history.currentId()) != null) return 0
        val editable = input.text
        // A pending span's range is replaced first. Without one, the selection is used, and a
        // missing selection (-1) becomes 0..0 because end is clamped to at least start.
        val start = editable.getSpanStart(selectionSpan).takeIf { it >= 0 } ?: input.selectionStart.coerceAtLeast(0)
        val end = editable.getSpanEnd(selectionSpan).takeIf { it >= 0 } ?: input.selectionEnd.coerceAtLeast(start)
        editable.removeSpan(selectionSpan)
        // A space is added only when the preceding character is not whitespace. Example: inserting
        // hi at 3 in abc gives abc hi, returns 3 and puts the caret at 3 + 1 + 2 = 6.
        val insertion = if (start > 0 && !editable[start - 1].isWhitespace()) " " else ""
        editable.replace(start, end, "$insertion$text")
        val caret = start + insertion.length + text.length
        input.setSelection(caret)
        // Returns the start before any added space, so showError's span covers that space too.
        return start
    }

    /**
     * Binds views and wires listeners once. Collectors, receivers and the network callback start
     * only in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        status = findViewById(R.id.status_text)
        scrollView = findViewById(R.id.scroll)
        setWheelScrollTarget(scrollView)
        listContainer = findViewById(R.id.messages)
        live = findViewById(R.id.live)
        input = findViewById(R.id.input)
        attachment = findViewById(R.id.attachment)
        attachment.setOnClickListener { openAttachment() }
        send = findViewById(R.id.send)
        stage = findViewById(R.id.voice_stage)
        menuSheet = findViewById(R.id.menu_sheet)
        findViewById<View>(R.id.root).isFocusableInTouchMode = true
        // The input wraps onto up to three lines instead of scrolling sideways.
        input.setHorizontallyScrolling(false)
        input.maxLines = 3
        // A 2 by 20 accent cursor. The textCursorDrawable setter exists only from API 29.
        val cursor = GradientDrawable()
        cursor.setColor(getColor(R.color.accent))
        cursor.setSize(viewFactory().toPx(2), viewFactory().toPx(20))
        input.textCursorDrawable = cursor
        input.setOnEditorActionListener(EditorActionListener(this, 0))
        // While the conversation is busy the button cancels the turn. Otherwise the press goes
        // through HomeClickListener kind 5.
        send.setOnClickListener {
            if (isConversationBusy(currentState(this))) app().turns.cancel()
            // HomeClickListener 5: in talk mode it talks (live or push-to-talk), else as above.
            else HomeClickListener(this, 5).onClick(it)
        }
        findViewById<View>(R.id.stop).setOnClickListener { app().turns.cancel() }
        // Swiping the stage cancels the turn, and its edit action switches the turn into editing.
        stage.onCancel = { app().turns.cancel() }
        stage.onEdit = { app().turns.edit() }
        // The menu button builds and opens the menu sheet; the battery and network indicator opens
        // quick controls.
        findViewById<View>(R.id.menu_button).setOnClickListener(HomeClickListener(this, 9))
        findViewById<View>(R.id.quick_controls).setOnClickListener(HomeClickListener(this, 8))
        findViewById<View>(R.id.scrim).setOnClickListener { hideMenu() }
        // The run banner opens Hermes (its tasks and approvals); in local-only mode it is the
        // shared-chat banner and opens the shared chat.
        findViewById<View>(R.id.banner).setOnClickListener(HomeClickListener(this, 10))
        findViewById<View>(R.id.title).setOnClickListener(HomeClickListener(this, 0))
        findViewById<View>(R.id.note).setOnClickListener {
            app().notes.notes.value.firstOrNull()?.let { showNoteDialog(it) }
        }
        findViewById<View>(R.id.input_tap).setOnClickListener(HomeClickListener(this, 2))
        findViewById<View>(R.id.status_rail).setOnClickListener { actionCallback?.invoke() }
        menuSheet.setOnClickListener { hideMenu() }
        scrollView.setOnScrollChangeListener(HomeScrollListener(this))
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // The input is the chat's draft: it is stored, and the store clears it once sent.
                app().history.updateDraft(s?.toString().orEmpty(), app().history.currentId())
                // The composer is redrawn after each edit, because the icon depends on whether
                // text is blank.
                updateComposer(currentState(this@HomeActivity))
            }
        })
        // InsetsListener keeps imeVisible, which the empty state, composer, status line and back
        // handling all read.
        window.decorView.setOnApplyWindowInsetsListener(InsetsListener(this, 0))
        val levelBars = findViewById<LevelBars>(R.id.level_bars)
        // Nine accent bars for the status-line meter shown while dictating.
        levelBars.bars = 9
        levelBars.color = getColor(R.color.accent)
        val hint = findViewById<TextView>(R.id.hint)
        val mic = viewFactory().getTintedDrawable(R.drawable.ic_hermes, R.color.accent)
        mic.setBounds(0, 0, dp(14), dp(14))
        hint.setCompoundDrawablesRelative(mic, null, null, null)
        val gestures = findViewById<LinearLayout>(R.id.gestures)
        // Each row has a fixed 84 dp gesture label, followed by its effect filling the remaining
        // width.
        for ((gesture, effect) in listOf(
            "Tap" to "Stop · sleep",
            "2× tap" to "New chat",
            "Wheel" to "Scroll · volume"
        )) {
            val row = LinearLayout(this)
            row.gravity = Gravity.CENTER_VERTICAL
            row.setPadding(0, dp(3), 0, dp(3))
            row.addView(
                viewFactory().label(gesture, R.color.accent, 12f, 800),
                LinearLayout.LayoutParams(dp(84), LinearLayout.LayoutParams.WRAP_CONTENT)
            )
            row.addView(
                viewFactory().label(effect, R.color.text_secondary, 12f, 500),
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            )
            gestures.addView(row)
        }
        // The hardware volume keys adjust the media stream while this activity is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC
        // Only permissions not yet granted are requested, with request code 1. POST_NOTIFICATIONS
        // is a runtime permission from API 33.
        val missing = listOf("android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS")
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) {
            requestPermissions(missing.toTypedArray(), 1)
        }
    }

    override fun onDestroy() {
        app().turns.removeListener(this)
        super.onDestroy()
    }

    /**
     * Stops run tracking, then saves this chat's scroll position and history, and only afterwards
     * releases the receiver, callback, listener and collectors. The scope is cancelled before
     * super.onPause.
     */
    override fun onPause() {
        app().hermes.track(this, false)
        val history = app().history
        // Saves the scroll offset and whether the list was at the bottom, for the current chat.
        history.saveScroll(scrollView.scrollY, atBottom, history.currentId())
        // The lock is on the history object. Pending data is flushed, and then every dirty id is
        // scheduled to save with no delay, iterating over a snapshot of the ids.
        // flush() waits for a task that takes this same lock, so it runs before the lock is taken.
        history.flush()
        synchronized(history) {
            for (id in history.dirtyIds.toList()) history.scheduleSave(id, 0L)
        }
        // Pairs with the unconditional registration in onResume.
        unregisterReceiver(batteryReceiver)
        if (networkCallbackRegistered) {
            getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(networkWatcher)
        }
        // Cleared in every case, so the next onResume starts from a clean state.
        networkCallbackRegistered = false
        app().turns.removeListener(this)
        isResumed = false
        isForeground = false
        scope?.cancel()
        scope = null
        super.onPause()
    }

    /**
     * Ignores the request code and the results. It rechecks the microphone permission directly,
     * starts PttService once granted, and re-renders so the permission status line can clear.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
            PttService.start(this)
        }
        renderVoice(app().turns.stateFlow.value)
    }

    /**
     * Marks the activity resumed, adds the turn listener, hides the system bars, starts PttService
     * when the microphone is allowed, launches the collectors and registers the receiver and
     * network callback.
     */
    override fun onResume() {
        super.onResume()
        isResumed = true
        isForeground = true
        app().turns.addListener(this)
        // insetsController exists from API 30. A swipe shows the hidden bars only transiently.
        window.insetsController?.apply {
            hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        if (checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
            PttService.start(this)
        }
        // A fresh MainScope on each resume. Its collectors run on the main thread, so they touch
        // views directly.
        val collectors = MainScope()
        collectors.launch { app().turns.stateFlow.collect { renderVoice(it) } }
        // Order matters: the rows are rebuilt first, then the draft, then the empty state, which
        // reads the new child count.
        collectors.launch { app().history.messages.collect { renderMessages(it.messages); showDraft(it.draft); updateEmptyState() } }
        collectors.launch { app().notes.notes.collect { showNotes(it) } }
        collectors.launch { app().history.loadError.collect { renderVoice(app().turns.stateFlow.value) } }
        collectors.launch {
            app().store.changes.collect {
                updateEmptyState()
                renderVoice(app().turns.stateFlow.value)
            }
        }
        // The mode is read once per resume, so either the run banner or the shared-chat banner is
        // driven, never both. A mode change takes effect on the next resume.
        if (!app().workQueue.mode.isLocalOnly()) {
            collectors.launch { app().hermes.runState.collect { updateRunBanner(it) } }
        } else {
            collectors.launch { app().workQueue.workspaceStore.changes.collect { updateSharedChat() } }
        }
        // A second collector on the same workspace changes refreshes the composer and the empty
        // state, which both depend on an attached prompt.
        collectors.launch {
            app().workQueue.workspaceStore.changes.collect {
                updateComposer(currentState(this@HomeActivity))
                updateEmptyState()
            }
        }
        scope = collectors
        // Draws once now. The launched collectors first run only after this method returns,
        // because MainScope dispatches through the main thread's queue.
        renderVoice(app().turns.stateFlow.value)
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED).apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        // Not exported. System broadcasts such as these are still delivered.
        registerReceiver(batteryReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        // The run is tracked only outside local-only mode and while the screen is interactive.
        // The screen on and off broadcasts update this afterwards.
        app().hermes.track(this,
            !app().workQueue.mode.isLocalOnly() && getSystemService(PowerManager::class.java).isInteractive
        )
        // runCatching guards the registration, and only success sets the flag that onPause checks.
        if (runCatching {
                getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(networkWatcher)
            }.isSuccess
        ) {
            networkCallbackRegistered = true
        }
    }

    /**
     * Closes the menu, or else hides the keyboard. super is not called, so a back press with
     * neither open does nothing.
     */
    override fun onBackPressed() {
        if (menuSheet.visibility == View.VISIBLE) {
            hideMenu()
        } else if (imeVisible) {
            hideKeyboard()
        }
    }

    /** What the talk/send button does (HomeClickListener kind 5). */
    enum class ComposerMode { TALK, TYPE }

    companion object {
        /**
         * Static flag set in onResume and cleared in onPause. It is volatile so reads from other
         * threads see the latest write.
         */
        @Volatile
        var isForeground = false

        /**
         * Builds a clickable menu row that closes the menu before running its action.
         * */
        @JvmStatic
        fun settingRow(activity: HomeActivity, title: String, icon: Int, action: () -> Unit): LinearLayout =
            activity.viewFactory().createSettingRow(title, icon, checked = false) {
                // The menu closes before the row's action runs, so the action starts with the
                // sheet already fading.
                activity.hideMenu()
                action()
            }

        /**
         * TALK while the keyboard is down, nothing is typed and no prompt is attached: the button
         * then talks. Otherwise TYPE: it sends.
         */
        @JvmStatic
        fun currentMode(activity: HomeActivity): ComposerMode =
            if (!activity.imeVisible && activity.input.text.isBlank() && activity.acceptsText()) ComposerMode.TALK
            else ComposerMode.TYPE

        @JvmStatic
        fun isTalkMode(mode: ComposerMode): Boolean = mode == ComposerMode.TALK

        /** Redraws the live area from the current turn state, while Home is resumed. */
        @JvmStatic
        fun pollLive(activity: HomeActivity) {
            // Reads the flow's current value rather than waiting for the next emission.
            if (activity.isResumed) activity.renderVoice(activity.app().turns.stateFlow.value)
        }

        /**
         * Same per-conversation mapping as renderVoice, so callers outside it see what the screen
         * shows.
         */
        fun currentState(activity: HomeActivity): TurnState = activity.stateForConversation(
            activity.app().turns.stateFlow.value)

        /**
         * Busy means an active phase other than LISTENING or DICTATING, so recording never turns
         * the send button into a stop button.
         */
        fun isConversationBusy(state: TurnState): Boolean = state.phase.isActive &&
            state.phase != VoiceState.LISTENING && state.phase != VoiceState.DICTATING

        /**
         * Refreshes the battery and network indicator while the activity is resumed.
         * */
        fun updateQuickControls(activity: HomeActivity) {
            // Runs only while resumed, since the receiver and the callback may still deliver
            // during teardown.
            if (!activity.isResumed) return
            val view = activity.findViewById<TextView>(R.id.quick_controls)
            // A new BatteryDrawable on each call, with -1 percent when the level is unknown.
            val battery = BatteryDrawable(activity)
            battery.percent = activity.batteryLevel ?: -1
            battery.charging = activity.charging
            battery.setBounds(0, 0, battery.intrinsicWidth, battery.intrinsicHeight)
            // The offline icon appears only when offline. Online, the start drawable is null.
            val offline = if (activity.networkOnline) null else activity.viewFactory().getTintedDrawable(R.drawable.ic_offline, R.color.text_secondary).apply {
                setBounds(0, 0, activity.dp(18), activity.dp(18))
            }
            view.setCompoundDrawablesRelative(offline, null, battery, null)
            view.contentDescription = "Quick controls. Battery ${activity.batteryLevel ?: "unknown"} percent" +
                "${if (activity.charging) ", charging" else ""}${if (!activity.networkOnline) ". No network" else ""}"
            // Re-renders only while idle, since the idle status line is the only one that reports
            // being offline.
            if (!activity.app().turns.stateFlow.value.phase.isActive) {
                activity.renderVoice(activity.app().turns.stateFlow.value)
            }
        }
    }

    /**
     * Voice text goes into the composer only while resumed, with the keyboard up, the input
     * focused and no prompt attached.
     */
    override fun isActive(): Boolean =
        isResumed && imeVisible && input.hasFocus() &&
            app().workQueue.workspaceStore.find("chat_attachments", app().history.currentId()) == null

    override fun begin() {
        // Forgets the pending range but keeps its text, so the next insert adds to it instead of
        // replacing it.
        input.text.removeSpan(selectionSpan)
    }

    override fun consumesWheel(): Boolean = false

    override fun say(text: String) {
        // The insertion start that insertText returns is not needed here.
        insertText(text)
    }

    override fun consumesTap(): Boolean = false

    override fun pause() {
        // Reopens input only while resumed, so a call during teardown does not focus the field.
        if (!isResumed) return
        beginInput()
    }

    override fun hideKeyboard() {
        val method = getSystemService(InputMethodManager::class.java)
        // Clearing focus as well affects isActive and the stop-button test in updateComposer.
        method.hideSoftInputFromWindow(input.windowToken, 0)
        input.clearFocus()
    }

    override fun acceptsText(): Boolean =
        app().workQueue.workspaceStore.find("chat_attachments", app().history.currentId()) == null

    /**
     * Returns true when the press was handled and false when nothing was sent. Nothing is sent
     * while the ptt state is held, or while a stored or load error exists, in which case the error
     * line is redrawn.
     */
    override fun send(): Boolean {
        if (app().ptt.state.held) return false
        if (app().store.lastError() == null && app().history.loadError.value == null) {
            if (app().workQueue.workspaceStore.find("chat_attachments", app().history.currentId()) != null) {
                // An attached prompt already being sent counts as handled, so a second press does
                // nothing.
                if (app().turns.isSending) return true
                try {
                    val request = buildRetryRequest(app())
                    hideKeyboard()
                    app().turns.send(request.text, request.promptId)
                } catch (e: IllegalStateException) {
                    showHint(e.message ?: "Open Prompt Builder to check this prompt")
                }
                return true
            }
            val text = input.text.toString().trim()
            if (text.isEmpty()) return false
            // The same trimmed text pressed again during a send counts as handled and is not
            // queued twice.
            if (lastSentText == text && app().turns.isSending) {
                return true
            }
            lastSentText = text
            hideKeyboard()
            app().turns.send(text, null)
            return true
        }
        renderVoice(app().turns.stateFlow.value)
        return false
    }

    override fun resume() {
        val editable = input.text
        // Does nothing without a pending span. Otherwise the span is removed and its text deleted,
        // which undoes showError's insertion.
        val start = editable.getSpanStart(selectionSpan)
        if (start < 0) return
        val end = editable.getSpanEnd(selectionSpan)
        editable.removeSpan(selectionSpan)
        editable.delete(start, end)
    }

    override fun showAttachmentHint() {
        // A hint only; the attachment itself opens Prompt Builder when tapped.
        showHint("Tap the attached prompt to edit it in Prompt Builder")
    }

    override fun showError(text: String) {
        // Empty text, or a chat with an attached prompt, leaves the input untouched.
        if (text.isEmpty() || app().workQueue.workspaceStore.find("chat_attachments", app().history.currentId()) != null) return
        val caret = insertText(text)
        // Marks from the insertion start to the caret. Example: error at 3 in abc spans 3..caret,
        // including the added space, so a following insert replaces it or resume deletes it.
        input.text.setSpan(selectionSpan, caret, input.selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
