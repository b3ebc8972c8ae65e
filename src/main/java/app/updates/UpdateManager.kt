package app.updates

import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import app.chat.AppLog
import app.json.HerdUtils
import app.net.UpdateRelease
import app.net.UpdateException
import app.ui.BaseActivity
import dev.dalsavik.App
import dev.dalsavik.update.UpdateState
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * App updates: [check] reads the release description from the update host, [download] fetches
 * the file, refuses it unless its size and SHA-256 match the description (at most 64 MiB), and
 * hands the verified file to the package installer. The install session id and the version it
 * installs are kept in prefs ("session", "installVersion") so that the next start can tell a
 * finished update from an interrupted one.
 */
class UpdateManager(@JvmField val app: App) {
    @JvmField
    val prefs: SharedPreferences = app.getSharedPreferences("updates", android.content.Context.MODE_PRIVATE)

    /** The package installer session of a running install, or -1. */
    @JvmField
    var sessionId = -1

    /** Covers the screens while an install runs. */
    @JvmField
    val cover: InstallCover = BaseActivity.coverTimeout

    /** The release found by the last check and not yet installed. */
    @JvmField
    var pending: UpdateRelease? = null

    private val flow = MutableStateFlow(UpdateState())

    /** The current state (the same object as [status]). */
    @JvmField
    var state = UpdateState()

    @JvmField
    var status = state

    val states: StateFlow<UpdateState> get() = flow

    private val worker = Executors.newSingleThreadExecutor()
    private val client = OkHttpClient()

    @Volatile
    private var cancelled = false

    /** The update host's release description URL; "updateUrl" in prefs. */
    var updateUrl: String
        get() = prefs.getString("updateUrl", DEFAULT_URL) ?: DEFAULT_URL
        set(value) {
            prefs.edit().putString("updateUrl", value.trim()).apply()
        }

    /**
     * The package installer's answer to a committed session (the broadcast [install] asks for):
     * the system's confirmation screen when it needs the user, else the outcome is announced,
     * which unlocks the app and lifts the cover.
     */
    private val installResult = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: android.content.Context, intent: Intent) {
            // Without a status nothing is known yet (the installer always sends one).
            if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) return
            when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    @Suppress("DEPRECATION")
                    val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    if (confirm != null) app.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                PackageInstaller.STATUS_SUCCESS -> announce("The update is installed.")
                else -> announce("The update could not be installed" +
                    (intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)?.let { ": $it" } ?: " (status $status)."))
            }
        }
    }

    init {
        app.registerReceiver(installResult, android.content.IntentFilter(ACTION_INSTALLED), android.content.Context.RECEIVER_NOT_EXPORTED)
    }

    private fun publish(next: UpdateState) {
        state = next
        status = next
        flow.value = next
    }

    fun getPackageInfo(): PackageInfo = app.packageManager.getPackageInfo(app.packageName, 0)

    /** The installed version name. */
    fun version(): String = runCatching { getPackageInfo().versionName }.getOrNull() ?: "unknown"

    /** False while an install runs, when talking must wait. */
    fun isReady(): Boolean = !state.locked

    /**
     * Shows [message] on the update screen, in the log and on the screens' cover. An install
     * recorded in prefs is settled by this: the record is cleared, and the cover goes away by
     * itself after a few seconds (or when swiped).
     */
    fun announce(message: String) {
        AppLog.log("update: $message")
        publish(state.copy(active = false, locked = false, progress = -1, message = message))
        if (sessionId >= 0) {
            sessionId = -1
            prefs.edit().remove("session").remove("installVersion").apply()
        }
        if (cover.active) {
            cover.run()
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                cover.active = false
                cover.run()
            }, COVER_MS)
        }
    }

    /** Stops a running check or download. */
    fun cancel(message: String) {
        cancelled = true
        publish(state.copy(active = false, locked = false, progress = -1, message = message))
    }

    /** Leaves the found release for later. */
    fun pause(message: String) {
        publish(state.copy(active = false, message = message))
    }

    /** Fetches the release description; a newer version becomes [pending]. */
    fun check() {
        if (state.active) return
        cancelled = false
        publish(state.copy(active = true, message = "Checking for updates…", progress = -1))
        worker.execute {
            try {
                val base = updateUrl
                val body = client.newCall(Request.Builder().url(base).build()).execute().use { response ->
                    if (!response.isSuccessful) throw UpdateException("The update host answered ${response.code}.")
                    response.body?.string() ?: throw UpdateException("The update host sent nothing.")
                }
                val release = UpdateRelease.fromJson(JSONObject(body), base)
                val installed = getPackageInfo().longVersionCode
                if (release.versionCode > installed) {
                    pending = release
                    publish(state.copy(active = false, available = release, message = "Version ${release.versionName} is available."))
                } else {
                    pending = null
                    publish(state.copy(active = false, available = null, message = "robotOS is up to date."))
                }
            } catch (e: Exception) {
                publish(state.copy(active = false, message = e.message ?: "The update check failed."))
            }
        }
    }

    /** Downloads and verifies [pending], then installs it. */
    fun download() {
        val release = pending ?: return
        if (state.active) return
        cancelled = false
        publish(state.copy(active = true, message = "Downloading…", progress = 0))
        worker.execute {
            try {
                val dir = File(app.cacheDir, "updates")
                val verified = client.newCall(Request.Builder().url(release.url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw UpdateException("The update host answered ${response.code}.")
                    val stream = response.body?.byteStream() ?: throw UpdateException("The update host sent nothing.")
                    HerdUtils.downloadVerifiedUpdate(stream, dir, release) { cancelled }
                }
                install(verified, release)
            } catch (e: Exception) {
                publish(state.copy(active = false, locked = false, progress = -1, message = e.message ?: "The update failed."))
            }
        }
    }

    /** Writes [apk] into a package installer session and commits it. */
    private fun install(apk: File, release: UpdateRelease) {
        publish(state.copy(active = true, locked = true, progress = 100, message = "Size and SHA-256 verified. Installing…"))
        val installer = app.packageManager.packageInstaller
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        sessionId = id
        prefs.edit().putInt("session", id).putLong("installVersion", release.versionCode).commit()
        installer.openSession(id).use { session ->
            session.openWrite("update.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            val intent = PendingIntent.getBroadcast(
                app, id, Intent(ACTION_INSTALLED).setPackage(app.packageName),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            session.commit(intent.intentSender)
        }
        cover.active = true
        cover.run()
    }

    companion object {
        const val DEFAULT_URL = "http://127.0.0.1:8790/release.json"
        const val ACTION_INSTALLED = "dev.dalsavik.update.INSTALLED"
        const val COVER_MS = 8000L
    }
}
