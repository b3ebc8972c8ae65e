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
    private SpeechStubServer speechServer;
    private BridgeStubServer bridgeServer;
    private HermesStubServer hermesServer;
    /** The update host stand-in (stubs/update); the app's update setting points at its release description. */
    private final stubs.update.UpdateStubServer updateHost = new stubs.update.UpdateStubServer();
    /** Where this run's commands start in the su stand-in's log (stubs/bin/su), for the "sulog" step. */
    private final long suLogStart = new File("target/su.log").length();

    @Test
    public void start() throws Exception {
        HermesStubServer hermes = new HermesStubServer();
        hermesServer = hermes;
        SpeechStubServer speech = new SpeechStubServer();
        speechServer = speech;
        host = new WorkspaceStubServer();
        BridgeStubServer bridge = new BridgeStubServer();
        bridgeServer = bridge;
        String hermesUrl = hermes.start() + "/v1";
        String speechUrl = speech.start() + "/v1";
        System.out.println("stand-ins: hermes " + hermesUrl + ", speech " + speechUrl
                + ", workspace host " + host.start() + ", bridge " + bridge.start());
        System.out.println("bridge pairing: address " + bridge.baseUrl() + " code " + bridge.pairingCode());
        try {
            App app = (App) RuntimeEnvironment.getApplication();
            // The person holding the device allows the microphone and notifications when asked.
            shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS");
            // The camera (a stand-in under Robolectric: stubs/camera) is allowed too, and the device has a back camera.
            shadowOf(app).grantPermissions("android.permission.CAMERA");
            stubs.camera.CameraStandIn.install(app);
            // libghostty-vt is not installed here: the terminal wrapper uses the VT stand-in (stubs/vt).
            stubs.vt.VtStandIn.install();
            // The device's keystore, which seals the bridge identity (a stand-in under Robolectric).
            stubs.keystore.AndroidKeyStoreStandIn.install();
            // The side button (stubs/button) starts unpressed.
            stubs.button.SideButton.reset();
            // The speaker (stubs/speaker): MediaPlayer plays the WAV recordings it is given.
            stubs.speaker.WavSpeaker.install();
            // The device is a phone that can send texts (the device API texts the owner).
            shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setIsSmsCapable(true);
            shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setDeviceSmsCapable(true);
            org.robolectric.shadows.ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
            app.getStore().update(config -> pointAt(config, hermesUrl, speechUrl));
            // The phone's SMS radio (stubs/radio): texts the app sends reach it; sms-* steps answer.
            stubs.radio.SmsRadio.install();
            app.getUpdates().setUpdateUrl(updateHost.start() + "/release.json");
            System.out.println("update host: " + app.getUpdates().getUpdateUrl());
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
            String name = found.get(0).activityInfo.name;
            System.out.println("application: " + app.getClass().getName());
            System.out.println("launcher activity: " + name);
            open(main.setClassName(app, name));
            networkUp();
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
            updateHost.stop();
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

    /** Calls the app's device API as the agent does, with the device token; prints the answer. */
    private static void deviceApi(String path, String body) throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        java.net.ServerSocket socket = app.getDeviceState().serverSocket;
        if (socket == null) throw new IllegalStateException("the device API is not listening");
        java.net.HttpURLConnection call = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + socket.getLocalPort() + path).openConnection();
        call.setRequestProperty("Authorization", "Bearer " + app.getStore().current().device.token);
        if (body != null) {
            call.setRequestMethod("POST");
            call.setDoOutput(true);
            call.setRequestProperty("Content-Type", "application/json");
            call.getOutputStream().write(body.getBytes("UTF-8"));
        }
        java.io.InputStream answer = call.getResponseCode() < 400 ? call.getInputStream() : call.getErrorStream();
        System.out.println("  device API " + path + ": " + call.getResponseCode() + " " + new String(answer.readAllBytes(), "UTF-8"));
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
        } else if (step.equals("bridgetoken")) {
            stubs.keystore.AndroidKeyStoreStandIn.install();
            // Stores a bridge identity the way pairing leaves it (address and token), without the pairing screens.
            ((App) RuntimeEnvironment.getApplication()).getHerdrConnection().pair(bridgeServer.baseUrl(), bridgeServer.issueToken());
            // The device sits on its charger at the desk, where it follows the herd.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        } else if (step.startsWith("open:")) {
            // open:CLASS[,SESSION] starts a screen of the app as its callers do, with the "herdr.session" extra.
            String[] parts = argument.split(",", 2);
            Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), parts[0].contains(".") ? parts[0] : "dev.dalsavik." + parts[0]);
            if (parts.length > 1) intent.putExtra("herdr.session", parts[1]);
            open(intent);
        } else if (step.startsWith("preview:")) {
            // preview:NAME copies a picture (a small PNG) into the app's external "preview" folder, as a person copies files onto the device.
            java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D pen = picture.createGraphics();
            pen.setColor(new java.awt.Color(argument.hashCode() | 0x404040));
            pen.fillRect(0, 0, 64, 48);
            javax.imageio.ImageIO.write(picture, "png", new File(RuntimeEnvironment.getApplication().getExternalFilesDir("preview"), argument + ".png"));
        } else if (step.startsWith("hermesdelay:")) {
            // hermesdelay:MS: the Hermes stand-in streams its reply pieces MS apart (a slow run that Stop can catch).
            hermesServer.setDeltaDelayMs(Long.parseLong(argument));
        } else if (step.startsWith("speechdelay:")) {
            // speechdelay:MS: the speech stand-in's realtime transcripts take MS (a slow server that Disconnect can catch).
            speechServer.setDeltaDelayMs(Long.parseLong(argument));
        } else if (step.equals("hermesruns")) {
            // Prints the runs the Hermes stand-in holds, with their status.
            for (HermesStubServer.Run run : hermesServer.runs()) System.out.println("  hermes run " + run.id + ": " + run.status() + " \"" + run.input + "\"");
            System.out.println("  legacy chat requests: " + hermesServer.requests("POST", "/chat/completions").size());
        } else if (step.startsWith("dialogitem:")) {
            // dialogitem:LABEL clicks the list item labelled LABEL on the dialog shown last.
            android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            CharSequence[] items = dialog == null ? null : shadowOf(dialog).getItems();
            int index = -1;
            for (int i = 0; items != null && i < items.length; i++) if (items[i].toString().equals(argument)) index = i;
            if (index < 0) throw new IllegalStateException("no dialog item labelled '" + argument + "'");
            shadowOf(dialog).clickOnItem(index);
        } else if (step.startsWith("dialogtype:")) {
            // dialogtype:TEXT sets the text of the first text field on the dialog shown last.
            android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            EditText field = dialog == null ? null : find(dialog.getWindow().getDecorView(), EditText.class, null);
            if (field == null) throw new IllegalStateException("no text field on the dialog");
            field.setText(argument);
        } else if (step.startsWith("note:")) {
            // note:TEXT: the agent leaves a note for Home through the device API (POST /v1/notes).
            deviceApi("/v1/notes", new org.json.JSONObject().put("text", argument).toString());
        } else if (step.startsWith("tapexact:")) {
            // tapexact:LABEL clicks the topmost visible clickable view whose text or description is LABEL exactly.
            View view = findExact(current().getWindow().getDecorView(), argument);
            if (view == null) throw new IllegalStateException("nothing clickable labelled exactly '" + argument + "' on " + current().getClass().getSimpleName());
            view.performClick();
        } else if (step.startsWith("mic:")) {
            // mic:LEVEL: from now on the microphone hears a tone at peak LEVEL (0..1; 0 is silence).
            VoiceSteps.mic(Float.parseFloat(argument));
        } else if (step.startsWith("button:")) {
            // button:down / button:up: the side button is pressed or released (a key line for the su getevent stand-in).
            VoiceSteps.button(argument.equals("down"));
        } else if (step.equals("realtime") || step.startsWith("realtime:")) {
            // Realtime mode: the transcription model is a realtime one, so presses stream over the websocket;
            // realtime:LANGS also sets the transcription languages (comma-separated).
            VoiceSteps.realtime((App) RuntimeEnvironment.getApplication(), argument);
        } else if (step.equals("screen:off") || step.equals("screen:on")) {
            // The screen goes off (the device locks) or comes on again, with the system's broadcast.
            boolean on = step.equals("screen:on");
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.os.PowerManager.class)).setIsInteractive(on);
            if (!on) shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.KeyguardManager.class)).setKeyguardLocked(true);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
        } else if (step.equals("unlock")) {
            // The person unlocks the lock screen (when the app asks to dismiss it, or on their own).
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.KeyguardManager.class)).setKeyguardLocked(false);
        } else if (step.equals("speechlog")) {
            // What the speech stand-in was asked (method and path) and how much audio was played.
            VoiceSteps.log(speechServer);
        } else if (step.equals("keyboard")) {
            // The keyboard comes up: the window's insets show it, as on a device.
            VoiceSteps.keyboard(current());
        } else if (step.startsWith("field:")) {
            // field:HINT=TEXT sets the text of the shown field whose hint contains HINT.
            String hint = argument.substring(0, argument.indexOf('='));
            EditText field = hinted(current().getWindow().getDecorView(), hint);
            if (field == null) throw new IllegalStateException("no field with hint '" + hint + "' on " + current().getClass().getSimpleName());
            field.setText(argument.substring(argument.indexOf('=') + 1));
        } else if (step.startsWith("ime:")) {
            // ime:HINT=ACTION: the keyboard comes up over the field with that hint (the window's insets
            // say so) and its ACTION key (SEND, DONE, GO) is pressed, through the field's input connection.
            EditText field = hinted(current().getWindow().getDecorView(), argument.substring(0, argument.indexOf('=')));
            if (field == null) throw new IllegalStateException("no field for " + argument + " on " + current().getClass().getSimpleName());
            field.requestFocus();
            current().getWindow().getDecorView().dispatchApplyWindowInsets(new android.view.WindowInsets.Builder()
                    .setVisible(android.view.WindowInsets.Type.ime(), true)
                    .setInsets(android.view.WindowInsets.Type.ime(), android.graphics.Insets.of(0, 0, 0, field.getRootView().getHeight() / 2)).build());
            int action = android.view.inputmethod.EditorInfo.class.getField("IME_ACTION_" + argument.substring(argument.indexOf('=') + 1).toUpperCase()).getInt(null);
            field.onCreateInputConnection(new android.view.inputmethod.EditorInfo()).performEditorAction(action);
        } else if (step.startsWith("sms:")) {
            // sms:TEXT: a text arrives from the owner's number (the one saved on the Hermes panel).
            App app = (App) RuntimeEnvironment.getApplication();
            Intent sms = new Intent("android.provider.Telephony.SMS_DELIVER").setClassName(app, "dev.dalsavik.messages.SmsIncomingReceiver")
                    .putExtra("pdus", new Object[] {deliverPdu(app.getStore().current().device.phoneNumber, argument)}).putExtra("format", "3gpp");
            app.sendBroadcast(sms);
        } else if (step.equals("toast")) {
            // Prints the last toast the app showed.
            System.out.println("  toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        } else if (step.startsWith("press:")) {
            // press:LABEL clicks the first shown text view whose text is exactly LABEL ("Save", not "Save recipients").
            View view = exact(current().getWindow().getDecorView(), argument);
            if (view == null) throw new IllegalStateException("nothing labelled exactly '" + argument + "' on " + current().getClass().getSimpleName());
            view.performClick();
        } else if (step.startsWith("dialog:")) {
            // Clicks the button labelled LABEL on the dialog shown last (after printing its message).
            android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            if (dialog == null || !dialog.isShowing()) throw new IllegalStateException("no dialog is showing");
            CharSequence message = shadowOf(dialog).getMessage();
            if (message != null) System.out.println("  dialog: " + message.toString().replace('\n', ' '));
            for (int which : new int[] {android.content.DialogInterface.BUTTON_POSITIVE, android.content.DialogInterface.BUTTON_NEGATIVE, android.content.DialogInterface.BUTTON_NEUTRAL}) {
                android.widget.Button button = dialog.getButton(which);
                if (button != null && button.getText().toString().contains(argument)) {
                    button.performClick();
                    return;
                }
            }
            // Or the list item with that label (a dialog of choices).
            CharSequence[] items = shadowOf(dialog).getItems();
            for (int i = 0; items != null && i < items.length; i++) {
                if (items[i].toString().contains(argument)) {
                    shadowOf(dialog).clickOnItem(i);
                    return;
                }
            }
            throw new IllegalStateException("no dialog button labelled '" + argument + "'");
        } else if (step.startsWith("devicelink:")) {
            // The device connection set up from the computer: stores the device token (>= 32 chars).
            ((App) RuntimeEnvironment.getApplication()).getStore().update(config -> config.withDevice(new app.chat.SessionLink(config.device.accessEnabled, argument, config.device.relayTexts, config.device.dailyTextLimit,
                    config.device.phoneNumber, config.device.speakAnnouncements, config.device.showMessages, config.device.changeVolume,
                    config.device.saveRecipients, config.device.openApps)));
        } else if (step.startsWith("deviceapi:")) {
            // deviceapi:TEXT: the agent posts a text to the device API (POST /v1/sms on 127.0.0.1) with the
            // device token; deviceapi:/PATH [JSON] calls another path (GET without a body, else POST).
            if (!argument.startsWith("/")) deviceApi("/v1/sms", new org.json.JSONObject().put("text", argument).toString());
            else deviceApi(argument.split(" ", 2)[0], argument.contains(" ") ? argument.split(" ", 2)[1] : null);
        } else if (HerdSteps.handles(step)) {
            // Bridge pairing and herd steps: fill:HINT=TEXT, scan:TEXT|pairing, bridge* hooks, herd.
            HerdSteps.run(current(), bridgeServer, step, argument);
        } else if (step.startsWith("host:")) {
            // Workspace host stand-in: host:fill, host:lost:MSG, host:found:MSG, host:revoke, host:wipe, host:note:T=X, host:holdlease:TITLE, host:shared:QUESTION, host:print.
            WorkspaceSteps.host(current(), host, argument);
        } else if (step.startsWith("tapid:")) {
            // tapid:NAME clicks the view with the resource id NAME (e.g. tapid:send, when labels are ambiguous).
            View view = current().findViewById(current().getResources().getIdentifier(argument, "id", current().getPackageName()));
            if (view == null) throw new IllegalStateException("no view with id " + argument + " on " + current().getClass().getSimpleName());
            view.performClick();
        } else if (step.equals("speaker")) {
            // Prints what the speaker stand-in (stubs/speaker) was asked to play.
            for (String played : stubs.speaker.WavSpeaker.played()) System.out.println("  speaker played: " + played);
        } else if (step.equals("restart")) {
            // The app is closed and started again; its workspace and herd connection are built again from the device's files.
            screens.pop().pause().stop().destroy();
            while (!screens.isEmpty()) screens.pop().destroy();
            WorkspaceSteps.restart((App) RuntimeEnvironment.getApplication());
            HerdSteps.restart((App) RuntimeEnvironment.getApplication());
            open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(RuntimeEnvironment.getApplication(), "dev.dalsavik.HomeActivity"));
        } else if (step.startsWith("update:")) {
            // update:corrupt / update:good: the update host stand-in serves its file with one byte changed, or intact;
            // update:failed: the package installer answers the app's install with a failure (as a device does
            // when the package does not fit); Robolectric's installer only ever answers success.
            if (argument.equals("failed")) RuntimeEnvironment.getApplication().sendBroadcast(new Intent(app.updates.UpdateManager.ACTION_INSTALLED)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                    .putExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, android.content.pm.PackageInstaller.STATUS_FAILURE_INCOMPATIBLE)
                    .putExtra(android.content.pm.PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE"));
            else updateHost.setCorrupt(argument.equals("corrupt"));
        } else if (step.startsWith("seek:")) {
            // seek:VALUE / seek:N=VALUE: moves the first (or Nth) visible slider to VALUE as a user does,
            // on the dialog shown last when one is showing, else on the screen.
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
            int index = argument.contains("=") ? Integer.parseInt(argument.substring(0, argument.indexOf('='))) : 1;
            java.util.List<android.widget.SeekBar> bars = new java.util.ArrayList<>();
            ArrayDeque<View> views = new ArrayDeque<>(List.of(root));
            while (!views.isEmpty()) {
                View view = views.removeFirst();
                if (view.getVisibility() != View.VISIBLE) continue;
                if (view instanceof android.widget.SeekBar) bars.add((android.widget.SeekBar) view);
                if (view instanceof ViewGroup) for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) views.addFirst(((ViewGroup) view).getChildAt(i));
            }
            if (bars.size() < index) throw new IllegalStateException("no slider " + index + " on " + current().getClass().getSimpleName());
            java.lang.reflect.Method set = android.widget.ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
            set.setAccessible(true);
            set.invoke(bars.get(index - 1), Integer.parseInt(argument.substring(argument.indexOf('=') + 1)), true, false);
        } else if (step.equals("touch")) {
            // touch: a finger taps the middle of the screen (a picture that fills it).
            View screen = current().getWindow().getDecorView();
            long t = SystemClock.uptimeMillis();
            current().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, screen.getWidth() / 2f, screen.getHeight() / 2f, 0));
            current().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, screen.getWidth() / 2f, screen.getHeight() / 2f, 0));
        } else if (step.equals("pull")) {
            // pull: a finger drags from the top edge halfway down the screen and lets go (the status sheet).
            Activity screen = current();
            float x = screen.getWindow().getDecorView().getWidth() / 2f, bottom = screen.getWindow().getDecorView().getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            screen.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 2, 0));
            for (int i = 1; i <= 10; i++) screen.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 16, android.view.MotionEvent.ACTION_MOVE, x, 2 + bottom * i / 10, 0));
            screen.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 176, android.view.MotionEvent.ACTION_UP, x, 2 + bottom, 0));
        } else if (step.startsWith("key:")) {
            // key:NAME presses and lets go of a key (KEYCODE_NAME: DPAD_DOWN is the wheel, DPAD_CENTER its press, BACK).
            int code = android.view.KeyEvent.keyCodeFromString("KEYCODE_" + argument);
            current().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code));
            current().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code));
        } else if (step.equals("sulog")) {
            // Prints the commands the su stand-in was given during this run.
            java.io.RandomAccessFile log = new java.io.RandomAccessFile("target/su.log", "r");
            log.seek(Math.min(suLogStart, log.length()));
            for (String line = log.readLine(); line != null; line = log.readLine()) System.out.println("  su: " + line);
            log.close();
        } else if (SmsSteps.handles(step)) {
            // item:, sms-status:, sms-in:, notifications (see SmsSteps).
            SmsSteps.run(current(), step, argument);
        } else if (!step.startsWith("shot:")) {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** Network callbacks already told that the device is online (until they are unregistered). */
    private final java.util.Set<android.net.ConnectivityManager.NetworkCallback> told =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /**
     * The device is on a network: as on a phone, each network callback hears of it (onAvailable)
     * once it is registered, the first screen's and every one registered later.
     */
    private void networkUp() {
        android.net.ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        java.util.Set<android.net.ConnectivityManager.NetworkCallback> registered = shadowOf(connectivity).getNetworkCallbacks();
        told.retainAll(registered);
        for (android.net.ConnectivityManager.NetworkCallback callback : registered) {
            if (told.add(callback)) callback.onAvailable(connectivity.getActiveNetwork());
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
        VoiceSteps.startServices();
        while (screens.size() > 1 && current().isFinishing()) {
            Activity finished = screens.pop().pause().stop().destroy().get();
            // A screen started for a result hands it back to the one below (e.g. the QR scanner to setup).
            HerdSteps.deliverResult(finished, current());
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
        networkUp();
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
                        while (clickable.getParent() instanceof View && !clickable.isClickable() && !clickable.isLongClickable()) clickable = (View) clickable.getParent();
                        return (T) clickable;
                    }
                    return found;
                }
            }
        }
        return null;
    }

    /** A 3GPP SMS-DELIVER PDU from number carrying text (GSM 7-bit, letters, digits and spaces). */
    static byte[] deliverPdu(String number, String text) {
        String digits = number.replaceAll("[^0-9]", "");
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        pdu.write(0x00); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        pdu.write(digits.length());
        pdu.write(0x91); // international number
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
        }
        pdu.write(0x00); // protocol
        pdu.write(0x00); // GSM 7-bit alphabet
        for (int b : new int[] {0x62, 0x21, 0x61, 0x00, 0x00, 0x00, 0x00}) pdu.write(b); // 2026-12-16 00:00:00
        pdu.write(text.length());
        int carry = 0;
        int bits = 0;
        for (char c : text.toCharArray()) {
            carry |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(carry & 0xFF);
                carry >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) pdu.write(carry & 0xFF);
        return pdu.toByteArray();
    }

    /** The first shown text field whose hint contains hint. */
    static EditText hinted(View view, String hint) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof EditText && String.valueOf(((EditText) view).getHint()).contains(hint)) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = hinted(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first shown TextView whose whole text is label. */
    static View exact(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && label.equals(String.valueOf(((TextView) view).getText()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = exact(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The topmost (last drawn) visible view labelled exactly label, climbed to its nearest clickable ancestor. */
    static View findExact(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findExact(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        CharSequence description = view.getContentDescription();
        boolean labelled = description != null && description.toString().trim().equals(label)
                || view instanceof TextView && ((TextView) view).getText() != null && ((TextView) view).getText().toString().trim().equals(label);
        if (!labelled) return null;
        View clickable = view;
        while (!clickable.isClickable() && clickable.getParent() instanceof View) clickable = (View) clickable.getParent();
        return clickable.isClickable() && clickable.isEnabled() ? clickable : null;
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
            // A field's error (shown in a popup beside it on a device).
            if (((TextView) view).getError() != null) System.out.println("  (error: " + ((TextView) view).getError() + ")");
            if (view instanceof android.widget.CompoundButton) System.out.println(((android.widget.CompoundButton) view).isChecked() ? "  (on)" : "  (off)");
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
