/*
 * Packs four unrelated callbacks into one Function1: tag picks the branch in invoke, and the four
 * Object fields are cast to different types in each branch. A reply delta is appended to the
 * active turn's transcript and TurnState flow and, when speech is on, passed through the
 * StreamBuffer to a ChatSink. A run id arriving for a turn records the user's message and queues a
 * stopRun if the turn was already stopped. A ChatConfig is rebuilt from the device link form. A
 * RunEvent is merged into the HermesService's run under its lock, and the visible run is then
 * reported to two callbacks.
 */
package app.actions;

import android.widget.CompoundButton;
import android.widget.EditText;

import dev.dalsavik.App;

import hermes.HermesRun;
import hermes.HermesRunState;
import hermes.HermesService;
import hermes.RunEvent;

import app.chat.ChatConfig;
import app.chat.ServerConfig;
import app.chat.SessionLink;

import app.json.HerdUtils;

import speech.ChatMessage;
import speech.ChatSink;
import speech.StreamBuffer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import kotlinx.coroutines.flow.MutableStateFlow;

import org.json.JSONObject;

/**
 * One Function1 whose behaviour is chosen by tag. The four Object fields hold different types for
 * each tag, and invoke casts them. With tag 0 they are the turn runner, the turn, a nullable
 * ChatSink and a StreamBuffer. With tag 1 they are the turn, the turn runner, an entry text and a
 * nullable attachment. With tag 2 they are the activity, the selected agent, a phone string and an
 * Integer timeout. With any other tag they are the service, the expected run id and two callbacks.
 */
public final class StreamEventHandler implements Function1 {
    /**
     * Selects the branch that invoke runs: 0, 1 and 2 have their own cases, and every other value
     * takes the RunEvent branch.
     */
    public final int tag;
    /**
     * The four fields are untyped so that one class can serve all branches. A field of the wrong
     * type for its tag only shows up as a ClassCastException when invoke casts it.
     */
    public final Object owner;
    public final Object session;
    public final Object text;
    public final Object payload;

    /**
     * Builds the tag 1 handler. Unlike the general constructor below, it takes owner before
     * session, so the two constructors order those arguments differently.
     */
    public StreamEventHandler(ConversationTurn owner, TurnRunner session, String text, JSONObject payload) {
        tag = 1;
        this.owner = owner;
        this.session = session;
        this.text = text;
        this.payload = payload;
    }

    /**
     * General constructor for any tag. The first argument becomes session and the second becomes
     * owner, so for tag 0 the TurnRunner comes first and the ConversationTurn second.
     */
    public StreamEventHandler(Object session, Object owner, Object text, Object payload, int tag) {
        this.tag = tag;
        this.session = session;
        this.owner = owner;
        this.text = text;
        this.payload = payload;
    }

