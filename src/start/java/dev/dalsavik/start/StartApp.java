package dev.dalsavik.start;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import app.chat.ChatConfig;
import app.chat.ProviderConfig;
import app.chat.ServerConfig;
import app.chat.SpeechConfig;
import dev.dalsavik.App;
import stubs.bridge.BridgeStubServer;
import stubs.hermes.HermesStubServer;
import stubs.speech.SpeechStubServer;
import stubs.workspace.WorkspaceStubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a launcher does, with Robolectric as the Android host: the stand-in servers
 * of stubs/ come up on 127.0.0.1, the Application named in the manifest is built, its settings are
 * pointed at the stand-ins, the MAIN/LAUNCHER activity is resolved and opened, the optional steps of
 * -Dstart.steps are played on the screen, the texts on the screen are printed and a PNG of the screen
 * is written to target/start-home.png (or the name of the last "shot" step).
 *
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.steps=...]
 *
 * Steps are separated by ';': "type:TEXT" sets the text of the first visible text field, "tap:LABEL"
 * clicks the first visible view whose text or description contains LABEL, "hold:LABEL" long-clicks
 * it, "back" presses Back, "wait:MS" lets the app work for MS milliseconds, "print" prints the
 * screen's texts, "shot:NAME" writes target/NAME.png, and "pairhost" pairs the app with the
 * workspace host stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w320dp-h427dp-hdpi")
public class StartApp {

    private final ArrayDeque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private WorkspaceStubServer host;

    @Test
    public void start() throws Exception {
        HermesStubServer hermes = new HermesStubServer();
        SpeechStubServer speech = new SpeechStubServer();
        host = new WorkspaceStubServer();
        BridgeStubServer bridge = new BridgeStubServer();
        String hermesUrl = hermes.start() + "/v1";
        String speechUrl = speech.start() + "/v1";
        System.out.println("stand-ins: hermes " + hermesUrl + ", speech " + speechUrl
                + ", workspace host " + host.start() + ", bridge " + bridge.start());
        System.out.println("bridge pairing: address " + bridge.baseUrl() + " code " + bridge.pairingCode());
        try {
            App app = (App) RuntimeEnvironment.getApplication();
            // The person holding the device allows the microphone and notifications when asked.
            shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS");
            app.getStore().update(config -> pointAt(config, hermesUrl, speechUrl));
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
            String name = found.get(0).activityInfo.name;
            System.out.println("application: " + app.getClass().getName());
            System.out.println("launcher activity: " + name);
            open(main.setClassName(app, name));
            // The device is on a network: the default-network callbacks hear of it as on a phone.
            android.net.ConnectivityManager connectivity = app.getSystemService(android.net.ConnectivityManager.class);
            for (android.net.ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
                callback.onAvailable(connectivity.getActiveNetwork());
            }
            String shot = "start-home";
            String steps = System.getProperty("start.steps", "");
            for (String step : steps.split(";")) {
                step = step.trim();
                if (step.isEmpty()) continue;
                System.out.println("> " + step);
                String argument = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
                if (step.startsWith("shot:")) shot = argument;
                run(step, argument);
                settle(300);
            }
            settle(300);
            View root = current().getWindow().getDecorView();
            System.out.println("screen: " + current().getClass().getName());
            printTexts(root);
            writePng(root, new File("target/" + shot + ".png"));
            System.out.println("screenshot: target/" + shot + ".png");
        } finally {
            hermes.stop();
            speech.stop();
            host.stop();
            bridge.stop();
        }
    }

    /** Points the Hermes connection and both speech endpoints at the stand-ins. */
    static ChatConfig pointAt(ChatConfig config, String hermesUrl, String speechUrl) {
        ServerConfig server = config.connection;
        return config
                .withConnection(new ServerConfig(hermesUrl, "stand-in-key", server.model, server.name, server.provider))
                .withSpeechKey("stand-in-key")
                .withTranscription(new ProviderConfig(speechUrl, config.transcription.model))
                .withSpeech(new SpeechConfig(config.speech.enabled, new ProviderConfig(speechUrl, config.speech.server.model), config.speech.voice));
    }

    private Activity current() {
        return screens.peek().get();
    }

    private void open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!screens.isEmpty()) screens.peek().pause().stop();
        screens.push(Robolectric.buildActivity(type, intent).setup());
    }

    private void run(String step, String argument) throws Exception {
        if (step.startsWith("type:")) {
            EditText field = find(current().getWindow().getDecorView(), EditText.class, null);
            if (field == null) throw new IllegalStateException("no text field on " + current().getClass().getSimpleName());
            field.setVisibility(View.VISIBLE);
            field.requestFocus();
            field.setText(argument);
        } else if (step.startsWith("tap:") || step.startsWith("hold:")) {
            View view = find(current().getWindow().getDecorView(), View.class, argument);
            if (view == null) throw new IllegalStateException("nothing labelled '" + argument + "' on " + current().getClass().getSimpleName());
            if (step.startsWith("tap:")) view.performClick(); else view.performLongClick();
        } else if (step.equals("back")) {
            current().onBackPressed();
        } else if (step.startsWith("wait:")) {
            settle(Long.parseLong(argument));
        } else if (step.equals("print")) {
            printTexts(current().getWindow().getDecorView());
        } else if (step.equals("pairhost")) {
            ((App) RuntimeEnvironment.getApplication()).getWorkQueue().pairing.pair(host.baseUrl(), host.deviceToken(), WorkspaceStubServer.HOST_NAME);
        } else if (!step.startsWith("shot:")) {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** Lets background work and the main looper run for about ms, then follows started screens. */
    private void settle(long ms) throws Exception {
        long end = SystemClock.uptimeMillis() + ms;
        long wallEnd = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper();
            follow();
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        } while (System.currentTimeMillis() < wallEnd || SystemClock.uptimeMillis() < end);
        follow();
    }

    /** Opens the screen the current one started, and drops finished screens. */
    private void follow() throws Exception {
        while (screens.size() > 1 && current().isFinishing()) {
            screens.pop().pause().stop().destroy();
            screens.peek().restart().start().resume();
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                System.out.println("  opened " + next.getComponent().getClassName());
                open(next);
            } else {
                System.out.println("  started outside the app: " + next);
            }
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view) && (label == null || matches(view, label))) return (T) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, label);
                if (found != null) {
                    if (label != null && !found.isClickable() && !found.isLongClickable()) {
                        View clickable = found;
                        while (clickable.getParent() instanceof View && !clickable.isClickable()) clickable = (View) clickable.getParent();
                        return (T) clickable;
                    }
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean matches(View view, String label) {
        CharSequence description = view.getContentDescription();
        if (description != null && description.toString().contains(label)) return true;
        return view instanceof TextView && ((TextView) view).getText() != null && ((TextView) view).getText().toString().contains(label);
    }

    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) System.out.println("  " + text.toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    static void writePng(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
