/*
 * Handles the brightness slider on the quick controls screen. Kind 0 previews a slider position at
 * once by setting the window's own brightness. Any other kind stores the chosen level on the
 * activity and debounces its brightnessTask, so the saved setting is written only after the slider
 * settles. For example, progress 99 gives 254 * 99 / 99 + 1 = 255, which is 1.0 in the preview.
 */
package app.actions;

import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import dev.dalsavik.QuickControlsActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class BrightnessListener implements Function1 {
    // Selects which action this instance performs.
    public final int kind;
    public final QuickControlsActivity activity;

    public BrightnessListener(QuickControlsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object value) {
        Unit unit = Unit.INSTANCE;
        QuickControlsActivity quickControlsActivity = this.activity;
        int kind = this.kind;
        Integer progress = (Integer) value;
        switch (kind) {
            case 0:
                int previewProgress = progress.intValue();
                Window window = quickControlsActivity.getWindow();
                WindowManager.LayoutParams attributes = quickControlsActivity.getWindow().getAttributes();
                // Maps the 0..99 slider to 1..255 and then to the 0..1 window brightness range.
                attributes.screenBrightness = (((previewProgress * 254) / 99) + 1) / 255.0f;
                window.setAttributes(attributes);
                break;
            default:
                int savedProgress = progress.intValue();
                // This is the same 1 to 255 value the preview uses, stored as an integer: progress
                // 50 gives 12700 / 99 = 128, plus 1 is 129.
                quickControlsActivity.brightness = ((savedProgress * 254) / 99) + 1;
                Handler handler = quickControlsActivity.handler;
                ExecutorTask executorTask = quickControlsActivity.brightnessTask;
                // Removing the pending task before reposting it means a burst of slider moves runs
                // brightnessTask once, 180 ms after the last move.
                handler.removeCallbacks(executorTask);
                handler.postDelayed(executorTask, 180L);
                break;
        }
        return unit;
    }
}
