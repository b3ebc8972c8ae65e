package app.updates;

import app.ui.BaseActivity;

import java.util.ArrayList;

/**
 * Whether screens are covered while an update installs. Running it redraws the cover of every
 * live screen, so a change of {@link #active} or of {@code BaseActivity.swipeUnlock} shows.
 */
public final class InstallCover implements Runnable {
    public volatile boolean active;

    @Override
    public void run() {
        ArrayList<BaseActivity> screens;
        synchronized (BaseActivity.activities) {
            screens = new ArrayList<>(BaseActivity.activities);
        }
        for (BaseActivity screen : screens) {
            if (!screen.isDestroyed()) {
                screen.runOnUiThread(screen::refreshCover);
            }
        }
    }
}
