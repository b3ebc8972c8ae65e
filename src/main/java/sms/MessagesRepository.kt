package sms

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telephony.SmsManager
import app.storage.AtomicTextFile
import dev.dalsavik.App
import dev.dalsavik.messages.SmsStatusReceiver
import java.io.File
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * The texts of the Messages screen (App's `sms`): the threads, the texts sent by this app
 * with the state of each part, received texts, and sending through [SmsManager]. Everything is
 * read and written on [executor]; callbacks run on the main thread.
 *
 * [sending] is true while a send is under way and [busyUntil] is an elapsedRealtime deadline a
 * few seconds after it (App.isSendingSms reads both).
 */
class MessagesRepository(private val app: App) {
    @JvmField
    @Volatile
    var sending: Boolean = false

    @JvmField
    @Volatile
    var busyUntil: Long = 0L

    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    @JvmField
    val recipients = RecipientStore(app.filesDir)

    private val file = AtomicTextFile(File(app.filesDir, "sms.json"), 4)
    private val main = Handler(Looper.getMainLooper())
    private var drafts = JSONObject()

    // ---- storage ------------------------------------------------------------------------------

    @Synchronized
    fun all(): List<TextMessage> {
        val root = file.read()?.let(::JSONObject) ?: JSONObject()
        drafts = root.optJSONObject("drafts") ?: JSONObject()
        val array = root.optJSONArray("messages") ?: JSONArray()
        return (0 until array.length()).map { fromJson(array.getJSONObject(it)) }
    }

    @Synchronized
    private fun write(messages: List<TextMessage>) {
        file.write(
            JSONObject().put("messages", JSONArray(messages.map(::toJson))).put("drafts", drafts).toString(),
        )
    }

    @Synchronized
    private fun update(change: (MutableList<TextMessage>) -> Unit) {
        val list = all().toMutableList()
        change(list)
        write(list)
    }

    /** The threads, newest first: one per number, with its latest text. */
    fun threads(): List<SmsThread> = all().groupBy { it.address }
        .map { (peer, texts) ->
            val last = texts.maxBy { it.sentAt }
            SmsThread(peer, last, texts.any { it.incoming && !it.read })
        }
        .sortedByDescending { it.last.sentAt }

    /**
     * Loads the screen's data for a conversation ([peer], or the thread list when null) and
     * hands it to [callback] on the main thread; an error arrives as its message.
     */
    fun load(peer: String?, callback: (MessagesSnapshot?, String?) -> Unit) {
        executor.execute {
            val result = runCatching {
                val texts = all()
                if (peer != null) markRead(peer)
                MessagesSnapshot(
                    Draft(peer.orEmpty(), drafts.optString(peer.orEmpty())),
                    threads(),
                    texts.filter { peer == null || it.address == peer }.sortedBy { it.sentAt },
                    0,
                    emptyList<Any>(),
                )
            }
            main.post {
                result.fold({ callback(it, null) }, { callback(null, "Texts could not be read: ${it.message}") })
            }
        }
    }

    fun saveDraft(draft: Draft) {
        executor.execute {
            synchronized(this) {
                val list = all()
                if (draft.body.isBlank()) drafts.remove(draft.number) else drafts.put(draft.number, draft.body)
                write(list)
            }
        }
    }

    private fun markRead(peer: String) = update { list ->
        list.replaceAll { if (it.address == peer && it.incoming && !it.read) it.copy(read = true) else it }
    }

    fun deleteThread(peer: String) = update { list -> list.removeAll { it.address == peer } }

    fun find(id: String): TextMessage? = all().firstOrNull { it.id == id }

    // ---- sending ------------------------------------------------------------------------------

    /**
     * Sends [draft]: the record is stored first (one WAITING item per part), then handed to
     * SmsManager with a sent and a delivery PendingIntent per part. [report] gets (sent?, line):
     * true when Android took the text, false when nothing was sent.
     */
    fun send(draft: Draft, report: (Boolean?, String) -> Unit) {
        val number = AddressNormalizer.normalize(draft.number)
        if (number == null) {
            main.post { report(false, "That number is not valid. Nothing was sent.") }
            return
        }
        if (draft.body.isBlank()) {
            main.post { report(false, "Write a text first.") }
            return
        }
        sending = true
        executor.execute {
            val result = Ref.BooleanRef()
            try {
                @Suppress("DEPRECATION")
                val manager = app.getSystemService(SmsManager::class.java) ?: SmsManager.getDefault()
                val parts = try {
                    manager.divideMessage(draft.body)
                } catch (error: Exception) {
                    // No SMS service on this device (or it refused the text): nothing was stored or sent.
                    main.post(SendResultReporter(report, result, 1))
                    return@execute
                }
                val message = TextMessage(
                    UUID.randomUUID().toString(),
                    UUID.randomUUID().toString(),
                    number,
                    draft.body,
                    parts.indices.map { MessageItem(it) },
                )
                try {
                    update { it.add(message) }
                    synchronized(this) { drafts.remove(number) }
                } catch (error: Exception) {
                    result.element = false
                    main.post(SendResultReporter(report, result, 2))
                    return@execute
                }
                val sent = ArrayList(parts.indices.map { statusIntent("sent", message, it) })
                val delivered = ArrayList(parts.indices.map { statusIntent("delivery", message, it) })
                try {
                    if (parts.size == 1) {
                        manager.sendTextMessage(number, null, parts[0], sent[0], delivered[0])
                    } else {
                        manager.sendMultipartTextMessage(number, null, parts, sent, delivered)
                    }
                    main.post { report(true, HANDED_OVER) }
                } catch (error: SecurityException) {
                    markFailed(message.id)
                    main.post(SendResultReporter(report, result, 0))
                } catch (error: IllegalArgumentException) {
                    markFailed(message.id)
                    main.post(SendResultReporter(report, result, 1))
                } catch (error: Exception) {
                    // Android may have taken the text before failing: the status stays unknown.
                    result.element = true
                    main.post(SendResultReporter(report, result, 2))
                }
            } finally {
                sending = false
                busyUntil = SystemClock.elapsedRealtime() + 5_000L
            }
        }
    }

    private fun markFailed(id: String) = update { list ->
        list.replaceAll { m -> if (m.id == id) m.copy(items = m.items.map { it.copy(state = SendState.FAILED) }) else m }
    }

    private fun statusIntent(kind: String, message: TextMessage, part: Int): PendingIntent {
        val intent = Intent(app, SmsStatusReceiver::class.java)
            .setData(Uri.parse(SmsCallback.uri(kind, message.id, message.token, part)))
        return PendingIntent.getBroadcast(app, 0, intent, // Mutable: the radio fills in errorCode, pdu and format.
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_ONE_SHOT)
    }

    /**
     * Applies a status broadcast to its stored text with [handler] (a StatusIntentHandler);
     * returns false when no stored text matches the callback's id and token.
     */
    fun applyStatus(callback: SmsCallback, handler: (TextMessage) -> TextMessage): Boolean {
        var found = false
        update { list ->
            list.replaceAll {
                if (it.id == callback.callbackId && it.token == callback.token) {
                    found = true
                    handler(it)
                } else {
                    it
                }
            }
        }
        return found
    }

    /** Stores a received text. */
    fun receive(address: String, body: String, time: Long) = update { list ->
        list.add(
            TextMessage(UUID.randomUUID().toString(), "", address, body, emptyList(), time, incoming = true, read = false),
        )
    }

    companion object {
        /** The report line once Android has taken a text (its parts' states follow). */
        const val HANDED_OVER = "Sending…"
    }

    // ---- JSON ---------------------------------------------------------------------------------

    private fun toJson(m: TextMessage): JSONObject = JSONObject()
        .put("id", m.id).put("token", m.token).put("address", m.address).put("body", m.body)
        .put("sent_at", m.sentAt).put("incoming", m.incoming).put("read", m.read)
        .put(
            "items",
            JSONArray(
                m.items.map {
                    JSONObject().put("part", it.part).put("state", it.state.name).put("delivery", it.delivery.name)
                        .put("result_code", it.resultCode).put("error_code", it.errorCode)
                },
            ),
        )

    private fun fromJson(json: JSONObject): TextMessage {
        val items = json.optJSONArray("items") ?: JSONArray()
        return TextMessage(
            json.optString("id"),
            json.optString("token"),
            json.optString("address"),
            json.optString("body"),
            (0 until items.length()).map { items.getJSONObject(it) }.map {
                MessageItem(
                    it.optInt("part"),
                    runCatching { SendState.valueOf(it.optString("state")) }.getOrDefault(SendState.UNKNOWN),
                    runCatching { DeliveryState.valueOf(it.optString("delivery")) }.getOrDefault(DeliveryState.UNKNOWN),
                    if (it.has("result_code")) it.optInt("result_code") else null,
                    if (it.has("error_code")) it.optInt("error_code") else null,
                )
            },
            json.optLong("sent_at"),
            json.optBoolean("incoming"),
            json.optBoolean("read", true),
        )
    }
}
