/*
 * Builds a page of sliders, switches and navigation rows once, and refresh, run on every resume,
 * rereads their values from the config, AudioManager and the herdr connection. A brightness write
 * waiting on handler as brightnessTask is run at once by flushBrightness, which onPause calls.
 * updateConfig saves changes through the app store and can dispatch the saved power state; a
 * refused save shows a toast.
 */
package dev.dalsavik

import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import app.actions.BrightnessListener
import app.actions.ClickHandler
import app.actions.ClickAction
import app.actions.DispatchAction
import app.actions.ExecutorTask
import app.actions.NavigationAction
import app.actions.SeekBarListener
import app.actions.SpeakAlertsToggle
import app.actions.BrightnessUpdate
import app.actions.VolumeListener
import app.chat.ChatConfig
import app.chat.copy
import kotlin.jvm.internal.Ref
import app.ui.BaseActivity
import app.ui.createButton
import audio.AudioRouteCheck
import chat.SettingsSaveError
import system.PowerStateDispatcher

/**
 * Quick controls: screen brightness (previewed on this window while dragging and stored 180 ms
 * after the slider stops), speech volume, quiet mode, spoken herdr alerts, live talk, Wi-Fi, Tailscale,
 * settings, and locking the screen.
 */
class QuickControlsActivity : BaseActivity() {
    /** The brightness (1..255) the delayed [brightnessTask] stores. */
    @JvmField
    var brightness = 128

    /**
     * Main-looper handler; refresh and flushBrightness ask it whether brightnessTask is still
     * waiting, so the task has to be posted here for those checks to see it.
     */
    @JvmField
    val handler = Handler(Looper.getMainLooper())

    @JvmField
    val brightnessTask = ExecutorTask(0, this)

    private lateinit var body: LinearLayout
    private var brightnessBar: SeekBar? = null
    private var volumeBar: SeekBar? = null
    private var quietSwitch: Switch? = null
    private var alertsSwitch: Switch? = null
    private var liveSwitch: Switch? = null

    fun getApp(): App = application as App

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val page = screenBuilder.createPage("Quick controls") { finish() }
        body = page.body
        setWheelScrollTarget(page.scroll)
        setContentView(page.root)
        build()
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onPause() {
        // Called before super.onPause so a brightness still waiting on handler is stored while the
        // page leaves the foreground.
        flushBrightness()
        super.onPause()
    }

    /**
     * Adds the label and then the bar, so the label sits above it, and returns the label for the
     * slider's change listener.
     */
    private fun sliderRow(title: String, bar: SeekBar): TextView {
        val label = screenBuilder.createStyledText(title, R.color.accent, 12f, 800)
        label.setPadding(screenBuilder.dp(4), screenBuilder.dp(14), 0, screenBuilder.dp(6))
        body.addView(label)
        body.addView(bar)
        return label
    }

    private fun build() {
        val audio = getSystemService(AudioManager::class.java)!!
        val power = getApp().store.current().power
        // Progress 0..99 plus one gives the 1..100 shown in the label.
        val brightnessBar = SeekBar(this).apply { max = 99 }
        val brightnessLabel = sliderRow("Brightness", brightnessBar)
        // Maps stored brightness 1..255 onto 0..99 with integer division: 1 gives 0, 255 gives 99,
        // 128 gives 127 * 99 / 254 = 49; values outside 1..255 are clamped first.
        brightnessBar.progress = (power.brightness.coerceIn(1, 255) - 1) * 99 / 254
        brightnessBar.setOnSeekBarChangeListener(
            SeekBarListener(Ref.BooleanRef(), brightnessLabel, { v: Any? -> "Brightness ${(v as Int) + 1}%" },
                BrightnessListener(this, 0), BrightnessListener(this, 1))
        )
        // Focus hands wheel input to this slider; losing focus leaves wheelSlider as it was.
        brightnessBar.setOnFocusChangeListener { _, focused -> wheelSlider = if (focused) brightnessBar else wheelSlider }
        this.brightnessBar = brightnessBar

        // The range is the music stream's own volume steps, so progress is the volume index and
        // refresh can set it directly.
        val volumeBar = SeekBar(this).apply { max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) }
        val volumeLabel = sliderRow("Speech volume", volumeBar)
        volumeBar.setOnSeekBarChangeListener(
            SeekBarListener(Ref.BooleanRef(), volumeLabel, { v: Any? -> "Speech volume $v" },
                VolumeListener(audio, 0), VolumeListener(audio, 1))
        )
        volumeBar.setOnFocusChangeListener { _, focused -> wheelSlider = if (focused) volumeBar else wheelSlider }
        this.volumeBar = volumeBar

