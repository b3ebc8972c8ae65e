package app.ui;

import dev.dalsavik.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.chat.ChatConfig;
import app.chat.PowerSettings;
import app.updates.InstallCover;

import dev.dalsavik.App;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import system.PowerStateDispatcher;

/**
 * Base activity of every screen. It keeps the set of live screens, builds views through one
 * {@link ViewFactory}, routes the scroll wheel (DPAD up/down key events) to a scroll target or to
 * the selected slider, shows hints, toasts and dialogs, and draws the cover that hides a screen
 * while an update is being installed.
 */
public class BaseActivity extends Activity {
    /** Every created and not yet destroyed screen, in creation order. */
    public static final Set<BaseActivity> activities = Collections.synchronizedSet(new LinkedHashSet<>());
    /** Set when the user swiped the cover away; the cover then stays hidden. */
    public static volatile boolean swipeUnlock;
    /** Refreshes the covers of all screens; its {@code active} flag says whether covers show. */
    public static final InstallCover coverTimeout = new InstallCover();

    private ViewFactory factory;
    private View wheelTarget;
    private View cover;
    private TextView tip;
    /** The slider that the wheel adjusts while it is selected; null when none is. */
    public SeekBar wheelSlider;
    /** True between onResume and onPause. */
    public volatile boolean resumed;

    /** Not final: a screen may return its own kit (a subclass) here. */
    public ViewFactory viewFactory() {
        if (factory == null) {
            factory = new ViewFactory(this);
        }
        return factory;
    }

    /** The same as {@link #viewFactory()}. */
    public final ViewFactory getFactory() {
        return viewFactory();
    }

    /** Kotlin callers read this as {@code screenBuilder}. */
    public final ViewFactory getScreenBuilder() {
        return viewFactory();
    }

    public final SeekBar getWheelSlider() {
        return wheelSlider;
    }

    public final void setWheelSlider(SeekBar seekBar) {
        wheelSlider = seekBar;
    }

