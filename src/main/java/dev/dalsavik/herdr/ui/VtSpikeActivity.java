/*
 * Shows a developer check of the terminal emulator core: it builds a page with a title, a summary
 * line and a monospace screen view. It then runs a benchmark coroutine on a background thread. The
 * benchmark's timing line and the sample screen's text are posted back to the views on the UI
 * thread. If the native library can't be used, the page says so and no thread is started.
 */
package dev.dalsavik.herdr.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.drawer.ViewFactory;
import app.drawer.HerdrActivity;
import app.drawer.VtBenchmarkCoroutine;
import app.vt.Snapshot;
import dev.dalsavik.R;
import dev.dalsavik.herdr.vt.GhosttyVt;
import kotlin.Pair;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

/**
 * Developer spike: runs {@link VtBenchmarkCoroutine} on libghostty-vt off the main thread and shows
 * its timing line and the rendered sample screen.
 */
public final class VtSpikeActivity extends HerdrActivity {
    private TextView summary;
    private TextView screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewFactory ui = new ViewFactory(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(ui.scale(18), ui.scale(18), ui.scale(18), ui.scale(18));
        page.setBackgroundColor(getColor(R.color.bg));
        page.addView(ui.createTitle("libghostty-vt", 26));
        summary = ui.createText("Running…", 15, R.color.text_secondary, 600, false);
        page.addView(summary);
        screen = new TextView(this);
        screen.setTypeface(Typeface.MONOSPACE);
        screen.setTextColor(getColor(R.color.text));
        // The size comes from scale(9), which already gives pixels, so it is set in PX units; SP
        // units would scale it a second time.
        screen.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, ui.scale(9));
        page.addView(screen);
        setContentView(page);
        // The check runs after setContentView so the notice appears on the page that was just
        // built; nothing touches the library when it is missing.
        if (!GhosttyVt.isAvailable()) {
            summary.setText("The libghostty-vt library isn’t installed on this device.");
            return;
        }
        // runBlocking below blocks the thread that calls it, so the benchmark gets its own named
        // thread instead of the main thread.
        new Thread(this::runBenchmark, "vt-spike").start();
    }

    private void runBenchmark() {
        try {
            // The vt-spike thread waits here while the coroutine runs on the Default dispatcher,
            // and its result comes back as the return value.
            Object result = BuildersKt.runBlocking(Dispatchers.getDefault(),
                    (scope, continuation) -> new VtBenchmarkCoroutine(2, continuation).invoke(scope, continuation));
            // The result is taken as a Pair of the rendered Snapshot and the timing line; a
            // different shape throws ClassCastException, which the catch below reports.
            Pair pair = (Pair) result;
            Snapshot snapshot = (Snapshot) pair.getFirst();
            String line = (String) pair.getSecond();
            // The TextViews belong to the UI thread, so both updates are posted there together.
            runOnUiThread(() -> {
                summary.setText(line);
                screen.setText(snapshot.text());
            });
        } catch (Throwable error) {
            // Throwable is caught so that a native or linkage error also ends as a "Failed:" line
            // instead of killing the thread.
            runOnUiThread(() -> summary.setText("Failed: " + error.getMessage()));
        }
    }
}
