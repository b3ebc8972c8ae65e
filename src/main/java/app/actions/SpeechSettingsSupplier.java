package app.actions;

import android.widget.EditText;
import android.widget.Switch;

import dev.dalsavik.SettingsActivity;
import app.chat.ChatConfig;
import app.chat.Endpoint;
import app.chat.SpeechConfig;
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
                String name = SettingsActivity.textOf(this.nameField);
                ChatConfig profile = this.profile;
                boolean dirty = false;
                if (Intrinsics.areEqual(name, profile.name)) {
                    String url = SettingsActivity.textOf(this.urlField);
                    Endpoint endpoint = profile.endpoint;
                    if (Intrinsics.areEqual(url, endpoint.url) && Intrinsics.areEqual(SettingsActivity.textOf(this.keyField), endpoint.key)
                            && this.enabledSwitch.isChecked() == profile.enabled) {
                        String voice = SettingsActivity.textOf(this.voiceField);
                        SpeechConfig speech = profile.speech;
                        if (!Intrinsics.areEqual(voice, speech.endpoint.url)
                                || !Intrinsics.areEqual(SettingsActivity.textOf(this.rateField), speech.endpoint.key)
                                || !Intrinsics.areEqual(SettingsActivity.textOf(this.pitchField), speech.pitch)) {
                            dirty = true;
                        }
                    } else {
                        dirty = true;
                    }
                } else {
                    dirty = true;
                }
                return Boolean.valueOf(dirty);
            }
            default: {
                SettingsActivity activity = this.activity;
                EditText nameField = this.nameField;
                // Both the name and URL fields must pass isValid. Otherwise nothing is saved and
                // the screen stays open.
                if (SettingsActivity.isValid(nameField)) {
                    EditText urlField = this.urlField;
                    if (SettingsActivity.isValid(urlField) && SettingsActivity.saveSettings$default(activity, false, false,
                            new SettingsSaveFunction(activity, this.keyField, this.profile, nameField, this.voiceField,
                                    this.enabledSwitch, this.rateField, urlField, this.pitchField), 3)) {
                        // The toast and the return to the index happen only when saveSettings
                        // reports success.
                        activity.showToast("Speech services saved");
                        activity.showSettingsScreen(SettingsPage.INDEX);
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
