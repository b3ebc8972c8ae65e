/*
 * Stores saved recipients as a JSON array of name and address objects; every public method is
 * synchronized and rereads the file, so saving or removing rewrites the whole list.
 */
package sms

import app.storage.AtomicTextFile
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** The saved recipients of this device (`sms-recipients.json`), read and written on [executor]. */
class RecipientStore(dir: File) {
    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private val file = AtomicTextFile(File(dir, "sms-recipients.json"), 4)

    @Synchronized
    fun loadRecipients(): List<Recipient> {
        // A null read yields an empty list; threadId is not stored, so it defaults to the address.
        val array = file.read()?.let(::JSONArray) ?: return emptyList()
        return (0 until array.length()).map { array.getJSONObject(it) }
            .map { Recipient(it.optString("name"), it.optString("address")) }
    }

    @Synchronized
    fun saveRecipient(name: String, address: String) {
        // Replaces any entry with this address by one appended last; a blank name becomes the
        // address.
        val list = loadRecipients().filter { it.address != address } + Recipient(name.ifBlank { address }, address)
        write(list)
    }

    @Synchronized
    fun removeRecipient(address: String) = write(loadRecipients().filter { it.address != address })

    private fun write(list: List<Recipient>) {
        file.write(JSONArray(list.map { JSONObject().put("name", it.name).put("address", it.address) }).toString())
    }
}
