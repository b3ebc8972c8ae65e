/*
 * Drives the update manager against an UpdateStubServer and checks the verifying download helper
 * directly. The first test checks for an update, downloads a corrupted build that must be refused,
 * then a good one that must reach the install step. The second test feeds
 * HerdUtils.downloadVerifiedUpdate in-memory streams that are too long, too short, altered or
 * endless. Each must be refused with a message naming the reason, and must leave no verified.apk
 * or download.part behind. State changes are awaited by polling the manager's states while idling
 * the main looper.
 */
package app.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.json.HerdUtils;
import app.net.UpdateRelease;
import dev.dalsavik.App;
import dev.dalsavik.update.UpdateState;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.update.UpdateStubServer;

/** J10: an update is found on the update host, downloaded, verified and handed to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    /**
     * The stub is stopped after each test; the second test uses only its file and hash, never its
     * network side.
     */
    private final UpdateStubServer host = new UpdateStubServer();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void updateIsVerifiedBeforeInstallAndACorruptOneIsRefused() throws Exception {
        UpdateManager updates = ((App) RuntimeEnvironment.getApplication()).getUpdates();
        updates.setUpdateUrl(host.start() + "/release.json");

        updates.check();
        UpdateState found = await(updates, s -> s.available != null);
        assertEquals("1.1", found.available.versionName);
        assertEquals(host.sha256(), found.available.sha256);

        // Serving a corrupt build makes the downloaded bytes miss the advertised hash.
        host.setCorrupt(true);
        updates.download();
        assertTrue(await(updates, s -> !s.active).message.contains("failed its checksum"));
        // The refused download must leave sessionId at -1.
        assertEquals(-1, updates.sessionId);

        host.setCorrupt(false);
        updates.download();
        // The install is recorded, so the next start can tell a finished update from an interrupted one.
        UpdateState installing = await(updates, s -> s.locked && updates.prefs.getLong("installVersion", 0) == 2L);
        assertTrue(installing.message, installing.message.contains("verified"));
    }

    @Test
    public void downloadIsRefusedUnlessSizeAndHashMatch() throws Exception {
        File dir = Files.createTempDirectory("updates").toFile();
        byte[] file = host.file();
        // The URL is never fetched, because the bytes come straight from the streams passed below.
        // Size and hash come from the stub's real file.
        UpdateRelease release = new UpdateRelease("http://127.0.0.1/update.apk", file.length, host.sha256(), 2, "1.1", "");

        assertEquals(file.length, HerdUtils.downloadVerifiedUpdate(new ByteArrayInputStream(file), dir, release, () -> false).length());
        // One byte too many must fail on size, and one byte too few (next line) must fail the
        // completeness or checksum check.
        refused(new ByteArrayInputStream(Arrays.copyOf(file, file.length + 1)), dir, release, "exceeded its signed size");
        refused(new ByteArrayInputStream(Arrays.copyOf(file, file.length - 1)), dir, release, "incomplete or failed its checksum");
        // Flipping one bit of byte 10 keeps the length but changes the hash.
        file[10] ^= 1;
        refused(new ByteArrayInputStream(file), dir, release, "incomplete or failed its checksum");
        // Never more than 64 MiB, whatever the description says.
        InputStream endless = new InputStream() {
            @Override public int read() { return 0; }
            @Override public int read(byte[] b, int off, int len) { return len; }
        };
        refused(endless, dir, new UpdateRelease(release.url, 100L << 20, release.sha256, 2, "1.1", ""), "exceeded its signed size");
    }

    /**
     * Besides the message, a refusal must remove both the partial and the verified file from dir.
     */
    private static void refused(InputStream body, File dir, UpdateRelease release, String why) {
        try {
            HerdUtils.downloadVerifiedUpdate(body, dir, release, () -> false);
            fail("accepted a download that should fail with: " + why);
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(why));
            assertFalse(new File(dir, "verified.apk").exists() || new File(dir, "download.part").exists());
        }
    }

    /**
     * Polls every 20 ms for up to 10 seconds, idling the main looper each time so posted state
     * updates run. On timeout it throws with the last state seen.
     */
    private static UpdateState await(UpdateManager updates, Predicate<UpdateState> done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            UpdateState state = updates.getStates().getValue();
            if (done.test(state)) return state;
            Thread.sleep(20);
        }
        throw new AssertionError("update state stayed " + updates.getStates().getValue());
    }
}
