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
import app.crypto.IdentityCipher
import app.speech.SpeechPlayer
import app.sse.SseClient
import app.storage.AtomicTextFile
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
     * Conflated, so several drainEvents signals sent before a receive collapse into one pending
     * signal.
     */
    val eventChannel: Channel<Unit> = Channel(Channel.CONFLATED)
    /**
     * Holds the bridge url and token: hasToken and getCredentials read its config, pair replaces
     * it, and unpair with a message empties it.
     */
    private val identityStore = IdentityStore(
        JSONObject(),
        AtomicTextFile(File(context.filesDir, "herdr-identity.enc"), 4),
        IdentityCipher()
    )
    /**
     * SupervisorJob keeps one failed child from cancelling the others; work starts on the main
     * thread and only the snapshot fetch moves to IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    @JvmField val prefs: SharedPreferences = context.getSharedPreferences("herdr", Context.MODE_PRIVATE)
    val state = AgentStore()
    /**
     * Bumped after every visible change; screens observe it through revisionView.
     */
    val revision = MutableStateFlow(0)

    /**
     * Goes up only in updatePowerState when streaming becomes wanted, down in release; startStream
     * does nothing while it is zero. Example: 0 and want turns true, so 0++ == 0 starts the stream
     * and leaves 1; want turns false, release makes 0 and closes it.
     */
    @Volatile
    var refCount = 0
        private set

    val revisionView: StateFlow<Int> = revision
    /**
     * tryEmit never suspends: with no collector the notice is not kept, and with 8 unread notices
     * already buffered it returns false without keeping it.
     */
    val pendingEvents = MutableSharedFlow<Notice>(extraBufferCapacity = 8, onBufferOverflow = BufferOverflow.SUSPEND)
    val eventBuffer: SharedFlow<Notice> = pendingEvents.asSharedFlow()

    /**
     * While above zero, new notices go to pendingEvents instead of the system notification.
     */
    @Volatile
    var suspendDepth = 0
    var atDesk = false
    /**
     * The last decided want, so updatePowerState acts only on changes; pair and reconnect clear it
     * to force a fresh decision.
     */
    var lastActive = false

    fun bumpRevision() { revision.value = revision.value + 1 }
    /**
     * Null whenever the stored token is blank, whatever url is stored.
     */
    fun getCredentials() = identityStore.config.let { if (hasToken()) Credentials(it.optString("url"), it.optString("token")) else null }
    fun release() {
        refCount = refCount - 1
        if (refCount > 0) { return }
        // Clamps to zero so an extra release cannot leave a negative count that would stop
        // startStream from running.
        refCount = 0
        streamJob?.cancel(); streamJob = null; stream?.close()
        // Only a paired connection is marked OFFLINE, so an UNPAIRED state set by unpair stays.
        if (hasToken()) { state.setConnection(ConnectionState.OFFLINE); bumpRevision() }
    }
    fun getUrl(): String = identityStore.config.optString("url")
    /**
     * Being on the charger wins over the battery setting.
     */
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

    /**
     * The setter copies the value into revokeMessage only while no token is stored, so errors
     * while paired never show as a revoke message.
     */
    var lastError: String? = null
        set(value) { field = value; revokeMessage = if (hasToken()) null else value }

    fun unpair(message: String?) {
        // The identity is erased only when a message is given; with null the pairing stays and
        // only the stream and store are reset.
        if (message != null) { runCatching { identityStore.update { JSONObject() } } }
        streamJob?.cancel(); streamJob = null; stream?.close()
        state.clear()
        // Assigned after the erase so the lastError setter already sees no token and sets
        // revokeMessage.
        state.setConnection(ConnectionState.UNPAIRED); lastError = message; bumpRevision()
        // With no token the wanted state is false, so an active stream gives up its count through
        // release.
        updatePowerState()
    }

    fun setConnectedOnBattery(on: Boolean) { prefs.edit().putBoolean("connected_on_battery", on).apply(); updatePowerState() }
    fun postAttentionNotification(n: Notice) {
        val app = context.applicationContext as? App ?: return
        // Returns without posting when app.battery.isActive is true or the notification permission
        // is not granted.
        if (app.battery.isActive || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        runCatching {
            val nm = context.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannel("herdr_attention", "Agents that need you", NotificationManager.IMPORTANCE_HIGH).apply { lockscreenVisibility = Notification.VISIBILITY_SECRET })
            val pi = PendingIntent.getActivity(context, 0, Intent(context, HerdActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // The id comes from the session id's hash, so a newer notice for the same session
            // replaces the earlier one.
            nm.notify(n.sessionId.hashCode(), Notification.Builder(context, "herdr_attention").setSmallIcon(R.drawable.ic_status).setContentTitle(n.state.label).setContentText(n.text).setContentIntent(pi).setVisibility(Notification.VISIBILITY_SECRET).setAutoCancel(true).build())
        }
    }

    fun updatePowerState() {
        (context.applicationContext as? App)?.radio?.setActive("herdr", prefs.getBoolean("connected_on_battery", false) && hasToken())
        // Stream only while paired and either on the charger or allowed on battery.
        val want = hasToken() && (atDesk || prefs.getBoolean("connected_on_battery", false))
        // No change since the last call, so refCount is not touched twice for the same state.
        if (want == lastActive) { return }
        lastActive = want
        // Turning on starts the stream only on the 0 to 1 step; turning off goes through release,
        // which closes it when the count reaches zero.
        if (want) { if (refCount++ == 0) { startStream() } } else { release() }
        bumpRevision()
    }

    fun drainEvents() { eventChannel.trySend(Unit) }
    /**
     * Any earlier loop and client are stopped first, so at most one loop started here runs at a
     * time.
     */
    fun startStream() {
        streamJob?.cancel(); stream?.close()
        if (hasToken() && refCount != 0) {
            streamJob = scope.launch {
                // Cancellation is rethrown so cancel ends the job; any other failure is recorded
                // as lastError and logged.
                try { ReconnectLoop(this@HerdrConnection).run(this) } catch (e: CancellationException) { throw e } catch (e: Throwable) { onStreamLost(this@HerdrConnection, e.message) }
            }
        }
    }

    /**
     * Yields null and never calls done when the context is not App, TTS is off, a turn is active,
     * muted is set, or building the player throws.
     */
    fun sendText(text: String, done: () -> Unit) = (context.applicationContext as? App)?.let { app ->
        app.store.current().takeIf { it.tts.enabled && !app.turns.isActive() && !it.muted }
            ?.let { c -> runCatching { SpeechPlayer(c.tts.voice, TtsRequestBuilder { app.store.current() }::createRequest).apply { start(); speak(text); finish { done() } } }.getOrNull() }
    }

    /**
     * Loads the snapshot, marks the store LIVE and hands each notice from the snapshot to the
     * notification or the pending buffer.
     */
    suspend fun runStream(credentials: Credentials?) {
        if (credentials == null) { return }
        try {
            // The network fetch runs on IO and the result comes back to the caller's context.
            val snapshot = withContext(Dispatchers.IO) { credentials.fetchSnapshot() }
            val notices = state.apply(snapshot)
            state.setConnection(ConnectionState.LIVE); lastError = null; bumpRevision()
            for (n in notices) {
                if (suspendDepth > 0) { pendingEvents.tryEmit(n) } else { postAttentionNotification(n) }
                if (isSpeakAlerts()) { sendText(n.text) {} }
            }
        } catch (e: ApiError) {
            // Only 401 means revoked; other API errors go back to the caller.
            if (e.status != 401) { throw e }
            unpair("This R1's access was revoked on the bridge.")
        }
    }

    // ---- Names the screens and the reconnect loop use ----

    /** The herd; the same store under the names the screens read. */
    @JvmField val agentStore: AgentStore = state
    @JvmField val store: AgentStore = state
    @JvmField val agents: AgentStore = state

    /** Signals that ask [ChannelReader] for another stream pass. */
    val events: Channel<Unit> get() = eventChannel

    /**
     * The revoke message after the bridge let this phone go; null while paired and before the
     * first pairing. Kept in step with [lastError] by its setter.
     */
    @JvmField var revokeMessage: String? = null

    /** The herd store under the name the herd screen reads. */
    @JvmField val herd: AgentStore = state

    fun credentials(): Credentials? = getCredentials()
    fun client(): SessionClient? = getCredentials()?.client()
    fun isPaired(): Boolean = hasToken()
    /**
     * Paired alone is not enough: the store must also report a LIVE connection.
     */
    fun isReady(): Boolean = hasToken() && state.connection == ConnectionState.LIVE
    fun isEnabled(): Boolean = hasToken()
    val enabled: Boolean get() = hasToken()
    fun getMode(): String = getStatusLabel()
    fun isAlertsOn(): Boolean = isSpeakAlerts()
    fun setAlertsOn(on: Boolean) { prefs.edit().putBoolean("speak_alerts", on).apply(); bumpRevision() }
    /** Reconnects at once (e.g. "Try again"): restarts the stream loop, resetting its backoff. */
    fun reconnect() { if (refCount > 0) startStream() else { lastActive = false; updatePowerState() } }

    /** Unpairs on the user's request: the identity is erased without the "revoked" wording. */
    fun forget() { unpair(""); lastError = null; bumpRevision() }
    /**
     * Sets lastError to the message, or a default when null, logs it and refreshes the screens.
     */
    fun reportFailure(message: String?) { onStreamLost(this, message); bumpRevision() }

    /**
     * Stores a fresh pairing (bridge address and token) in the identity file and starts following
     * the herd.
     */
    fun pair(url: String, token: String) {
        // The whole config is replaced, so no field from an earlier pairing remains.
        identityStore.update { JSONObject().put("url", url).put("token", token) }
        lastError = null
        state.setConnection(ConnectionState.OFFLINE)
        // Cleared so the next updatePowerState treats the wanted state as a change.
        lastActive = false
        updatePowerState()
        bumpRevision()
    }

    /**
     * Follows the bridge's event stream after a snapshot: each event updates the store, and a
     * notice is posted for agents that newly need the user. Returns when the stream ends.
     */
    fun followEvents(credentials: Credentials) {
        // Resumes from the store's cursor; each event updates the store on the client's thread
        // before the UI work below.
        val client = SseClient(credentials.url, credentials.token, state.cursor) { event ->
            val notice = state.applyEvent(event)
            // Revision bumps and notices go to the main-thread scope.
            scope.launch {
                bumpRevision()
                if (notice != null) {
                    if (suspendDepth > 0) pendingEvents.tryEmit(notice) else postAttentionNotification(notice)
                    if (isSpeakAlerts()) sendText(notice.text) {}
                }
            }
        }
        stream = client
        // Cleared only if no newer client has taken the field meanwhile.
        try { client.run() } finally { if (stream === client) stream = null }
    }

    /** Checks after a stream ended that the bridge still knows this phone; a 401 throws [ApiError]. */
    fun checkSession(credentials: Credentials) {
        // The body is discarded; the call exists for the ApiError a 401 raises.
        credentials.getJson("v1/snapshot")
    }

    companion object {
        /**
         * A null message becomes the default text, so lastError is always set to a non-null value
         * here.
         */
        private fun onStreamLost(connection: HerdrConnection, message: String?) {
            val reason = message ?: "Can't reach the bridge"
            connection.lastError = reason
            AppLog.log("herdr stream lost: $reason")
        }
    }

    init {
        // A stored pairing starts as OFFLINE until the first snapshot arrives.
        if (hasToken()) { state.setConnection(ConnectionState.OFFLINE) }
        context.applicationContext.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // Any disconnect action sets false, so the battery setting alone decides streaming
                // after unplugging.
                atDesk = intent.action == Intent.ACTION_POWER_CONNECTED
                updatePowerState()
            }
        }, IntentFilter().apply { addAction(Intent.ACTION_POWER_CONNECTED); addAction(Intent.ACTION_POWER_DISCONNECTED) }, Context.RECEIVER_NOT_EXPORTED)
        // Sticky broadcast: the current battery state, or null if none was sent yet.
        val batteryStatus = context.applicationContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        scope.launch {
            // EXTRA_PLUGGED is zero when on battery and nonzero for any plug type; a missing
            // sticky intent counts as unplugged.
            atDesk = (batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
            updatePowerState()
        }
    }
}
