package app.chat

import java.net.URI
import org.json.JSONObject

/**
 * A service address and model, such as the transcription or the speech service, and its
 * comma-separated languages (blank: the server detects them).
 */
data class ProviderConfig @JvmOverloads constructor(
    @JvmField val url: String = "",
    @JvmField val model: String = "",
    @JvmField val language: String = ""
) {
    fun toJson(): JSONObject = JSONObject().put("url", url).put("model", model).put("language", language)

    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject?, fallback: ProviderConfig): ProviderConfig = if (json == null) fallback
        else ProviderConfig(json.optString("url", fallback.url), json.optString("model", fallback.model), json.optString("language", fallback.language))
    }
}

/** The Hermes server the conversations go to: its URL, API key, model and the agent's display name. */
data class ServerConfig(
    @JvmField val url: String = "",
    @JvmField val key: String = "",
    @JvmField val model: String = "hermes-agent",
    @JvmField val name: String = "Hermes",
    @JvmField val provider: String = "hermes"
) {
    /** The URL without a trailing slash, the base the request paths are appended to. */
    val baseUrl: String get() = url.trim().trimEnd('/')

    /** The API key under the names the connection callers use. */
    val token: String get() = key
    val apiKey: String get() = key

    /** Extra request headers; none are configured. */
    val headers: Map<String, String> get() = emptyMap()

    /** The request timeout in seconds. */
    val timeout: Int get() = 60

    /** The name the agent is shown by, "Hermes" when none is set. */
    fun displayName(): String = name.ifBlank { "Hermes" }

    /** A short description for captions, the server's host or the display name when unset. */
    fun describe(): String = runCatching { URI(url).host }.getOrNull()?.takeIf { it.isNotBlank() } ?: displayName()

    fun toJson(): JSONObject = JSONObject().put("url", url).put("key", key).put("model", model).put("name", name).put("provider", provider)

    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject?): ServerConfig {
            val d = ServerConfig()
            return if (json == null) d else ServerConfig(
                json.optString("url", d.url), json.optString("key", d.key),
                json.optString("model", d.model), json.optString("name", d.name),
                json.optString("provider", d.provider)
            )
        }
    }
}

/** Spoken replies: on or off, the text-to-speech service and the voice. */
data class SpeechConfig(
    @JvmField val enabled: Boolean = true,
    @JvmField val server: ProviderConfig = ProviderConfig("https://api.openai.com/v1", "gpt-4o-mini-tts"),
    @JvmField val voice: String = "alloy"
) {
    /** Spoken replies can play: switched on and a speech service set. */
    val available: Boolean get() = enabled && server.url.isNotBlank()

    fun toJson(): JSONObject = JSONObject().put("enabled", enabled).put("server", server.toJson()).put("voice", voice)

    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject?): SpeechConfig {
            val d = SpeechConfig()
            return if (json == null) d else SpeechConfig(
                json.optBoolean("enabled", d.enabled),
                ProviderConfig.fromJson(json.optJSONObject("server"), d.server),
                json.optString("voice", d.voice)
            )
        }
    }
}

/**
 * The user's settings, stored by [app.store.AppStore] as JSON. One field each for the Hermes
 * server ([connection], also read as [server]), the speech key, transcription, spoken replies (also read as
 * [tts]), quiet mode ([quiet]), listening sounds ([earcons]), text size and power.
 */
