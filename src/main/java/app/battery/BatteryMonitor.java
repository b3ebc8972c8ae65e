package app.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import app.chat.AppLog;
import app.json.HerdUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The battery record: a CSV log ({@code battery-log.csv}, one header line) of screen on/off
 * events with the battery level, so that the idle drain of screen-off periods can be measured
 * ({@link #summary}). Samples older than {@code keepDays} days are dropped. {@link #isActive} is
 * true while a screen-off period on battery is being measured.
 */
public final class BatteryMonitor {
    public static final String HEADER = "date,time_ms,event,level,charging,radios_on";

    public final File file;
    public final int keepDays;
    public volatile boolean isActive;

    public BatteryMonitor(File dir, int keepDays) {
        this.file = new File(dir, "battery-log.csv");
        this.keepDays = Math.max(1, keepDays);
    }

    public final boolean isActive() {
        return isActive;
    }

    /** The battery level in percent now, or -1 when unknown. */
    public static int currentLevel(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) {
            return -1;
        }
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level >= 0 && scale > 0 ? level * 100 / scale : -1;
    }

    /** Whether the device is on external power now. */
    public static boolean isCharging(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return intent != null && intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /** Records one event ("screen_off", "screen_on", ...) with the current battery state. */
    public synchronized void record(String event, int level, boolean charging, boolean radiosOn) {
        if (level < 0) {
            return;
        }
        isActive = "screen_off".equals(event) && !charging;
        long now = System.currentTimeMillis();
        String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new Date(now));
        List<String> lines = lines();
        if (lines.isEmpty()) {
            lines.add(HEADER);
        }
        lines.add(date + "," + now + "," + event + "," + level + "," + charging + "," + radiosOn);
        long oldest = now - keepDays * 86_400_000L;
        List<String> kept = new ArrayList<>();
        kept.add(HEADER);
        for (int i = 1; i < lines.size(); i++) {
            String[] parts = lines.get(i).split(",");
            try {
                if (parts.length >= 2 && Long.parseLong(parts[1]) >= oldest) {
                    kept.add(lines.get(i));
                }
            } catch (NumberFormatException ignored) {
                // A damaged line is dropped.
            }
        }
        try {
            Files.write(file.toPath(), String.join("\n", kept).concat("\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            AppLog.log("battery record not saved: " + e);
        }
    }

    /** Records an event with the battery state read from the system. */
    public void record(Context context, String event, boolean radiosOn) {
        record(event, currentLevel(context), isCharging(context), radiosOn);
    }

    /**
     * Starts recording: each screen off and on is logged with the battery state and whether the
     * radios are set to stay reachable.
     */
    public void start(Context context) {
        Context app = context.getApplicationContext();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                boolean radiosOn = app instanceof dev.dalsavik.App
                        && ((dev.dalsavik.App) app).getStore().current().power.stayReachable;
                record(app, Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) ? "screen_off" : "screen_on", radiosOn);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** The log's lines, header first; empty when there is no log. */
    public synchronized ArrayList<String> lines() {
        ArrayList<String> lines = new ArrayList<>();
        if (!file.exists()) {
            return lines;
        }
        try {
            for (String line : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n")) {
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        } catch (Exception e) {
            AppLog.log("battery record unreadable: " + e);
        }
        return lines;
    }

    /** The idle drain of the recorded screen-off periods, for the battery record dialog. */
    public String summary() {
        return HerdUtils.idleDrainSummary(lines());
    }
}
