package app.relay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.BatteryManager
import app.chat.AppLog
import app.chat.IdentityStore
import app.crypto.AgentCompanion
import app.speech.ChatViewModel
import app.sse.SseClient
import app.storage.BatteryMonitor
import realtime.TtsRequestBuilder
import dev.dalsavik.App
import dev.dalsavik.R
import dev.dalsavik.herdr.ui.HerdActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import kotlin.coroutines.cancellation.CancellationException

/** Process-wide herdr connection: one manager, one SSE stream, and the
 *  attention-notification post so a bell fires even with no screen mounted. */
class HerdrConnection(val context: Context) {
    /**
     * CONFLATED collapses repeated drainEvents() calls into one pending signal.
     */
    val eventChannel: Channel<Unit> = Channel(Channel.CONFLATED)
    private val identityStore = IdentityStore(
        JSONObject(),
        BatteryMonitor(File(context.filesDir, "herdr-identity.enc"), 4),
        AgentCompanion()
    )
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val prefs: SharedPreferences = context.getSharedPreferences("herdr", Context.MODE_PRIVATE)
    val state = AgentStore()
    val revision = MutableStateFlow(0)

    @Volatile
    var refCount = 0
        private set

    val revisionView: StateFlow<Int> = revision
    val pendingEvents = MutableSharedFlow<Notice>(extraBufferCapacity = 8, onBufferOverflow = BufferOverflow.SUSPEND)
    val eventBuffer: SharedFlow<Notice> = pendingEvents.asSharedFlow()

    @Volatile
    var suspendDepth = 0
    var atDesk = false
    var lastActive = false

    fun bumpRevision() { revision.value = revision.value + 1 }
    fun getCredentials() = identityStore.config.let { if (hasToken()) Credentials(it.optString("url"), it.optString("token")) else null }
    fun release() {
        refCount = refCount - 1
        // Other holders remain, so the stream stays open. Below zero is clamped back to 0 rather
        // than kept.
        if (refCount > 0) { return }
        refCount = 0
        streamJob?.cancel(); streamJob = null; stream?.close()
        if (hasToken()) { state.state = ConnectionState.OFFLINE; bumpRevision() }
    }
    fun getUrl(): String = identityStore.config.optString("url")
    fun getStatusLabel() = when {
        atDesk -> "Desk"
        prefs.getBoolean("connected_on_battery", false) -> "Connected"
        else -> "Pocket"
    }
    fun hasToken() = identityStore.config.optString("token").isNotBlank()
    fun isSpeakAlerts() = prefs.getBoolean("speak_alerts", false)
    var streamJob: Job? = null; private set
    @Volatile
    var stream: SseClient? = null; private set

    var lastError: String? = null

    fun unpair(message: String?) {
        // A non-null message also wipes the stored url and token, so hasToken() turns false. A
        // null message keeps the stored identity.
        if (message != null) { runCatching { identityStore.update { JSONObject() } } }
        streamJob?.cancel(); streamJob = null; stream?.close()
        state.entries.clear(); state.list.clear(); state.status = emptyList(); state.tag = emptyList(); state.detail.clear()
        state.sessions.clear(); state.selected = null; state.current = null; state.connected = false; state.sessionKey = null
        state.tag = state.build(); state.state = ConnectionState.UNPAIRED; lastError = message; bumpRevision()
        updatePowerState()
    }

