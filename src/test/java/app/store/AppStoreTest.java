/*
 * Checks that the settings store refuses changes that cannot work and leaves both the settings in
 * use and the bytes of config.json as they were. The test first saves a valid connection as a
 * baseline. It then feeds the store bad changes, each of which must end in a SettingsSaveError
 * whose message starts with the field name. Last, it blocks the write path and corrupts the file,
 * checking that the save is refused and that reload keeps the old settings while reporting the
 * error.
 */
package app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.chat.ChatConfig;
import app.chat.PowerSettings;
import app.chat.ProviderConfig;
import app.chat.ServerConfig;
import chat.SettingsSaveError;
import dev.dalsavik.App;

import java.io.File;
import java.nio.file.Files;

import kotlin.jvm.functions.Function1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store refuses configs that cannot work and changes nothing then; a broken file is reported. */
@RunWith(RobolectricTestRunner.class)
public class AppStoreTest {

    @Test
    public void badValuesAreRefusedAndNothingChanges() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        AppStore store = app.getStore();
        store.save(c -> c.withConnection(new ServerConfig("https://hermes.example/v1", "k", "m", "Hermes", "hermes")));
        // The file's bytes after the valid save are the baseline that every refused change is
        // compared against.
        File file = new File(app.getFilesDir(), "config.json");
        String saved = new String(Files.readAllBytes(file.toPath()));

        // Two URL cases: a scheme that is not http(s), and a URL carrying user info before the
        // host.
        refused(store, c -> c.withConnection(new ServerConfig("ftp://hermes.example", "k", "m", "Hermes", "hermes")), "Hermes server URL");
        refused(store, c -> c.withConnection(new ServerConfig("https://user@hermes.example", "k", "m", "Hermes", "hermes")), "Hermes server URL");
        refused(store, c -> c.withTextSize(40), "Text size");
        // Both power cases must be refused, and each message must name the one field the test
        // expects.
        refused(store, c -> c.withPower(new PowerSettings(3, 60, 0, false, false)), "Brightness");
        refused(store, c -> c.withPower(new PowerSettings(3, 2, 128, false, false)), "Screen timeout");
        assertEquals("https://hermes.example/v1", store.current().connection.url);
        assertEquals(saved, new String(Files.readAllBytes(file.toPath())));
        // A blank URL means "not set up" and is kept.
        assertEquals("", store.save(c -> c.withTranscription(new ProviderConfig("", "m"))).transcription.url);

        // A change that cannot be written is refused too.
        File temp = new File(app.getFilesDir(), "config.json.tmp");
        // A directory now sits at the config.json.tmp path, so the save below cannot write there.
        // It is deleted right after, so later saves are not blocked.
        temp.mkdir();
        refused(store, c -> c.withTextSize(20), "Settings could not be saved");
        temp.delete();
        // 17 is the text size from before these steps, so neither the refused 40 nor the
        // unwritable 20 took hold.
        assertEquals(17, store.current().textSize);

        // A file that cannot be read leaves the settings in use and its error shown until a reload succeeds.
        Files.write(file.toPath(), "{ not json".getBytes());
        // With unreadable JSON on disk, reload keeps the last good config in memory and records an
        // error instead of throwing.
        store.reload();
        assertNotNull(store.lastError());
        assertEquals("https://hermes.example/v1", store.current().connection.url);
        // Writing the baseline bytes back and reloading clears the error.
        Files.write(file.toPath(), saved.getBytes());
        store.reload();
        assertNull(store.lastError());
        assertEquals("https://hermes.example/v1", store.current().connection.url);
    }

    /**
     * A save that returns reaches fail(), which throws an AssertionError that this catch does not
     * take. Any exception other than SettingsSaveError also propagates, so only a refusal of the
     * right type passes.
     */
    private static void refused(AppStore store, Function1<ChatConfig, ChatConfig> change, String field) {
        try {
            store.save(change);
            fail("saved a bad " + field);
        } catch (SettingsSaveError e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(field));
        }
    }
}
