package app.sync

import android.app.Activity
import android.content.Intent
import android.media.Ringtone
import android.os.PowerManager
import app.actions.FailureHandler
import app.chat.AppLog
import app.json.HerdUtils
import app.storage.AtomicTextFile
import dev.dalsavik.App
import dev.dalsavik.workspace.HubSettingsActivity
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's link to the paired workspace host (App's `workQueue`; other callers name it
 * `workspace()`). It keeps the local workspace cache ([store]), the pairing
 * record ([pairing]), the sync status line ([status]) and the background jobs that keep the
 * cache in step with the host: [PeriodicSyncLoop] (a sync every 30 s while paired and online),
 * the resume loop ([ResumePollLoop]) and the recovery check ([GraceWakeRecovery]).
 *
 * Every host call goes through [request]: JSON over HTTP to the paired `base_url`, with the
 * device token as a bearer token; a non-2xx answer throws [HostRequestException].
 */
class WorkspaceSync(@JvmField val app: App) {
    /** Folder of the pairing record, `workspace.json` and the `media/` folder. */
    @JvmField
    val dir: File = File(app.filesDir, "workspace")

    /** The local workspace cache; the other fields are the names other callers use for it. */
    @JvmField
    val store: WorkspaceStore = WorkspaceStore(dir)

    @JvmField
    val workspace: WorkspaceStore = store

    @JvmField
    val workspaceStore: WorkspaceStore = store

    @JvmField
    val db: WorkspaceStore = store

    @JvmField
    val attachments: WorkspaceStore = store

    @JvmField
    val pairing = HostPairing(this, AtomicTextFile(File(dir, "pairing.json"), 4))

    @JvmField
    val host = HostLink(this)

    @JvmField
    val mode = SyncMode(this)

    /** Serialises the jobs that read and write the cache against the host. */
    @JvmField
    val syncLock = kotlinx.coroutines.sync.Mutex()

    /** The status line; [statusNotifier] posts to it and [statusAlias] is the same flow. */
    @JvmField
    val status = SyncStatus(this)

    @JvmField
    val statusNotifier: SyncStatus = status

    val statusAlias: Flow<String> get() = status

    /** Connectivity as reported by [NetworkCallback]. */
    @JvmField
    val network = NetworkStatus()

    /** How long the resume loop waits for a connectivity signal before polling anyway. */
    @JvmField
    var retryLimitMs: Long = 60_000L

    /** Pause between two resume polls. */
    @JvmField
    var pollIntervalMs: Long = 5_000L

    /** Bumped by [resetRecovery]; a [GraceWakeRecovery] only acts while its token is current. */
    @JvmField
    var recoveryGeneration: Long = 0L

    /** Wall-clock time of the last confirmed contact with the host; 0 when none since recovery. */
    @JvmField
    var lastOnlineAt: Long = 0L

    @Volatile
    var isSyncing: Boolean = false
        private set

    /** The ringtone started by a "lost" policy, if any. */
    @JvmField
    var ringtone: Ringtone? = null

    @JvmField
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var backgroundJob: Job? = null

    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    init {
        startBackground()
    }

    /** Starts the 30-second sync loop and the resume loop once; later calls do nothing. */
    @Synchronized
    fun startBackground() {
        if (backgroundJob?.isActive == true) return
        backgroundJob = scope.launch {
            launch { PeriodicSyncLoop(this@WorkspaceSync)(this) }
            launch {
                while (isActive) {
                    ResumePollLoop(this@WorkspaceSync)()
                    if (pairing.isReady() && network.isOn) {
                        runCatching { refreshResume() }
                    }
                }
            }
        }
    }

    // ---- policy -------------------------------------------------------------------------------

    /** True while the host marked this device lost or revoked, or the local workspace is frozen. */
    fun isRestricted(): Boolean {
        val record = pairing.host()
        return record.optBoolean("revoked") || record.optBoolean("lost") ||
            record.optBoolean("frozen") || store.workspace.optBoolean("frozen")
    }

    fun isAllowed(): Boolean = !isRestricted()

    fun isRevoked(): Boolean = pairing.host().optBoolean("revoked")