    fun setConnectedOnBattery(on: Boolean) { prefs.edit().putBoolean("connected_on_battery", on).apply(); updatePowerState() }
    fun postAttentionNotification(n: Notice) {
        val app = context.applicationContext as? App ?: return
        // Nothing is posted while app.battery.isActive or without the notification permission.
        if (app.battery.isActive || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        runCatching {
            val nm = context.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannel("herdr_attention", "Agents that need you", NotificationManager.IMPORTANCE_HIGH).apply { lockscreenVisibility = Notification.VISIBILITY_SECRET })
            val pi = PendingIntent.getActivity(context, 0, Intent(context, HerdActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // The id comes from the session, so a new notice for the same session replaces its
            // earlier one.
            nm.notify(n.sessionId.hashCode(), Notification.Builder(context, "herdr_attention").setSmallIcon(R.drawable.ic_status).setContentTitle(n.state.label).setContentText(n.text).setContentIntent(pi).setVisibility(Notification.VISIBILITY_SECRET).setAutoCancel(true).build())
        }
    }

    fun updatePowerState() {
        (context.applicationContext as? App)?.radio?.setActive("herdr", prefs.getBoolean("connected_on_battery", false) && hasToken())
        // Stream only while paired and either on the charger or allowed on battery.
        val want = hasToken() && (atDesk || prefs.getBoolean("connected_on_battery", false))
        // Power broadcasts can repeat the same state, so acting only on a change keeps refCount
        // from being counted twice.
        if (want == lastActive) { return }
        lastActive = want
        // Only the first holder starts the stream; later holders just raise refCount. The matching
        // decrement is release().
        if (want) { if (refCount++ == 0) { startStream() } } else { release() }
        bumpRevision()
    }

    fun drainEvents() { eventChannel.trySend(Unit) }
    fun startStream() {
        streamJob?.cancel(); stream?.close()
        // Guards against starting after the last release() or once unpaired.
        if (hasToken() && refCount != 0) {
            streamJob = scope.launch {
                // Cancellation is rethrown so cancel() still ends the job. Any other failure is
                // only recorded in lastError and logged, and the stream is not restarted here.
                try { runStream(getCredentials()) } catch (e: CancellationException) { throw e } catch (e: Throwable) { onStreamLost(this@HerdrConnection, e.message) }
            }
        }
    }

    /**
     * Returns null and never calls done when TTS is disabled, busy, muted, or setup throws.
     */
    fun sendText(text: String, done: () -> Unit) = (context.applicationContext as? App)?.let { app ->
        app.session.config().takeIf { it.tts.enabled && !it.isBusy && !it.muted }
            ?.let { c -> runCatching { ChatViewModel(c.tts.voice, TtsRequestBuilder { app.session.config() }::call).apply { start(); speak(text); finish { done() } } }.getOrNull() }
    }

    suspend fun runStream(credentials: Credentials?) {
        if (credentials == null) { return }
        try {
            val snapshot = withContext(Dispatchers.IO) { credentials.fetchSnapshot() }
            val notices = state.apply(snapshot)
            state.state = ConnectionState.LIVE; lastError = null; bumpRevision()
            for (n in notices) {
                // While suspendDepth is above zero, notices are buffered instead of posted.
                // tryEmit never suspends, so a notice that finds the 8-slot buffer full is
                // dropped.
                if (suspendDepth > 0) { pendingEvents.tryEmit(n) } else { postAttentionNotification(n) }
                if (isSpeakAlerts()) { sendText(n.text) {} }
            }
        } catch (e: ApiError) {
            // Only 401 unpairs. Other API errors reach startStream's handler, which sets lastError
            // and leaves the pairing in place.
            if (e.status != 401) { throw e }
            unpair("This R1's access was revoked on the bridge.")
        }
    }

    companion object {
        private fun onStreamLost(r: HerdrConnection, message: String?) {
            val reason = message ?: "Can't reach the bridge"
            r.lastError = reason
            AppLog.log("herdr stream lost: $reason")
        }
    }

    init {
        // A stored token starts as OFFLINE until runStream reaches LIVE.
        if (hasToken()) { state.state = ConnectionState.OFFLINE }
        context.applicationContext.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                atDesk = intent.action == Intent.ACTION_POWER_CONNECTED
                updatePowerState()
            }
        }, IntentFilter().apply { addAction(Intent.ACTION_POWER_CONNECTED); addAction(Intent.ACTION_POWER_DISCONNECTED) }, Context.RECEIVER_NOT_EXPORTED)
        // Sticky broadcast: the current battery state, or null if none was sent yet.
        val batteryStatus = context.applicationContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        scope.launch {
            // A missing sticky intent or EXTRA_PLUGGED of 0 counts as unplugged.
            atDesk = (batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
            updatePowerState()
        }
    }
}