        val quiet = screenBuilder.createSwitch("Quiet mode", false, null)
        quiet.setOnClickListener { DispatchAction(5, getApp().store.current(), this).invoke() }
        body.addView(quiet)
        quietSwitch = quiet

        val alerts = screenBuilder.createSwitch("Speak herdr alerts", false, null)
        // Alerts are spoken only with a speech voice set up (spoken replies on, a speech service and its key).
        alerts.setOnClickListener { val config = getApp().store.current(); SpeakAlertsToggle(0, this, config.speech.available && !config.needsSpeechKey()).invoke() }
        body.addView(alerts)
        alertsSwitch = alerts

        val live = screenBuilder.createSwitch("Live talk", false, null)
        // On: the talk button talks live without a headset too; off: only with one (ClickHandler 1).
        live.setOnClickListener { ClickHandler(1, this, if (live.isChecked) true else null).onClick(it) }
        body.addView(live)
        liveSwitch = live

        body.addView(screenBuilder.createListItem("Wi-Fi", "Networks and connection", R.drawable.ic_wifi, NavigationAction(this, 1)))
        body.addView(screenBuilder.createListItem("Tailscale", "Open the Tailscale app", R.drawable.ic_tailscale, NavigationAction(this, 4)))
        body.addView(screenBuilder.createListItem("Settings", "All settings", R.drawable.ic_settings, NavigationAction(this, 2)))
        // The herd of coding agents: its settings, pairing and the herd screen (NavigationAction 3).
        body.addView(screenBuilder.createListItem("Herd", "Coding agents on your computers", R.drawable.ic_host, NavigationAction(this, 3)))
        // The empty click lambda is replaced by ClickAction on the next line, since a view keeps
        // one click listener.
        val lock = screenBuilder.createButton("Lock screen", true) {}
        lock.setOnClickListener(ClickAction(0, this))
        body.addView(lock)
    }

    /** Shows the stored values again. */
    fun refresh() {
        val config = getApp().store.current()
        val audio = getSystemService(AudioManager::class.java)!!
        volumeBar?.progress = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        // While a brightness write is still waiting, the slider keeps the dragged value instead of
        // jumping back to the stored one.
        brightnessBar?.let { bar ->
            if (!handler.hasCallbacks(brightnessTask)) bar.progress = (config.power.brightness.coerceIn(1, 255) - 1) * 99 / 254
        }
        quietSwitch?.isChecked = config.quietMode
        // Checked only when the override is exactly true; null and false both show off.
        liveSwitch?.isChecked = AudioRouteCheck.getOverride() == true
        refreshControls()
    }

    /** Shows the spoken-alerts switch again. */
    fun refreshControls() {
        // Any exception from the herdr connection shows the switch off instead of failing the
        // page.
        alertsSwitch?.isChecked = runCatching { getApp().herdrConnection.isSpeakAlerts() }.getOrDefault(false)
    }

    /** Stores a brightness still waiting in [handler] right away. */
    fun flushBrightness() {
        // Removing the callback before running it keeps the same write from happening twice; with
        // nothing waiting, nothing is stored.
        if (handler.hasCallbacks(brightnessTask)) {
            handler.removeCallbacks(brightnessTask)
            brightnessTask.run()
        }
    }

    /** Stores [value] (1..255) as the screen brightness and applies it through root. */
    fun applyBrightness(value: Int) {
        // Clamps first, so 0 is stored as 1 and 300 as 255; true makes updateConfig dispatch the
        // power state afterwards.
        updateConfig(BrightnessUpdate(value.coerceIn(1, 255), 0), true)
    }

    /** Saves a change of the config; false (with a toast) when the store refused it. */
    @Suppress("UNCHECKED_CAST")
    fun updateConfig(change: Function1<*, *>, applyPower: Boolean): Boolean = try {
        // change must map a ChatConfig to a ChatConfig; the config the store returns, not the
        // change, is what is dispatched.
        val saved = getApp().store.save(change as (ChatConfig) -> ChatConfig)
        if (applyPower) PowerStateDispatcher.dispatchPowerState(saved)
        true
    } catch (error: SettingsSaveError) {
        showToast(error.message ?: "Settings could not be saved")
        false
    }

    fun showMessage(text: String) {
        showToast(text)
    }

    companion object {
        const val DEFAULT_CODE = 0
        const val COMPANION = 0
    }
}
