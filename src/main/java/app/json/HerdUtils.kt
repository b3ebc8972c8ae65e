/*
 * Static helpers for the herd screens: they turn SMS compose intents into drafts, stream and
 * verify update downloads, write and scan WAV data, build agent labels and the herd briefing,
 * assemble a streaming chat request, and parse JSON events, errors and approval prompts.
 * Everything except the abstract resolveEntries sits in the companion as @JvmStatic functions that
 * hold no state between calls. Several helpers build on one another: the briefing uses
 * agentTitleOf and numberWord, formatAgo uses formatAge, shortPath uses pathTail, and the card
 * builders chain titleText, buildEmptyCard and createTextButton.
 */
package app.json

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import app.actions.AppAction
import app.actions.ExecutorTask
import app.chat.ChatConfig
import app.chat.ChatMessage
import app.chat.PowerSample
import app.drawer.SheepPersona
import app.drawer.Briefing
import app.net.UpdateRelease
import app.net.UpdateException
import app.relay.ApiError
import app.terminal.Agent
import app.terminal.AgentState
import app.terminal.TerminalEvent
import app.ui.BaseActivity
import dev.dalsavik.App
import dev.dalsavik.R
import hermes.ApprovalInfo
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.time.Duration
import java.time.LocalTime
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import realtime.ConnectRequest
import sms.Draft
import app.drawer.Step
import app.drawer.ViewFactory
import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Instant

/**
 * Subclasses must supply resolveEntries; every other member is reached through the companion, so
 * callers need no instance.
 */
abstract class HerdUtils {

    abstract fun resolveEntries(name: String, directoryEntry: List<Any?>): List<Any?>

