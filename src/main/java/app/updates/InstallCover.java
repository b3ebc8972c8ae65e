package app.updates;

import app.ui.RecoveryActivity;

import java.util.ArrayList;

/**
 * Whether screens are covered while an update installs. Running it redraws the cover of every
 * live screen, so a change of {@link #active} or of {@code RecoveryActivity.swipeUnlock} shows.
 */
public final class InstallCover implements Runnable {
    public volatile boolean active;

    @Override
    public void run() {
        ArrayList<RecoveryActivity> screens;
        synchronized (RecoveryActivity.activities) {
            screens = new ArrayList<>(RecoveryActivity.activities);
        }
        for (RecoveryActivity screen : screens) {
            if (!screen.isDestroyed()) {
                screen.runOnUiThread(screen::refreshCover);
            }
        }
    }
}
