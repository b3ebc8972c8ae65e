package dev.dalsavik.start;

import java.lang.reflect.Field;

import org.json.JSONObject;

import app.sync.WorkspaceSync;
import dev.dalsavik.App;
import kotlin.LazyKt;
import kotlinx.coroutines.CoroutineScopeKt;
import stubs.workspace.WorkspaceStubServer;

/**
 * The start runner's workspace-host steps:
 * <ul>
 * <li>"host:lost:MESSAGE" / "host:lostring:MESSAGE" the host marks this R1 lost (ringing);
 * "host:found:MESSAGE" ends it; "host:revoke" revokes its access; "host:wipe" asks it to clear its
 * local workspace;</li>
 * <li>"host:note:TITLE=TEXT" a note written on another device; "host:holdlease:TITLE" another
 * device takes the lease of the prompt titled TITLE; "host:shared:QUESTION" another device starts a
 * shared chat asking QUESTION;</li>
 * <li>"host:fill" fills the pairing form (Host &amp; devices) with the host's address and this R1's token;</li>
 * <li>"host:local" prints what the app keeps (workspace cache, pairing record);</li>
 * <li>"host:print" prints what the host holds (notes, prompts, runs, the device policy).</li>
 * </ul>
 * "restart" (in StartApp) restarts the app's workspace part as a new process would: it is built
 * again from the files on the device.
 */
final class WorkspaceSteps {
    private WorkspaceSteps() {
    }

    static void host(android.app.Activity screen, WorkspaceStubServer host, String argument) throws Exception {
        int colon = argument.indexOf(':');
        String verb = colon < 0 ? argument : argument.substring(0, colon);
        String rest = colon < 0 ? "" : argument.substring(colon + 1);
        switch (verb) {
            case "lost": host.markLost(rest, false); break;
            case "lostring": host.markLost(rest, true); break;
            case "found": host.markFound(rest); break;
            case "revoke": host.revoke(); break;
            case "wipe": host.wipe(); break;
            case "note": {
                int eq = rest.indexOf('=');
                host.addNote(rest.substring(0, eq), rest.substring(eq + 1));
                break;
            }
            case "shared": {
                JSONObject run = host.startSharedChat(rest);
                System.out.println("  host started shared chat " + run.getString("prompt_id") + " (run " + run.getString("id") + ")");
                break;
            }
            case "holdlease": {
                for (JSONObject prompt : host.prompts()) {
                    if (prompt.optString("title").equals(rest)) {
                        host.holdLease(prompt.getString("id"));
                        return;
                    }
                }
                throw new IllegalStateException("no prompt titled '" + rest + "' on the host");
            }
            case "fill": {
                // The pairing form (Host & devices) gets the host's address, this R1's token and the name.
                fill(screen, "https://host:port", host.baseUrl());
                fill(screen, "Token from the host console", host.deviceToken());
                fill(screen, "Name", WorkspaceStubServer.HOST_NAME);
                break;
            }
            case "local": {
                // What the app keeps: its workspace cache, its pairing record and its device token.
                App app = (App) screen.getApplication();
                JSONObject state = app.getWorkQueue().store.getState();
                System.out.println("  app workspace: " + state.optJSONArray("notes") + " notes, prompts " + state.optJSONArray("prompts")
                        + ", frozen " + state.optBoolean("frozen") + ", restricted " + app.getWorkQueue().isRestricted());
                System.out.println("  app pairing: " + app.getWorkQueue().pairing.host().toString().replace(host.deviceToken(), "<token>"));
                System.out.println("  app device token: " + app.getStore().current().device.token.length() + " chars");
                break;
            }
            case "print": {
                for (JSONObject note : host.notes()) {
                    byte[] audio = host.audio(note.getString("id"));
                    System.out.println("  host note: " + note.optString("title") + " · " + note.optString("kind")
                            + (audio != null ? " · " + audio.length + " bytes of audio" : "") + " · \"" + note.optString("text") + "\"");
                }
                for (JSONObject prompt : host.prompts()) {
                    System.out.println("  host prompt: " + prompt.optString("title") + " · revision " + prompt.optLong("revision")
                            + " · " + prompt.optJSONArray("blocks").length() + " blocks · lease "
                            + (host.leaseToken(prompt.getString("id")) != null ? "held" : "free"));
                }
                for (JSONObject run : host.runs()) {
                    System.out.println("  host run: " + run.optString("status") + " · \"" + run.optString("output") + "\"");
                }
                System.out.println("  host policy: " + host.policy());
                break;
            }
            default: throw new IllegalArgumentException("unknown host step " + argument);
        }
    }

    private static void fill(android.app.Activity screen, String hint, String text) {
        android.widget.EditText field = find(screen.getWindow().getDecorView(), hint);
        if (field == null) throw new IllegalStateException("no text field hinted '" + hint + "'");
        field.setText(text);
    }

    private static android.widget.EditText find(android.view.View view, String hint) {
        if (view instanceof android.widget.EditText && hint.equals(String.valueOf(((android.widget.EditText) view).getHint()))) {
            return (android.widget.EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.EditText found = find(group.getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Stops the app's workspace link and builds it again from the device's files. */
    static void restart(App app) throws Exception {
        WorkspaceSync old = app.getWorkQueue();
        CoroutineScopeKt.cancel(old.scope, null);
        Field holder = App.class.getField("workQueueHolder");
        holder.setAccessible(true);
        holder.set(app, LazyKt.lazyOf(new WorkspaceSync(app)));
    }
}
