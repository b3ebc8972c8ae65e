/*
 * Packs many unrelated one-argument functions into one Function1, and the step fixed at
 * construction chooses the branch on each invoke. The branches can format a byte as two hex
 * digits, read an SMS body, or filter one character match of an address. Others push power
 * settings or a key event through RootShell, set flags on a JSON record, return a ChatConfig copy
 * with a new device token, or freeze a JSON record by removing keys. Branches with side effects
 * return Unit, and the rest return a String or the new ChatConfig.
 */
package sms;

import android.telephony.SmsMessage;

import app.chat.ChatConfig;
import app.chat.ServerConfig;
import app.chat.PowerSettings;
import app.chat.SessionLink;
import dev.dalsavik.workspace.WorkspaceActivity;
import shell.RootShell;
import system.ResultConverter;

import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONObject;

public final class ActionStep implements kotlin.jvm.functions.Function1 {
    /**
     * Chooses the branch. Values 0 to 18 have their own cases, and any other value, negatives
     * included, takes the default freeze branch.
     */
    public final int step;

    public ActionStep(int step) {
        this.step = step;
    }

    @Override
    public final Object invoke(Object p) {
        try {
            kotlin.Unit unit = kotlin.Unit.INSTANCE;
            String text;
            switch (step) {
                case 0: {
                    Object[] args = new Object[1];
                    Byte value = (Byte) p;
                    args[0] = value;

                    // The Byte is formatted as it is, so byte 10 gives "0a" and byte 127 gives
                    // "7f".
                    text = String.format("%02x", Arrays.copyOf(args, 1));
                    return text;
                }
                case 1: {
                    SmsMessage message = (SmsMessage) p;
                    String body = message.getDisplayMessageBody();
                    text = body;
                    return text;
                }
                case 2: {
                    Object[] args = new Object[1];
                    Byte value = (Byte) p;
                    args[0] = value;

                    text = String.format("%02x", Arrays.copyOf(args, 1));
                    return text;
                }
                case 3: {
                    kotlin.text.MatchResult match = (kotlin.text.MatchResult) p;
                    String token = match.getValue();
                    // Letters, digits and "+" stay; other characters are dropped or marked.
                    if (!token.equals("+") && !Character.isLetterOrDigit(token.charAt(0))) {
                        // Only the first character is checked, and a lone "+" is kept. A match
                        // such as "-" becomes null when REMOVABLE matches all of it, and "\0"
                        // otherwise.
                        if (AddressNormalizer.REMOVABLE.matches(token)) {
                            token = null;
                        } else {
                            token = "\0";
                        }
                    }
                    text = token;
                    return text;
                }
                case 4: {
                    String[] commands = new String[3];
                    PowerSettings settings = (PowerSettings) p;
                    // The timeout is clamped to 5..600 seconds and then turned into milliseconds,
                    // so 1000 gives 600000 and 2 gives 5000.
                    commands[0] = "settings put system screen_off_timeout " + kotlin.ranges.RangesKt.coerceIn(settings.screenTimeoutSeconds, 5, 600) * 1000;
                    // Mode 0 turns off automatic brightness, so the fixed value set next takes
                    // effect.
                    commands[1] = "settings put system screen_brightness_mode 0";
                    commands[2] = "settings put system screen_brightness " + kotlin.ranges.RangesKt.coerceIn(settings.brightness, 1, 255);
                    // All three commands go to one root shell call joined by "; ", so one failing
                    // command does not stop the ones after it. The returned exit code is not read.
                    RootShell.runRootExitCode(String.join("; ", commands), 8000L);
                    return unit;
                }
                case 5: {
                    kotlin.jvm.functions.Function1 slept = (kotlin.jvm.functions.Function1) p;
                    // The key event runs asynchronously. The given function is not called here; it
                    // goes to the shell wrapped in ResultConverter kind 0.
                    RootShell.runAsync("input keyevent 223", new ResultConverter(0, slept), 2);
                    return unit;
                }
                case 6: {
                    // Masking with 255 turns a negative byte into its unsigned value, so -1
                    // becomes 255 and prints "ff".
                    Integer masked = ((Byte) p).byteValue() & 255;

                    text = String.format("%02x", Arrays.copyOf(new Object[]{masked}, 1));
                    return text;
                }
                case 7: {
                    Integer masked = ((Byte) p).byteValue() & 255;

                    text = String.format("%02x", Arrays.copyOf(new Object[]{masked}, 1));
                    return text;
                }
                case 8: {
                    Integer masked = ((Byte) p).byteValue() & 255;

                    text = String.format("%02x", Arrays.copyOf(new Object[]{masked}, 1));
                    return text;
                }
                case 9: {
                    JSONObject object = (JSONObject) p;
                    object.put("secure_lock_applied", false);
                    return unit;
                }
                case 10: {
                    JSONObject object = (JSONObject) p;
                    object.put("secure_lock_applied", true);
                    return unit;
                }
                case 11: {
                    JSONObject object = (JSONObject) p;
                    object.put("secure_lock_applied", true);
                    return unit;
                }
                case 12: {
                    JSONObject object = (JSONObject) p;
                    object.put("local_workspace_cleared", true);
                    // The device_token key is dropped when the workspace is marked cleared.
                    // Removing a key that is not there does nothing.
                    object.remove("device_token");
                    return unit;
                }
                case 13: {
                    return unit;
                }
                case 14: {
                    return unit;
                }
                case 15: {
                    Object listener = WorkspaceActivity.activeListener;
                    return unit;
                }
                case 16: {
                    JSONObject object = (JSONObject) p;
                    object.put("revoked", true);
                    return unit;
                }
                case 17: {
                    ChatConfig config = (ChatConfig) p;
                    ServerConfig server = config.connection;
                    // The connection is rebuilt with its second field set to an empty string and
                    // every other field kept.
                    ServerConfig settings = new ServerConfig(server.url, "", server.model, server.name, server.provider);
                    // Two random UUIDs are stripped of hyphens and joined, which gives a token of
                    // 64 lowercase hex characters.
                    String token = UUID.randomUUID().toString().replace("-", "").concat(UUID.randomUUID().toString().replace("-", ""));
                    SessionLink link = config.device;
                    // A new ChatConfig is returned and p is not reassigned. Only the server's
                    // second field and the device link's token differ from the input.
                    return new ChatConfig(settings, config.speechKey, config.transcription, config.speech, config.showWords, config.quietMode, config.listeningSounds, config.textSize, config.power,
                            new SessionLink(link.accessEnabled, token, link.relayTexts, link.dailyTextLimit, link.phoneNumber, link.speakAnnouncements, link.showMessages, link.changeVolume, link.saveRecipients, link.openApps),
                            config.systemPrompt);
                }
                case 18: {
                    JSONObject object = (JSONObject) p;
                    object.put("frozen", false);
                    return unit;
                }
                default: {
                    JSONObject root = (JSONObject) p;
                    root.put("frozen", true);
                    // Each listed key is removed from the frozen record, and any key that is not
                    // present is skipped without error.
                    Iterator iterator = java.util.Arrays.asList(new String[]{"notes", "prompts", "drafts", "note_drafts", "runs",
                            "resume", "requests", "shared_chat_links", "chat_attachments"}).iterator();
                    while (iterator.hasNext()) {
                        root.remove((String) iterator.next());
                    }
                    return unit;
                }
            }
        } catch (Throwable thrown) {
            // A wrong argument type for the step, such as a String passed to step 9, fails as
            // ClassCastException and reaches the caller unchanged.
            throw rethrow(thrown);
        }
    }

    // Passes checked exceptions such as JSONException on unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