    @Override
    public final Object invoke(Object p) {
        // Every Throwable from any branch, including JSONException and the uninitialized-property
        // errors below, is caught and rethrown unchanged through sneakyThrow, so callers see the
        // original exception.
        try {
            switch (this.tag) {
                case 0: {
                    TurnRunner runner = (TurnRunner) this.session;
                    ConversationTurn conversationTurn = (ConversationTurn) this.owner;
                    ChatSink chatSink = (ChatSink) this.text;
                    StreamBuffer streamBuffer = (StreamBuffer) this.payload;
                    String d = (String) p;
                    // p is the text delta, and a null delta is rejected here before any state
                    // changes.
                    Intrinsics.checkNotNullParameter(d, "d");
                    // Identity check: a delta for a turn that is no longer runner.activeTurn is
                    // dropped, so a late stream cannot write into a newer turn's transcript or
                    // state.
                    if (runner.activeTurn == conversationTurn) {
                        // The metric fires while the transcript is still empty, that is, on the
                        // first delta. An empty delta leaves the transcript empty, so the next
                        // delta would log the event again.
                        if (conversationTurn.transcript.length() == 0) {
                            Metrics.INSTANCE.logEvent("first_reply", conversationTurn.turnId);
                        }
                        conversationTurn.transcript.append(d);
                        MutableStateFlow statusNotifier = runner.statusNotifier;
                        // Compare-and-set retry loop: the new TurnState is derived from the value
                        // just read. If another writer changed the flow in between, compareAndSet
                        // fails and the copy is rebuilt from the newer value, so concurrent
                        // updates do not drop appended text.
                        while (true) {
                            Object current = statusNotifier.getValue();
                            TurnState state = (TurnState) current;
                            // The copy switches to ANSWERING and extends reply by the delta,
                            // passing an empty string in the slot after it. For example, reply
                            // "Hel" plus delta "lo" becomes "Hello".
                            if (statusNotifier.compareAndSet(current, TurnState.copy(state, VoiceState.ANSWERING, 0.0f, null, state.reply + d, "", false, 38))) {
                                break;
                            }
                        }
                        // Speech needs three things: quiet mode off, TTS enabled in the stored
                        // config, and a ChatSink passed in. The config is read again on each
                        // delta, so turning quiet on mid-reply takes effect at the next delta.
                        boolean speak = !runner.app.getStore().getConfig().getQuiet() && runner.app.getStore().getConfig().getTts().enabled && chatSink != null;
                        if (speak) {
                            // Hand every completed chunk of the reply to the voice sink
                            streamBuffer.pending.append(d);
                            // Each string that drain returns goes to the sink as one ChatMessage,
                            // in the order returned. When speech is off, deltas never reach
                            // streamBuffer at all.
                            for (String str : streamBuffer.drain()) {
                                chatSink.add(ChatMessage.of(str));
                            }
                        }
                    }
                    return Unit.INSTANCE;
                }
                case 1: {
                    ConversationTurn conversationTurn = (ConversationTurn) this.owner;
                    TurnRunner runner = (TurnRunner) this.session;
                    String entryText = (String) this.text;
                    JSONObject attachment = (JSONObject) this.payload;
                    // p is the run id for this turn.
                    String runId = (String) p;
                    Intrinsics.checkNotNullParameter(runId, "runId");
                    // The run id is stored in the turn's errorText field first, so it is set even
                    // if the history write below throws.
                    conversationTurn.errorText = runId;
                    // Records the entry text in history under the turn's conversation, with role
                    // "user" and an empty last argument. This runs on every call, so a second run
                    // id for the same turn would append the message again.
                    runner.app.getHistory().appendMessage("user", entryText, conversationTurn.conversation, "");
                    // Only whether an attachment is present matters here. Its JSON is not read;
                    // the work queue's attachments get the conversation id under the key
                    // "chat_attachments".
                    if (attachment != null) {
                        App app = runner.app;
                        String conversation = conversationTurn.conversation;
                        Intrinsics.checkNotNullParameter(app, "app");
                        Intrinsics.checkNotNullParameter(conversation, "conversation");
                        app.getWorkQueue().attachments.put("chat_attachments", conversation);
                    }
                    // Only a turn already marked stopped when its run id arrives starts a
                    // NetworkTileAction with that id. Otherwise nothing more happens.
                    if (conversationTurn.stopped) {
                        // A turn whose stopped flag was already set when its run id arrived gets
                        // the Hermes service's stopRun queued through enqueue. The bound method
                        // reference evaluates getHermes() right here, so the stop targets the
                        // service returned at this moment.
                        runner.app.getHermes().enqueue(runner.app.getHermes()::stopRun);
                    }
                    return Unit.INSTANCE;
                }
                case 2: {
                    // p is the current ChatConfig. This branch builds its result only through copy
                    // calls and never sets fields on cfg.
                    ChatConfig cfg = (ChatConfig) p;
                    Intrinsics.checkNotNullParameter(cfg, "cfg");
                    DeviceLinkForm form = (DeviceLinkForm) this.owner;
                    String agentName = form.agentName;
                    String selectedAgent = (String) this.session;
                    // The connection is copied with selectedAgent in place of its fourth value
                    // only when the selected agent differs from the form's agentName; otherwise
                    // the existing connection is reused. selectedAgent must be non-null, because
                    // equals is called on it.
                    ServerConfig config = !selectedAgent.equals(agentName)
                            ? cfg.connection.copy(cfg.connection.url, cfg.connection.key, cfg.connection.model, selectedAgent, cfg.connection.provider)
                            : cfg.connection;
                    // The token is regenerated only when all four conditions hold: the form is
                    // managed by the host, the current token is under 32 characters, and the
                    // access switch is both checked and enabled. For example, a 20-character token
                    // with the switch checked but disabled is kept, and any token of 32 or more
                    // characters is kept.
                    boolean managed = form.isManagedByHost();
                    SessionLink link = cfg.device;
                    CompoundButton toggle;
                    String newUuid;
                    if (managed && link.token.length() < 32) {
                        toggle = form.accessSwitch;
                        if (toggle == null) {
                            // throwUninitializedPropertyAccessException always throws, so the
                            // following throw null is never reached; it only tells the Java
                            // compiler that the path ends. The same guard precedes every read of a
                            // form control below, using the message names given there.
                            Intrinsics.throwUninitializedPropertyAccessException("accessSwitch");
                            throw null;
                        }
                        if (toggle.isChecked()) {
                            toggle = form.accessSwitch;
                            if (toggle == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("accessSwitch");
                                throw null;
                            }
                            if (toggle.isEnabled()) {
                                // A fresh token made of two UUIDs without dashes
                                newUuid = HerdUtils.newUuid().replace("-", "").concat(HerdUtils.newUuid().replace("-", ""));
                            } else {
                                newUuid = link.token;
                            }
                        } else {
                            newUuid = link.token;
                        }
                    } else {
                        newUuid = link.token;
                    }
                    // Each setting takes the control's value only if the user changed it
                    toggle = form.accessSwitch;
                    if (toggle == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("accessSwitch");
                        throw null;
                    }
                    boolean checked = toggle.isChecked();
                    SessionLink initialLink = form.initialLink;
                    if (initialLink == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("initialLink");
                        throw null;
                    }
                    boolean access;
                    // The switch is compared with the form's initialLink snapshot, not with
                    // cfg.device. When it still matches the snapshot, the value already in cfg is
                    // kept, so a setting changed elsewhere since the form opened is not
                    // overwritten.
                    if (checked != initialLink.accessEnabled) {
                        toggle = form.accessSwitch;
                        if (toggle == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("accessSwitch");
                            throw null;
                        }
                        // A changed access switch counts as on only if it is also enabled. For
                        // example, with snapshot false and the switch now checked but disabled,
                        // access becomes false.
                        if (toggle.isChecked()) {
                            toggle = form.accessSwitch;
                            if (toggle == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("accessSwitch");
                                throw null;
                            }
                            access = toggle.isEnabled();
                        } else {
                            access = false;
                        }
                    } else {
                        access = link.accessEnabled;
                    }
                    toggle = form.relaySwitch;
                    if (toggle == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("passthrough");
                        throw null;
                    }
                    checked = toggle.isChecked();
                    initialLink = form.initialLink;
                    if (initialLink == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("initialLink");
                        throw null;
                    }
                    boolean relay;
                    // The relay switch follows the same rule, but here the checked state alone
                    // decides, with no isEnabled check.
                    if (checked != initialLink.relayTexts) {
                        toggle = form.relaySwitch;
                        if (toggle == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("passthrough");
                            throw null;
                        }
                        relay = toggle.isChecked();
                    } else {
                        relay = link.relayTexts;
                    }
                    EditText editText = form.phoneField;
                    if (editText == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("owner");
                        throw null;
                    }
                    String str = editText.getText().toString();
                    initialLink = form.initialLink;
                    if (initialLink == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("initialLink");
                        throw null;
                    }
                    // Whether the phone changed is judged from the edit field's text, but a
                    // changed phone takes the string passed in as text rather than the field's
                    // text. An unchanged phone keeps cfg's number.
                    String phone = !Intrinsics.areEqual(str, initialLink.phoneNumber) ? (String) this.text : link.phoneNumber;
                    initialLink = form.initialLink;
                    if (initialLink == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("initialLink");
                        throw null;
                    }
                    // The payload Integer is unboxed, so it must be non-null. For example, with
                    // snapshot limit 10, a passed 10 and a cfg limit of 25, the result is 25; a
                    // passed 15 gives 15.
                    Integer timeout = (Integer) this.payload;
                    int value = timeout.intValue() != initialLink.dailyTextLimit ? timeout.intValue() : link.dailyTextLimit;
                    toggle = form.speakSwitch;
                    if (toggle == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("speak");
                        throw null;
                    }
                    checked = toggle.isChecked();
                    initialLink = form.initialLink;
                    if (initialLink == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("initialLink");
                        throw null;
                    }
                    boolean speak;
                    // The speak, show-messages, volume, save-recipients and open-apps switches
                    // below all follow the relay rule: the checked state wins only when it differs
                    // from the snapshot.
                    if (checked != initialLink.speakAnnouncements) {
                        toggle = form.speakSwitch;
                        if (toggle == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("speak");
                            throw null;
                        }
                        speak = toggle.isChecked();
                    } else {
                        speak = link.speakAnnouncements;
                    }
                    toggle = form.showMessagesSwitch;
                    if (toggle == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("show");
                        throw null;
                    }
                    checked = toggle.isChecked();
                    initialLink = form.initialLink;
                    if (initialLink == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("initialLink");
                        throw null;
                    }
                    boolean messages;
                    if (checked != initialLink.showMessages) {
                        toggle = form.showMessagesSwitch;
                        if (toggle == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("show");
                            throw null;
                        }
                        messages = toggle.isChecked();
                    } else {
                        messages = link.showMessages;
                    }
                    toggle = form.volumeSwitch;
                    if (toggle == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("volume");
                        throw null;
                    }
                    checked = toggle.isChecked();
                    initialLink = form.initialLink;
                    if (initialLink == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("initialLink");
                        throw null;
                    }
                    boolean volume;
                    if (checked != initialLink.changeVolume) {
                        toggle = form.volumeSwitch;
                        if (toggle == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("volume");
                            throw null;
                        }
                        volume = toggle.isChecked();
                    } else {
                        volume = link.changeVolume;
                    }
                    toggle = form.saveRecipientsSwitch;
                    if (toggle == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("recipients");
                        throw null;
                    }
                    checked = toggle.isChecked();
                    initialLink = form.initialLink;
                    if (initialLink == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("initialLink");
                        throw null;
                    }
                    boolean shareRecent;
                    if (checked != initialLink.saveRecipients) {
                        toggle = form.saveRecipientsSwitch;
                        if (toggle == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("recipients");
                            throw null;
                        }
                        shareRecent = toggle.isChecked();
                    } else {
                        shareRecent = link.saveRecipients;
                    }
                    toggle = form.openAppsSwitch;
                    if (toggle == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("openNotes");
                        throw null;
                    }
                    checked = toggle.isChecked();
                    initialLink = form.initialLink;
                    if (initialLink == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("initialLink");
                        throw null;
                    }
                    boolean openNotes;
                    if (checked != initialLink.openApps) {
                        toggle = form.openAppsSwitch;
                        if (toggle == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("openNotes");
                            throw null;
                        }
                        openNotes = toggle.isChecked();
                    } else {
                        openNotes = link.openApps;
                    }
                    SessionLink copy = link.copy(access, newUuid, relay, value, phone, speak, messages, volume, shareRecent, openNotes);
                    // An invalid link aborts the whole rebuild with IllegalArgumentException,
                    // which the outer catch rethrows unchanged. Nothing has been written by then,
                    // since this branch only builds copies.
                    if (!copy.isValid()) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    // Only the connection and the device link are replaced; every other ChatConfig
                    // field is passed through from cfg.
                    return cfg.copy(config, cfg.speechKey, cfg.transcription, cfg.speech, cfg.showWords, cfg.quietMode, cfg.listeningSounds, cfg.textSize, cfg.power, copy, cfg.systemPrompt);
                }
                default: {
                    // Merges one streamed RunEvent into the service's run for expectedRunId and
                    // returns whether listening should continue.
                    HermesService hermesService = (HermesService) this.session;
                    String expectedRunId = (String) this.owner;
                    Function1 callback = (Function1) this.text;
                    Function1 updateCallback = (Function1) this.payload;
                    RunEvent event = (RunEvent) p;
                    Intrinsics.checkNotNullParameter(event, "event");
                    // getClass() here only forces a NullPointerException if the service is null,
                    // before its lock is read.
                    hermesService.getClass();
                    Object lock = hermesService.lock;
                    boolean applied;
                    apply: {
                        // The read of runState and the publish both happen under the service's
                        // lock, so two events handled through this lock cannot both start from the
                        // same run and overwrite each other's update.
                        synchronized (lock) {
                            HermesRun existing = ((HermesRunState) hermesService.runState.getValue()).run;
                            if (existing != null) {
                                // The event is dropped unless the current run has the expected run
                                // id and the same session id as the event. areEqual also treats
                                // two null session ids as a match.
                                if (!existing.runId.equals(expectedRunId) || !Intrinsics.areEqual(existing.sessionId, event.sessionId)) {
                                    existing = null;
                                }
                                // A run that is already terminal takes no more events, so a late
                                // delta cannot reopen a finished run.
                                if (existing != null && !existing.isTerminal()) {
                                    Long sequence = event.sequence;
                                    // Events already seen are ignored
                                    if (sequence == null || sequence.longValue() > existing.sequence) {
                                        Long newSequence = event.sequence;
                                        // This first copy only advances the sequence, keeping the
                                        // stored one when the event has none. Every type below
                                        // builds on this copy, so even an unknown type still
                                        // records its sequence.
                                        HermesRun updated = HermesRun.copyWith(existing, null, null,
                                                newSequence != null ? newSequence.longValue() : existing.sequence, null, null, null, null,
                                                false, false, null, null, 1046527);
                                        JSONObject data = event.data;
                                        String type = event.type;
                                        handled: {
                                            // String switch over type: the case labels are the
                                            // hashCode values of the types, and each case checks
                                            // equals because different strings can share a hash. A
                                            // failed check leaves updated as the sequence-only
                                            // copy.
                                            switch (type.hashCode()) {
                                                case -2083111415:
                                                    if (!type.equals("approval.responded")) {
                                                        break handled;
                                                    }
                                                    // An answered approval puts the run back to running,
                                                    // unless it was stopping, which is kept.
                                                    updated = HermesRun.copyWith(updated, null,
                                                            Intrinsics.areEqual(existing.status, "stopping") ? "stopping" : "running", 0L,
                                                            null, null, null, null, false, false, null, null, 1014783);
                                                    break handled;
                                                case -1472977057:
                                                    if (!type.equals("run.interrupted")) {
                                                        break handled;
                                                    }
                                                    // A plain break leaves only the switch, so
                                                    // run.interrupted, run.cancelled and run.failed fall
                                                    // through to the terminal update after it.
                                                    break;
                                                case -1234647634:
                                                    if (!type.equals("run.cancelled")) {
                                                        break handled;
                                                    }
                                                    break;
                                                case -1111449045: {
                                                    if (!type.equals("tool.started")) {
                                                        break handled;
                                                    }
                                                    String tool = data.optString("tool");
                                                    Intrinsics.checkNotNullExpressionValue(tool, "optString(...)");
                                                    // Keep only the part after the last "__"
                                                    int lastIndexOf = tool.lastIndexOf("__", StringsKt.getLastIndex(tool));
                                                    if (lastIndexOf != -1) {
                                                        tool = tool.substring(2 + lastIndexOf, tool.length());
                                                        Intrinsics.checkNotNullExpressionValue(tool, "substring(...)");
                                                    }
                                                    // Underscores become spaces and the name is cut to
                                                    // 70 characters. For example, "srv__read_file" gives
                                                    // "read_file", then "read file", shown as "Using
                                                    // read file".
                                                    updated = HermesRun.copyWith(updated, null, null, 0L, null, null,
                                                            "Using ".concat(StringsKt.take(tool.replace('_', ' '), 70)),
                                                            null, false, false, null, null, 1032191);
                                                    break handled;
                                                }
                                                case -812812828:
                                                    // An approval request is ignored while the run is
                                                    // stopping, apart from the sequence update.
                                                    // Otherwise the run waits for approval with the
                                                    // prompt parsed from data.
                                                    if (!type.equals("approval.request") || Intrinsics.areEqual(existing.status, "stopping")) {
                                                        break handled;
                                                    }
                                                    updated = HermesRun.copyWith(updated, null, "waiting_for_approval", 0L, null, null,
                                                            null, HerdUtils.parsePromptRequest(data), false, false, null, null, 1014783);
                                                    break handled;
                                                case -431585673:
                                                    if (!type.equals("replay.truncated")) {
                                                        break handled;
                                                    }
                                                    // A truncated replay keeps the status and shows a
                                                    // reconnect message, passing true in the same flag
                                                    // slot as a lost delta.
                                                    updated = HermesRun.copyWith(updated, null, null, 0L, null, null,
                                                            "Reconnecting; some live text is unavailable", null,
                                                            true, false, null, null, 966655);
                                                    break handled;
                                                case 1180799656:
                                                    if (!type.equals("run.completed")) {
                                                        break handled;
                                                    }
                                                    // A completion is final only when data carries a
                                                    // non-null output: status then becomes completed,
                                                    // error is cleared and output is capped at 200000
                                                    // characters. Without output, the run keeps its
                                                    // status and only shows "Checking final result", so
                                                    // it stays non-terminal.
                                                    if (data.has("output") && !data.isNull("output")) {
                                                        String output = data.getString("output");
                                                        Intrinsics.checkNotNullExpressionValue(output, "getString(...)");
                                                        String take = StringsKt.take(output, 200000);
                                                        JSONObject runtime = data.optJSONObject("runtime");
                                                        String provider;
                                                        if (runtime != null) {
                                                            provider = runtime.optString("provider");
                                                        } else {
                                                            provider = null;
                                                        }
                                                        // Provider and model fall back to empty strings when
                                                        // runtime is absent.
                                                        String providerText = provider == null ? "" : provider;
                                                        JSONObject modelRuntime = data.optJSONObject("runtime");
                                                        String model;
                                                        if (modelRuntime != null) {
                                                            model = modelRuntime.optString("model");
                                                        } else {
                                                            model = null;
                                                        }
                                                        updated = HermesRun.copyWith(updated, null, "completed", 0L, take, "", null, null,
                                                                false, false, providerText, model == null ? "" : model, 216063);
                                                        break handled;
                                                    }
                                                    updated = HermesRun.copyWith(updated, null, null, 0L, null, null,
                                                            "Checking final result", null, true, false, null, null,
                                                            966655);
                                                    break handled;
                                                case 1257620505: {
                                                    if (!type.equals("message.interim")) {
                                                        break handled;
                                                    }
                                                    String interim = data.optString("text");
                                                    Intrinsics.checkNotNullExpressionValue(interim, "optString(...)");
                                                    // Interim text replaces the run's message, cut to
                                                    // its first 180 characters; the output is not
                                                    // touched.
                                                    updated = HermesRun.copyWith(updated, null, null, 0L, null, null,
                                                            StringsKt.take(interim, 180), null, false, false, null, null,
                                                            1032191);
                                                    break handled;
                                                }
                                                case 1663452945: {
                                                    if (!type.equals("message.delta")) {
                                                        break handled;
                                                    }
                                                    Long deltaSequence = event.sequence;
                                                    // Only deltas with a non-negative sequence extend
                                                    // the output. take keeps the first 200000
                                                    // characters, so once the output is full, later
                                                    // deltas add nothing. A null sequence passed the
                                                    // ordering check above and ends up in the lost-text
                                                    // case below.
                                                    if (deltaSequence != null && deltaSequence >= 0L) {
                                                        updated = HermesRun.copyWith(updated, null,
                                                                Intrinsics.areEqual(existing.status, "stopping") ? "stopping" : "running", 0L,
                                                                StringsKt.take(updated.output + data.optString("delta"), 200000),
                                                                null, null, null, false, false, null, null,
                                                                1043455);
                                                        break handled;
                                                    }
                                                    // A delta without a sequence means part of the text was lost
                                                    updated = HermesRun.copyWith(updated, null, null, 0L, null, null, null, null,
                                                            true, false, null, null, 983039);
                                                    break handled;
                                                }
                                                case 1672584448:
                                                    if (!type.equals("run.failed")) {
                                                        break handled;
                                                    }
                                                    break;
                                                default:
                                                    break handled;
                                            }
                                            // run.interrupted, run.cancelled and run.failed end the run
                                            String status = StringsKt.removePrefix(event.type, "run.");
                                            String optString = data.optString("output", updated.output);
                                            Intrinsics.checkNotNullExpressionValue(optString, "optString(...)");
                                            String take2 = StringsKt.take(optString, 200000);
                                            String error = data.optString("error");
                                            Intrinsics.checkNotNullExpressionValue(error, "optString(...)");
                                            JSONObject runtime = data.optJSONObject("runtime");
                                            String provider;
                                            if (runtime != null) {
                                                provider = runtime.optString("provider");
                                            } else {
                                                provider = null;
                                            }
                                            String providerText = provider == null ? "" : provider;
                                            JSONObject json = data.optJSONObject("runtime");
                                            String model;
                                            if (json != null) {
                                                model = json.optString("model");
                                            } else {
                                                model = null;
                                            }
                                            updated = HermesRun.copyWith(updated, null, status, 0L, take2, error, null, null, false, false, providerText,
                                                    model == null ? "" : model, 216063);
                                        }
                                        // The second publish argument is false only for delta and
                                        // interim events that leave the truncated flag unchanged;
                                        // every other applied event passes true.
                                        hermesService.publish(updated, updated.truncated != existing.truncated
                                                || !event.type.equals("message.delta") && !event.type.equals("message.interim"));
                                        // break apply leaves the labelled block and the
                                        // synchronized section together, releasing the lock and
                                        // skipping the applied = false below.
                                        applied = true;
                                        break apply;
                                    }
                                }
                            }
                        }
                        // Reached by every path that dropped the event: no run, a different run or
                        // session, a terminal run, or an old sequence.
                        applied = false;
                    }
                    boolean keepListening = false;
                    // The report is taken from visibleState, read after the lock is released, not
                    // from the run just built. With no visible run, the method returns false.
                    HermesRun visible = ((HermesRunState) hermesService.visibleState.getValue()).run;
                    if (visible != null) {
                        if (applied) {
                            // The raw delta text, not the capped output, goes to callback. This
                            // happens only for an applied delta while the visible run is not
                            // truncated.
                            if (event.type.equals("message.delta") && !visible.truncated) {
                                String delta = event.data.optString("delta");
                                Intrinsics.checkNotNullExpressionValue(delta, "optString(...)");
                                callback.invoke(delta);
                            }
                            // updateCallback gets the visible run with the connection's display
                            // name, taken from a config fetched through configProvider on each
                            // applied event.
                            updateCallback.invoke(visible.withConfig(((ChatConfig) hermesService.configProvider.invoke()).connection.displayName()));
                        }
                        // Listening continues while the visible run is neither terminal nor
                        // waiting for approval. This is computed even for dropped events.
                        keepListening = !visible.isTerminal() && !Intrinsics.areEqual(visible.status, "waiting_for_approval");
                    }
                    return Boolean.valueOf(keepListening);
                }
            }
        } catch (Throwable t) {
            // sneakyThrow never returns; the throw in front of it only lets the compiler see that
            // invoke ends here.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable is thrown as it is,
        // whatever its type.
        throw (T) thrown;
    }
}