    fun isLocked(): Boolean = pairing.host().optBoolean("secure_lock_applied")

    // ---- recovery -----------------------------------------------------------------------------

    /**
     * Starts a new recovery generation, so a pending [GraceWakeRecovery] of the old one does
     * nothing. An interactive screen counts as a fresh contact.
     */
    fun resetRecovery(interactive: Boolean) {
        synchronized(this) {
            recoveryGeneration++
            if (interactive) lastOnlineAt = System.currentTimeMillis()
        }
        if (!interactive) scheduleRecoveryCheck()
    }

    /** True while no contact with the host has been confirmed since the last reset. */
    fun isRecovering(): Boolean = pairing.isPaired() && lastOnlineAt == 0L

    /** Runs a [GraceWakeRecovery] for the current generation after a grace period. */
    fun scheduleRecoveryCheck() {
        val token = synchronized(this) { recoveryGeneration }
        scope.launch {
            delay(GRACE_MS)
            @Suppress("UNCHECKED_CAST")
            val step = GraceWakeRecovery(token, null, this@WorkspaceSync) as suspend CoroutineScope.() -> Unit
            step(this)
        }
    }

    /**
     * After the screen woke: once [WAKE_DELAY_MS] passed with the screen still on, a recovering
     * workspace schedules its recovery check ([DelayedRecoveryCheck]).
     */
    fun onScreenOn() {
        scope.launch { DelayedRecoveryCheck(WAKE_DELAY_MS, this@WorkspaceSync, ::isInteractive).checkAfterDelay() }
    }

    /** Receipts left running by a killed process are marked interrupted, so they can be acknowledged. */
    fun recoverInterruptedReceipts() {
        store.listItems("receipts").forEach { receipt ->
            val state = receipt.optString("status")
            if (state == "running" || state == "pending" || state == "submitting") {
                runCatching {
                    store.acknowledgeReceipt(
                        receipt.getString("id"),
                        "interrupted",
                        "Interrupted before it finished",
                    )
                }
            }
        }
    }

    // ---- host requests ------------------------------------------------------------------------

