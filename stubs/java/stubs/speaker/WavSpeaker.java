// Stand-in for a device: the speaker behind android.media.MediaPlayer and AudioTrack. Under
// Robolectric every MediaPlayer is a shadow that only plays sources it was told about; this tells it
// about each WAV file it is asked to open (its length read from the file's header) and refuses other
// sources the way a device refuses an unreadable file. It keeps what was opened, so a run can say
// what played. A streaming AudioTrack's write takes as long as its PCM plays, as on a device (the
// shadow alone returns at once). Only for tests and the start runner.
package stubs.speaker;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Install with {@link #install()}; {@link #played()} lists "path (N ms)" of each file opened. */
public final class WavSpeaker {
    private static final List<String> played = new CopyOnWriteArrayList<>();

    private WavSpeaker() {
    }

    public static void install() {
        played.clear();
        ShadowMediaPlayer.setMediaInfoProvider(WavSpeaker::info);
        ShadowAudioTrack.removeAudioDataListener(PACE);
        ShadowAudioTrack.addAudioDataListener(PACE);
    }

    private static final ShadowAudioTrack.OnAudioDataWrittenListener PACE = WavSpeaker::pace;

    /** Holds the writing thread for the playing time of the PCM written (frames / sample rate). */
    private static void pace(android.media.AudioTrack track, byte[] pcm, android.media.AudioFormat format) {
        try {
            Thread.sleep(pcm.length * 1000L / Math.max(1, format.getSampleRate() * format.getFrameSizeInBytes()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static List<String> played() {
        return played;
    }

    private static ShadowMediaPlayer.MediaInfo info(DataSource source) {
        String path = path(source);
        int ms = path == null ? -1 : durationMs(new File(path));
        if (ms < 0) {
            return null; // the shadow then refuses setDataSource, as a device does for a missing file
        }
        played.add(path + " (" + ms + " ms)");
        return new ShadowMediaPlayer.MediaInfo(ms, 0);
    }

    private static String path(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** Length of a PCM WAV file from its header (byte rate and data size); -1 when not one. */
    static int durationMs(File file) {
        if (!file.isFile() || file.length() < 44) {
            return -1;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[44];
            in.readFully(header);
            if (!new String(header, 0, 4, "US-ASCII").equals("RIFF") || !new String(header, 8, 4, "US-ASCII").equals("WAVE")) {
                return -1;
            }
            long byteRate = le(header, 28);
            long data = le(header, 40);
            return byteRate <= 0 ? -1 : (int) (data * 1000 / byteRate);
        } catch (Exception e) {
            return -1;
        }
    }

    private static long le(byte[] b, int at) {
        return (b[at] & 0xffL) | (b[at + 1] & 0xffL) << 8 | (b[at + 2] & 0xffL) << 16 | (b[at + 3] & 0xffL) << 24;
    }
}