    companion object {

        @JvmStatic
        fun parseSmsIntent(intent: Intent): Draft? {
            if (intent.action !in listOf(Intent.ACTION_SENDTO, TelephonyManager.ACTION_RESPOND_VIA_MESSAGE)) return null
            // An attached stream or clip isn't a plain SMS compose.
            if (intent.hasExtra(Intent.EXTRA_STREAM) || intent.clipData != null) return null
            val data = intent.data ?: return null
            if (data.scheme !in listOf("sms", "smsto")) return null
            if (data.fragment != null) return null
            // The encoded part is split at the first '?' before decoding, and spaces, parentheses,
            // dots and dashes are then stripped; for example 'sms:(555)%20123-4567' yields
            // '5551234567'.
            val raw = data.encodedSchemeSpecificPart
            val number = Uri.decode(raw.substringBefore('?')).trim()
                .replace(Regex("[\\s().-]"), "")
            // Three to fifteen digits with an optional leading '+', so a comma-separated list of
            // recipients or any letters fail here.
            if (!number.matches(Regex("\\+?[0-9]{3,15}"))) return null
            val query = raw.substringAfter('?', "")
            val params = if (query.isEmpty()) emptyList() else query.split('&')
            // Exactly one body param, nothing else.
            if (params.any { !it.startsWith("body=") }) return null
            if (params.size > 1) return null
            // Extras take precedence over the URI: sms_body first, then EXTRA_TEXT, then the
            // decoded body= value, and otherwise an empty body.
            val body = intent.getStringExtra("sms_body")
                ?: intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
                ?: params.singleOrNull()?.substringAfter('=')?.let { Uri.decode(it) }
                ?: ""
            // Cap the length of the prefilled body.
            if (body.length > 1600) return null
            return Draft(number = number, body = body)
        }

        @JvmStatic
        fun downloadVerifiedUpdate(
            input: InputStream,
            directory: File,
            release: UpdateRelease,
            isCancelled: () -> Boolean
        ): File {
            directory.mkdirs()
            val part = File(directory, "download.part")
            val verified = File(directory, "verified.apk")
            // An earlier verified.apk is deleted first, so after a failed run no verified file
            // from a previous download remains.
            verified.delete()
            try {
                val digest = MessageDigest.getInstance("SHA-256")
                var total = 0L
                FileOutputStream(part).use { output ->
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        // Cancellation is checked before each read, so a cancel request stops the
                        // loop at the next chunk boundary.
                        if (isCancelled()) throw UpdateException("Update download cancelled.")
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The running total is checked against both the signed size and a fixed 64
                        // MiB ceiling before the chunk is hashed or written, so the chunk that
                        // crosses a limit never reaches the file.
                        if (total > release.size || total > 64L * 1024 * 1024) {
                            throw UpdateException("Update download exceeded its signed size.")
                        }
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                    // Syncing the descriptor pushes the bytes to storage before the stream closes
                    // and the rename happens.
                    output.fd.sync()
                }
                // Each digest byte becomes two lowercase hex digits, so release.sha256 must also
                // be lowercase to compare equal.
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                // Cancellation is checked once more here, and a stream that ended short of
                // release.size is rejected even if it never overflowed.
                if (isCancelled() || total != release.size || actual != release.sha256) {
                    throw UpdateException("Update download was incomplete or failed its checksum.")
                }
                if (!part.renameTo(verified)) throw UpdateException("Could not save the verified update.")
                return verified
            } catch (error: Throwable) {
                part.delete()
                throw error
            } finally {
                part.delete()
            }
        }

        @JvmStatic
        fun runCleanupOnMainThread(app: App) {
            val action = AppAction(app, 14)
            if (Looper.myLooper() == Looper.getMainLooper()) action.invoke()
            else Handler(Looper.getMainLooper()).post(ExecutorTask(21, action))
        }

        @JvmStatic
        fun agentTitleOf(agent: Agent): String {
            val directory = agent.directory
            return agent.title?.takeIf { !it.isBlank() && !it.equals(directory, ignoreCase = true) }
                ?: SheepPersona.forDirectory(directory).name.substringBefore(' ')
        }

        @JvmStatic
        fun pathTail(path: String?): String? {
            if (path == null) return null
            val tail = path.trimEnd('/').split('/').takeLast(2).joinToString("/")
            return if (path.count { it == '/' } > 2) "…/" + tail else tail
        }

        @JvmStatic
        fun statusLabel(agent: Agent): String {
            val state = agent.state
            return if (agent.isStale) "Last known: ${state.label}" else state.label
        }

        @JvmStatic
        fun listString(key: String, value: JSONObject): String =
            if (value.isNull(key)) "" else value.optString(key)

        @JvmStatic
        fun idleDrainSummary(listedSamples: ArrayList<String>): String {
            val samples = listedSamples
                .drop(1)
                .mapNotNull { line ->
                    val parts = line.split(",")
                    if (parts.size < 6) return@mapNotNull null
                    runCatching {
                        PowerSample(
                            parts[1].toLong(), parts[2], parts[3].toInt(),
                            parts[4].toBoolean(), parts[5].toBoolean()
                        )
                    }.getOrNull()
                }

            // Only screen-off stretches that aren't charging at either end, last at least
            // half an hour and don't gain charge are counted.
            val segments = samples.zipWithNext().filter { (a, b) ->
                a.event == "screen_off" && !a.charging && !b.charging &&
                        (b.timeMillis - a.timeMillis) / 3600000.0 >= 0.5 && b.level <= a.level
            }
            if (segments.isEmpty()) return "Not enough unplugged screen-off time logged yet (need 30+ minute periods)."
            // Rates are pooled as total drop over total hours, not averaged per segment. With
            // segments of 1.5 h/3 points and 0.5 h/1 point, this prints 2.00%/hour over 2.0 h in 2
            // periods, about 50 h from full.
            val hours = segments.sumOf { (a, b) -> (b.timeMillis - a.timeMillis) / 3600000.0 }
            val percentDrop = segments.sumOf { (a, b) -> a.level - b.level }
            return String.format(
                Locale.US,
                "Idle drain: %.2f%%/hour over %.1f h in %d screen-off periods (≈ %.0f h from full).",
                percentDrop / hours, hours, segments.size,
                if (percentDrop == 0) Double.POSITIVE_INFINITY else 100 / (percentDrop / hours),
            )
        }

        @JvmStatic
        fun agentNameOf(agent: Agent): String {
            val directory = agent.directory
            return agent.title?.takeIf { !it.isBlank() && !it.equals(directory, ignoreCase = true) }
                ?: SheepPersona.forDirectory(directory).name
        }

        @JvmStatic
        fun writeWavFile(file: File, pcm: ByteArray, sampleRate: Int) {
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
                put("RIFF".toByteArray()); putInt(36 + pcm.size)
                put("WAVE".toByteArray()); put("fmt ".toByteArray())
                putInt(16); putShort(1); putShort(1); putInt(sampleRate)
                putInt(sampleRate * 2); putShort(2); putShort(16)
                put("data".toByteArray()); putInt(pcm.size)
            }
            file.outputStream().use {
                it.write(header.array())
                it.write(pcm)
            }
        }

