/*
 * Backs the speech settings screen with two no-argument actions that share one set of form fields
 * and the profile the form was filled from. The constructor's parameter order selects the kind.
 * With profile third the kind is 0, which compares every field with the profile and returns a
 * Boolean telling whether anything was edited. With profile fifth the kind is 1, which validates
 * and then saves by handing the same fields to SettingsSaveFunction.
 */
package app.actions;

import android.widget.EditText;
import android.widget.Switch;

import dev.dalsavik.SettingsActivity;
import app.chat.ChatConfig;
import actions.Screen;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/** Speech settings actions: kind 0 reports unsaved edits, kind 1 saves them. */
public final class SpeechSettingsSupplier implements Function0 {
    public final int kind;
    public final SettingsActivity activity;
    public final EditText transcriptionModelField;
    public final ChatConfig profile;
    public final EditText transcriptionUrlField;
    public final EditText keyField;
    public final Switch enabledSwitch;
    public final EditText voiceField;
    public final EditText speechUrlField;
    public final EditText speechModelField;

    public SpeechSettingsSupplier(SettingsActivity activity, EditText transcriptionModelField, EditText transcriptionUrlField, EditText keyField, ChatConfig profile, EditText voiceField, Switch enabledSwitch, EditText speechUrlField, EditText speechModelField) {
        this.kind = 1;
        this.activity = activity;
        this.transcriptionModelField = transcriptionModelField;
        this.transcriptionUrlField = transcriptionUrlField;
        this.keyField = keyField;
        this.profile = profile;
        this.voiceField = voiceField;
        this.enabledSwitch = enabledSwitch;
        this.speechUrlField = speechUrlField;
        this.speechModelField = speechModelField;
    }

    public SpeechSettingsSupplier(SettingsActivity activity, EditText transcriptionModelField, ChatConfig profile, EditText transcriptionUrlField, EditText keyField, Switch enabledSwitch, EditText voiceField, EditText speechUrlField, EditText speechModelField) {
        this.kind = 0;
        this.activity = activity;
        this.transcriptionModelField = transcriptionModelField;
        this.profile = profile;
        this.transcriptionUrlField = transcriptionUrlField;
        this.keyField = keyField;
        this.enabledSwitch = enabledSwitch;
        this.voiceField = voiceField;
        this.speechUrlField = speechUrlField;
        this.speechModelField = speechModelField;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                // The chain stops at the first difference, so the result is true as soon as any
                // one field or the switch differs from the profile.
                ChatConfig profile = this.profile;
                // The same field mapping as SettingsSaveFunction, so a field that is saved is also
                // the one compared here.
                boolean dirty = !Intrinsics.areEqual(SettingsActivity.Companion.readText(this.transcriptionModelField), profile.transcription.model)
                        || !Intrinsics.areEqual(SettingsActivity.Companion.readText(this.transcriptionUrlField), profile.transcription.url)
                        || !Intrinsics.areEqual(SettingsActivity.Companion.readText(this.keyField), profile.speechKey)
                        || this.enabledSwitch.isChecked() != profile.speech.enabled
                        || !Intrinsics.areEqual(SettingsActivity.Companion.readText(this.voiceField), profile.speech.voice)
                        || !Intrinsics.areEqual(SettingsActivity.Companion.readText(this.speechUrlField), profile.speech.server.url)
                        || !Intrinsics.areEqual(SettingsActivity.Companion.readText(this.speechModelField), profile.speech.server.model);
                // For example, changing only the voice field makes dirty true even when every
                // other field matches.
                return Boolean.valueOf(dirty);
            }
            default: {
                SettingsActivity activity = this.activity;
                // An empty transcription model stops the save before the URL is even checked.
                EditText transcriptionModelField = this.transcriptionModelField;
                // Both the transcription model and URL fields must pass. Otherwise nothing is
                // saved and the screen stays open.
                if (!SettingsActivity.Companion.readText(transcriptionModelField).isEmpty()) {
                    EditText transcriptionUrlField = this.transcriptionUrlField;
                    // isValidUrl runs before saveSettings, so an invalid URL never reaches the
                    // save. saveSettings gets both flags false and the merge function built from
                    // these fields.
                    if (SettingsActivity.Companion.isValidUrl(transcriptionUrlField) && activity.saveSettings(false, false,
                            new SettingsSaveFunction(activity, transcriptionModelField, this.profile, transcriptionUrlField, this.keyField,
                                    this.enabledSwitch, this.voiceField, this.speechUrlField, this.speechModelField))) {
                        // The toast and the return to the index screen happen only when
                        // saveSettings reports success.
                        activity.showToast("Speech services saved");
                        activity.navigate(Screen.INDEX);
                    }
                }
                // Unit is returned whether or not anything was saved, so the result does not tell
                // callers; a failure shows only as the screen staying open.
                return Unit.INSTANCE;
            }
        }
    }
}
