/*
 * Drives the voice steps of a Robolectric-hosted start runner: it feeds levels to a stub
 * microphone, presses a stub side button, switches transcription to a realtime provider, fakes the
 * on-screen keyboard with window insets, and runs the app's started services. Services are kept in
 * static state, so each is created once and then gets every later start intent. Audio written to
 * AudioTrack is counted only after the first startServices call registers a listener, and log
 * reports that total next to the speech stub server's traffic.
 */
package dev.dalsavik.start;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.chat.ProviderConfig;
import dev.dalsavik.App;
import stubs.button.SideButton;
import stubs.mic.ToneMicrophone;

import static org.robolectric.Shadows.shadowOf;

/** The start runner's voice steps (mic, side button, realtime mode, keyboard) and its services. */
final class VoiceSteps {
    /**
     * Keyed by service class name; being static, controllers persist across steps for the whole
     * run.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Pre-incremented before use, so the first start id passed is 1 and each later one is unique.
     */
    private static int startId;
    private static final java.util.concurrent.atomic.AtomicLong played = new java.util.concurrent.atomic.AtomicLong();
    private static boolean listening;

    private VoiceSteps() {
    }

    static void mic(float level) {
        ToneMicrophone.speak(level);
    }

    static void button(boolean down) throws Exception {
        SideButton.press(down);
    }

    static void realtime(App app, String languages) throws Exception {
        // Keeps the current transcription URL and replaces the other two provider fields.
        app.getStore().update(config -> config.withTranscription(
                new ProviderConfig(config.transcription.url, "stand-in-realtime", languages)));
    }

    static void log(stubs.speech.SpeechStubServer speech) throws Exception {
        for (stubs.speech.SpeechStubServer.Received request : speech.requests()) {
            System.out.println("  speech stand-in: " + request);
        }
        Map<String, Integer> types = new java.util.LinkedHashMap<>();
        for (String message : speech.socketMessages()) {
            org.json.JSONObject json = new org.json.JSONObject(message);
            // Counts messages per type in first-seen order; a message without a type is counted
            // under the empty string.
            types.merge(json.optString("type"), 1, Integer::sum);
            if (json.optString("type").equals("session.update")) System.out.println("  speech stand-in session.update: " + message);
        }
        System.out.println("  speech stand-in socket messages: " + types + "; audio played: " + played.get() + " bytes");
    }

    /**
     * A tap on the first shown text field focuses it and the on-screen keyboard comes up: the
     * window gets insets with the keyboard shown, as the system gives them on a device.
     */
    static void keyboard(Activity screen) {
        android.view.View window = screen.getWindow().getDecorView();
        EditText field = StartApp.find(window, EditText.class, null);
        if (field != null) field.requestFocus();
        // The keyboard inset is a third of the decor height, so a 1200 px window gets a 400 px
        // bottom inset; before layout the height is 0 and so is the inset.
        window.dispatchApplyWindowInsets(new android.view.WindowInsets.Builder()
                .setVisible(android.view.WindowInsets.Type.ime(), true)
                .setInsets(android.view.WindowInsets.Type.ime(), android.graphics.Insets.of(0, 0, 0, window.getHeight() / 3))
                .build());
    }

    /** Creates (once) and starts the app's services that were started, as the system does. */
    @SuppressWarnings("unchecked")
    static void startServices() throws Exception {
        // Guards the listener so it is added once; repeated calls would otherwise double-count
        // played bytes.
        if (!listening) {
            listening = true;
            org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.addAndGet(audio.length));
        }
        App app = (App) RuntimeEnvironment.getApplication();
        Intent next = shadowOf(app).getNextStartedService();
        while (next != null) {
            // Intents for other packages are still dequeued but not started.
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                String name = next.getComponent().getClassName();
                ServiceController<? extends Service> controller = services.get(name);
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), next).create();
                    services.put(name, controller);
                    System.out.println("  started service " + name);
                }
                // Each start hands the latest intent to the existing controller, as a repeated
                // startService does.
                controller.withIntent(next).startCommand(0, ++startId);
            }
            // Loops until the shadow's queue of started-service intents is drained.
            next = shadowOf(app).getNextStartedService();
        }
    }
}
