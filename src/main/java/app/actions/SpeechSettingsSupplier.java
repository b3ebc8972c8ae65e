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
    public final EditText nameField;
    public final ChatConfig profile;
    public final EditText urlField;
    public final EditText keyField;
    public final Switch enabledSwitch;
    public final EditText voiceField;
    public final EditText rateField;
    public final EditText pitchField;

    /**
     * The two constructors differ only in parameter order. The order used decides the kind, here
     * 1, which saves.
     */
    public SpeechSettingsSupplier(SettingsActivity activity, EditText nameField, EditText urlField, EditText keyField, ChatConfig profile, EditText voiceField, Switch enabledSwitch, EditText rateField, EditText pitchField) {
        this.kind = 1;
        this.activity = activity;
        this.nameField = nameField;
        this.urlField = urlField;
        this.keyField = keyField;
        this.profile = profile;
        this.voiceField = voiceField;
        this.enabledSwitch = enabledSwitch;
        this.rateField = rateField;
        this.pitchField = pitchField;
    }

    /**
     * This parameter order builds kind 0, the unsaved-edits check.
     */
    public SpeechSettingsSupplier(SettingsActivity activity, EditText nameField, ChatConfig profile, EditText urlField, EditText keyField, Switch enabledSwitch, EditText voiceField, EditText rateField, EditText pitchField) {
        this.kind = 0;
        this.activity = activity;
        this.nameField = nameField;
        this.profile = profile;
        this.urlField = urlField;
        this.keyField = keyField;
        this.enabledSwitch = enabledSwitch;
        this.voiceField = voiceField;
        this.rateField = rateField;
        this.pitchField = pitchField;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            // Dirty as soon as any field differs from profile, and the remaining comparisons are
            // skipped. Values are compared exactly, so retyping the stored value counts as clean.
            case 0: {
                ChatConfig profile = this.profile;
                // The same field mapping as SettingsSaveFunction, so a field that is saved is also
                // the one compared here.
                boolean dirty = !Intrinsics.areEqual(SettingsActivity.Companion.readText(this.nameField), profile.transcription.model)
                        || !Intrinsics.areEqual(SettingsActivity.Companion.readText(this.urlField), profile.transcription.url)
                        || !Intrinsics.areEqual(SettingsActivity.Companion.readText(this.keyField), profile.speechKey)
                        || this.enabledSwitch.isChecked() != profile.speech.enabled
                        || !Intrinsics.areEqual(SettingsActivity.Companion.readText(this.voiceField), profile.speech.voice)
                        || !Intrinsics.areEqual(SettingsActivity.Companion.readText(this.rateField), profile.speech.server.url)
                        || !Intrinsics.areEqual(SettingsActivity.Companion.readText(this.pitchField), profile.speech.server.model);
                return Boolean.valueOf(dirty);
            }
            default: {
                SettingsActivity activity = this.activity;
                EditText nameField = this.nameField;
                // Both the name and URL fields must pass isValid. Otherwise nothing is saved and
                // the screen stays open.
                if (!SettingsActivity.Companion.readText(nameField).isEmpty()) {
                    EditText urlField = this.urlField;
                    if (SettingsActivity.Companion.isValidUrl(urlField) && activity.saveSettings(false, false,
                            new SettingsSaveFunction(activity, nameField, this.profile, urlField, this.keyField,
                                    this.enabledSwitch, this.voiceField, this.rateField, this.pitchField))) {
                        // The toast and the return to the index happen only when saveSettings
                        // reports success.
                        activity.showToast("Speech services saved");
                        activity.navigate(Screen.INDEX);
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
