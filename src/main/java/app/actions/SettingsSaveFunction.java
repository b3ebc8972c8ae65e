package app.actions;

import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import dev.dalsavik.SettingsActivity;
import app.chat.ChatConfig;
import app.chat.Endpoint;
import app.chat.SpeechConfig;
import kotlin.jvm.functions.Function1;

/** Applies the edited speech settings fields to a config. */
public final class SettingsSaveFunction implements Function1 {
    public final SettingsActivity activity;
    public final EditText nameField;
    public final ChatConfig profile;
    public final EditText urlField;
    public final EditText keyField;
    public final Switch enabledSwitch;
    public final EditText voiceField;
    public final EditText rateField;
    public final EditText pitchField;

    public SettingsSaveFunction(SettingsActivity activity, EditText nameField, ChatConfig profile, EditText urlField, EditText keyField, Switch enabledSwitch, EditText voiceField, EditText rateField, EditText pitchField) {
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
    public final Object invoke(Object value) {
        // value is the config being saved into, and the result is a copy of it. profile is the
        // baseline each field is merged against.
        ChatConfig chatConfig = (ChatConfig) value;
        ChatConfig profile = this.profile;
        String name = SettingsActivity.mergedValue(this.nameField, profile.name, chatConfig.name);
        Endpoint oldEndpoint = profile.endpoint;
        Endpoint newEndpoint = chatConfig.endpoint;
        String url = SettingsActivity.mergedValue(this.urlField, oldEndpoint.url, newEndpoint.url);
        // Only the endpoint's url and key are merged; the rest of it stays as in the incoming
        // endpoint.
        Endpoint endpoint = Endpoint.copy(newEndpoint, url, SettingsActivity.mergedValue(this.keyField, oldEndpoint.key, newEndpoint.key));
        CompoundButton toggle = this.enabledSwitch;
        // an unchanged switch keeps the incoming value
        boolean enabled = toggle.isChecked() != profile.enabled ? toggle.isChecked() : chatConfig.enabled;
        SpeechConfig oldSpeech = profile.speech;
        SpeechConfig newSpeech = chatConfig.speech;
        String pitch = SettingsActivity.mergedValue(this.voiceField, oldSpeech.pitch, newSpeech.pitch);
        Endpoint oldSpeechEndpoint = oldSpeech.endpoint;
        Endpoint newSpeechEndpoint = newSpeech.endpoint;
        // Arguments left null or false here, together with the trailing mask, keep the incoming
        // config's values.
        return ChatConfig.copy$default(chatConfig, null, name, null, endpoint, enabled,
                SpeechConfig.copy$default(newSpeech, false,
                        Endpoint.copy(newSpeechEndpoint,
                                SettingsActivity.mergedValue(this.rateField, oldSpeechEndpoint.url, newSpeechEndpoint.url),
                                SettingsActivity.mergedValue(this.pitchField, oldSpeechEndpoint.key, newSpeechEndpoint.key)),
                        pitch, 57),
                null, null, false, false, 0, 130517);
    }
}