    private App app() {
        return (App) getApplication();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activities.add(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        refreshCover();
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        activities.remove(this);
        super.onDestroy();
    }

    /**
     * The same as Activity's, declared non-null for the Kotlin screens: they look up only ids
     * their layout has, so a missing view fails at the lookup.
     */
    @Override
    @android.annotation.NonNull
    public <T extends View> T findViewById(int id) {
        return super.findViewById(id);
    }

    /** The view the scroll wheel scrolls. */
    public final void setWheelScrollTarget(View view) {
        wheelTarget = view;
    }

    public final View getWheelScrollTarget() {
        return wheelTarget;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        if ((code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            int direction = code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1;
            SeekBar seekBar = wheelSlider;
            if (seekBar != null && seekBar.isAttachedToWindow()) {
                seekBar.setProgress(seekBar.getProgress() + direction * Math.max(1, seekBar.getMax() / 20));
                return true;
            }
            View target = wheelTarget;
            if (target != null && target.isAttachedToWindow()) {
                int step = viewFactory().dp(72) * direction;
                if (target instanceof ScrollView) {
                    ((ScrollView) target).smoothScrollBy(0, step);
                } else {
                    target.scrollBy(0, step);
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /** A short hint at the bottom of the screen; it hides itself after a few seconds. */
    public final void showHint(String text) {
        hideTip();
        TextView view = viewFactory().createPlainText(text, 15f, false);
        view.setTextColor(getColor(R.color.on_accent));
        view.setBackground(ViewFactory.createRoundedBackground(viewFactory(), R.color.accent, 18));
        int pad = viewFactory().dp(12);
        view.setPadding(pad, pad, pad, pad);
        view.setOnClickListener(v -> hideTip());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        params.setMargins(pad, pad, pad, pad);
        ((ViewGroup) getWindow().getDecorView()).addView(view, params);
        tip = view;
        view.postDelayed(() -> {
            if (tip == view) {
                hideTip();
            }
        }, 3500L);
    }

    /** Removes the hint shown by {@link #showHint}, if any. */
    public final void hideTip() {
        TextView view = tip;
        tip = null;
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public final void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public final void toast(String text) {
        showToast(text);
    }

    /** Shows the dialog unless the screen is finishing; returns it, or null when not shown. */
    public final AlertDialog showDialog(AlertDialog.Builder builder) {
        if (isFinishing() || isDestroyed()) {
            return null;
        }
        return builder.show();
    }

    public final AlertDialog presentDialog(AlertDialog.Builder builder) {
        return showDialog(builder);
    }

    /**
     * Shows or hides the cover. While an update is installing ({@code coverTimeout.active}) each
     * screen is covered, unless the user swiped the cover away.
     */
    public void refreshCover() {
        boolean wanted = coverTimeout.active && !swipeUnlock;
        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        if (!wanted) {
            if (cover != null) {
                decor.removeView(cover);
                cover = null;
            }
            return;
        }
        String message = app().getUpdates().state.message;
        String text = (message.isEmpty() ? "Updating robotOS." : message) + "\nSwipe to continue.";
        if (cover != null) {
            // A cover already shown follows the update's message (for example the install's outcome).
            if (cover instanceof TextView) ((TextView) cover).setText(text);
            return;
        }
        TextView view = viewFactory().createPlainText(text, 17f, false);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(getColor(R.color.bg));
        view.setClickable(true);
        view.setOnTouchListener(new View.OnTouchListener() {
            private float startX;

            @Override
            public boolean onTouch(View v, android.view.MotionEvent e) {
                if (e.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
                    startX = e.getX();
                } else if (e.getActionMasked() == android.view.MotionEvent.ACTION_UP
                        && Math.abs(e.getX() - startX) > viewFactory().dp(80)) {
                    swipeUnlock = true;
                    coverTimeout.run();
                }
                return true;
            }
        });
        decor.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cover = view;
    }

    /** Saves a change to the stored config; shows the error and returns null when refused. */
    private ChatConfig saveConfig(kotlin.jvm.functions.Function1<ChatConfig, ChatConfig> change) {
        try {
            ChatConfig saved = app().getStore().save(change);
            PowerStateDispatcher.dispatchPowerState(saved);
            return saved;
        } catch (chat.SettingsSaveError e) {
            showToast(e.getMessage() != null ? e.getMessage() : "Settings could not be saved");
            return null;
        }
    }

    private void showSliderDialog(String title, int min, int max, int value, String suffix,
                                  kotlin.jvm.functions.Function1<Integer, kotlin.Unit> onDone) {
        TextView label = viewFactory().createPlainText(value + suffix, 17f, false);
        label.setGravity(Gravity.CENTER);
        SeekBar seekBar = new SeekBar(this);
        seekBar.setMax(max - min);
        seekBar.setProgress(Math.max(0, Math.min(max - min, value - min)));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                label.setText((progress + min) + suffix);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        android.widget.LinearLayout column = viewFactory().createVerticalLayout();
        int pad = viewFactory().dp(16);
        column.setPadding(pad, pad, pad, pad);
        column.addView(label);
        column.addView(seekBar);
        wheelSlider = seekBar;
        AlertDialog dialog = showDialog(new AlertDialog.Builder(this).setTitle(title).setView(column)
                .setPositiveButton("Done", (d, w) -> onDone.invoke(seekBar.getProgress() + min))
                .setNegativeButton("Cancel", null));
        if (dialog != null) {
            dialog.setOnDismissListener(d -> {
                if (wheelSlider == seekBar) {
                    wheelSlider = null;
                }
            });
        }
    }

    /**
     * Shows the screen again after the brightness dialog below saved a change, so the saved value
     * shows: recreates the screen. SettingsActivity
     * rebuilds its current page instead, since recreating it would return to its index.
     */
    public void showSaved() {
        recreate();
    }

    /** Brightness in percent, stored as 1..255. */
    public final void showBrightnessDialog() {
        PowerSettings power = app().getStore().chatConfig().power;
        int percent = 1 + (Math.max(1, Math.min(255, power.brightness)) - 1) * 99 / 254;
        showSliderDialog("Brightness", 1, 100, percent, "%", value -> {
            int stored = 1 + (value - 1) * 254 / 99;
            if (saveConfig(c -> c.withPower(PowerSettings.copy(c.power, 0, 0, stored, false, false, 27))) != null) {
                showSaved();
            }
            return kotlin.Unit.INSTANCE;
        });
    }

    public final void showVolumeDialog() {
        AudioManager audio = getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        showSliderDialog("Speech volume", 0, max, audio.getStreamVolume(AudioManager.STREAM_MUSIC), "", value -> {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
            return kotlin.Unit.INSTANCE;
        });
    }
}