    /**
     * One JSON request to the paired host. [reportPolicy] lets a 401/403/410 answer mark this
     * device revoked; calls that only read a chat's state pass false.
     */
    suspend fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        reportPolicy: Boolean = true,
    ): JSONObject = withContext(Dispatchers.IO) {
        val baseUrl = pairing.baseUrl()
        if (baseUrl.isBlank()) throw HostRequestException("Pair a workspace host first", 0)
        val builder = Request.Builder()
            .url(baseUrl.trimEnd('/') + path)
            .header("Accept", "application/json")
        pairing.token().takeIf { it.isNotBlank() }?.let { builder.header("Authorization", "Bearer $it") }
        val payload = body?.toString()?.toRequestBody(JSON)
        when (method) {
            "GET" -> builder.get()
            "DELETE" -> if (payload != null) builder.delete(payload) else builder.delete()
            else -> builder.method(method, payload ?: "{}".toRequestBody(JSON))
        }
        val call = http.newCall(builder.build())
        val response = try {
            call.execute()
        } catch (error: IOException) {
            network.isOn = false
            throw error
        }
        response.use {
            val text = it.body?.string().orEmpty()
            val json = runCatching { if (text.isBlank()) JSONObject() else JSONObject(text) }
                .getOrElse { JSONObject().put("items", runCatching { JSONArray(text) }.getOrNull()) }
            lastOnlineAt = System.currentTimeMillis()
            network.isOn = true
            if (!it.isSuccessful) {
                if (reportPolicy && (it.code == 401 || it.code == 403 || it.code == 410)) {
                    pairing.update { record -> record.put("revoked", true) }
                }
                val message = json.optString("error").takeIf { m -> m.isNotBlank() && m != "null" }
                    ?: json.optString("message").takeIf { m -> m.isNotBlank() && m != "null" }
                    ?: "The host answered HTTP ${it.code}"
                throw HostRequestException(message, it.code)
            }
            json
        }
    }

    // ---- sync ---------------------------------------------------------------------------------

    /** One full sync ([SyncAllJob]); [isSyncing] is true meanwhile. */
    suspend fun runInBackground() {
        isSyncing = true
        try {
            SyncAllJob(this)()
        } finally {
            isSyncing = false
        }
    }

    /** Starts a sync without waiting; failures only show in the status line. */
    fun refresh() {
        scope.launch { runCatching { runInBackground() } }
    }

    /** Called when a workspace screen comes to the front: reloads the resume point and syncs. */
    fun resume() {
        startBackground()
        refresh()
    }

    /** A sync from a caller that holds no lock (the shared-chat poll). */
    suspend fun refreshWorkspace() {
        runCatching { runInBackground() }
    }

    /**
     * Reads the host's device policy (lost, revoked, messages). A host without the endpoint
     * (404) leaves the policy unchanged.
     */
    suspend fun pollPolicy() {
        val policy = try {
            request("GET", "/device", null, true)
        } catch (error: HostRequestException) {
            if (error.code == 404) return
            throw error
        }
        applyPolicy(policy)
    }

    /**
     * Applies the host's device policy: `lost` (lock the screen, optionally `ring`), `revoked`
     * (shared access ends), `wipe` (the local workspace is cleared and frozen, the device token
     * dropped and the Hermes device link reset) and their end (unlocked, unfrozen). The edits
     * are the [sms.ActionStep] JSON steps 9-18.
     */
    fun applyPolicy(policy: JSONObject) {
        val wasRestricted = isRestricted()
        applyPolicyRecord(policy)
        // Newly lost or revoked: the app-wide clean-up (AppAction 14: push-to-talk, turns, updates,
        // an open recording, the revoked screen) runs once on the main thread.
        if (!wasRestricted && isRestricted()) HerdUtils.runCleanupOnMainThread(app)
    }

    private fun applyPolicyRecord(policy: JSONObject) {
        val wasLost = pairing.host().optBoolean("lost")
        pairing.update { record ->
            for (key in listOf("lost", "revoked", "lost_message", "return_message", "name", "managed")) {
                if (policy.has(key)) record.put(key, policy.get(key))
            }
            if (policy.optBoolean("revoked")) sms.ActionStep(16).invoke(record)
            if (policy.optBoolean("lost")) sms.ActionStep(10).invoke(record)
            else if (wasLost) sms.ActionStep(9).invoke(record)
        }
        // Newly lost: the screen locks as Sleep locks it (the root sleep key, else the admin's lockNow).
        if (policy.optBoolean("lost") && !wasLost) app.screen.let { it.sleepScreen.invoke(FailureHandler(16, it)) }
        if (policy.optBoolean("lost") || policy.optBoolean("revoked")) {
            store.setLostMessage(policy.optString("lost_message").takeIf { it.isNotBlank() && it != "null" })
        } else if (wasLost) {
            store.setLostMessage(null)
            if (store.workspace.optBoolean("frozen") && !policy.optBoolean("wipe")) {
                store.mutate { root -> sms.ActionStep(18).invoke(root) }
            }
        }
        if (policy.optBoolean("wipe") && !store.workspace.optBoolean("frozen")) {
            AppLog.log("workspace: host asked to clear this R1")
            store.mutate { root -> sms.ActionStep(99).invoke(root) }
            pairing.update { record -> sms.ActionStep(12).invoke(record) }
            runCatching { app.store.update { config -> sms.ActionStep(17).invoke(config) as app.chat.ChatConfig } }
        }
        if (policy.optBoolean("lost") && policy.optBoolean("ring")) startRinging()
    }

    /** Rings (alarm sound) so a lost device can be found; [stopRinging] ends it. */
    fun startRinging() {
        if (ringtone?.isPlaying == true) return
        runCatching {
            val uri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_ALARM)
            ringtone = android.media.RingtoneManager.getRingtone(app, uri)?.also { it.play() }
        }
    }

    /** What changed on the host since [WorkspaceStore.lastRevision]; null kinds mean "everything". */
    suspend fun fetchChanges(): Changes {
        val since = store.lastRevision
        val answer = try {
            request("GET", "/changes?since=$since")
        } catch (error: HostRequestException) {
            if (error.code == 404) return Changes(null, since)
            throw error
        }
        val kinds = answer.optJSONArray("kinds")?.let { array ->
            (0 until array.length()).map { array.getString(it) }.toSet()
        }
        return Changes(kinds, answer.optLong("clock", since))
    }

    /** Uploads every note still marked pending; a refused note keeps its sync_error. */
    suspend fun uploadPendingNotes() {
        if (isRestricted()) return
        for (note in store.listItems("notes")) {
            if (!note.optBoolean("pending")) continue
            val body = note.deepCopyJson()
            body.remove("pending")
            body.remove("sync_error")
            val media = note.optStringOrEmpty("local_media")
            if (note.optString("kind") == "audio" && media.isNotBlank()) {
                val file = File(store.mediaDir, media)
                if (file.exists()) {
                    body.put("audio", android.util.Base64.encodeToString(file.readBytes(), android.util.Base64.NO_WRAP))
                    body.put("audio_format", note.optString("format", "audio/mp4"))
                }
            }
            body.remove("local_media")
            try {
                // A note the host already has is updated against the revision it was edited from.
                val saved = if (note.optLong("revision") > 0) {
                    request("PUT", "/notes/${note.getString("id")}", body.put("base_revision", note.optLong("revision")))
                } else {
                    request("POST", "/notes", body)
                }
                if (media.isNotBlank()) saved.put("local_media", media)
                store.putItem("notes", saved)
            } catch (error: HostRequestException) {
                store.putItem("notes", note.put("sync_error", error.message.orEmpty()))
            }
        }
    }

    /** Reads the host's resume point into the cache. */
    suspend fun refreshResume() {
        store.applyResume(request("GET", "/resume"))
    }

    // ---- notes --------------------------------------------------------------------------------

    /**
     * Creates a note on this R1 (pending until uploaded). With a [file] the note is a voice note
     * whose recording is copied into the media folder.
     */
    @JvmOverloads
    fun createNote(title: String, text: String, file: File? = null, format: String = "audio/mp4"): JSONObject {
        check(!isRestricted()) { "Shared workspace access is restricted" }
        val id = UUID.randomUUID().toString()
        val note = JSONObject()
            .put("id", id)
            .put("title", title.trim())
            .put("text", text)
            .put("kind", if (file != null) "audio" else "text")
            .put("pending", true)
            .put("revision", 0)
            .put("updated_at", System.currentTimeMillis())
        if (file != null) {
            val name = "$id.${if (format.contains("mp4") || format.contains("m4a")) "m4a" else "audio"}"
            file.copyTo(File(store.mediaDir, name), overwrite = true)
            note.put("local_media", name).put("format", format)
        }
        store.putItem("notes", note)
        refresh()
        return note
    }

    fun saveVoiceNote(title: String, text: String, file: File, format: String): JSONObject =
        createNote(title, text, file, format)

    /** Saves edits of a note locally as pending; the next sync uploads them. */
    fun updateNote(note: JSONObject, title: String, text: String) {
        check(!isRestricted()) { "Shared workspace access is restricted" }
        val current = store.findById("notes", note.getString("id")) ?: note
        store.putItem(
            "notes",
            current.put("title", title.trim()).put("text", text).put("pending", true)
                .put("updated_at", System.currentTimeMillis()),
        )
        refresh()
    }

    /** The local recording of a note (or of an audio block, by its note id). */
    fun audioFile(note: JSONObject): File {
        val media = note.optStringOrEmpty("local_media").ifBlank {
            store.findById("notes", note.optString("id"))?.optStringOrEmpty("local_media").orEmpty()
        }
        return File(store.mediaDir, media.ifBlank { note.optString("id") + ".m4a" })
    }

    /** Asks the host to transcribe a note ([NoteTranscribeJob]). */
    suspend fun transcribe(note: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        NoteTranscribeJob(this@WorkspaceSync, note.optString("note_id").ifBlank { note.getString("id") })()
    }

    // ---- prompts ------------------------------------------------------------------------------

    /** Keeps an edited prompt as a local draft. */
    fun saveDraft(prompt: JSONObject) {
        store.putItem("drafts", prompt)
    }

    /** Gives a prompt's lease back to the host in the background; errors are ignored. */
    fun releaseLease(prompt: JSONObject) {
        val id = prompt.optString("id")
        val token = prompt.optString("lease_token")
        if (id.isBlank() || token.isBlank() || token == "null" || !pairing.isReady()) return
        scope.launch {
            runCatching {
                request("DELETE", "/prompts/$id/lease", JSONObject().put("lease_token", token), false)
            }
        }
    }

    fun releaseDraft(prompt: JSONObject) = releaseLease(prompt)

    /**
     * Takes the prompt's lease and loads its host copy, carrying the lease token. [takeover]
     * asks the host to move a lease held by another device.
     */
    suspend fun leasePrompt(id: String, takeover: Boolean): JSONObject {
        val lease = request("POST", "/prompts/$id/lease", JSONObject().put("takeover", takeover), false)
        val prompt = request("GET", "/prompts/$id", null, false)
        return prompt.put("lease_token", lease.getString("lease_token"))
    }

    /**
     * A prompt for the builder: the local draft when one exists (unless [refresh]), otherwise
     * the host copy under a fresh lease, or the cached copy while the host is unreachable.
     */
    suspend fun loadPrompt(id: String, refresh: Boolean): JSONObject {
        val draft = store.findById("drafts", id)
        if (draft != null && !refresh) return draft
        if (!pairing.isReady()) {
            return store.findById("prompts", id) ?: throw IllegalStateException("This prompt is not on this R1")
        }
        val prompt = try {
            leasePrompt(id, false)
        } catch (error: HostRequestException) {
            if (error.code != 404) throw error
            return draft ?: store.findById("prompts", id) ?: throw IllegalStateException("This prompt is no longer available")
        }
        store.putItem("prompts", prompt)
        return prompt
    }

    /** Publishes a prompt under its lease ([PromptLeaseSync]); a new prompt is created first. */
    suspend fun publishPrompt(prompt: JSONObject): JSONObject {
        check(!isRestricted()) { "Shared workspace access is restricted" }
        val id = prompt.getString("id")
        if (!prompt.has("revision")) {
            val created = try {
                request("GET", "/prompts/$id", null, false)
            } catch (error: HostRequestException) {
                if (error.code != 404) throw error
                request(
                    "POST",
                    "/prompts",
                    JSONObject().put("id", id).put("title", prompt.optString("title"))
                        .put("instruction", "").put("blocks", JSONArray()),
                    false,
                )
            }
            prompt.put("revision", created.getLong("revision"))
        }
        if (prompt.optString("lease_token").let { it.isBlank() || it == "null" }) {
            val lease = request("POST", "/prompts/$id/lease", JSONObject().put("takeover", false), false)
            prompt.put("lease_token", lease.getString("lease_token"))
        }
        val committed = commitPrompt(prompt, 0)
        prompt.put("revision", committed.getLong("revision"))
        return committed
    }

    /** Writes a prompt to the host under its lease and records the resume point. */
    suspend fun commitPrompt(prompt: JSONObject, scrollY: Int): JSONObject =
        PromptLeaseSync(this, prompt, scrollY)()

    /** Runs an action on a host run (approval, stop, reconcile) through [RunRequestSubmitter]. */
    suspend fun submitRunAction(runId: String, action: String, approvalId: String?, choice: String?): JSONObject =
        RunRequestSubmitter(this, runId, action, approvalId, choice).submit()

    // ---- lost device --------------------------------------------------------------------------

    fun stopRinging() {
        runCatching { ringtone?.stop() }
        ringtone = null
        if (pairing.isReady()) {
            scope.launch { runCatching { request("POST", "/device/ringing", JSONObject().put("ringing", false), false) } }
        }
    }

    /** Whether the screen is on; [GraceWakeRecovery] reads it through [app]. */
    fun isInteractive(): Boolean = app.getSystemService(PowerManager::class.java)!!.isInteractive

    /** What [fetchChanges] found: the changed kinds (null: unknown, sync all) and the host clock. */
    data class Changes(val kinds: Set<String>?, val clock: Long)

    companion object {
        private val JSON = "application/json".toMediaType()

        /** How long a grace wake may stay unconfirmed before the screen is recaptured. */
        const val GRACE_MS = 15_000L

        /** How long the screen must stay on after waking before a recovering workspace checks again. */
        const val WAKE_DELAY_MS = 1_000L
    }
}

