/*
 * Turns a spoken or typed draft into a task handed to one agent of the herd, and shows what became
 * of it. The screen holds one DelegateState in `state`; each action assigns a new state and calls
 * redraw, which rebuilds the whole content view from that state. The flow runs from Idle through
 * doDelegate, either directly to Choosing or through Searching and a background resolveDelegate
 * call to Choosing or NoMatch. From Choosing, sendAll goes through Sending to Outcome, and
 * checkStatus refreshes an Outcome. Bridge calls run through runInBackground, which hands results
 * back on the main thread, and navigateBack either returns to Idle or closes the screen.
 */
package dev.dalsavik.herdr.ui

import android.os.Bundle
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import app.ui.FontCache
import dev.dalsavik.R
import model.DeliveryStatus
import app.drawer.AgentKind
import screens.AppScreen
import screens.Choosing
import screens.DelegateState
import screens.Idle
import screens.NoMatch
import screens.Outcome
import screens.Searching
import screens.Sending
import screens.ViewFactory
import app.json.HerdUtils.Companion.shortPath
import app.terminal.Agent
import app.terminal.Choice
import app.terminal.Receipt
import screens.*
import widgets.iconButton
import widgets.keyHint
import java.util.Locale

class DelegateActivity : AppScreen() {
    /**
     * The ViewFactory is created on the first theme() call and then reused by every redraw.
     */
    private val uiLazy = lazy { ViewFactory(this) }
    /**
     * Each assignment to this field in the class is followed by a redraw, so the screen always
     * shows the newest state.
     */
    private var state: DelegateState = Idle
    /**
     * The last known draft text. It is seeded from the intent in onCreate, refilled into the input
     * on each Idle render, and updated by openDelegate and doDelegate.
     */
    private var draftText = ""

    // The editable draft field of the idle screen, so later speech is appended to what was typed.
    private var draftInput: EditText? = null

    // Last state that was rendered; rendering is skipped while the state is unchanged.
    private var renderedState: DelegateState? = null

    // Candidate id to its model label; null while the label is still being loaded.
    private val modelLabels = mutableMapOf<String, String?>()

    /**
     * While Idle, further speech is merged into the draft through openDelegate, so the hint says
     * so; every other state uses defaultHint.
     */
    override fun listeningHint(): String =
        if (state == Idle) "Keep talking; it's added to your draft." else defaultHint

    /**
     * Key-up is consumed only when there are several candidates to pick from, which matches
     * onVolumeKey ignoring a single candidate.
     */
    override fun isKeyUpConsumed(): Boolean = (state as? Choosing)?.let { it.candidates.size > 1 } == true

    // Volume keys move the selection between candidates.
    override fun onVolumeKey(up: Boolean): Boolean {
        val choosing = (state as? Choosing) ?: return false
        if (choosing.candidates.size < 2) return false
        // Up adds one to the index and down subtracts one, clamped to the candidate range. With
        // three candidates, down at index 0 stays 0 and up at index 2 stays 2.
        state =
            Choosing(
                (choosing.index + (if (up) 1 else -1)).coerceIn(0, choosing.candidates.size - 1),
                choosing.text,
                choosing.candidates,
            )
        redraw()
        return true
    }

    override fun openDelegate(text: String) {
        // The live field text comes first because the user may have typed since the last render;
        // draftText is used when no field has been built.
        val typed = draftInput?.text?.toString() ?: draftText
        // Blank parts are dropped so no stray separator is left.
        draftText =
            listOf(typed, text)
                .filterNot { it.isBlank() }
                .joinToString(" ")
        state = Idle
        // Cleared because the state may already be Idle, and the equality check in redraw
        // would otherwise skip the redraw with the merged draft.
        renderedState = null
        redraw()
    }

