/*
 * Runs a single-window workspace where text and voice notes are captured, assembled into prompt
 * drafts and published to open chats. Each screen is rebuilt from scratch: showScreen resets
 * per-screen state and installs a fresh body, the calling show method fills it, and currentScreen
 * then tells back() where to go. The open prompt is the mutable JSONObject in currentPrompt.
 * promptSaver and lastSavedText let saveDraftIfChanged write it through services().saveDraft only
 * when its fingerprint changes, and closePrompt releases it. Voice capture flows from
 * startRecording through recorder and pendingRecording to finishRecording, which files the clip as
 * a note and attaches it to the prompt it began on.
 */
package dev.dalsavik.workspace

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import audio.AudioRouteCheck
import audio.ClipRecorder
import capture.RecordingTarget
import dev.dalsavik.App
import dev.dalsavik.HomeActivity
import java.io.File
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.UUID
import json.deepCopy
import json.jsonObjectList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import media.RecorderConfig
import org.json.JSONArray
import org.json.JSONObject
import prompting.promptBlock
import prompting.promptText
import app.sync.HostRequestException
import sync.createChatRequest
import sync.validateForConversation
import app.ui.BaseActivity
import app.actions.StateObserver
import app.ui.ViewFactory
import app.sync.WorkspaceJob

/**
 * Host work runs in scope through launchTask. The busy flag locks the screen while a prompt is
 * being published.
 */