data class ChatConfig(
    @JvmField val connection: ServerConfig = ServerConfig(),
    @JvmField val speechKey: String = "",
    @JvmField val transcription: ProviderConfig = ProviderConfig("https://api.openai.com/v1", "gpt-4o-transcribe"),
    @JvmField val speech: SpeechConfig = SpeechConfig(),
    @JvmField val showWords: Boolean = true,
    @JvmField val quietMode: Boolean = false,
    @JvmField val listeningSounds: Boolean = true,
    @JvmField val textSize: Int = 17,
    @JvmField val power: PowerSettings = PowerSettings(3, 60, 128, false, false),
    @JvmField val device: SessionLink = SessionLink(),
    @JvmField val systemPrompt: String = ""
) {
    /** The system prompt, under the name some callers use. */
    val instructions: String get() = systemPrompt

    /** The Hermes server, under the name the settings screen uses. */
    val server: ServerConfig get() = connection
    val link: SessionLink get() = device
    val quiet: Boolean get() = quietMode
    val earcons: Boolean get() = listeningSounds
    val tts: SpeechConfig get() = speech
    val voice: SpeechConfig get() = speech
    val muted: Boolean get() = quietMode

    /** True in quiet mode, when nothing is spoken. */
    fun isMuted(): Boolean = quietMode

    /** True when a service on the OpenAI host is used and no speech key is set. */
    fun needsSpeechKey(): Boolean = speechKey.isBlank() &&
        (isOpenAi(transcription.url) || speech.enabled && isOpenAi(speech.server.url))

    /** The key for a service URL: the speech key for the OpenAI host, otherwise none. */
    fun apiKey(url: String): String = if (isOpenAi(url)) speechKey else ""

    /** Whether dictation streams over the realtime transcription socket. */
    fun isRealtime(): Boolean = transcription.model.contains("realtime")

    // Changes of one field for Java callers (Kotlin callers use copy with named arguments).

    fun getConnection(): ServerConfig = connection

    fun withConnection(connection: ServerConfig): ChatConfig = copy(connection = connection)

    fun withSpeechKey(key: String): ChatConfig = copy(speechKey = key)

    fun withTranscription(transcription: ProviderConfig): ChatConfig = copy(transcription = transcription)

    fun withSpeech(speech: SpeechConfig): ChatConfig = copy(speech = speech)

    fun withShowWords(show: Boolean): ChatConfig = copy(showWords = show)

    fun withListeningSounds(on: Boolean): ChatConfig = copy(listeningSounds = on)

    fun withDevice(device: SessionLink): ChatConfig = copy(device = device)

    fun withPower(power: PowerSettings): ChatConfig = copy(power = power)

    fun withTextSize(size: Int): ChatConfig = copy(textSize = size)

    fun withQuietMode(quiet: Boolean): ChatConfig = copy(quietMode = quiet)

    fun toJson(): JSONObject = JSONObject()
        .put("server", connection.toJson())
        .put("device", device.toJson())
        .put("systemPrompt", systemPrompt)
        .put("speechKey", speechKey)
        .put("transcription", transcription.toJson())
        .put("speech", speech.toJson())
        .put("showWords", showWords)
        .put("quietMode", quietMode)
        .put("listeningSounds", listeningSounds)
        .put("textSize", textSize)
        .put(
            "power", JSONObject()
                .put("wifiIdleMinutes", power.wifiIdleMinutes)
                .put("screenTimeoutSec", power.screenTimeoutSec)
                .put("brightness", power.brightness)
                .put("cellular", power.cellular)
                .put("stayReachable", power.stayReachable)
        )

    companion object {
        private fun isOpenAi(url: String) = runCatching { URI(url).host }.getOrNull()?.endsWith("openai.com") == true

        @JvmStatic
        fun fromJson(json: JSONObject): ChatConfig {
            val d = ChatConfig()
            val p = json.optJSONObject("power")
            return ChatConfig(
                ServerConfig.fromJson(json.optJSONObject("server")),
                json.optString("speechKey", d.speechKey),
                ProviderConfig.fromJson(json.optJSONObject("transcription"), d.transcription),
                SpeechConfig.fromJson(json.optJSONObject("speech")),
                json.optBoolean("showWords", d.showWords),
                json.optBoolean("quietMode", d.quietMode),
                json.optBoolean("listeningSounds", d.listeningSounds),
                json.optInt("textSize", d.textSize),
                if (p == null) d.power else PowerSettings(
                    p.optInt("wifiIdleMinutes", d.power.wifiIdleMinutes),
                    p.optInt("screenTimeoutSec", d.power.screenTimeoutSec),
                    p.optInt("brightness", d.power.brightness),
                    p.optBoolean("cellular", d.power.cellular),
                    p.optBoolean("stayReachable", d.power.stayReachable)
                ),
                SessionLink.fromJson(json.optJSONObject("device")),
                json.optString("systemPrompt", d.systemPrompt)
            )
        }
    }
}

/**
 * What the Hermes agent may do on this device through the device link: access on or off, the
 * link's token, relaying the owner's texts (at most [dailyTextLimit] a day, 0 for no limit), the
 * owner's number and the extra device controls.
 */
data class SessionLink(
    @JvmField val accessEnabled: Boolean = false,
    @JvmField val token: String = "",
    @JvmField val relayTexts: Boolean = false,
    @JvmField val dailyTextLimit: Int = 20,
    @JvmField val phoneNumber: String = "",
    @JvmField val speakAnnouncements: Boolean = true,
    @JvmField val showMessages: Boolean = true,
    @JvmField val changeVolume: Boolean = false,
    @JvmField val saveRecipients: Boolean = false,
    @JvmField val openApps: Boolean = false
) {
    /** A link is set up once its token has at least 32 characters. */
    fun isValid(): Boolean = token.length >= 32

    val enabled: Boolean get() = accessEnabled && isValid()
    val linked: Boolean get() = isValid()
    val phone: String get() = phoneNumber

    fun toJson(): JSONObject = JSONObject()
        .put("accessEnabled", accessEnabled).put("token", token).put("relayTexts", relayTexts)
        .put("dailyTextLimit", dailyTextLimit).put("phoneNumber", phoneNumber)
        .put("speakAnnouncements", speakAnnouncements).put("showMessages", showMessages)
        .put("changeVolume", changeVolume).put("saveRecipients", saveRecipients).put("openApps", openApps)

    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject?): SessionLink {
            val d = SessionLink()
            if (json == null) return d
            return SessionLink(
                json.optBoolean("accessEnabled", d.accessEnabled), json.optString("token", d.token),
                json.optBoolean("relayTexts", d.relayTexts), json.optInt("dailyTextLimit", d.dailyTextLimit),
                json.optString("phoneNumber", d.phoneNumber), json.optBoolean("speakAnnouncements", d.speakAnnouncements),
                json.optBoolean("showMessages", d.showMessages), json.optBoolean("changeVolume", d.changeVolume),
                json.optBoolean("saveRecipients", d.saveRecipients), json.optBoolean("openApps", d.openApps)
            )
        }
    }
}
