package hermes;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * What the phone's device API knows about the agent's use of it: when the agent last called,
 * the listening socket (null while the API is off), and the log of texts relayed, for the daily
 * limit (App's {@code deviceState}).
 */
public class DeviceState {
    /** Wall-clock ms of the agent's last call, 0 when none. */
    public volatile long lastContactAt;
    /** The device API's listening socket, null while it is closed. */
    public volatile ServerSocket serverSocket;
    public final TextLog textLog = new TextLog();
    /** The port the device API listens on (127.0.0.1); 0 takes any free port. */
    public volatile int port = DeviceApiServer.DEFAULT_PORT;

    /** Forgets contact and texts and closes the socket (access revoked). */
    public void clear() {
        lastContactAt = 0L;
        textLog.clear();
        ServerSocket socket = serverSocket;
        serverSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (java.io.IOException ignored) {
                // Already closed.
            }
        }
    }

    /** Times (wall-clock ms) of the texts relayed for the agent. */
    public static final class TextLog {
        private final ArrayList<Long> times = new ArrayList<>();

        public synchronized void add(long at) {
            times.add(at);
        }

        /**
         * Logs a text sent at {@code at} unless today's texts already reach {@code limit}
         * (0 or less: no limit); returns whether the text may be sent.
         */
        public synchronized boolean tryAdd(long at, int limit) {
            if (limit > 0 && today().size() >= limit) {
                return false;
            }
            times.add(at);
            return true;
        }

        public synchronized void clear() {
            times.clear();
        }

        /** The texts of the current local day. */
        public synchronized List<Long> today() {
            Calendar start = Calendar.getInstance();
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            long from = start.getTimeInMillis();
            ArrayList<Long> result = new ArrayList<>();
            for (Long at : times) {
                if (at >= from) {
                    result.add(at);
                }
            }
            return result;
        }
    }
}