        @JvmStatic
        fun formatAge(since: Duration) = when {
            since.seconds < 60 -> "just now"
            since.toMinutes() < 60 -> "${since.toMinutes()}m"
            since.toHours() < 24 -> "${since.toHours()}h"
            else -> "${since.toDays()}d"
        }

        @JvmStatic
        fun buildChatRequest(
            config: ChatConfig,
            history: List<ChatMessage>,
            convId: String,
            session: String
        ): ConnectRequest {
            val connection = config.connection
            // Later puts override earlier ones. connection.headers can replace Authorization or
            // Accept, but X-Hermes-Session-Id is written last, so it always carries the session
            // argument.
            val headers = buildMap {
                if (connection.apiKey.isNotBlank()) put("Authorization", "Bearer ${connection.apiKey}")
                put("Accept", "text/event-stream")
                putAll(connection.headers)
                put("X-Hermes-Session-Id", session)
            }
            val messages = JSONArray()
            if (config.systemPrompt.isNotBlank()) {
                messages.put(JSONObject().put("role", "system").put("content", config.systemPrompt))
            }
            history.lastOrNull { it.role == "user" }?.let {
                messages.put(JSONObject().put("role", it.role).put("content", it.content))
            }

            val body = JSONObject()
                .put("model", connection.model)
                .put("stream", true)
                .put("messages", messages)
            // Trailing slashes are trimmed from baseUrl, so 'base/v1/' and 'base/v1' both end in
            // '/v1/chat/completions'.
            val url = connection.baseUrl.trimEnd('/') + "/chat/completions"
            return ConnectRequest(url, LinkedHashMap(headers), body, connection.timeout)
        }

        @JvmStatic
        fun findWavChunk(wav: ByteArray, name: String): Int? {
            if (wav.size < 12 || String(wav, 0, 4) != "RIFF" || String(wav, 8, 4) != "WAVE") return null
            val buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
            var offset = 12
            // Chunks are walked from byte 12 while a full 8-byte header fits. An odd size adds one
            // pad byte, so a 17-byte chunk at offset 12 puts the next header at 12 + 8 + 17 + 1 =
            // 38.
            while (offset + 8 <= wav.size) {
                val size = buffer.getInt(offset + 4)
                if (String(wav, offset, 4) == name) return offset + 8
                // A negative size, meaning a length above the signed 32-bit range, ends the walk.
                if (size < 0) return null
                offset += 8 + size + (size and 1)
            }
            return null
        }

        @JvmStatic
        fun closeWithSuppressed(closeable: Closeable?, cause: Throwable?) {
            when {
                closeable == null -> Unit
                cause == null -> closeable.close()
                else -> try {
                    closeable.close()
                } catch (suppressed: Throwable) {
                    cause.addSuppressed(suppressed)
                }
            }
        }

        @JvmStatic
        fun deepCopyJson(value: JSONObject) = JSONObject(value.toString())

        @JvmStatic
        fun numberWord(value: Int) = Briefing.NUMBER_WORDS.getOrNull(value) ?: value.toString()

        @JvmStatic
        fun parseHttpError(response: Int, body: String): ApiError {
            val envelope = runCatching { JSONObject(body).getJSONObject("error") }.getOrNull()
            return ApiError(
                code = envelope?.optString("code") ?: "http_$response",
                message = envelope?.optString("message")?.takeIf { it.isNotBlank() }
                    ?: "Bridge answered $response",
                httpStatus = response
            )
        }

        // First tracked activity that is resumed and neither finishing nor destroyed.
        @JvmStatic
        fun findForegroundActivity(): BaseActivity? = BaseActivity.activities.firstOrNull {
            it.resumed && !it.isFinishing && !it.isDestroyed
        }

        @JvmStatic
        fun newUuid(): String = UUID.randomUUID().toString()

        @JvmStatic
        fun toJsonObjectList(array: JSONArray): ArrayList<JSONObject> {
            val list = ArrayList<JSONObject>(array.length())
            for (index in 0 until array.length()) list.add(array.getJSONObject(index))
            return list
        }

