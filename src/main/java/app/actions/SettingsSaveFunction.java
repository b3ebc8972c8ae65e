/*
 * Builds a new ChatConfig by merging edits from the speech settings form into an incoming config.
 * Each text field goes through textOrFallback, given the profile value the form started from and
 * the incoming value. The results replace the speech key, transcription and speech sections of the
 * incoming config. SpeechSettingsSupplier passes this function to saveSettings.
 */
package app.actions;

import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import dev.dalsavik.SettingsActivity;
import app.chat.ChatConfig;
import app.chat.SpeechConfig;
import kotlin.jvm.functions.Function1;

/** Applies the edited speech settings fields to a config. */
public final class SettingsSaveFunction implements Function1 {
    public final SettingsActivity activity;
    public final EditText transcriptionModelField;
    /**
     * The config the form was filled from; it is the second argument to every textOrFallback call
     * and the reference for the switch.
     */
    public final ChatConfig profile;
    public final EditText transcriptionUrlField;
    public final EditText keyField;
    public final Switch enabledSwitch;
    public final EditText voiceField;
    public final EditText speechUrlField;
    public final EditText speechModelField;

    public SettingsSaveFunction(SettingsActivity activity, EditText transcriptionModelField, ChatConfig profile, EditText transcriptionUrlField, EditText keyField, Switch enabledSwitch, EditText voiceField, EditText speechUrlField, EditText speechModelField) {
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
    public final Object invoke(Object value) {
        // The incoming config is the one being saved. Its transcription language is carried over
        // unchanged because the form has no field for it.
        ChatConfig chatConfig = (ChatConfig) value;
        ChatConfig profile = this.profile;
        // Fields map as in SpeechSettingsSupplier's dirty check: key = speech API key,
        // enabled/voice = spoken replies.
        app.chat.ProviderConfig transcription = new app.chat.ProviderConfig(
                SettingsActivity.Companion.textOrFallback(this.transcriptionUrlField, profile.transcription.url, chatConfig.transcription.url),
                SettingsActivity.Companion.textOrFallback(this.transcriptionModelField, profile.transcription.model, chatConfig.transcription.model),
                chatConfig.transcription.language);
        String key = SettingsActivity.Companion.textOrFallback(this.keyField, profile.speechKey, chatConfig.speechKey);
        // Example: profile off and switch on gives on, while a switch still off keeps whatever the
        // incoming config holds.
        CompoundButton toggle = this.enabledSwitch;
        // an unchanged switch keeps the incoming value
        boolean enabled = toggle.isChecked() != profile.speech.enabled ? toggle.isChecked() : chatConfig.speech.enabled;
        SpeechConfig oldSpeech = profile.speech;
        SpeechConfig newSpeech = chatConfig.speech;
        String voice = SettingsActivity.Companion.textOrFallback(this.voiceField, oldSpeech.voice, newSpeech.voice);
        app.chat.ProviderConfig speechServer = new app.chat.ProviderConfig(
                SettingsActivity.Companion.textOrFallback(this.speechUrlField, oldSpeech.server.url, newSpeech.server.url),
                SettingsActivity.Companion.textOrFallback(this.speechModelField, oldSpeech.server.model, newSpeech.server.model));
        // The incoming config is updated in three chained steps: speech key, then transcription,
        // then a fresh SpeechConfig built from the merged enabled flag, server and voice.
        return chatConfig.withSpeechKey(key).withTranscription(transcription).withSpeech(new SpeechConfig(enabled, speechServer, voice));
    }
}
