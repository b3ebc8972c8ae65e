package app.ui;

import dev.dalsavik.App;

import java.util.ArrayList;

/**
 * Brings the live screens up to date after an app-wide change (for example the push-to-talk
 * service starting or stopping): every live screen redraws its cover.
 */
public final class UiUpdater {
    private UiUpdater() {
    }

    public static void apply(App app) {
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
