package app.chat

import android.util.Base64
import app.crypto.IdentityCipher
import app.storage.AtomicTextFile
import org.json.JSONObject

/**
 * A small JSON document kept encrypted on disk (the herdr identity: its URL and token). The file
 * holds the Base64 of the sealed bytes; [config] is the current document, [initial] when there
 * is no file or it cannot be read. [update] writes before it changes [config], so a failed write
 * leaves both as they were.
 */
class IdentityStore(
    private val initial: JSONObject,
    private val storage: AtomicTextFile,
    private val cipher: IdentityCipher
) {
    @Volatile
    var config: JSONObject = load()
        private set

    private fun load(): JSONObject = try {
        storage.read()?.let { text ->
            JSONObject(String(cipher.decrypt(Base64.decode(text, Base64.NO_WRAP)), Charsets.UTF_8))
        } ?: JSONObject(initial.toString())
    } catch (e: Exception) {
        AppLog.log("identity unreadable: ${e.javaClass.simpleName}")
        JSONObject(initial.toString())
    }

    /** Replaces the document with [change] applied to a copy of it, and returns the new one. */
    @Synchronized
    fun update(change: (JSONObject) -> JSONObject): JSONObject {
        val next = change(JSONObject(config.toString()))
        val sealed = cipher.encrypt(next.toString().toByteArray(Charsets.UTF_8))
        storage.write(Base64.encodeToString(sealed, Base64.NO_WRAP))
        config = next
        return next
    }
}
