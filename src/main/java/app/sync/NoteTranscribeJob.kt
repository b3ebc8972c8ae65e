/*
 * Requests a server transcription of one note while holding the shared sync lock, so it cannot
 * interleave with other holders such as the full sync. Pending notes are uploaded before the
 * cached note is read, and that note's revision is sent as base_revision.
 */
package app.sync

import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class NoteTranscribeJob(
    private val workspace: WorkspaceSync,
    private val noteId: String,
) {
    suspend operator fun invoke(): JSONObject = workspace.syncLock.withLock {
        workspace.uploadPendingNotes()
        val snapshot = workspace.workspace
        val current = requireNotNull(snapshot.findById("notes", noteId))
        val response = workspace.request(
            "POST",
            "/notes/$noteId/transcribe",
            JSONObject().put("base_revision", current.getLong("revision")),
        )
        // The server response replaces the cached note, so a non-blank local_media value is copied
        // onto it to keep it. A blank or missing value is not copied.
        current.optStringOrEmpty("local_media").ifBlank { null }?.let { response.put("local_media", it) }
        snapshot.putItem("notes", response)
        response
    }
}