    override fun redraw() {
        // Callers that need to redraw an unchanged state, such as a merged draft, a loaded model
        // label or a refreshed receipt, must clear renderedState first.
        if (state == renderedState) return
        val current = state
        renderedState = current
        // Choosing builds its own full-screen column instead of the shared page scaffold, and
        // returns before that scaffold is made.
        if (current is Choosing) {
            val candidates = current.candidates
            // current.index stays within candidates because volume keys clamp it and chip clicks
            // pass their own forEachIndexed index.
            val chosen = candidates[current.index]
            val agent = herd().agents.byId(chosen.id)
            // A nickname is used unless it is blank or equals the agent's kind, ignoring case;
            // otherwise the kind's display name is used. When the chosen id is not in the herd,
            // the kind comes from the choice itself.
            val chosenName =
                if (agent != null) {
                    agent.nickname?.takeUnless { it.isBlank() || it.equals(agent.kind, true) }
                        ?: AgentKind.of(agent.kind).displayName
                } else {
                    AgentKind.of(chosen.kind).displayName
                }
            // The column stacks a header row, the quoted instruction, the wheel hint, the
            // candidate chips, the location row and the send footer.
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(
                    theme().dp(22), theme().dp(22), theme().dp(22), theme().dp(18)
                )
                LinearLayout(this@DelegateActivity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    val heading =
                        theme().label(
                            "NEW TASK · YOU SAID",
                            14,
                            2130771968, 600, true
                        )
                    // The zero width with weight 1 lets the heading take the free space, which
                    // pushes the back button to the end of the row.
                    addView(heading, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                    addView(
                        theme().iconButton(R.drawable.ic_back) {
                            navigateBack()
                        }.apply { contentDescription = "Edit the draft" }
                    )
                }.also { addView(it) }
                // The instruction is shown in quotes. Text longer than 70 characters drops from
                // size 44 to 28, so a 71-character instruction uses 28; the zero height with
                // weight 1 lets it fill the remaining height.
                theme().label(
                    "“${current.text}”",
                    if (current.text.length > 70) 28 else 44,
                    2130771971,
                    700
                )
                    .apply {
                        letterSpacing =
                            -.02f
                        maxLines = 5
                        ellipsize = TextUtils.TruncateAt.END
                        setPadding(0, theme().dp(10), 0, 0)
                    }
                    .also { addView(it, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)) }
                // The hint appears only with more than one candidate, the same condition under
                // which volume keys move the selection.
                if (candidates.size > 1) {
                    theme()
                        .label(
                            SpannableStringBuilder("WHEEL · CHANGE WHO TAKES IT")
                                .apply {
                                    // The span covers characters 0 to 5, the word WHEEL, and gives
                                    // it its own color.
                                    setSpan(
                                        ForegroundColorSpan(
                                            getColor(
                                                2130771968
                                            )
                                        ), 0, 5,
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                }, 14, 2130771973, 600, true
                        )
                        .apply { setPadding(theme().dp(4), 0, 0, theme().dp(10)) }
                        .also { addView(it) }
                }
                // One chip per candidate; the machine is added when several share the same agent kind.
                HorizontalScrollView(this@DelegateActivity).apply {
                    isHorizontalScrollBarEnabled = false
                    LinearLayout(context).apply {
                        candidates.forEachIndexed { index, option ->
                            val kind = AgentKind.of(option.kind)
                            // With two candidates of the same kind on different machines, both
                            // chips read "Kind · machine"; a kind that appears only once shows
                            // just its name.
                            val showMachine =
                                candidates.count { AgentKind.of(it.kind) == kind } > 1
                            theme()
                                .label(
                                    kind.displayName + if (showMachine) " · ${option.machine}" else "",
                                    16, if (index == current.index) kind.textColor else 2130771971, 600
                                )
                                .apply {
                                    gravity = Gravity.CENTER
                                    minHeight = theme().dp(56)
                                    setPadding(
                                        theme().dp(18), 0, theme().dp(18), 0
                                    )
                                    // Only the selected chip takes the kind's own chip and text
                                    // colors; the others share one neutral pair.
                                    background = theme().rounded(if (index == current.index) kind.chipColor else 2130771977, 28)
                                    isClickable = true
                                    // A click selects the chip by its own index, keeping the same
                                    // text and candidate list.
                                    setOnClickListener {
                                        state =
                                            Choosing(
                                                index,
                                                current.text,
                                                current.candidates,
                                            )
                                        redraw()
                                    }
                                }.also {
                                    addView(
                                        it,
                                        LinearLayout.LayoutParams(
                                            WRAP_CONTENT,
                                            WRAP_CONTENT
                                        ).apply { marginEnd = theme().dp(8) }
                                    )
                                }
                        }
                    }.also { addView(it) }
                }
                    .also { addView(it) }
                LinearLayout(this@DelegateActivity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, theme().dp(8), 0, theme().dp(14))
                    // The live agent's working directory is shortened when the agent is known;
                    // otherwise the directory carried by the choice is shown.
                    val where =
                        shortPath(agent?.workingDir) ?: chosen.workingDir
                    theme()
                        .label(
                            "${chosen.machine} · $where".uppercase(Locale.ROOT), 14, 2130771992, 600, true
                        )
                        .apply {
                            maxLines = 1
                            maxWidth = theme().dp(290)
                            ellipsize = TextUtils.TruncateAt.END
                            background = theme().rounded(2130771971, 22)
                            setPadding(
                                theme().dp(14), theme().dp(12), theme().dp(14), theme().dp(12)
                            )
                        }.also { addView(it) }
                    // The model chip appears only after a non-null label has arrived. A null
                    // result leaves the entry null, and since the key is then present, the label
                    // is not requested again.
                    val model = modelLabels[chosen.id]
                    if (model != null) {
                        theme()
                            .label(model.uppercase(Locale.ROOT), 14, 2130771973, 600, true)
                            .apply {
                                maxLines = 1
                                background = theme().rounded(2130771977, 22)
                                setPadding(
                                    theme().dp(14), theme().dp(12), theme().dp(14), theme().dp(12)
                                )
                                contentDescription = "Model $model. Change model"
                                isClickable = true
                                setOnClickListener { pickModel(chosen) }
                            }.also {
                                addView(
                                    it,
                                    LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = theme().dp(8) }
                                )
                            }
                    }
                }.also { addView(it) }
                // The model label is requested once per candidate; the null entry marks it as started.
                if (modelLabels.containsKey(chosen.id).not()) {
                    // A failure in loadModelLabel goes to showStatus instead, so the entry also
                    // stays null.
                    modelLabels[chosen.id] = null
                    runInBackground({ loadModelLabel(chosen) }) { label ->
                        modelLabels[chosen.id] = label
                        // Only while still choosing: a redraw of Idle would refill its field from
                        // draftText over what was typed since.
                        if (state !is Choosing) return@runInBackground
                        // The state itself has not changed, so renderedState is cleared to force
                        // the rebuild that shows the new chip.
                        renderedState = null
                        redraw()
                    }
                }
                // Sending is offered only when the agent is found in the herd and reports offline
                // as false; an unknown agent counts as not sendable.
                val canSend = agent?.offline == false
                LinearLayout(this@DelegateActivity).apply {
                    gravity = Gravity.BOTTOM
                    // The negative start margin pulls the image slightly past the column's left
                    // padding.
                    addView(
                        ImageView(context).apply {
                            setImageResource(R.drawable.sheep)
                            importantForAccessibility =
                                View.IMPORTANT_FOR_ACCESSIBILITY_NO
                        }, LinearLayout.LayoutParams(theme().dpOf(88), theme().dpOf(88)).apply { marginStart = -theme().dp(6) }
                    )
                    LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        theme()
                            .card(
                                2130771971, 14
                            ).apply {
                                // The offer text and the button below both follow canSend: a send
                                // prompt with the send button, or an offline notice with a button
                                // back to the draft.
                                val offer =
                                    if (canSend) {
                                        "$chosenName on ${chosen.machine} takes it. Send it there?"
                                    } else {
                                        chosenName + "'s machine isn't live right now, so nothing can be sent."
                                    }
                                addView(
                                    theme().label(offer, 16, 2130771992, 500)
                                )
                            }.also {
                                addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = theme().dp(10) })
                            }
                        if (canSend) {
                            theme()
                                .primaryButton(
                                    "Send to the herd", height = 64
                                ) {
                                    // The current Choosing is passed along so that the text sent
                                    // is exactly the instruction shown on screen.
                                    sendAll(chosen, current, agent)
                                }
                                .also { addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }
                        } else {
                            theme()
                                .outlineButton(
                                    2130771977, 2130771971, 64, { navigateBack() }, "Edit the draft"
                                )
                                .also { addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }
                        }
                    }.also { addView(it, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = theme().dp(6) }) }
                }.also { addView(it) }
            }
                .also {
                    setContentView(it)
                }
            return
        }
        // Every other state shares the kit page. When the screen was opened for a followed agent,
        // the title reads "Message" plus that agent's label instead of "New task".
        val followed = targetAgent()
        val page =
            kit()
                .page(
                    followed?.let { "Message ${it.label()}" } ?: "New task"
                ) { navigateBack() }
        // The wheel scrolls this page's scroller, as it does for each rebuilt page.
        setWheelScrollTarget(page.scroller)
        page.content.apply {
            when (current) {
                Idle -> {
                    // For a followed agent, a header such as "To Kind · machine" is built with the
                    // same nickname rule as the Choosing screen, then upper-cased.
                    val who =
                        if (followed == null) {
                            "NEW TASK · YOU SAID"
                        } else {
                            val nick =
                                followed.nickname
                                    ?.takeUnless { it.isBlank() || it.equals(followed.kind, true) }
                            "To " + (nick ?: AgentKind.of(followed.kind).displayName) + " · ${followed.machine}"
                        }.uppercase(Locale.ROOT)
                    theme()
                        .label(
                            who, 14, 2130771968, 600, true
                        ).apply { setPadding(0, 0, 0, theme().dp(10)) }
                        .also { addView(it) }
                    // The field is recreated on each Idle render from draftText, which is why
                    // renders of Idle are avoided while the user may be typing.
                    draftInput =
                        kit()
                            .input(
                                InputType.TYPE_CLASS_TEXT or
                                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                                    InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                                "e.g. Ask Codex on my MacBook to write regression tests for auth",
                                draftText
                            ).apply {
                                minLines = 3
                                setTextSize(TypedValue.COMPLEX_UNIT_PX, theme().dpOf(28).toFloat())
                                typeface =
                                    FontCache.getTypeface(
                                        context,
                                        700
                                    )
                                setTextColor(getColor(2130771971))
                                background = theme().rounded(2130771977, 20)
                            }
                            .also {
                                addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = theme().dp(14) })
                            }
                    theme().keyHint("Hold", "keep talking")
                        .apply { setPadding(0, 0, 0, theme().dp(14)) }
                        .also { addView(it) }
                    // Review sends the field's current text with no forced choice, so doDelegate
                    // decides between the followed agent and the bridge.
                    theme()
                        .primaryButton("Review") { doDelegate(draftInput?.text?.toString().orEmpty(), null) }
                        .also { addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }
                }

                Searching -> {
                    // The screen stays on Searching until the background resolution calls back.
                    addView(kit().title("Finding the right agent…", 24f))
                }

                is NoMatch -> {
                    val mismatch = current.resolution
                    // Only the reason "not_an_operation" gives the question headline; any other
                    // reason, including the default "no_match", reads "No agent matches".
                    val question = mismatch.reason == "not_an_operation"
                    addView(
                        kit().title(
                            if (question) "That sounds like a question" else "No agent matches",
                            26f
                        )
                    )
                    addView(kit().body(mismatch.message))
                    addView(
                        kit()
                            .body("Name an agent and what it should do, like “Ask Claude on my MacBook to fix the failing test.” Or open an agent and talk to it directly.")
                    )
                    addView(
                        kit()
                            .button(
                                "Edit the draft"
                            ) { navigateBack() }
                    )
                }

                is Choosing -> Unit

                // Sending is shown until the background send returns a receipt.
                Sending -> {
                    addView(kit().title("Sending…", 24f))
                }

                is Outcome -> {
                    val candidate = current.candidate
                    val receipt = current.receipt
                    // Only an accepted delivery counts as owned. That picks the "has it" sentence
                    // and is passed as the Open button's flag.
                    val owned = receipt.status == DeliveryStatus.ACCEPTED
                    val status = receipt.status
                    // The headline is chosen by the status's position in DeliveryStatus: positions
                    // 0 to 3 have texts, and any other position throws.
                    val headline =
                        when (status.ordinal) {
                            0 -> "Sending…"
                            1 -> "Task started"
                            2 -> "Not started"
                            3 -> "Not sure it arrived"
                            else -> throw NoWhenBranchMatchedException()
                        }
                    addView(kit().title(headline, 28f))
                    kit()
                        .paragraph(
                            if (owned) {
                                // The kind's first character is upper-cased, so "agent" becomes
                                // "Agent".
                                candidate.kind.replaceFirstChar { x -> x.uppercase() } + " on " + candidate.machine + " has it."
                            } else {
                                AppScreen.receiptMessage(receipt)
                            },
                            16f,
                            true
                        )
                        .apply { setPadding(0, kit().dp(6), 0, kit().dp(16)) }
                        .also { addView(it) }
                    // Only an unconfirmed delivery can be checked again.
                    if (status == DeliveryStatus.UNKNOWN ||
                        status == DeliveryStatus.PENDING
                    ) {
                        addView(kit().button("Check status", true) { checkStatus(receipt, candidate) })
                    }
                    // The Open button opens the candidate's session in AgentActivity.
                    kit()
                        .button(
                            "Open ${candidate.kind.replaceFirstChar { x -> x.uppercase() }}", owned
                        ) { openAgent(candidate) }
                        .also {
                            addView(it)
                        }
                    // Back to the herd closes this screen.
                    kit()
                        .button(
                            "Back to the herd"
                        ) { finish() }
                        .also {
                            addView(it)
                        }
                }
            }
        }
        setContentView(page.root)
    }

    /**
     * From NoMatch or Choosing, the screen returns to Idle with draftText kept for editing; from
     * Idle, Searching, Sending or Outcome it closes the activity.
     */
    fun navigateBack() {
        if (state !is NoMatch &&
            state !is Choosing
        ) {
            finish()
        } else {
            state = Idle
            redraw()
        }
    }

    /**
     * Returns the one lazily built ViewFactory used by the Choosing screen and the labels.
     */
    fun theme(): ViewFactory = uiLazy.value

    /** The settings-style kit for the page scaffold. */
    fun kit(): app.ui.ViewFactory = screenBuilder

    /** The bridge connection; its agents are the herd. */
    fun herd() = getSessionState()

    /** The agent this screen was opened for (a message rather than a new task), or null. */
    private fun targetAgent(): Agent? = findSession()

    /** Runs [work] off the main thread and hands its result to [done] on the main thread. */
    private fun <T> runInBackground(work: () -> T, done: (T) -> Unit) {
        // Each call starts its own thread. runCatching turns an exception into a failure, which is
        // shown through showStatus without calling done, so the state keeps whatever was set
        // before the call.
        Thread {
            val result = runCatching(work)
            runOnUiThread {
                // A result that arrives after the activity is destroyed is dropped, so no view is
                // built on a dead screen.
                if (isDestroyed) return@runOnUiThread
                result.fold(done) { showStatus(errorMessage(it)) }
            }
        }.start()
    }

    /**
     * Asks the bridge which agent should take [text]; a followed agent (or [only]) takes it
     * without asking.
     */
    private fun doDelegate(text: String, only: Choice?) {
        // The text is saved before the blank check, so returning to Idle shows what was submitted.
        draftText = text
        if (text.isBlank()) {
            showStatus("Say or type what the herd should do.")
            return
        }
        // A forced choice or a followed agent skips the bridge and becomes a single candidate at
        // index 0.
        val direct = only ?: targetAgent()?.let { Choice.of(it) }
        if (direct != null) {
            state = Choosing(0, text, listOf(direct))
            redraw()
            return
        }
        // Without a client, a status is shown and the state is left unchanged.
        val client = herd().client() ?: return showStatus("Pair a host first.")
        state = Searching
        redraw()
        runInBackground({ client.resolveDelegate(text) }) { resolution ->
            @Suppress("UNCHECKED_CAST")
            val candidates = (resolution.candidates as List<Any?>).filterIsInstance<Choice>()
            // A match needs both a "resolved" status and at least one candidate, so "resolved"
            // with an empty list falls to NoMatch. The bridge's instruction, when given, replaces
            // the raw text.
            state = if (resolution.status == "resolved" && candidates.isNotEmpty()) {
                Choosing(0, resolution.instruction ?: text, candidates)
            } else {
                NoMatch(Mismatch(resolution.reason ?: "no_match", resolution.message ?: "I couldn't tell which agent you meant."))
            }
            redraw()
        }
    }

    /** The model the candidate's session runs, for its chip. */
    private fun loadModelLabel(choice: Choice): String? =
        herd().client()?.insight(choice.sessionId)?.model

    /**
     * Opens the model picker for the candidate's session.
     */
    private fun pickModel(choice: Choice) = startActivityForSession(ModelActivity::class.java, choice.sessionId)

    private fun openAgent(choice: Choice) = startActivityForSession(AgentActivity::class.java, choice.sessionId)

    /** Sends the instruction of [choosing] to [choice] and shows the outcome. */
    private fun sendAll(choice: Choice, choosing: Choosing, agent: Agent?) {
        // Without a client, a status is shown and the screen stays on Choosing.
        val client = herd().client() ?: return showStatus("Pair a host first.")
        state = Sending
        redraw()
        // An agent not found in the herd is sent with generation 0.
        runInBackground({ client.sendMessage(agent?.generation ?: 0, choice.sessionId, choosing.text) }) { receipt ->
            state = Outcome(choice, receipt)
            redraw()
        }
    }

    /** Looks the receipt up again; an unknown one stays as it was. */
    private fun checkStatus(receipt: Receipt, choice: Choice) {
        val client = herd().client() ?: return showStatus("Pair a host first.")
        // When the lookup returns null, the old receipt is kept, so the Outcome is redrawn
        // unchanged.
        runInBackground({ client.lookupReceipt(receipt.key) ?: receipt }) { latest ->
            state = Outcome(choice, latest)
            // The new Outcome may equal the old one, so renderedState is cleared to make sure the
            // screen is rebuilt.
            renderedState = null
            redraw()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing draft extra starts the draft empty.
        draftText = intent.getStringExtra(INTENT_DRAFT) ?: ""
    }

    /**
     * The system back action follows the same rules as the on-screen back buttons.
     */
    override fun onBackPressed() = navigateBack()

    /** Shows what became of the task sent to [choice] (after a status check). */
    fun showOutcome(choice: Choice, receipt: Receipt) {
        // renderedState is cleared so the Outcome is rebuilt even when it matches the one already
        // shown.
        state = Outcome(choice, receipt)
        renderedState = null
        redraw()
    }

    companion object {
        /**
         * The intent extra key read in onCreate for the starting draft.
         */
        const val INTENT_DRAFT = "herdr.draft"
    }
}
