/*
 * Shows a settings hub and several sub-pages inside one activity, rebuilding the whole content
 * view each time navigate switches pages. Each page reads a fresh ChatConfig from app.store and
 * either saves at once (switches, choice dialogs) or on an explicit Save button (text fields). All
 * writes go through saveSettings, which returns false when the store rejects the change so the
 * caller can undo its UI. The field unsavedCheck is reset on every navigation and set only by
 * pages with text fields, and back() consults it before leaving. The companion helpers trim and
 * validate text fields and hold no activity state.
 */
package dev.dalsavik

import actions.Screen
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import app.actions.SettingsRowAction
import app.chat.ChatConfig
import chat.SettingsSaveError
import system.PowerStateDispatcher
import app.ui.BaseActivity
import app.ui.createButton
import app.ui.createSettingRow
import app.chat.copy
import dev.dalsavik.update.UpdateActivity
import dev.dalsavik.workspace.HubSettingsActivity
import dev.dalsavik.workspace.WorkspaceActivity
import java.net.URI

/**
 * Single-activity settings UI: the current page lives in screen, and every page change replaces
 * the content view rather than starting a new activity, except rows that open other activities.
 */
class SettingsActivity : BaseActivity() {
    /**
     * Page currently displayed; showSaved and back() read it, so it must be assigned before the
     * page is built.
     */
    var screen = Screen.INDEX
    /**
     * Returns true when the visible form differs from what was stored when the page was built;
     * pages without text fields leave it returning false.
     */
    var unsavedCheck: () -> Boolean = { false }
    /**
     * Scrolling container of the current page; reassigned on every navigate, so helpers like
     * addTextField always append to the newest page.
     */
    lateinit var body: LinearLayout
    val app: App get() = application as App
    /**
     * Saved state is not consulted: a recreated activity starts again at the index page.
     */
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); navigate(Screen.INDEX) }

    /**
     * The hardware back gesture goes through the same unsaved-changes check as the on-screen back
     * control.
     */
    @Suppress("DEPRECATION") override fun onBackPressed() { back() }
    /**
     * Order of checks: unsaved edits first (asks before discarding, and Discard returns to the
     * index), then the index page finishes the activity, and any other page returns to the index.
     */
    fun back() {
        if (unsavedCheck()) presentDialog(AlertDialog.Builder(this).setTitle("Discard unsaved changes?").setPositiveButton("Discard") { _, _ -> navigate(Screen.INDEX) }.setNegativeButton("Keep editing", null))
        else if (screen == Screen.INDEX) finish() else navigate(Screen.INDEX)
    }
    // Credential screens, and every screen on a managed device, are kept out of screenshots and recents
    fun navigate(target: Screen) { screen = target; unsavedCheck = { false }; wheelSlider = null; if (!app.workQueue.host.isManaged && target != Screen.CONNECTION && target != Screen.SPEECH) window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) else window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // The page's own back control is wired to back(), so it behaves exactly like the system
        // back.
        val ui = screenBuilder.createPage(target.title, this::back)
        // setContentView discards the previous page's views, and with them any listeners or fields
        // the old unsavedCheck referred to.
        body = ui.body; setContentView(ui.view); setWheelScrollTarget(ui.scroller)
        when (target) {
            Screen.INDEX -> {
                // When the last store load failed, its message and a retry button are placed above
                // the grid.
                app.store.lastError()?.let { message ->
                    body.addView(screenBuilder.createBodyText(message, 15f).apply {
                        setTextColor(getColor(R.color.error))
                        setPadding(screenBuilder.dp(4), 0, screenBuilder.dp(4), screenBuilder.dp(10))
                    })
                    // Reloads the store; the index is rebuilt only if the reload cleared lastError,
                    // otherwise the error shows as a toast.
                    body.addView(screenBuilder.createButton("Retry loading settings", true, onClick = SettingsRowAction(this, 22)))
                }
                // Rows that open separate activities leave this activity on the index; the others
                // only swap pages.
                body.addView(screenBuilder.createGrid(listOf(
                    screenBuilder.createSettingRow("Quick controls", R.drawable.ic_quick_controls, "Brightness, volume and quiet mode") { startActivity(Intent(this, QuickControlsActivity::class.java)) },
                    screenBuilder.createSettingRow("Display & controls", R.drawable.ic_display, "Text size, screen timeout and button guide") { navigate(Screen.DISPLAY) },
                    screenBuilder.createSettingRow("Sound", R.drawable.ic_sound, "Spoken replies and listening sounds") { navigate(Screen.SOUNDS) },
                    screenBuilder.createSettingRow("Connectivity & power", R.drawable.ic_wifi, "Wi-Fi, cellular and reachability") { navigate(Screen.POWER) },
                    screenBuilder.createSettingRow("Hermes", R.drawable.ic_hermes, "Connection, tasks and device access") { startActivity(Intent(this, dev.dalsavik.hermes.HermesActivity::class.java)) },
                    screenBuilder.createSettingRow("Connections", R.drawable.ic_host, if (app.workQueue.host.isManaged) "Managed by your workspace host" else "Hermes address and credentials") { navigate(Screen.CONNECTION) },
                    screenBuilder.createSettingRow("Speech services", R.drawable.ic_mic, "Transcription, voice and credentials") { navigate(Screen.SPEECH) },
                    screenBuilder.createSettingRow("Host & devices", R.drawable.ic_host, "Shared workspace and recovery permissions") { startActivity(Intent(this, HubSettingsActivity::class.java)) },
                    screenBuilder.createSettingRow("System", R.drawable.ic_system, "Battery, app updates and power") { navigate(Screen.SYSTEM) }
                ), 100))
            }
            Screen.DISPLAY -> {
                val config = app.store.chatConfig()
                // Maps the stored 1–255 brightness to a 1–100% label using integer division: 255 →
                // 1 + 254*99/254 = 100%, 128 → 1 + 12573/254 = 1 + 49 = 50%, and 1 → 1%. Values
                // outside the range are clamped first.
                body.addView(screenBuilder.createListItem("Brightness", "${1 + ((config.power.brightness.coerceIn(1, 255) - 1) * 99 / 254)}%", R.drawable.ic_brightness) { showBrightnessDialog() })
                body.addView(screenBuilder.createListItem("Text size", "${config.textSize} sp", R.drawable.ic_text_size, SettingsRowAction(this, 15)))
                body.addView(screenBuilder.createListItem("Screen timeout", "${config.power.screenTimeoutSec} seconds", R.drawable.ic_timeout, SettingsRowAction(this, 16)))
                body.addView(screenBuilder.createSectionHeader("Side button"))
                // Static help text only; these rows have no actions.
                body.addView(addHintRows("Hold" to "Talk. Release to send.", "Hold + keyboard" to "Dictate into your draft.", "Tap" to "Stop an answer, or sleep. A tap that wakes the screen only wakes it.", "Double-tap" to "Start a new chat."))
                body.addView(screenBuilder.createSectionHeader("Scroll wheel"))
                body.addView(addHintRows("Turn" to "Scroll the page.", "While speaking" to "Change speech volume.", "Slider selected" to "Adjust it in Quick controls."))
                body.addView(screenBuilder.createListItem("Android accessibility", "System font, magnification and accessibility services", R.drawable.ic_settings) { startSystemSettings(Settings.ACTION_ACCESSIBILITY_SETTINGS) })
            }
            Screen.SOUNDS -> {
                val stored = app.store.chatConfig()
                // Each switch saves as soon as it is toggled; `it` is the new switch state, and
                // the Boolean from saveSettings tells addSwitch whether the change stuck.
                addSwitch("Quiet mode", stored.quietMode) { saveSettings { config -> config.copy(quietMode = it) } }
                body.addView(screenBuilder.createCaption("Quiet mode silences spoken replies and listening sounds without changing your sound preferences."))
                addSwitch("Speak replies", stored.speech.enabled) { saveSettings { config -> config.copy(speech = config.speech.copy(enabled = it)) } }
                addSwitch("Listening sounds", stored.listeningSounds) { saveSettings { config -> config.copy(listeningSounds = it) } }
                // Volume is changed in a dialog, not stored from this row directly.
                body.addView(screenBuilder.createListItem("Speech volume", "Adjust with the slider or scroll wheel", R.drawable.ic_sound) { showVolumeDialog() })
            }
            Screen.POWER -> {
                val config = app.store.chatConfig()
                // Connectivity status is sampled once when the page is built and is not updated
                // while it stays open.
                body.addView(screenBuilder.createListItem("Wi-Fi", if (app.radio.isOnline()) "A network is available" else "No network connection", if (app.radio.isOnline()) R.drawable.ic_wifi else R.drawable.ic_offline) { startSystemSettings(Settings.ACTION_WIFI_SETTINGS) })
                val power = config.power
                // Shown as on when stayReachable is set or when the idle delay is zero or
                // negative, e.g. stayReachable = false with wifiIdleMinutes = 0 displays on.
                addSwitch("Stay reachable on battery", power.stayReachable || power.wifiIdleMinutes <= 0) {
                    saveSettings(applyPower = true) { current -> current.copy(power = current.power.copy(stayReachable = it))
                    } }
                body.addView(screenBuilder.createCaption("Keeps the radios available for ${config.server.describe()} and incoming texts. Uses more battery. On external power, radios stay available automatically."))
                // Example: wifiIdleMinutes = 5 shows "5 minutes in pocket mode"; 0 shows "Never
                // sleeps".
                body.addView(screenBuilder.createListItem("Radio sleep delay", if (power.wifiIdleMinutes > 0) "${power.wifiIdleMinutes} minutes in pocket mode" else "Never sleeps", R.drawable.ic_radio_sleep) {
                    showChoiceDialog("Stay available, then sleep", arrayOf("Never sleep", "3 minutes", "5 minutes", "Thermostat mode / 10 minutes")) { which ->
                        val minutes = intArrayOf(0, 3, 5, 10)[which]
                    // applyPower pushes the saved config to PowerStateDispatcher so the new delay
                    // takes effect without leaving the page.
                    saveSettings(applyPower = true) { current -> current.copy(power = current.power.copy(wifiIdleMinutes = minutes))
                    }
                    // The page is built again, so the row (and the reachable switch) show the saved delay.
                    .let { saved -> if (saved) navigate(Screen.POWER) }
                }
                })
                addSwitch("Use cellular data", power.cellular) {
                    // refreshRadio also schedules radio.refresh() on the radio's executor once the
                    // cellular choice is stored.
                    saveSettings(applyPower = true, refreshRadio = true) { current -> current.copy(power = current.power.copy(cellular = it))
                    } }
                body.addView(screenBuilder.createCaption("Requires a SIM. In pocket mode the modem sleeps with Wi-Fi; texts may wait until the device wakes."))
            }
            Screen.CONNECTION -> {
                // A managed device shows only links to the host. The early return leaves
                // unsavedCheck at false, so back never prompts here.
                if (app.workQueue.host.isManaged) {
                    body.addView(screenBuilder.createCaption("Your workspace host manages the Hermes connection and model. Change them on the host; this R1 uses its paired device access."))
                    body.addView(screenBuilder.createButton("Host & devices", true) { startActivity(Intent(this, HubSettingsActivity::class.java)) })
                    body.addView(screenBuilder.createButton("Saved prompts") { startActivity(Intent(this, WorkspaceActivity::class.java).putExtra("dev.dalsavik.workspace.PROMPTS", true)) })
                    return
                }
                val server = app.store.chatConfig().server
                body.addView(screenBuilder.createCaption("Your R1 sends conversations to this Hermes server."))
                val url = addTextField("Hermes server URL", server.url, url = true)
                val key = addTextField("Hermes API key", server.key, password = true)
                val hermesModel = addTextField("Model", server.model)
                // Compares against the server values captured when the page was built. Because
                // readText trims, added leading or trailing spaces alone do not count as a change.
                unsavedCheck = { readText(url) != server.url || readText(key) != server.key || readText(hermesModel) != server.model }
                body.addView(screenBuilder.createButton("Save connection", true) {
                    // A bad URL stops the save and shows its error on the URL field; nothing is
                    // written.
                    if (!isValidUrl(url)) return@createButton
                    val updatedServer = server.copy(url = readText(url), key = readText(key), model = readText(hermesModel))
                    // Rebuilding the page after a successful save recaptures server, so
                    // unsavedCheck compares against the new values.
                    if (saveSettings { it.copy(connection = updatedServer) }) { showToast("Connection saved"); navigate(Screen.CONNECTION) }
                })
            }
            Screen.SPEECH -> {
                val config = app.store.chatConfig()
                body.addView(screenBuilder.createCaption("Credentials stay on this device. Online dictation sends audio to the configured transcription service."))
                // All fields on this page are saved together by the button below; the switch has
                // no listener, so toggling it writes nothing until Save.
                val speechKey = addTextField("OpenAI speech API key", config.speechKey, password = true)
                body.addView(screenBuilder.createSectionHeader("Transcription"))
                val transcription = config.transcription
                val transcriptionUrl = addTextField("Transcription URL", transcription.url, url = true)
                val transcriptionModel = addTextField("Transcription model", transcription.model)
                val showWords = screenBuilder.createSwitch("Show words as you speak", config.showWords, null)
                body.addView(showWords)
                body.addView(screenBuilder.createSectionHeader("Spoken replies"))
                val speech = config.speech
                val ttsUrl = addTextField("Speech URL", speech.server.url, url = true)
                val ttsModel = addTextField("Speech model", speech.server.model)
                val voice = addTextField("Voice", speech.voice)
                // Checks every field on the page, including the switch, against the config
                // snapshot taken when the page was built.
                unsavedCheck = { readText(speechKey) != config.speechKey || readText(transcriptionUrl) != transcription.url || readText(transcriptionModel) != transcription.model || showWords.isChecked != config.showWords || readText(ttsUrl) != speech.server.url || readText(ttsModel) != speech.server.model || readText(voice) != speech.voice }
                body.addView(screenBuilder.createButton("Save speech services", true) {
                    // Because of short-circuiting, an invalid transcription URL stops the check
                    // before the speech URL is examined, so only one field error is shown at a
                    // time.
                    if (!isValidUrl(transcriptionUrl) || !isValidUrl(ttsUrl)) return@createButton
                    val nextTranscription = transcription.copy(url = readText(transcriptionUrl), model = readText(transcriptionModel))
                    val nextSpeech = speech.copy(
                        server = speech.server.copy(url = readText(ttsUrl), model = readText(ttsModel)),
                        voice = readText(voice))
                    // Every value is read from the form at the moment Save is tapped, trimmed by
                    // readText.
                    if (saveSettings { it.copy(speechKey = readText(speechKey), transcription = nextTranscription, speech = nextSpeech, showWords = showWords.isChecked) }) { showToast("Services saved"); navigate(Screen.SPEECH) }
                })
            }
            Screen.SYSTEM -> {
                // The version label is read once when the page is built.
                body.addView(screenBuilder.createListItem("App updates", "robotOS ${app.updates.version()}", R.drawable.ic_updates) { startActivity(Intent(this, UpdateActivity::class.java)) })
                // The battery summary is computed when the row is tapped, not when the page is
                // built.
                body.addView(screenBuilder.createListItem("Battery record", "Measured screen-off intervals", R.drawable.ic_battery) { presentDialog(AlertDialog.Builder(this).setTitle("Battery record").setMessage(app.battery.summary()).setPositiveButton("Close", null)) })
                body.addView(screenBuilder.createListItem("Android settings", "Advanced system controls", R.drawable.ic_settings) { startSystemSettings(Settings.ACTION_SETTINGS) })
                body.addView(screenBuilder.createSectionHeader("Power"))
                body.addView(screenBuilder.createButton("Sleep now", onClick = SettingsRowAction(this, 10)))
                // Restart and power off are destructive, so each first asks for confirmation and
                // only then calls app.power.
                body.addView(screenBuilder.createRow(
                    screenBuilder.createButton("Restart", destructive = true) { showConfirmDialog("Restart?", "Restart") { app.power.reboot() } },
                    screenBuilder.createButton("Power off", destructive = true) { showConfirmDialog("Power off?", "Power off") { app.power.powerOff() } }
                ))
            }
        }
    }
    /** After a display dialog saved a change: rebuilds the current page, which shows the saved value. */
    override fun showSaved() { navigate(screen) }
    /**
     * Any failure to launch the system screen, such as no activity handling the action, becomes a
     * toast instead of a crash.
     */
    fun startSystemSettings(action: String) { try { startActivity(Intent(action)) } catch (e: Throwable) { showToast("This Android screen is unavailable") } }
    // The switch is flipped back when the change could not be saved
    fun addSwitch(title: String, checked: Boolean, action: (Boolean) -> Boolean) { var reverting = false; val row = screenBuilder.createSwitch(title, checked, null); row.setOnCheckedChangeListener { _, value -> if (!reverting && !action(value)) { reverting = true; row.isChecked = !value; reverting = false } }; body.addView(row) }
    /**
     * Applies the transform through app.store.save and uses the config it returns. Power dispatch
     * and the radio refresh run only after a successful save. Only SettingsSaveError is caught: it
     * becomes a toast and a false result, and any other exception propagates to the caller.
     */
    fun saveSettings(applyPower: Boolean = false, refreshRadio: Boolean = false, apply: (ChatConfig) -> ChatConfig): Boolean = try { val saved = app.store.save(apply); if (applyPower) PowerStateDispatcher.dispatchPowerState(saved); if (refreshRadio) { val radio = app.radio; radio.executor.execute { radio.refresh() } }; true } catch (error: SettingsSaveError) { showToast(error.message ?: "Settings could not be saved"); false }
    /**
     * onPick receives the position of the tapped item in items; Cancel dismisses the dialog
     * without calling it.
     */
    fun showChoiceDialog(title: String, items: Array<String>, onPick: (Int) -> Unit) {
        val builder = AlertDialog.Builder(this).setTitle(title).setItems(items) { _, which -> onPick(which) }.setNegativeButton("Cancel", null)
        presentDialog(builder)
    }
    /**
     * onConfirm runs only from the positive button; Cancel or dismissing the dialog does nothing.
     */
    fun showConfirmDialog(title: String, confirmLabel: String, onConfirm: () -> Unit) {
        val builder = AlertDialog.Builder(this).setTitle(title).setPositiveButton(confirmLabel) { _, _ -> onConfirm() }.setNegativeButton("Cancel", null)
        presentDialog(builder)
    }
    /**
     * Builds a detached column that the caller adds to the page. The first label gets no top
     * padding, and each later label gets 12dp to separate it from the previous hint.
     */
    fun addHintRows(vararg rows: Pair<String, String>): LinearLayout {
        val layout = screenBuilder.createColumn()
        rows.forEachIndexed { index, (label, text) ->
            val labelView = screenBuilder.createStyledText(label, R.color.accent, 12f, 800)
            labelView.setPadding(0, if (index == 0) 0 else screenBuilder.dp(12), 0, screenBuilder.dp(3))
            layout.addView(labelView)
            layout.addView(screenBuilder.createBodyText(text, 16f))
        }
        return layout
    }
    /**
     * Adds a label and an input to body in that order and returns the input so the page can read
     * it later. Password takes precedence over url; only plain fields get the no-suggestions flag.
     */
    fun addTextField(label: String, value: String, password: Boolean = false, url: Boolean = false): EditText {
        val labelView = screenBuilder.createLabel(label).apply { setPadding(screenBuilder.dp(4), screenBuilder.dp(14), 0, screenBuilder.dp(8)) }
        body.addView(labelView)
        val field = screenBuilder.createTextField(android.text.InputType.TYPE_CLASS_TEXT or (if (password) android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD else if (url) android.text.InputType.TYPE_TEXT_VARIATION_URI else android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS), label, value)
        body.addView(field)
        return field
    }
    /**
     * Stateless helpers that depend only on the EditText they are given.
     */
    companion object {
        /** Read by the Java settings row actions before each step; carries no state. */
        const val DEFAULT_VALUE = 0
        /**
         * Whitespace is trimmed, so "  abc " reads as "abc" both in unsavedCheck comparisons and
         * in saved values.
         */
        fun readText(editText: EditText) = editText.text.toString().trim()
        // Uses the field's text when it differs from current, otherwise the fallback
        fun textOrFallback(editText: EditText, current: String, fallback: String) = readText(editText).takeIf { it != current } ?: fallback
        /**
         * Accepts only http or https with a non-blank host and no user-info part. An empty field
         * fails because it has no scheme, and a URL that names a user before its host fails on
         * user info. Parse errors and rejections both set the same field error and return false.
         */
        fun isValidUrl(editText: EditText): Boolean = try { val uri = URI(readText(editText)); if (uri.scheme !in listOf("http", "https") || uri.host.isNullOrBlank() || uri.userInfo != null) { throw IllegalArgumentException() }; true } catch (e: Throwable) { editText.error = "Enter an http or https server URL"; false }
    }
}
