package dev.dalsavik.start;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.relay.AgentStore;
import app.relay.HerdrConnection;
import app.terminal.Agent;
import dev.dalsavik.App;
import stubs.bridge.BridgeStubServer;
import stubs.camera.CameraStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start runner's steps for the coding-agent bridge (pairing and the herd):
 * <ul>
 * <li>"fill:HINT=TEXT" types TEXT into the visible text field whose hint contains HINT (TEXT
 * "@address" / "@code": the bridge stand-in's address / current pairing code);</li>
 * <li>"press:LABEL" clicks the view whose text is exactly LABEL;</li>
 * <li>"scan:TEXT" lets the camera stand-in see a QR code of TEXT ("scan:pairing": the bridge's
 * pairing link);</li>
 * <li>"bridgeagent:ID=JSON" changes an agent on the bridge stand-in (e.g. {"state":"failed"}),
 * "bridgestop", "bridgestart", "bridgerestart", "bridgerevoke" (forgets every token),
 * "bridgecode" (a fresh pairing code), "bridgeexpire" (the code expires);</li>
 * <li>"herd" prints the app's herd store (connection, each agent's state) and the posted
 * notifications with the screen each opens; "notice" taps the latest notification; "toast" prints the
 * last toast; "charger" puts the device on its charger.</li>
 * </ul>
 */
final class HerdSteps {
    private HerdSteps() {
    }

    static boolean handles(String step) {
        return step.startsWith("fill:") || step.startsWith("press:") || step.startsWith("scan:") || step.startsWith("bridge") || step.equals("herd")
                || step.equals("toast") || step.equals("charger") || step.equals("notice");
    }

    static void run(Activity screen, BridgeStubServer bridge, String step, String argument) throws Exception {
        if (step.startsWith("fill:")) {
            int eq = argument.indexOf('=');
            EditText field = field(screen.getWindow().getDecorView(), argument.substring(0, eq));
            if (field == null) throw new IllegalStateException("no text field hinted '" + argument.substring(0, eq) + "'");
            field.requestFocus();
            String text = argument.substring(eq + 1);
            // "@address" and "@code" stand for what the bridge stand-in prints (its address, its current code).
            field.setText(text.equals("@address") ? bridge.baseUrl() : text.equals("@code") ? bridge.pairingCode() : text);
        } else if (step.startsWith("press:")) {
            View view = exact(screen.getWindow().getDecorView(), argument);
            if (view == null) throw new IllegalStateException("nothing reading exactly '" + argument + "'");
            view.performClick();
        } else if (step.startsWith("scan:")) {
            String text = argument.equals("pairing") ? bridge.pairingLink() : argument;
            System.out.println("  camera sees a QR code of " + text);
            CameraStandIn.show(screen, text);
        } else if (step.startsWith("bridgeagent:")) {
            int eq = argument.indexOf('=');
            bridge.changeAgent(argument.substring(0, eq), new JSONObject(argument.substring(eq + 1)));
        } else if (step.equals("bridgestop")) {
            bridge.stop();
        } else if (step.equals("bridgestart")) {
            System.out.println("  bridge at " + bridge.start(bridge.port()));
        } else if (step.equals("bridgerestart")) {
            System.out.println("  bridge again at " + bridge.restart());
        } else if (step.equals("bridgerevoke")) {
            bridge.revokeTokens();
        } else if (step.equals("bridgecode")) {
            System.out.println("  bridge code " + bridge.newPairingCode() + ", link " + bridge.pairingLink());
        } else if (step.equals("bridgeexpire")) {
            bridge.expirePairingCode();
        } else if (step.equals("toast")) {
            System.out.println("  toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        } else if (step.equals("notice")) {
            // The person taps the latest notification that opens a screen (e.g. an agent that needs them).
            android.app.NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class);
            android.app.Notification tapped = null;
            for (android.app.Notification n : shadowOf(notifications).getAllNotifications()) if (n.contentIntent != null) tapped = n;
            if (tapped == null) throw new IllegalStateException("no notification to tap");
            System.out.println("  tapped notification: " + tapped.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
            tapped.contentIntent.send();
        } else if (step.equals("charger")) {
            // The device is put on its charger (at the desk, where the herd is followed).
            RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_POWER_CONNECTED));
            // As on a device, the sticky battery state says so too (read when the herd connection starts).
            RuntimeEnvironment.getApplication().sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(android.os.BatteryManager.EXTRA_PLUGGED, android.os.BatteryManager.BATTERY_PLUGGED_AC)
                    .putExtra(android.os.BatteryManager.EXTRA_STATUS, android.os.BatteryManager.BATTERY_STATUS_CHARGING)
                    .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100));
        } else if (step.equals("herd")) {
            HerdrConnection herd = ((App) RuntimeEnvironment.getApplication()).getHerdrConnection();
            AgentStore store = herd.agentStore;
            System.out.println("  herd: paired " + herd.isPaired() + ", " + store.connection + ", " + store.machines.size()
                    + " hosts, open streams on the bridge " + bridge.openStreams());
            for (Agent agent : store.list()) System.out.println("  agent " + agent.sessionId + " on " + agent.host + ": " + agent.state);
            android.app.NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class);
            for (android.app.Notification n : shadowOf(notifications).getAllNotifications()) {
                System.out.println("  notification: " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + " · "
                        + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT) + " → "
                        + (n.contentIntent == null ? "-" : shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName()));
            }
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /**
     * "restart": the herd connection ends with the old process (its charger receiver, its stream),
     * and the app starts its own again as at a start.
     */
    static void restart(App app) throws Exception {
        if (app.herdrConnectionHolder.isInitialized()) {
            for (android.content.BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(new android.content.Intent(android.content.Intent.ACTION_POWER_CONNECTED))) {
                if (receiver.getClass().getEnclosingClass() == HerdrConnection.class) app.unregisterReceiver(receiver);
            }
            app.getHerdrConnection().release();
        }
        java.lang.reflect.Field holder = App.class.getField("herdrConnectionHolder");
        holder.setAccessible(true);
        holder.set(app, kotlin.LazyKt.lazy(new app.actions.AppAction(app, 5)));
        app.startHerd();
    }

    /** Hands a finished screen's result to the screen below when that one started it for a result. */
    static void deliverResult(Activity finished, Activity below) {
        ShadowActivity caller = shadowOf(below);
        ShadowActivity.IntentForResult started = caller.peekNextStartedActivityForResult();
        if (started == null || started.intent.getComponent() == null
                || !started.intent.getComponent().getClassName().equals(finished.getClass().getName())) {
            return;
        }
        caller.getNextStartedActivityForResult();
        ShadowActivity done = shadowOf(finished);
        System.out.println("  result " + done.getResultCode() + " to " + below.getClass().getSimpleName());
        caller.callOnActivityResult(started.requestCode, done.getResultCode(), done.getResultIntent());
    }

    /** The first visible view whose text is exactly label (or its clickable parent). */
    private static View exact(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof android.widget.TextView && label.equals(String.valueOf(((android.widget.TextView) view).getText()))) {
            while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = exact(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static EditText field(View view, String hint) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof EditText && ((EditText) view).getHint() != null && ((EditText) view).getHint().toString().contains(hint)) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }
}