        @JvmStatic
        fun buildHerdSummary(agents: ArrayList<Agent>, startedAt: LocalTime): Briefing {
            // Stale agents are left out of every count and card, but they still count toward
            // agents being non-empty, which selects the 'can't reach the herd' line over 'pasture
            // is empty'.
            val live = agents.filterNot { it.isStale }
            val needsYou = live.filter { it.state.needsAttention() }
            val failed = live.filter { it.state == AgentState.FAILED }
            val completed = live.filter { it.state == AgentState.COMPLETED_UNSEEN }
            val working = live.count { it.state == AgentState.WORKING }
            // Hours 5 to 11 are morning and 12 to 17 afternoon; everything else, including 0 to 4,
            // is evening.
            val greeting = when (startedAt.hour) {
                in 5..11 -> "Morning."
                in 12..17 -> "Afternoon."
                else -> "Evening."
            }

            // Pieces appear in the order done, failed, working, and zero counts are dropped. With
            // 2 completed and 1 working, the words from NUMBER_WORDS give 'X done, Y working'; the
            // first letter is then capitalised and a period added, and nothing is added when every
            // count is zero.
            val pieces = listOfNotNull(
                completed.takeIf { it.isNotEmpty() }?.let { "${numberWord(it.size)} done" },
                failed.takeIf { it.isNotEmpty() }?.let { "${numberWord(it.size)} failed" },
                working.takeIf { it > 0 }?.let { "${numberWord(it)} working" }
            )
            val activity = pieces.joinToString(", ")
                .replaceFirstChar { it.uppercase() }
                .let { if (it.isEmpty()) "" else "$it." }

            // The branches are tried in order. With three waiting agents, it names the first by
            // agentTitleOf and reports the number word for two as 'more'.
            val waitingLine = when {
                needsYou.size == 1 -> "${agentTitleOf(needsYou[0])} is waiting on you."
                needsYou.size > 1 ->
                    "${agentTitleOf(needsYou[0])} and ${numberWord(needsYou.size - 1)} more are waiting on you."
                agents.isEmpty() -> "The pasture is empty."
                live.isEmpty() -> "I can't reach the herd right now."
                else -> "Nothing needs you."
            }

            // Priority prefers a waiting agent, then a failed one, then a completed one, and is
            // otherwise null. Personas from the cards are deduplicated in first-seen order.
            val priority = needsYou.firstOrNull() ?: failed.firstOrNull() ?: completed.firstOrNull()
            val cards = needsYou + failed + completed
            val companions = cards.map { SheepPersona.forDirectory(it.directory) }.distinct()
            return Briefing(
                listOf(greeting, activity).filter { it.isNotEmpty() }.joinToString(" "),
                waitingLine,
                priority,
                companions
            )
        }

        @JvmStatic
        fun parseEvent(json: JSONObject) = TerminalEvent(
            eventId = json.getString("event_id"),
            cursor = json.getString("cursor"),
            occurredAt = json.optString("occurred_at"),
            machineId = optStringOrEmpty("machine_id", json),
            sessionId = optStringOrEmpty("session_id", json),
            generation = if (json.isNull("generation")) null else json.optInt("generation"),
            type = json.getString("type"),
            data = json.optJSONObject("payload") ?: JSONObject()
        )

        @JvmStatic
        fun parsePromptRequest(json: JSONObject?): ApprovalInfo? {
            if (json == null) return null
            val choicesArray = json.optJSONArray("choices")
            val requestId = json.optString("request_id")
            val description = json.optString("description")
            val command = json.optString("command")
            val choices = ArrayList<String>()
            if (choicesArray != null) {
                for (i in 0 until choicesArray.length()) {
                    choices.add(choicesArray.optString(i))
                }
            }
            return ApprovalInfo(
                approvalRequest = requestId,
                question = description,
                details = command,
                choices = choices.toSet()
            )
        }
        // ---- Card and label helpers shared by the herd screens and the voice overlay ----

