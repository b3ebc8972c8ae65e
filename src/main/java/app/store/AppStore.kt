package app.store

import app.chat.AppLog
import app.chat.ChatConfig
import chat.SettingsSaveError
import dev.dalsavik.App
import java.io.File
import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * Keeps the user's [ChatConfig] in `config.json` in the app's files. A file that cannot be read
 * leaves the defaults in use and its error in [lastError] until a reload or a save succeeds.
 * Saves are validated first and refused with [SettingsSaveError]; the file is replaced
 * atomically (written beside it, then renamed).
 */
class AppStore(app: App) {
    private val file = File(app.filesDir, "config.json")
    private val state = MutableStateFlow(ChatConfig())
    @Volatile
    private var error: String? = null

    /** The config after each load or save. */
    val changes: StateFlow<ChatConfig> get() = state

    init {
        reload()
    }

    fun current(): ChatConfig = state.value

    fun chatConfig(): ChatConfig = state.value

    /** The current config, as Java callers read it. */
    val config: ChatConfig get() = state.value

    /** The message of the last load failure, or null. */
    fun lastError(): String? = error

    fun getError(): String? = error

    /** Reads the file again. A missing file means defaults and no error. */
    @Synchronized
    fun reload() {
        if (!file.exists()) {
            error = null
            state.value = ChatConfig()
            return
        }
        try {
            state.value = ChatConfig.fromJson(JSONObject(file.readText()))
            error = null
        } catch (e: Exception) {
            error = "Settings could not be loaded: ${e.message ?: e.javaClass.simpleName}"
            AppLog.log("config load failed: $e")
        }
    }

    /**
     * Applies [change] to the current config, validates and writes the result, and returns it.
     * Throws [SettingsSaveError] when the result is invalid or cannot be written; nothing
     * changes then.
     */
    @Synchronized
    @Throws(SettingsSaveError::class)
    fun save(change: (ChatConfig) -> ChatConfig): ChatConfig {
        val next = change(state.value)
        validate(next)
        try {
            val temp = File(file.parentFile, "${file.name}.tmp")
            temp.writeText(next.toJson().toString(2))
            if (!temp.renameTo(file)) throw java.io.IOException("cannot replace ${file.name}")
        } catch (e: Exception) {
            throw SettingsSaveError("Settings could not be saved: ${e.message ?: e.javaClass.simpleName}", e)
        }
        error = null
        state.value = next
        return next
    }

    /** The same as [save], under the name some callers use. */
    @Throws(SettingsSaveError::class)
    fun update(change: (ChatConfig) -> ChatConfig): ChatConfig = save(change)

    companion object {
        /** Refuses configs that could not work: bad URLs and values outside their ranges. */
        @JvmStatic
        @Throws(SettingsSaveError::class)
        fun validate(config: ChatConfig) {
            checkUrl("Hermes server URL", config.server.url)
            checkUrl("Transcription URL", config.transcription.url)
            checkUrl("Speech URL", config.speech.server.url)
            if (config.textSize !in 14..26) throw SettingsSaveError("Text size must be between 14 and 26")
            val power = config.power
            if (power.brightness !in 1..255) throw SettingsSaveError("Brightness must be between 1 and 255")
            if (power.screenTimeoutSec !in 5..3600) throw SettingsSaveError("Screen timeout must be between 5 seconds and 1 hour")
            if (power.wifiIdleMinutes < 0) throw SettingsSaveError("Radio sleep delay cannot be negative")
            if (config.connection.name.length > 24) throw SettingsSaveError("The agent name can have at most 24 characters")
            val device = config.device
            if (device.accessEnabled && !device.isValid()) {
                throw SettingsSaveError("Set up the device connection first: its token must have at least 32 characters")
            }
            if (device.dailyTextLimit !in 0..500) throw SettingsSaveError("The daily text limit must be between 0 and 500")
            val phone = device.phoneNumber.trim()
            if (phone.isNotEmpty() && !Regex("\\+?[0-9 ()\\-]{3,20}").matches(phone)) {
                throw SettingsSaveError("The phone number is not valid")
            }
        }

        /** A blank URL is allowed (not configured); otherwise it must be http or https with a host. */
        private fun checkUrl(label: String, url: String) {
            if (url.isBlank()) return
            val uri = runCatching { URI(url.trim()) }.getOrNull()
            if (uri == null || uri.scheme !in listOf("http", "https") || uri.host.isNullOrBlank() || uri.userInfo != null) {
                throw SettingsSaveError("$label must be an http or https URL")
            }
        }
    }
}
