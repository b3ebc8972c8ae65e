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
import dev.dalsavik.HomeActivity;
import stubs.button.SideButton;
import stubs.mic.ToneMicrophone;

import static org.robolectric.Shadows.shadowOf;

/** The start runner's voice steps (mic, side button, realtime mode, keyboard) and its services. */
final class VoiceSteps {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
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

    static void realtime(App app) throws Exception {
        app.getStore().update(config -> config.withTranscription(
                new ProviderConfig(config.transcription.url, "stand-in-realtime")));
    }

    static void log(stubs.speech.SpeechStubServer speech) throws Exception {
        for (stubs.speech.SpeechStubServer.Received request : speech.requests()) {
            System.out.println("  speech stand-in: " + request);
        }
        Map<String, Integer> types = new java.util.LinkedHashMap<>();
        for (String message : speech.socketMessages()) {
            types.merge(new org.json.JSONObject(message).optString("type"), 1, Integer::sum);
        }
        System.out.println("  speech stand-in socket messages: " + types + "; audio played: " + played.get() + " bytes");
    }

    static void keyboard(Activity screen) {
        HomeActivity home = (HomeActivity) screen;
        home.imeVisible = true;
        EditText input = StartApp.find(home.getWindow().getDecorView(), EditText.class, null);
        if (input != null) {
            input.setVisibility(android.view.View.VISIBLE);
            input.requestFocus();
        }
    }

    /** Creates (once) and starts the app's services that were started, as the system does. */
    @SuppressWarnings("unchecked")
    static void startServices() throws Exception {
        if (!listening) {
            listening = true;
            org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.addAndGet(audio.length));
        }
        App app = (App) RuntimeEnvironment.getApplication();
        Intent next = shadowOf(app).getNextStartedService();
        while (next != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                String name = next.getComponent().getClassName();
                ServiceController<? extends Service> controller = services.get(name);
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), next).create();
                    services.put(name, controller);
                    System.out.println("  started service " + name);
                }
                controller.withIntent(next).startCommand(0, ++startId);
            }
            next = shadowOf(app).getNextStartedService();
        }
    }
}