class WorkspaceActivity : BaseActivity() {
    /**
     * Runs on the main dispatcher, so task bodies can touch views directly. The SupervisorJob
     * keeps one failed child from cancelling the others. onDestroy cancels the whole scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    lateinit var body: LinearLayout
    @JvmField
    var statusView: TextView? = null
    /**
     * Keeps insertion order, so "Add N to prompt" attaches notes in the order they were ticked.
     * The set survives screen rebuilds and is emptied by attachNotes.
     */
    val selectedNoteIds = linkedSetOf<String>()
    /**
     * Compared by identity (===) in finishRecording, so replacing this object with an equal copy
     * still counts as a different prompt.
     */
    var currentPrompt: JSONObject? = null
    @JvmField
    var currentScreen = "index"
    /**
     * Id of the saved prompt last shown; back() uses it from the "prompt_input" screen.
     */
    var promptId: String? = null
    /**
     * Chat to go back to, taken from the RETURN_CHAT extra. While it is set, the builder's main
     * button becomes "Save and return to chat" and "Run in new chat" is hidden.
     */
    var returnChatId: String? = null
    /**
     * Non-null only on the builder screen, because showScreen clears it. Without it,
     * saveDraftIfChanged does nothing.
     */
    var promptSaver: DraftSaver? = null
    /**
     * Fingerprint of the prompt at its last successful save, compared against the current
     * fingerprint to skip redundant writes.
     */
    var lastSavedText: String? = null
    var draftEditor: (() -> JSONObject)? = null
    /**
     * True while a prompt is being published. It blocks openChat, startRecording and back() until
     * the launched task clears it on either outcome.
     */
    var busy = false
    @JvmField
    var recorder: ClipRecorder? = null
    @JvmField
    var pendingRecording: RecordingTarget? = null
    var recordButton: Button? = null
    var player: MediaPlayer? = null
    /**
     * Only runs between onResume and onPause, so a paused activity does not react to status
     * changes.
     */
    var observeJob: Job? = null
    var pendingJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps this window's content out of screenshots and out of the recent-apps
        // preview.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Navigation from the intent runs first; it can also finish the activity before any screen
        // exists.
        handleIntent()
        services().refresh()
    }

    override fun onDestroy() {
        pendingJob?.cancel()
        // The claim on an open draft is released before the scope is cancelled.
        currentPrompt?.let { services().releaseDraft(it) }
        scope.cancel()
        super.onDestroy()
    }

    override fun onPause() {
        // Clears the static bridge so side-button events are not delivered to an activity that is
        // no longer visible.
        activityRef = null
        activeListener = null
        // With showResult false, an in-progress clip is still saved as a note, but the screen does
        // not navigate while the activity is going away.
        finishRecording(showResult = false)
        saveDraftIfChanged()
        releasePlayer()
        observeJob?.cancel()
        super.onPause()
    }


    override fun onResume() {
        super.onResume()
        // A WeakReference lets the static field point at this activity without keeping it alive
        // after destruction.
        activityRef = WeakReference(this)
        // A press (true) starts a recording and a release (false) finishes it. Repeated presses
        // are ignored by startRecording's guard while recorder is set.
        activeListener = { pressed ->
            if (pressed) startRecording() else finishRecording(showResult = true)
        }
        services().resume()
        services().refresh()
        observeJob = scope.launch {
            // The status line, and the restricted screen as soon as the host locks this R1.
            services().status.collect(StateObserver(this@WorkspaceActivity, 4))
        }
    }

    /**
     * Routed through back() so the busy, recording and draft-saving rules also apply to the system
     * back action.
     */
    override fun onBackPressed() {
        back()
    }

    fun app(): App = application as App

    fun services() = app().workQueue

    /** The view builder of this screen. */
    fun views(): ViewFactory = screenBuilder

    /** The page's scroll view (the wheel's target). */
    @JvmField
    var scrollView: View? = null

    /** Shows a message in the status line of the current page. */
    fun showStatus(message: String) {
        // statusView is null until the first showScreen call; in that case the message falls back
        // to a toast.
        statusView?.text = message
        if (statusView == null) toast(message)
    }

    fun handleIntent() {
        // A restricted device shows only the recovery screen, whatever the intent asks for.
        if (services().isRestricted()) return showRestricted()
        // The token extra is removed as soon as it is read, so the same intent is not checked
        // again.
        val expectedDeviceToken = intent.getStringExtra("dev.dalsavik.workspace.DEVICE_TOKEN")
        intent.removeExtra("dev.dalsavik.workspace.DEVICE_TOKEN")
        // The check only applies when a token extra is present. It must equal the stored device
        // token, and the device must be both enabled and linked; otherwise the activity finishes.
        // Without the extra, the check is skipped.
        if (expectedDeviceToken != null && (!app().store.current().device.enabled || !app().store.current().device.linked || expectedDeviceToken != app().store.current().device.token)) return finish()
        // The extras are checked in a fixed order: saved prompt, then notes, then prompt id, then
        // the prompts/runs flags, and finally the index. Each one is removed once consumed, so the
        // intent does not repeat the navigation.
        intent.getStringExtra("dev.dalsavik.workspace.SAVED_PROMPT_ID")?.let { id ->
            intent.removeExtra("dev.dalsavik.workspace.SAVED_PROMPT_ID")
            return showSavedPrompt(id)
        }
        if (intent.getBooleanExtra("dev.dalsavik.workspace.NOTES", false)) {
            intent.removeExtra("dev.dalsavik.workspace.NOTES")
            // NOTE_ID is optional; when it is null, showNoteById falls back to the notes list.
            showNoteById(intent.getStringExtra("dev.dalsavik.workspace.NOTE_ID"))
            intent.removeExtra("dev.dalsavik.workspace.NOTE_ID")
            return
        }
        intent.getStringExtra("dev.dalsavik.workspace.PROMPT_ID")?.let {
            returnChatId = intent.getStringExtra("dev.dalsavik.workspace.RETURN_CHAT")
            intent.removeExtra("dev.dalsavik.workspace.PROMPT_ID")
            // The "opening" screen stands in while openPrompt loads the prompt asynchronously.
            showScreen("Prompt Builder", "opening")
            openPrompt(it)
            return
        }
        // The RUNS flag leads to the same prompt list as PROMPTS.
        val openPrompts = intent.getBooleanExtra("dev.dalsavik.workspace.PROMPTS", false) ||
            intent.getBooleanExtra("dev.dalsavik.workspace.RUNS", false)
        intent.removeExtra("dev.dalsavik.workspace.PROMPTS")
        intent.removeExtra("dev.dalsavik.workspace.RUNS")
        if (openPrompts) showPrompts() else showIndex()
    }

    fun showIndex() {
        if (services().isRestricted()) return showRestricted()
        // Clearing the chat link means a builder opened from here saves normally instead of
        // returning to a chat.
        returnChatId = null
        showScreen("Workspace", "index")
        // When no host is paired, a pairing hint and button are shown first.
        if (!services().pairing.isPaired()) {
            body.addView(views().hint("Pair with your robotOS host to share notes and prompts across your R1s. Notes captured here stay on this R1 until pairing."))
            body.addView(views().button("Pair a host", primary = true) { services().pairing.open(this) })
        }
        body.addView(views().button("Write note", primary = true) { showWriteNote() })
        addRecordButton()
        body.addView(views().entry("Notes", "${services().store.list("notes").size} saved · select several for a prompt", null) { showNotes() })
        body.addView(views().entry("Prompt Builder", "Saved prompts and drafts", null) { showPrompts() })
        val resume = services().store.state.deepCopy().optJSONObject("resume")
        if (resume != null) {
            // Android's optString yields the text "null" for a JSON null value, so both that text
            // and blank values are treated as having no id.
            val lastDraftId = resume.optString("prompt_id").takeIf { it.isNotBlank() && it != "null" }
            if (lastDraftId != null) {
                // Ids with the "shared-" prefix resume a chat rather than opening the builder;
                // loadPrompts and openPrompt both exclude them.
                if (lastDraftId.startsWith("shared-")) {
                    body.addView(views().button("Continue shared chat", primary = true) { returnToChat(lastDraftId) })
                } else {
                    body.addView(views().button("Continue last saved prompt") {
                        showScreen("Prompt Builder", "opening")
                        openPrompt(lastDraftId)
                    })
                }
            }
        }
        body.addView(views().button("Sync now") { services().refresh() })
        body.addView(views().entry("Host & device access", services().pairing.host().optString("name", "Not paired"), null) { services().pairing.open(this) })
    }

    fun showNotes() {
        if (services().isRestricted()) return showRestricted()
        showScreen("Notes", "notes")
        body.addView(views().button("Write note", primary = true) { showWriteNote() })
        addRecordButton()
        // The "Add N" button appears only when at least one note is ticked; N is the current size
        // of the selection.
        if (selectedNoteIds.isNotEmpty()) {
            body.addView(views().button("Add ${selectedNoteIds.size} to prompt", primary = true) {
                // mapNotNull drops selected ids whose notes have left the store. With
                // openAfterSelection false and a prompt already open, addToPrompt attaches
                // straight to that prompt.
                addToPrompt(selectedNoteIds.mapNotNull { services().store.get("notes", it) }, openAfterSelection = false)
            })
        }
        services().store.list("note_drafts").forEach { draft ->
            body.addView(views().entry("Local edit: ${draft.optString("title")}", "Saved on this R1 · recover as a new note", null) {
                showNote(draft)
            })
        }
        // updated_at is compared as a string, and a missing value is empty, so such notes sort
        // last.
        val notes = services().store.list("notes").sortedByDescending { it.optString("updated_at") }
        if (notes.isEmpty()) body.addView(views().hint("Capture a thought with Write note or hold the side button to record. Release to save."))
        notes.forEach { note ->
            val id = note.getString("id")
            val row = views().card()
            row.addView(
                views().checkbox(
                    note.optString("title").ifBlank { "Untitled note" },
                    id in selectedNoteIds
                ) { checked ->
                    if (checked) selectedNoteIds.add(id) else selectedNoteIds.remove(id)
                    // Ticking rebuilds the whole screen so the "Add N to prompt" button reflects
                    // the new count.
                    showNotes()
                }
            )
            // A sync error takes precedence; otherwise the pending flag selects between the
            // waiting and synced labels.
            row.addView(views().hint(note.optString("sync_error").ifBlank { if (note.optBoolean("pending")) NOTE_PENDING_STATUS else NOTE_SYNCED_STATUS }))
            val preview = views().paragraph(note.optString("text").ifBlank { "Voice recording · transcript pending" }, 15f)
            preview.maxLines = 3
            row.addView(preview)
            row.addView(views().button("Open note") {
                showNote(note)
            })
            body.addView(row)
        }
    }

    fun showNote(note: JSONObject) {
        showScreen("Note", "note")
        val title = addTextField("Title", note.optString("title"))
        val text = addTextField("Note or transcript", note.optString("text"), multiline = true)
        // Builds a copy of the note with the edited title and text. showScreen clears it on the
        // next screen change.
        draftEditor = {
            JSONObject(note.toString())
                .put("title", title.text.toString())
                .put("text", text.text.toString())
        }
        body.addView(views().button("Save note", primary = true) {
            try {
                // On success the list is shown. On failure the screen stays, so the typed text is
                // kept.
                services().updateNote(note, title.text.toString(), text.text.toString())
                showNotes()
            } catch (error: Exception) {
                showStatus(errorMessage(error))
            }
        })
        body.addView(views().button("Add to prompt") {
            addToPrompt(listOf(note), openAfterSelection = false)
        })
        if (note.optString("kind") == "audio") {
            body.addView(views().button("Play original recording") {
                // Any earlier player is released first, so at most one plays at a time.
                releasePlayer()
                // Any failure, such as a missing file or a prepare error, leaves player null and
                // reports the recording as absent.
                player = runCatching { MediaPlayer().apply {
                    setDataSource(services().audioFile(note).absolutePath)
                    prepare()
                    start()
                } }.getOrElse { showStatus("This recording is not on this R1"); null }
            })
            body.addView(views().button("Transcribe on host") {
                runTask {
                    services().transcribe(note)
                    // The note is reloaded by id after transcription, so the screen shows the
                    // stored result rather than the stale object.
                    showNoteById(note.getString("id"))
                }
            })
            body.addView(views().hint("A failed transcription keeps the original recording. You can enter or correct its transcript above."))
        }
    }

    fun showWriteNote() {
        // Edits are saved first, because showScreen drops promptSaver and any unsaved builder
        // edits would stop being tracked.
        saveDraftIfChanged()
        // The prompt open when this screen is built decides both the button label and where the
        // new note goes.
        val originalPrompt = currentPrompt
        showScreen("Write note", "write")
        val title = addTextField("Title")
        val text = addTextField("Your note", multiline = true)
        body.addView(views().button(if (originalPrompt == null) "Save note" else "Save and add to prompt", primary = true) {
            try {
                val note = services().createNote(title.text.toString(), text.text.toString())
                if (originalPrompt != null) {
                    // The new note is appended to that prompt, and the builder is reopened on it.
                    attachNotes(originalPrompt, listOf(note))
                    showPromptBuilder(originalPrompt)
                } else showNotes()
            } catch (error: Exception) {
                showStatus(errorMessage(error))
            }
        })
    }

    fun addTextField(label: String, value: String = "", multiline: Boolean = false): EditText {
        val field = views().input(
            (if (multiline) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0) or InputType.TYPE_CLASS_TEXT,
            label,
            value
        )
        if (multiline) {
            field.minLines = 3
        }
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // 10 dp of spacing below each field.
        params.bottomMargin = views().dp(10)
        field.layoutParams = params
        body.addView(field)
        return field
    }

    fun startRecording() {
        // Acts only when idle: not already recording, not restricted and not publishing. This
        // turns repeated side-button presses into no-ops.
        if (
            recorder != null ||
            services().isRestricted() ||
            busy
        ) {
            return
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // This call only asks for the permission and does not record; a later press starts the
            // recording once it is granted.
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 91)
            return
        }
        // A voice note cannot start during an active conversation turn.
        if (app().turns.isActive()) {
            showStatus("Finish your conversation before recording a note")
            return
        }
        // Playback and speech are stopped before the microphone opens.
        releasePlayer()
        app().turns.stopSpeaking()
        val candidate = ClipRecorder(
            File(app().filesDir, "workspace-capture"),
            RecorderConfig(15)
        )
        // When start fails, none of the recorder, target or button state has been touched yet.
        if (!candidate.start()) {
            showStatus("The microphone is unavailable")
            return
        }
        // The draft is saved before the target is captured, so the prompt snapshot matches what
        // was on screen.
        saveDraftIfChanged()
        pendingRecording = RecordingTarget(currentPrompt, currentScreen)
        recorder = candidate
        recordButton?.text = "Stop and save recording"
        // Keeps the screen awake while recording; finishRecording and showRestricted clear the
        // flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        statusView?.text = "Recording · release to save"
    }

    fun addRecordButton() {
        // The label reflects whether a recording is running when the screen is built;
        // startRecording and finishRecording update it through recordButton.
        val button = views().button(
            if (recorder == null) "Record voice note"
            else "Stop and save recording"
        ) {
            if (recorder == null) startRecording() else finishRecording(showResult = true)
        }
        body.addView(button)
        recordButton = button
        body.addView(
            views().hint(
                "Hold the side button to record; release to save. Up to two " +
                    "minutes per clip. Recordings stay on this R1 until upload " +
                    "is confirmed."
            )
        )
    }

    fun finishRecording(showResult: Boolean) {
        // Does nothing when no recording is running. recorder is cleared before stop, so a second
        // call made while stopping returns at once.
        val active = recorder ?: return
        recorder = null
        val pending = pendingRecording
        pendingRecording = null
        recordButton?.text = "Record voice note"
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // A null result from stop leaves nothing to save.
        val result = active.stop() ?: return
        // Clips shorter than 150 ms are discarded as accidental presses.
        if (result.durationMs < 150L) {
            result.file.delete()
            return
        }
        try {
            // A voice note is saved with an empty text; its transcript comes later from the host.
            val note = services().saveVoiceNote(
                "Voice note",
                "",
                result.file,
                result.format
            )
            // The capture file is deleted only after saveVoiceNote has returned without throwing.
            result.file.delete()
            // Attaches only when the prompt from the start of recording is still the very object
            // in currentPrompt. For example, if recording began on prompt A and closePrompt then
            // set currentPrompt to null, prompt is null and the clip stays a plain note.
            val prompt = pending?.prompt?.takeIf { saved ->
                saved === currentPrompt
            }
            if (prompt != null) attachNotes(prompt, listOf(note))
            // Navigates only when asked to and when the user is still on the screen where
            // recording began, with the same prompt or none. Calls from onPause pass false and
            // never navigate.
            val openAfterSave = showResult && pending != null &&
                currentScreen == pending.screen && (
                    pending.prompt == null || pending.prompt ===
                        currentPrompt
                    )
            if (openAfterSave) {
                if (prompt != null) showPromptBuilder(prompt) else showNotes()
            }
            showStatus(
                if (prompt == null) {
                    "Recording saved in Notes on this R1"
                } else "Recording added to this prompt"
            )
        } catch (error: Exception) {
            showStatus(errorMessage(error))
        }
    }

    fun releasePlayer() {
        // stop can throw when the player is in the wrong state, so it is wrapped; release always
        // runs afterwards, and the field is cleared even when there was no player.
        player?.let { active ->
            runCatching { active.stop() }
            AudioRouteCheck.release(active)
            active.release()
        }
        player = null
    }

    fun addToPrompt(
        notes: List<JSONObject>,
        openAfterSelection: Boolean
    ) {
        // When a prompt is already open and openAfterSelection is false, the notes go straight
        // into it without a dialog.
        if (currentPrompt != null && !openAfterSelection) {
            attachNotes(currentPrompt!!, notes)
            showPromptBuilder(currentPrompt!!)
            return
        }
        // With openAfterSelection true, the dialog offers only "New prompt".
        val pendingPrompts = if (openAfterSelection) {
            emptyList()
        } else {
            loadPrompts()
        }
        // Option 0 is always "New prompt", so choice k refers to pendingPrompts[k - 1]. For
        // example, choice 2 opens the second listed prompt.
        val options = listOf("New prompt") + pendingPrompts.map {
            it.optString("title")
        }
        val builder = AlertDialog.Builder(this)
            .setTitle("Add to prompt")
            .setItems(options.toTypedArray()) { _, choice ->
                if (choice == 0) {
                    // A new prompt carries an empty "blocks" array, which showPromptBuilder
                    // requires because it reads it with getJSONArray.
                    val prompt = JSONObject()
                        .put("id", UUID.randomUUID().toString())
                        .put("title", "")
                        .put("instruction", "")
                        .put("blocks", JSONArray())
                    attachNotes(prompt, notes)
                    showPromptBuilder(prompt)
                } else {
                    // openPrompt loads the chosen prompt and attaches the notes after loading.
                    openPrompt(pendingPrompts[choice - 1].getString("id"), notes = notes)
                }
            }
        showDialog(builder)
    }

    fun showPrompts() {
        if (services().isRestricted()) return showRestricted()
        returnChatId = null
        // Leaving for the list releases any open draft and forgets the last saved prompt.
        closePrompt()
        promptId = null
        showScreen("Prompt Builder", "prompts")
        body.addView(views().button("New prompt", primary = true) {
            val prompt = JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("title", "")
                .put("instruction", "")
                .put("blocks", JSONArray())
            showPromptBuilder(prompt)
        })
        // Local drafts of "shared-" prompts are not listed here.
        services().store.list("drafts").filter { !it.getString("id").startsWith("shared-") }.forEach { draft ->
            body.addView(views().entry("Local draft: ${draft.optString("title")}", "Saved on this R1 · review before replacing shared content", null) {
                showLocalDraft(draft)
            })
        }
        val prompts = loadPrompts()
        if (prompts.isEmpty()) body.addView(views().hint("Create a prompt from notes, recordings or an instruction. Save it here and run it later."))
        prompts.sortedByDescending { it.optString("updated_at") }.forEach { prompt ->
            body.addView(views().entry(prompt.optString("title").ifBlank { "Untitled prompt" }, "Saved prompt", null) { showSavedPrompt(prompt.getString("id")) })
        }
        body.addView(views().button("Refresh") { showPrompts() })
    }

    fun showSavedPrompt(id: String) {
        if (services().isRestricted()) return showRestricted()
        closePrompt()
        promptId = id
        // If the prompt is gone from the store, the list is shown instead.
        val prompt = services().store.get("prompts", id) ?: return showPrompts()
        showScreen("Saved prompt", "prompt")
        body.addView(views().heading(prompt.optString("title").ifBlank { "Untitled prompt" }, 20f))
        body.addView(views().button("Edit prompt", primary = true) {
            showScreen("Prompt Builder", "opening")
            openPrompt(id)
        })
        body.addView(views().button("Run in new chat") { openChatForPrompt(prompt) })
        body.addView(views().paragraph(promptText(prompt)))
    }

    fun showLocalDraft(draft: JSONObject) {
        showScreen("Local draft", "local_draft")
        body.addView(views().hint("This copy is preserved on this R1. The shared prompt may have changed on another device."))
        body.addView(views().paragraph(promptText(draft)))
        body.addView(views().button("Save as a new prompt", primary = true) {
            // The copy gets a fresh id, so saving it never overwrites the shared prompt with the
            // original id.
            val next = JSONObject(draft.toString()).put("id", UUID.randomUUID().toString())
            services().saveDraft(next)
            showPromptBuilder(next)
        })
        body.addView(views().button("Open shared version") {
            showSavedPrompt(draft.getString("id"))
        })
    }

    fun showScreen(
        title: String,
        name: String,
        leading: () -> Unit = ::back
    ) {
        // Resets all per-screen state. Edits not saved before this call are no longer tracked,
        // which is why callers on the builder run saveDraftIfChanged first.
        currentScreen = name
        promptSaver = null
        lastSavedText = null
        recordButton = null
        draftEditor = null
        val page = views().page(title, leading)
        body = page.body
        // The page's scroll view becomes the wheel scroll target and is also exposed through
        // scrollView.
        setWheelScrollTarget(page.scroll)
        scrollView = page.scroll
        setContentView(page.root)
        // The status line starts with the current status value; the observer started in onResume
        // updates it later.
        val status = views().hint(services().status.value)
        body.addView(status)
        statusView = status
    }

    fun showPromptBuilder(prompt: JSONObject) {
        // currentPrompt is set before the screen is built; showScreen does not touch it.
        currentPrompt = prompt
        showScreen("Prompt Builder", "builder")
        val title = addTextField("Prompt title", prompt.optString("title"))
        val instruction = addTextField("Overall instruction", prompt.optString("instruction"), multiline = true)
        // Pairs each block with its input so DraftSaver can write the edited text back.
        val fields = mutableListOf<Pair<JSONObject, EditText>>()
        // The block list is read once here. Each index captured by the buttons below refers to
        // this order, and every change rebuilds the screen.
        val blocks = prompt.getJSONArray("blocks").jsonObjectList()
        blocks.forEachIndexed { index, block ->
            val group = views().card()
            group.addView(
                views().label(
                    "${index + 1} · ${
                        if (block.optString("kind") == "audio") "Voice note" else "Note"
                    }"
                )
            )
            val input = views().input(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE, "Note or transcript", block.optString("text")).apply { minLines = 2 }
            group.addView(input)
            fields.add(block to input)
            if (block.optString("kind") == "audio") {
                group.addView(views().button("Play recording") {
                    // Edits are saved first, because transcribing rebuilds the screen from the
                    // prompt object.
                    saveDraftIfChanged()
                    releasePlayer()
                    player = runCatching { MediaPlayer().apply {
                        setDataSource(services().audioFile(block).absolutePath)
                        prepare()
                        start()
                    } }.getOrElse { showStatus("This recording is not on this R1"); null }
                })
                group.addView(views().button("Transcribe") {
                    saveDraftIfChanged()
                    runTask {
                        services().transcribe(block)
                        showPromptBuilder(prompt)
                    }
                })
            }
            group.addView(
                views().row(
                    views().button("Up") { moveBlock(prompt, index, -1) }.apply { isEnabled = index > 0 },
                    views().button("Down") { moveBlock(prompt, index, 1) }.apply { isEnabled = index < blocks.lastIndex }
                )
            )
            group.addView(views().button("Remove from prompt") {
                saveDraftIfChanged()
                // The block is removed by its index after pending text has been saved, and the
                // prompt is then saved and redrawn.
                prompt.getJSONArray("blocks").remove(index)
                services().saveDraft(prompt)
                showPromptBuilder(prompt)
            })
            body.addView(group)
        }
        // DraftSaver is created after every field exists; saveDraftIfChanged calls its commit.
        promptSaver = DraftSaver(prompt, title, instruction, fields)
        // Records the starting state, so opening the builder without editing does not trigger a
        // save.
        lastSavedText = draftFingerprint(prompt)
        (listOf(title, instruction) + fields.map { it.second }).forEach { field ->
            field.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

                override fun afterTextChanged(s: Editable?) {
                    // Runs on every text change; the fingerprint comparison turns unchanged states
                    // into no-ops.
                    saveDraftIfChanged()
                }
            })
        }
        body.addView(views().button("Write a new note") { showWriteNote() })
        addRecordButton()
        body.addView(views().button("Add existing notes") {
            saveDraftIfChanged()
            showNotes()
        })
        body.addView(views().button("Preview") {
            saveDraftIfChanged()
            // The preview is its own screen, so promptSaver is cleared; back() from "preview"
            // rebuilds the builder.
            showScreen("Preview", "preview")
            body.addView(views().paragraph(promptText(prompt)))
        })
        body.addView(
            views().button(if (returnChatId != null) "Save and return to chat" else "Save prompt", primary = true) {
                // Publishes without starting a chat, then returns to the linked chat or shows the
                // saved prompt.
                openChat(prompt, false)
            }
        )
        if (returnChatId == null) {
            // Publishes and then opens a new chat built from this prompt.
            body.addView(views().button("Run in new chat") { openChat(prompt, true) })
        }
    }


    fun openPrompt(
        id: String,
        refresh: Boolean = false,
        notes: List<JSONObject> = emptyList(),
        blockIndex: Int = 0,
        runAfterOpen: Boolean = false
    ) {
        // Shared prompts cannot be edited in the builder, so the list is shown instead.
        if (id.startsWith("shared-")) {
            showPrompts()
            return
        }
        // A load failure reports the error and falls back to the prompt list.
        launchTask({ error ->
            showStatus(errorMessage(error))
            showPrompts()
        }) {
            val prompt = services().loadPrompt(id, refresh)
            if (notes.isNotEmpty()) attachNotes(prompt, notes)
            showPromptBuilder(prompt)
            // Runs only after the builder is shown, so openChat's saveDraftIfChanged and screen
            // lock act on the loaded prompt.
            if (runAfterOpen) openChat(prompt, true)
        }
    }

    fun moveBlock(
        prompt: JSONObject,
        index: Int,
        offset: Int
    ) {
        saveDraftIfChanged()
        // Swaps within a mutable copy of the list, then replaces "blocks" with a new array built
        // from it.
        val blocks = prompt.getJSONArray("blocks").jsonObjectList().toMutableList()
        Collections.swap(blocks, index, index + offset)
        prompt.put("blocks", JSONArray(blocks))
        services().saveDraft(prompt)
        showPromptBuilder(prompt)
    }

    fun attachNotes(
        prompt: JSONObject,
        notes: List<JSONObject>
    ) {
        val blocks = prompt.getJSONArray("blocks")
        notes.forEach { note ->
            blocks.put(promptBlock(services().store.get("notes", note.getString("id")) ?: note))
        }
        services().saveDraft(prompt)
        // The selection is cleared once notes are attached, so ticks do not carry over into the
        // next prompt.
        selectedNoteIds.clear()
    }

    fun openChatForPrompt(prompt: JSONObject) {
        try {
            // A stored draft means the prompt has unsaved edits, so the builder is opened instead
            // of a chat.
            if (services().store.get("drafts", prompt.getString("id")) != null) {
                showStatus("Save your prompt edits before opening a chat")
                openPrompt(prompt.getString("id"))
                return
            }
            // createChatRequest yields the chat id that returnToChat then checks and opens.
            returnToChat(createChatRequest(app(), prompt))
        } catch (error: Exception) {
            showStatus(errorMessage(error))
        }
    }


    fun openChat(prompt: JSONObject, createRequest: Boolean) {
        if (busy) return
        // The turn check only matters when a new chat is to be created; saving alone is allowed
        // during a conversation.
        if (createRequest && app().turns.isActive()) {
            showStatus("Finish the current conversation before opening another chat")
            return
        }
        saveDraftIfChanged()
        if (createRequest) {
            try {
                // Validation runs only before starting a conversation. Its IllegalStateException
                // message is shown, and nothing is locked.
                validateForConversation(prompt)
            } catch (error: IllegalStateException) {
                showStatus(errorMessage(error))
                return
            }
        }
        // busy is set before the screen is disabled, and both task outcomes clear it and re-enable
        // the screen.
        busy = true
        // The whole screen is disabled while publishing, and re-enabled when it ends.
        setEnabledRecursive(body, false)
        launchTask({ error ->
            busy = false
            setEnabledRecursive(body, true)
            showStatus(errorMessage(error))
        }) {
            services().publishPrompt(prompt)
            busy = false
            setEnabledRecursive(body, true)
            val chatId = returnChatId
            // A new chat takes precedence, then a return to the linked chat, and otherwise the
            // saved prompt is shown.
            when {
                createRequest -> returnToChat(createChatRequest(app(), prompt))
                chatId != null -> returnToChat(chatId)
                else -> showSavedPrompt(prompt.getString("id"))
            }
        }
    }

    fun returnToChat(id: String) {
        if (app().turns.isActive()) {
            showStatus("Finish the current conversation before returning to this chat")
            return
        }
        // A chat missing from history ends with a message, and the workspace stays open.
        if (!app().history.exists(id)) {
            return showStatus("This chat is no longer available")
        }
        val app = app()
        // A chat attachment links the chat id to a prompt; when found, the chat is renamed to that
        // prompt's title.
        val attachment = app.workQueue.store.get("chat_attachments", id)
        val prompt = attachment?.let { app.workQueue.store.get("prompts", it.getString("prompt_id")) }
        if (prompt != null) {
            app().history.rename(id, prompt.optString("title"))
        }
        promptSaver = null
        closePrompt()
        // CLEAR_TOP brings an existing HomeActivity forward and removes activities above it; this
        // activity then finishes.
        startActivity(Intent(this, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    fun closePrompt() {
        // The draft is released before currentPrompt is dropped, because the release needs the
        // prompt object.
        pendingJob?.cancel()
        pendingJob = null
        currentPrompt?.let { services().releaseDraft(it) }
        currentPrompt = null
    }

    fun showRestricted() {
        saveDraftIfChanged()
        // A running recording is cancelled rather than stopped, so the clip is not saved as a
        // note.
        recorder?.cancel()
        recorder = null
        pendingRecording = null
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        releasePlayer()
        showScreen("Device recovery", "restricted")
        body.addView(views().heading("Shared access is paused"))
        val access = services().pairing.host()
        // The store's lost message takes precedence over the host's lost_message field, and a
        // built-in text is used when both are blank.
        body.addView(views().hint((services().store.lostMessage ?: access.optString("lost_message")).ifBlank { "This R1 was marked lost or its shared access was revoked. Use your host console to restore access." }))
        access.optString("return_message").takeIf(String::isNotBlank)?.let { body.addView(views().paragraph(it)) }
        body.addView(views().button("Stop ringing") { services().stopRinging() })
        body.addView(views().button("Check recovery status") { services().refresh() })
    }

    fun back() {
        // Back is refused while publishing, so the screen cannot change under the running task.
        if (busy) {
            showStatus("Wait for this action to finish; your local draft is preserved")
            return
        }
        // The first back press only ends a running recording.
        if (recorder != null) {
            finishRecording(showResult = true)
            return
        }
        saveDraftIfChanged()
        releasePlayer()
        // Maps each screen to its parent; "index" and "restricted" close the activity.
        when (currentScreen) {
            "restricted" -> finish()
            "builder" -> {
                val chatId = returnChatId
                val prompt = currentPrompt
                if (chatId != null) returnToChat(chatId)
                else if (prompt != null) showSavedPrompt(prompt.getString("id"))
                else showPrompts()
            }
            "prompt_input" -> promptId?.let { showSavedPrompt(it) } ?: showPrompts()
            "prompt" -> {
                showPrompts()
            }
            "preview" -> {
                currentPrompt?.let(::showPromptBuilder) ?: showPrompts()
            }
            "index" -> finish()
            else -> {
                // Every other screen, including notes, note, write, local_draft, opening and
                // prompts, releases the open prompt and returns to the index.
                closePrompt()
                showIndex()
            }
        }
    }

    fun loadPrompts(): List<JSONObject> =
        services().store.list("prompts").filter { !it.getString("id").startsWith("shared-") }

    fun saveDraftIfChanged() {
        // commit runs before the null check so that field text reaches the prompt before its
        // fingerprint is taken.
        promptSaver?.commit()
        val prompt = currentPrompt
        if (promptSaver == null || prompt == null) return
        val fingerprint = draftFingerprint(prompt)
        // An unchanged fingerprint means there is nothing new to write.
        if (fingerprint == lastSavedText) return
        // On failure lastSavedText keeps its old value, so the next call tries the save again.
        runCatching { services().saveDraft(prompt) }
            .onSuccess { lastSavedText = fingerprint }
            .onFailure { showStatus("Could not save local draft. Keep this screen open and retry.") }
    }

    fun launchTask(onError: (Exception) -> Unit, task: suspend () -> Unit) {
        scope.launch {
            try {
                // CancellationException is rethrown so scope cancellation ends the coroutine
                // normally; any other Exception goes to onError, while Errors are not caught here.
                task()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                onError(error)
            }
        }
    }

    fun runTask(task: suspend () -> Unit) {
        // The default error handler only writes the message to the status line and leaves the
        // screen as it is.
        launchTask({ showStatus(errorMessage(it)) }, task)
    }

    fun showNoteById(id: String?) {
        if (services().isRestricted()) return showRestricted()
        // Opening a note from outside the builder releases any open prompt and drops the chat
        // link.
        closePrompt()
        returnChatId = null
        if (id == null) return showNotes()
        val note = services().store.get("notes", id)
        if (note == null) {
            showNotes()
            showStatus("That note is no longer available on this R1")
        } else showNote(note)
    }

    /** Ticks or unticks a note for "Add N to prompt". */
    fun selectItem(note: JSONObject) {
        val id = note.getString("id")
        // remove returns false when the id is absent, so one call toggles the tick either way.
        if (!selectedNoteIds.remove(id)) selectedNoteIds.add(id)
        showNotes()
    }

    companion object {
        private const val NOTE_PENDING_STATUS = "Saved on this R1 · waiting for connection"
        private const val NOTE_SYNCED_STATUS = "Synced"

        // Process-local UI bridge used only while WorkspaceActivity is visible.
        @JvmField
        var activeListener: ((Boolean) -> Unit)? = null

        /**
         * Set in onResume and cleared in onPause, so it is non-null only while this activity is in
         * the foreground.
         */
        @JvmField
        var activityRef: WeakReference<WorkspaceActivity>? = null

        /** Unused default of the older action code. */
        @JvmField
        val DEFAULT_ACTION: app.actions.AgentRequest? = null

        /** Runs a workspace step in the screen's scope; errors show in the status line. */
        @JvmStatic
        fun launch(activity: WorkspaceActivity, job: WorkspaceJob) = activity.runTask { job.run() }

        /** The same, after saving any unsaved edit. */
        @JvmStatic
        fun launchRetry(activity: WorkspaceActivity, job: WorkspaceJob) {
            // Saving first means the job sees the current edits.
            activity.saveDraftIfChanged()
            launch(activity, job)
        }

        @JvmStatic
        fun showPageDefault(activity: WorkspaceActivity, title: String, name: String) = activity.showScreen(title, name)

        /** Opens a prompt in the builder, with [notes] attached; [mask] is unused. */
        @JvmStatic
        fun openById(activity: WorkspaceActivity, id: String, notes: List<JSONObject>?, blockIndex: Int, runAfterOpen: Boolean, mask: Int) =
            activity.openPrompt(id, false, notes.orEmpty(), blockIndex, runAfterOpen)

        // Snapshot of the editable prompt fields, used to detect unsaved edits.
        fun draftFingerprint(prompt: JSONObject): String =
            listOf("title", "instruction", "blocks").joinToString("\n") { "${prompt.opt(it)}" }

        /**
         * Walks the whole view tree depth-first, so every nested control is toggled, not just the
         * direct children of body.
         */
        fun setEnabledRecursive(view: View, enabled: Boolean) {
            view.isEnabled = enabled
            if (view is ViewGroup) {
                for (index in 0 until view.childCount) {
                    setEnabledRecursive(view.getChildAt(index), enabled)
                }
            }
        }

        /**
         * HostRequestException messages are shown as given, with empty text if missing. Other
         * unexpected errors get a generic unreachable-host message.
         */
        @JvmStatic
        fun errorMessage(error: Exception): String = when (error) {
            is HostRequestException -> error.message ?: ""
            is IllegalArgumentException, is IllegalStateException ->
                error.message ?: "Could not complete this action. Your local work is preserved."
            else -> "The host could not be reached. Your local work is preserved."
        }
    }
}
