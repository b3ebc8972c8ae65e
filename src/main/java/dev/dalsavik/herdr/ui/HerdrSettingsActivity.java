/*
 * Builds a list of tappable rows, each a label with its current value at the end, and rebuilds the
 * whole screen in redraw after a toggle changes a setting. Values are read from the session state
 * at draw time, so each toggle closure writes the opposite of what was shown and then redraws to
 * show the new value. The unpair row appears only while paired.
 */
package dev.dalsavik.herdr.ui;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.drawer.ViewFactory;
import app.drawer.HerdrActivity;
import dev.dalsavik.R;

/**
 * Herd settings: speak alerts on or off, staying connected on battery, a test of the announcer
 * that speaks alerts, and unpairing.
 */
public final class HerdrSettingsActivity extends HerdrActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        redraw();
    }

    @Override
    public void redraw() {
        ViewFactory ui = new ViewFactory(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(ui.scale(22), ui.scale(22), ui.scale(22), ui.scale(18));
        page.setBackgroundColor(getColor(R.color.bg));
        page.addView(ui.createTitle("Herd settings", 28));
        // The herd screen itself; unpaired, it starts the pairing setup (or shows "Pair a host").
        page.addView(row(ui, "The herd", getSessionState().isPaired() ? "Open" : "Pair", () ->
                startActivity(new android.content.Intent(this, HerdActivity.class))));
        boolean speak = getSessionState().isAlertsOn();
        page.addView(row(ui, "Speak alerts", speak ? "On" : "Off", () -> {
            // speak is the value captured at this draw; redrawing after the write keeps the next
            // tap from flipping the same stale value.
            getSessionState().setAlertsOn(!speak);
            redraw();
        }));
        // Read straight from the preferences with false as the default, while the change goes
        // through setConnectedOnBattery.
        boolean battery = getSessionState().prefs.getBoolean("connected_on_battery", false);
        page.addView(row(ui, "Stay connected on battery", battery ? "On" : "Off", () -> {
            getSessionState().setConnectedOnBattery(!battery);
            redraw();
        }));
        page.addView(row(ui, "Test the announcer", "Speak", () ->
                new app.actions.ClickHandler(8, app().getStore().current().speech, this).onClick(null)));
        if (getSessionState().isPaired()) {
            // The row's value is the bridge URL; tapping it forgets the pairing, opens setup and
            // finishes this screen so Back cannot return to it.
            page.addView(row(ui, "Bridge", getSessionState().getUrl(), () -> {
                getSessionState().forget();
                startActivity(new android.content.Intent(this, SetupActivity.class));
                finish();
            }));
        }
        setContentView(page);
    }

    private LinearLayout row(ViewFactory ui, String title, String value, Runnable action) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(ui.scale(64));
        row.setBackground(ui.roundedBackground(R.color.surface, 20));
        row.setPadding(ui.scale(16), ui.scale(10), ui.scale(16), ui.scale(10));
        TextView label = ui.createText(title, 18, R.color.text, 700, false);
        // Weight 1 lets the label take the spare width, pushing the value to the end of the row.
        row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(ui.createText(value, 15, R.color.text_secondary, 600, false));
        row.setClickable(true);
        // Screen readers hear title and value together, for example "Speak alerts, On".
        row.setContentDescription(title + ", " + value);
        row.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = ui.scale(10);
        // The params go on the row itself because the caller adds it with addView(view), which
        // keeps them and so keeps the top margin.
        row.setLayoutParams(params);
        return row;
    }
}