/**
 * The pairing record (`pairing.json`): `base_url`, `device_token`, `name`, the host's policy
 * flags (`lost`, `revoked`, `frozen`, `secure_lock_applied`, `managed`) and its messages.
 */
class HostPairing(private val sync: WorkspaceSync, private val file: AtomicTextFile) {
    @Volatile
    private var record: JSONObject = runCatching { file.read()?.let(::JSONObject) }.getOrNull() ?: JSONObject()

    /** A copy of the record. */
    fun host(): JSONObject = JSONObject(record.toString())

    fun baseUrl(): String = record.optStringOrEmpty("base_url")

    fun token(): String = record.optStringOrEmpty("device_token")

    fun isPaired(): Boolean = baseUrl().isNotBlank() && token().isNotBlank()

    /** Paired and not cleared by the host; a revoked device still asks for its policy (a later wipe). */
    fun isReady(): Boolean = isPaired() && !record.optBoolean("local_workspace_cleared")

    /** Edits the record and writes it. */
    @Synchronized
    fun update(edit: (JSONObject) -> Unit) {
        val next = JSONObject(record.toString())
        edit(next)
        file.write(next.toString())
        record = next
    }

    /** Pairs with a host; a new pairing starts without any old policy flags. */
    fun pair(baseUrl: String, token: String, name: String) {
        update { r ->
            listOf("revoked", "lost", "frozen", "local_workspace_cleared", "lost_message", "return_message")
                .forEach(r::remove)
            r.put("base_url", baseUrl.trim()).put("device_token", token.trim()).put("name", name)
        }
        sync.resetRecovery(true)
        sync.refresh()
    }

