/*
 * Builds a settings and task screen for the Hermes agent and keeps it in step with the app's
 * Hermes run state. onCreate builds the form once from the stored config. onResume registers a
 * battery and screen receiver and, unless a workspace host manages the connection, collects
 * `app.hermes.state` into renderTasks through pollJob; onPause undoes all of this. An approval
 * travels from renderTasks to showApproval's dialog and then to answerApproval, which enqueues an
 * answer only if that approval is still current. saveSettings copies the form back into the store
 * and then syncs the device API server.
 */
package dev.dalsavik.hermes

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.PowerManager
import android.text.InputFilter
import android.text.InputType
import android.text.format.DateUtils
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import chat.SettingsSaveError
import app.chat.SessionLink
import app.ui.FontCache
import app.ui.BaseActivity
import dev.dalsavik.App
import dev.dalsavik.R
import hermes.ApprovalAnswerTask
import hermes.ApprovalInfo
import hermes.HermesRun
import hermes.HermesRunState
import hermes.ModelOption
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class HermesActivity : BaseActivity() {
    companion object {
        /**
         * Zero, used below for the margins and paddings that must stay empty.
         */
        const val DEFAULT_INT = 0x00000000
    }
    /**
     * Runs on the main thread so that coroutines can touch views directly. SupervisorJob keeps one
     * failed child from cancelling the others, and onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var tasks: LinearLayout
    private var statusView: TextView? = null
    private var hostView: TextView? = null
    private lateinit var modelSummary: TextView
    @JvmField var relaySwitch: Switch? = null
    @JvmField var phoneField: EditText? = null
    private var nameField: EditText? = null
    private var limitField: EditText? = null
    private var speakSwitch: Switch? = null
    private var showMessagesSwitch: Switch? = null
    private var volumeSwitch: Switch? = null
    private var saveRecipientsSwitch: Switch? = null
    private var openAppsSwitch: Switch? = null
    private var approvalDialog: AlertDialog? = null
    /**
     * The run id and approval id of the last approval dialog shown. renderTasks compares this pair
     * with the current run to dismiss a stale dialog.
     */
    private var lastApproval: Pair<String, String>? = null
    /**
     * The last state drawn, with its volatile fields blanked. It is compared by value so that
     * identical states skip a redraw.
     */
    private var renderedState: HermesRunState? = null
    private var receiverRegistered = false
    private var pollJob: Job? = null
    @JvmField var agentName: String = ""

    val app: App
        get() = application as App

    /**
     * Checked live on every call, so a host that becomes active changes later labels, branches and
     * saves without reopening the screen.
     */
    private fun managedByHost(): Boolean = app.workQueue.host.isActive()

    /** Whether the workspace host manages the Hermes connection (for the Java save handler). */
    fun isManagedByHost(): Boolean = managedByHost()

    /** The access switch and the device settings read in onCreate, for the Java save handler. */
    lateinit var accessSwitch: Switch
    /**
     * Holds the device settings exactly as read in onCreate, before any edits on this screen.
     */
    @JvmField var initialLink: SessionLink? = null

    private fun hostLabel(): String {
        // A host-managed connection takes its URL from the host settings' "base_url"; otherwise it
        // uses the stored connection. A malformed URL makes URI throw, and runCatching turns that
        // into an empty host.
        val url = if (managedByHost()) app.workQueue.host.settings().optString("base_url") else app.store.current().connection.baseUrl
        val host = runCatching { URI(url).host }.getOrNull().orEmpty()
        return if (host.isBlank()) "Not connected" else host
    }

    private fun modelLabel(): String = if (managedByHost()) {
        "Managed by your host"
    } else {
        val stored = app.store.current().connection
        // Blank provider plus the "hermes-agent" model counts as no explicit choice. Otherwise the
        // non-blank parts are joined, so provider "p" with model "m" gives "p · m", and a blank
        // provider with "m" gives just "m".
        if (stored.provider.isBlank() && stored.model == "hermes-agent") {
            "Use Hermes default"
        } else {
            listOf(stored.provider, stored.model).filter(String::isNotBlank).joinToString(" · ")
        }
    }

    // Battery and screen changes alter the device status lines.
    private val batteryReceiver = object : BroadcastReceiver() {
        // Any battery or screen broadcast rebuilds the whole status text, so power and screen
        // changes show up while the screen is open.
        override fun onReceive(context: Context?, intent: Intent?) {
            statusView?.text = deviceStatus()
        }
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // FLAG_SECURE blocks screenshots and display on non-secure outputs, because this screen
        // shows a phone number and device settings.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // The config is read once here. Every field and switch starts from this snapshot and is
        // not refreshed while the screen stays open.
        val config = app.store.current()
        agentName = config.connection.name
        val name = config.connection.displayName()
        val page = screenBuilder.page("Hermes") { finish() }
        setContentView(page.root)
        setWheelScrollTarget(page.scroll)
        val hermesCard = screenBuilder.card()
        hermesCard.addView(screenBuilder.caption(
            if (managedByHost()) "Workspace host" else "Server",
            R.color.accent))
        val hostText = screenBuilder.text(hostLabel(), 17f).apply {
            typeface = FontCache.typeface(context, 600)
            setPadding(0, screenBuilder.dp(4), 0, screenBuilder.dp(10))
        }
        hostView = hostText
        hermesCard.addView(hostText)
        hermesCard.addView(
            screenBuilder.button(if (managedByHost()) "Host & devices" else "Check connection") {
                hostView?.text = hostLabel()
                statusView?.text = deviceStatus()
                // The label and status refresh before the action runs, so the card reflects the
                // current host or URL even when the check itself fails.
                if (managedByHost()) app.workQueue.pairing.open(this) else checkConnection()
            }.apply {
                (layoutParams as LinearLayout.LayoutParams).bottomMargin = DEFAULT_INT
            }
        )
        page.content.addView(hermesCard)
        // An empty column that renderTasks fills and refills. It must exist before the renderTasks
        // call at the end of onCreate.
        tasks = screenBuilder.column()
        page.content.addView(tasks)
        page.content.addView(screenBuilder.section("Name"))
        nameField = screenBuilder.input(
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, "Hermes", config.connection.name
        ).apply {
            contentDescription = "What you call Hermes"
            // Caps the agent name at 24 characters; longer typing is dropped by the filter.
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(24))
        }.also { page.content.addView(it) }
        page.content.addView(screenBuilder.hint(
            "What robotOS calls your agent in chats, hints and notes. Left empty, Hermes can set its own name once, during setup."
        ))
        page.content.addView(screenBuilder.section("Model"))
        modelSummary = screenBuilder.text(modelLabel(), 16f).apply {
            setPadding(screenBuilder.dp(4), 0, screenBuilder.dp(4), screenBuilder.dp(10))
        }
        page.content.addView(modelSummary)
        if (managedByHost()) {
            page.content.addView(screenBuilder.hint("Your workspace host manages the Hermes connection and model. Change them on the host."))
        } else {
            page.content.addView(screenBuilder.button("Choose model") { chooseModel() })
            page.content.addView(screenBuilder.hint("A Hermes session may have its own model setting. Completed tasks show the model actually used."))
        }
        page.content.addView(screenBuilder.section("This R1"))
        statusView = screenBuilder.label(deviceStatus(), R.color.text_secondary, 12f, 500).apply {
            setLineSpacing(screenBuilder.dp(4).toFloat(), 1f)
            setPadding(screenBuilder.dp(4), 0, screenBuilder.dp(4), screenBuilder.dp(12))
        }
        page.content.addView(statusView)
        accessSwitch = screenBuilder.toggle("Let $name access this R1", config.device.accessEnabled, null)
        page.content.addView(accessSwitch)
        initialLink = config.device
        // Without a host, a device token shorter than 32 characters means the device link is not
        // set up, so access cannot be switched on here. The switch still shows the stored value.
        if (!managedByHost() && config.device.token.length < 32) {
            accessSwitch.isEnabled = false
            page.content.addView(screenBuilder.hint("Set up the device connection from your computer first."))
        }
        page.content.addView(screenBuilder.hint("Access includes text messages, saved recipients and device status."))
        page.content.addView(screenBuilder.section("Your texts to $name"))
        relaySwitch = screenBuilder.toggle("Relay my texts to $name", config.device.relayTexts, null).also { page.content.addView(it) }
        page.content.addView(screenBuilder.hint("Only texts from your number are relayed. $name replies by SMS."))
        page.content.addView(screenBuilder.section("Text limit"))
        limitField = screenBuilder.input(
            InputType.TYPE_CLASS_NUMBER, "Texts per day · 0 for unlimited", config.device.dailyTextLimit.toString()
        ).also { page.content.addView(it) }
        page.content.addView(screenBuilder.section("Your number"))
        phoneField = screenBuilder.input(
            InputType.TYPE_CLASS_PHONE, "Phone number", config.device.phoneNumber
        ).also { page.content.addView(it) }
        page.content.addView(screenBuilder.section("Additional device controls"))
        speakSwitch = screenBuilder.toggle("Speak announcements", config.device.speakAnnouncements, null).also { page.content.addView(it) }
        showMessagesSwitch = screenBuilder.toggle("Show messages on screen", config.device.showMessages, null).also { page.content.addView(it) }
        volumeSwitch = screenBuilder.toggle("Change volume", config.device.changeVolume, null).also { page.content.addView(it) }
        saveRecipientsSwitch = screenBuilder.toggle("Save recipients", config.device.saveRecipients, null).also { page.content.addView(it) }
        openAppsSwitch = screenBuilder.toggle("Open apps on screen", config.device.openApps, null).also { page.content.addView(it) }
        page.content.addView(screenBuilder.hint(
            "These controls are available only while device access is on. Quiet mode still applies."
        ))
        page.content.addView(screenBuilder.section(""))
        page.content.addView(screenBuilder.buttonRow(
            screenBuilder.button("Close") { finish() },
            screenBuilder.button("Save", true) { saveSettings() }))
        // Draws once from the current state so the task area is not empty before onResume starts
        // collecting.
        renderTasks(app.hermes.state.value)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onPause() {
        // Collection stops while paused, so renderTasks never runs against a screen in the
        // background.
        pollJob?.cancel()
        pollJob = null
        app.hermes.setVisible(this, false)
        approvalDialog?.dismiss()
        app.turns.listener = null
        if (receiverRegistered) {
            // The flag guards against unregistering a receiver that was never registered, which
            // Android rejects with an exception.
            unregisterReceiver(batteryReceiver)
            receiverRegistered = false
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Registered again on every resume and dropped on every pause, so status updates only
        // arrive while the screen is in front.
        registerReceiver(batteryReceiver, IntentFilter().apply {
            addAction(Intent.ACTION_BATTERY_CHANGED)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        })
        receiverRegistered = true
        // When a host manages the connection, the screen renders once and does not collect run
        // state.
        if (managedByHost()) renderTasks(app.hermes.state.value)
        else {
            // The run counts as visible only while the screen is on.
            app.hermes.setVisible(this, getSystemService(PowerManager::class.java).isInteractive)
            // Each state emission goes to renderTasks, which drops emissions that differ only in
            // the blanked fields.
            pollJob = scope.launch {
                app.hermes.state.collect { renderTasks(it) }
            }
        }
    }

    /**
     * The dialog may outlive its run. The answer is sent only when nothing is working and the
     * current run and approval ids both match the ones shown. Any other case, including a null
     * run, only tells the user and closes the dialog.
     */
    fun answerApproval(run: HermesRun, approval: ApprovalInfo, dialog: AlertDialog, approve: Boolean) {
        val state = app.hermes.state.value
        if (!state.working) {
            val current = state.run
            if (current != null && current.runId == run.runId && current.approval?.id == approval.id) {
                val hermes = app.hermes
                // The answer is queued as a task on the Hermes instance rather than sent from
                // here.
                hermes.enqueue(ApprovalAnswerTask(hermes, run.runId, approval.id, approve))
                dialog.dismiss()
                return
            }
        }
        toast("This approval is no longer current")
        dialog.dismiss()
    }

    fun applyModel(option: ModelOption) {
        // With a host in charge, the model is not stored locally, so a pick is ignored.
        if (managedByHost()) return
        try {
            // Only provider and model change. Other connection fields keep their stored values.
            app.store.update {
                it.copy(connection = it.connection.copy(provider = option.provider, model = option.model))
            }
            modelSummary.text = modelLabel()
            toast("Saved for future requests")
        } catch (e: SettingsSaveError) {
            // A save error with no message shows an empty toast rather than nothing.
            toast(e.message ?: "")
        }
    }

    /** Asks the server for its models, which shows whether it answers. */
    private fun checkConnection() {
        scope.launch {
            // Any failure from models() becomes the failure branch of the result, and its message
            // is shown. A success reports only how many models came back.
            val result = runCatching { app.hermes.models() }
            toast(result.fold({ "Hermes answered · ${it.size} models" }, { "Hermes could not be reached: ${it.message.orEmpty()}" }))
        }
    }

    private fun chooseModel() {
        scope.launch {
            // The dialog lists labels in the same order as options, so the tapped index `which`
            // selects the matching ModelOption.
            val options = app.hermes.models()
            AlertDialog.Builder(this@HermesActivity)
                .setItems(options.map { it.label }.toTypedArray()) { _, which -> applyModel(options[which]) }
                .show()
        }
    }

    private fun showApproval(run: HermesRun) {
        val approval = run.approval ?: return
        // lateinit lets the button lambdas refer to the dialog before create() returns; they run
        // only after it has been assigned.
        lateinit var dialog: AlertDialog
        dialog = AlertDialog.Builder(this)
            .setMessage(approval.prompt)
            .setPositiveButton("Approve") { _, _ -> answerApproval(run, approval, dialog, true) }
            .setNegativeButton("Deny") { _, _ -> answerApproval(run, approval, dialog, false) }
            .create()
        // Recorded so that a later render can dismiss this dialog once the run moves on to another
        // approval or run.
        lastApproval = Pair(run.runId, approval.id)
        approvalDialog = dialog
        dialog.show()
    }

    private fun showResult(run: HermesRun) {
        AlertDialog.Builder(this)
            .setMessage(run.result)
            .setPositiveButton("Close", null)
            .show()
    }

    private fun saveSettings() {
        // A limit that is blank or not a number becomes 0, which the limit field describes as
        // unlimited. For example, " 12 " saves as 12 and "abc" as 0.
        val limit = limitField?.text?.toString()?.trim()?.toIntOrNull() ?: 0
        try {
            // Device fields start from the stored config, so a setting not shown on this screen
            // (such as the device token) keeps its current value.
            app.store.update { config ->
                config.copy(
                    connection = config.connection.copy(
                        name = nameField?.text?.toString()?.trim() ?: agentName
                    ),
                    device = config.device.copy(
                        accessEnabled = accessSwitch.isChecked,
                        relayTexts = relaySwitch?.isChecked == true,
                        dailyTextLimit = limit,
                        phoneNumber = phoneField?.text?.toString()?.trim().orEmpty(),
                        speakAnnouncements = speakSwitch?.isChecked == true,
                        showMessages = showMessagesSwitch?.isChecked == true,
                        changeVolume = volumeSwitch?.isChecked == true,
                        saveRecipients = saveRecipientsSwitch?.isChecked == true,
                        openApps = openAppsSwitch?.isChecked == true
                    )
                )
            }
            // The device API follows the saved access setting.
            hermes.DeviceApiServer.sync(app)
            // The screen closes only after both the save and the sync succeed. A SettingsSaveError
            // leaves it open with the typed values.
            finish()
        } catch (e: SettingsSaveError) {
            toast(e.message ?: "")
        }
    }

    fun renderTasks(state: HermesRunState) {
        if (managedByHost()) {
            // With a host in charge, the task area is always rebuilt as a single button that
            // closes the screen, and renderedState is left unchanged.
            tasks.removeAllViews()
            tasks.addView(screenBuilder.button("Chats") { finish() })
            return
        }
        // The timestamp and full result are left out so that they alone do not trigger a redraw.
        val displayed = state.copy(
            run = state.run?.copy(updatedAt = -1L, result = "")
        )
        // For example, a poll that changes only updatedAt yields an equal snapshot, so nothing is
        // redrawn. A change of status, message or approval redraws.
        if (displayed == renderedState) return
        renderedState = displayed
        tasks.removeAllViews()
        val cue = state.message
        val run = state.run
        if (run == null) {
            if (cue.isNotBlank()) tasks.addView(screenBuilder.hint(cue).apply {
                setPadding(screenBuilder.dp(4), screenBuilder.dp(12), screenBuilder.dp(4), DEFAULT_INT)
            })
            return
        }
        tasks.addView(screenBuilder.section("Current task"))
        // True while Hermes is working on a request. Every action button below is disabled then,
        // so a second action cannot start.
        val answered = state.working
        val card = screenBuilder.card()
        val waiting = run.status == "waiting_for_approval"
        if (waiting) card.background = screenBuilder.rounded(R.color.accent)
        val textColor = if (waiting) R.color.on_accent else R.color.text
        val titleColor = if (waiting) R.color.on_accent else R.color.accent
        // Statuses other than waiting show with underscores as spaces, so "submission_unknown"
        // reads "submission unknown".
        val title = if (waiting) "Waiting for you" else run.status.replace('_', ' ')
        card.addView(screenBuilder.caption(title, titleColor))
        // While waiting, a non-blank approval prompt is the heading. Otherwise the heading is the
        // run's title built with the agent's display name.
        val prompt = run.approval?.prompt?.takeIf { waiting && it.isNotBlank() } ?: run.title(app.store.current().connection.displayName())
        card.addView(screenBuilder.heading(prompt, 19f, 600).apply {
            setTextColor(getColor(textColor))
            setPadding(DEFAULT_INT, screenBuilder.dp(4), DEFAULT_INT, DEFAULT_INT)
        })
        if (run.detail.isNotBlank()) card.addView(screenBuilder.text(run.detail, 14f).apply {
            // Outside an approval, the detail text uses the error color.
            setTextColor(getColor(if (waiting) textColor else R.color.error))
            setPadding(DEFAULT_INT, screenBuilder.dp(6), DEFAULT_INT, DEFAULT_INT)
        })
        if (cue.isNotBlank()) card.addView(screenBuilder.message(cue, 14f, waiting.not()).apply {
            if (waiting) setTextColor(getColor(textColor))
            setPadding(DEFAULT_INT, screenBuilder.dp(6), DEFAULT_INT, DEFAULT_INT)
        })
        // Joins run age and model, skipping blanks. With no model it shows only the age, and with
        // neither the label is left out.
        val age = listOf(run.age, run.model).filter(String::isNotBlank).joinToString(" · ")
        if (age.isNotBlank()) card.addView(screenBuilder.label(age, if (waiting) R.color.on_accent else R.color.text_secondary, 11f, 500).apply {
            setPadding(0, screenBuilder.dp(8), 0, 0)
        })
        tasks.addView(card)
        val awaitingApproval = run.status == "waiting_for_approval"
        if (awaitingApproval) {
            tasks.addView(screenBuilder.button("Review request", true) { showApproval(run) }.apply { isEnabled = !answered })
        }
        if (run.status == "submission_unknown") {
            tasks.addView(
                screenBuilder.button("Check submission") { app.hermes.checkSubmission() }.apply {
                    // Checking needs both an idle state and a run that reports itself as
                    // checkable.
                    isEnabled = !answered && run.checkable
                }
            )
        }
        // A run without a run id has no server run yet, so refreshing and stopping are not offered
        // for it.
        val live = run.runId.isNotBlank()
        if (live) tasks.addView(screenBuilder.button("Refresh status") { app.hermes.refresh() }.apply {
            isEnabled = !answered
        })
        // When the run no longer waits for approval, any open approval dialog is closed.
        if (!awaitingApproval) approvalDialog?.dismiss()
        if (run.isRunning() && live) tasks.addView(
            screenBuilder.button("Stop task") { app.hermes.stop() }.apply {
                // Stopping is refused while working, when the run is not stoppable, or when a stop
                // is already in progress.
                isEnabled = !answered && run.stoppable && run.status != "stopping"
            }
        )
        if (run.isDone() && run.result.isNotBlank()) tasks.addView(
            screenBuilder.row("Read result", run.result.take(100), null) { showResult(run) })
        val hermes = app.hermes
        val runState = hermes.state
        // Archiving is offered only when there is a run and nothing is busy, working or still
        // submitting. These values are read live from `app.hermes`, not from `state`.
        if (runState.value.run != null && !hermes.busy.get() && !runState.value.working &&
            runState.value.run?.status != "submitting"
        ) tasks.addView(screenBuilder.button("Archive task record") { app.hermes.archive() })
        // Closes the open dialog when the current run or approval differs from the one last shown.
        // A run with no approval compares as an empty id, which also dismisses it.
        lastApproval?.let {
            if (it != Pair(run.runId, run.approval?.id.orEmpty())) approvalDialog?.dismiss()
        }
    }

    fun deviceStatus(): String {
        val config = app.store.current()
        // Registering a null receiver for the battery action returns the last sticky battery
        // broadcast without subscribing to anything.
        val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // A missing battery intent or a "plugged" value of 0 both count as on battery.
        val pluggedIn = (battery?.getIntExtra("plugged", 0) ?: 0) != 0
        val lastContact = app.deviceState.lastContactAt
        // With access off, the socket is not checked. With access on, a missing or closed socket
        // reads as unavailable.
        val api = if (!config.device.accessEnabled) {
            "Device access is off"
        } else {
            val socket = app.deviceState.serverSocket
            if (socket != null && !socket.isClosed) "Device API is listening" else "Device API is unavailable"
        }
        // A last-contact time of 0 means no contact has been recorded, so it shows "not this
        // session" instead of a time.
        val contacted = "Last contacted: " +
            (if (lastContact == 0L) "not this session" else DateUtils.getRelativeTimeSpanString(lastContact))
        val sentToday = app.deviceState.textLog.today().count()
        val limit = config.device.dailyTextLimit
        // For example, 3 texts with limit 10 gives "Texts today: 3 / 10". Limit 0 gives "Texts
        // today: 3 · unlimited".
        val texts = "Texts today: $sentToday" + (if (limit > 0) " / $limit" else " · unlimited")
        val radios = if (pluggedIn) {
            "Plugged in · radios stay available"
        } else {
            val power = config.power
            // Radios are said to sleep only on battery, with keepRadiosOn off and a non-zero
            // sleepMinutes; every other case says they stay available.
            if (!power.keepRadiosOn && power.sleepMinutes != 0) {
                "Battery · radios sleep after ${power.sleepMinutes} min idle"
            } else {
                "Battery · radios stay available"
            }
        }
        val relay = if (config.device.relayTexts) app.textRelay.status else "Text relay is off"
        // Always five lines in a fixed order: API, last contact, texts, radios, relay.
        return listOf(api, contacted, texts, radios, relay).joinToString("\n")
    }

}