        /** Places [card] at the bottom of [root], inset by the reference margins of [factory]. */
        @JvmStatic
        fun present(root: FrameLayout, factory: ViewFactory, card: View) {
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )
            // The card spans the root's width and wraps its height, with 16 scaled units of margin
            // on the left, right and bottom and none on top.
            params.setMargins(factory.scale(16), 0, factory.scale(16), factory.scale(16))
            root.addView(card, params)
        }

        /** A bold title line followed by a normal body line, for card headlines. */
        @JvmStatic
        fun titleText(context: Context, title: String, body: String): CharSequence {
            val text = SpannableStringBuilder(title)
            // Bold covers only the title characters, and the exclusive span flags keep the
            // appended body from inheriting it. An empty body adds no newline.
            text.setSpan(StyleSpan(Typeface.BOLD), 0, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (body.isNotEmpty()) text.append('\n').append(body)
            return text
        }

        /**
         * A raised card holding an optional [header] view, the [text] headline and up to two
         * buttons: [primary] filled, [secondary] plain. [compact] trims the headline size.
         */
        @JvmStatic
        fun buildEmptyCard(
            context: Context,
            factory: ViewFactory,
            header: View?,
            text: CharSequence,
            primary: Step?,
            secondary: Step?,
            compact: Boolean
        ): LinearLayout {
            val card = factory.createCard(R.color.raised, 16)
            if (header != null) card.addView(header)
            val headline = ViewFactory.createTextWithDefaults(
                factory, text, if (compact) 18 else 22, R.color.text, 500, false, 16
            )
            headline.setLineSpacing(0f, 1.1f)
            card.addView(headline)
            // The button row is built only when at least one step exists. The secondary button
            // gets an 8-unit start margin, so it sits after the primary when both are present.
            if (primary != null || secondary != null) {
                val row = LinearLayout(context)
                row.orientation = LinearLayout.HORIZONTAL
                row.setPadding(0, factory.scale(14), 0, 0)
                if (primary != null) {
                    row.addView(ViewFactory.createButtonWithDefaults(factory, primary.label, 0, 0, 0, primary.action, 14))
                }
                if (secondary != null) {
                    // The text button is created without a listener, and the secondary step's
                    // action is then attached through ButtonClickAction.
                    val button = createTextButton(factory, secondary.label, null)
                    button.setOnClickListener(app.actions.ButtonClickAction(secondary.action, 3))
                    val params = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    params.marginStart = factory.scale(8)
                    row.addView(button, params)
                }
                card.addView(row)
            }
            return card
        }

        /** A card whose headline is [title] over [body]; [topOffset] is extra space above it. */
        @JvmStatic
        fun buildCard(
            context: Context,
            factory: ViewFactory,
            title: String,
            body: String,
            primary: Step?,
            secondary: Step?,
            topOffset: Int
        ): LinearLayout {
            val card = buildEmptyCard(context, factory, null, titleText(context, title, body), primary, secondary, false)
            // topOffset is applied as a scaled minimum height on the card itself, not as a margin.
            card.minimumHeight = factory.scale(topOffset)
            return card
        }

        /** A borderless text button in the accent colour. */
        @JvmStatic
        fun createTextButton(factory: ViewFactory, label: String, listener: View.OnClickListener?): TextView {
            // The button is at least 56 scaled units tall with 14-unit horizontal padding. It is
            // made clickable and focusable even when listener is null.
            val button = factory.createText(label, 18, R.color.accent, 700, false)
            button.gravity = Gravity.CENTER
            button.minHeight = factory.scale(56)
            button.setPadding(factory.scale(14), 0, factory.scale(14), 0)
            button.isClickable = true
            button.isFocusable = true
            if (listener != null) button.setOnClickListener(listener)
            return button
        }

        /** "5m ago" style age of an ISO-8601 instant; [exact] keeps "just now" for under a minute. */
        @JvmStatic
        fun formatAgo(isoInstant: String?, exact: Boolean): String {
            // A null or unparseable timestamp gives 'a while ago', and a future instant is treated
            // as zero age. With exact, an age of 42 s reads '42s ago'; otherwise '3m' becomes '3m
            // ago' and 'just now' stays as is.
            if (isoInstant == null) return "a while ago"
            val since = try {
                Duration.between(Instant.parse(isoInstant), Instant.now())
            } catch (_: Exception) {
                return "a while ago"
            }
            val age = formatAge(if (since.isNegative) Duration.ZERO else since)
            if (age == "just now") return if (exact) "${since.seconds}s ago" else age
            return "$age ago"
        }

        @JvmStatic
        fun clamp(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)

        /** Home-relative path with only its last two segments, e.g. "~/…/app/src". */
        @JvmStatic
        fun shortPath(path: String?): String {
            if (path.isNullOrEmpty()) return ""
            // Only a leading /home/<name> or /Users/<name> becomes '~'. For example,
            // '/home/user/work/app/src' becomes '~/work/app/src', and because that has more than
            // two slashes pathTail returns '…/app/src'.
            val home = Regex("^/(home|Users)/[^/]+").replace(path, "~")
            return pathTail(home) ?: home
        }

        /** The string at [key], or "" when it is absent or JSON null. */
        @JvmStatic
        fun stringOrEmpty(key: String, json: JSONObject): String =
            if (json.isNull(key)) "" else json.optString(key, "")

        @JvmStatic
        fun optStringOrEmpty(key: String, json: JSONObject?): String =
            if (json == null || json.isNull(key)) "" else json.optString(key, "")
    }
}