    fun unpair() {
        update { r -> r.remove("base_url"); r.remove("device_token") }
    }

    /** Opens the host pairing screen. */
    fun open(activity: Activity) {
        activity.startActivity(Intent(activity, HubSettingsActivity::class.java))
    }
}

/** Whether the paired host also manages the Hermes connection. */
class HostLink(private val sync: WorkspaceSync) {
    fun isActive(): Boolean = sync.pairing.isPaired() && sync.pairing.host().optBoolean("managed")

    val isManaged: Boolean get() = isActive()

    /** The host record (`base_url`, `name` ...). */
    fun settings(): JSONObject = sync.pairing.host()
}

/** Local-only mode: chats run through the workspace host, not through this R1's own connection. */
class SyncMode(private val sync: WorkspaceSync) {
    fun isLocalOnly(): Boolean = sync.host.isActive()
}

/** Connectivity with a wake-up signal for the resume loop. */
class NetworkStatus {
    private val signal = MutableStateFlow(0L)

    @Volatile
    var isOn: Boolean = true
        set(value) {
            val changed = field != value
            field = value
            if (changed && value) signal.value = signal.value + 1
        }

    /** Wakes waiters, e.g. when a network comes up. */
    fun signal() {
        signal.value = signal.value + 1
    }

    /** Waits for the next signal or at most [timeoutMs]. */
    suspend fun awaitSignal(timeoutMs: Long) {
        val start = signal.value
        withTimeoutOrNull(timeoutMs) { signal.first { it != start } }
    }
}

/**
 * The sync status line as a StateFlow of text. [ready] says whether the local cache can be
 * listed (it loaded and is not frozen). The flow counts the syncs started beside the text, so a
 * sync that starts and ends between two looks of a collector still reaches it with its outcome.
 */
@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
class SyncStatus(private val sync: WorkspaceSync) : StateFlow<String> {
    private val flow = MutableStateFlow("" to 0)

    override val value: String get() = flow.value.first
    override val replayCache: List<String> get() = listOf(value)
    override suspend fun collect(collector: FlowCollector<String>): Nothing = flow.collect { collector.emit(it.first) }

    val ready: Boolean get() = sync.store.loadError == null && !sync.store.workspace.optBoolean("frozen")

    fun post(status: String) {
        flow.update { (_, syncs) -> status to if (status == "Syncing…") syncs + 1 else syncs }
        AppLog.log("workspace: $status")
    }
}
