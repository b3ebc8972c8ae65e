package dev.dalsavik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.actions.AppAction;
import app.actions.PttAction;

import dev.dalsavik.dictation.DictationState;
import dev.dalsavik.dictation.ShellSession;

/**
 * Foreground service that keeps push-to-talk alive: it reads the side button through a
 * {@link ShellSession} and runs the press gestures ({@link DictationState}, {@link PttAction}) on
 * the app's {@link app.actions.TurnTracker}. {@link #instance} is the running service;
 * {@link #current} the one that takes button presses.
 */
public final class PttService extends Service {
    public static final String CHANNEL = "ptt";
    public static final int NOTIFICATION_ID = 203;
    public static volatile PttService instance;
    public static volatile PttService current;
    public DictationState dictation;
    public ShellSession shell;
    private PttAction gestures;

    /** Starts the service (as a foreground service). */
    public static void start(Context context) {
        Intent intent = new Intent(context, PttService.class);
        try {
            context.startForegroundService(intent);
        } catch (RuntimeException e) {
            // Not allowed from the background now; started on the next resume.
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        App app = (App) getApplication();
        dictation = new DictationState(new Handler(Looper.getMainLooper()), app.getTurns());
        gestures = new PttAction(this, 1);
        instance = this;
        current = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Push to talk", NotificationManager.IMPORTANCE_MIN));
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setContentTitle("Push to talk is ready")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setOngoing(true)
                .build();
        try {
            // The microphone type is declared here only: the build's framework resources predate
            // the manifest value.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } catch (RuntimeException e) {
            // Without the microphone permission the service cannot be in the foreground.
            stopSelf();
            return START_NOT_STICKY;
        }
        if (shell == null) {
            App app = (App) getApplication();
            shell = new ShellSession(new AppAction(this, app), new PttAction(this, 0));
            shell.start();
            app.getTurns().shellSession = shell;
        }
        return START_STICKY;
    }

    /** A press (true) or release (false) of the talk button. */
    public void setPressed(boolean down) {
        gestures.invoke(down);
    }

    /** Stops listening and ends the service. */
    public void stop() {
        stopSelf();
    }

    @Override
    public void onDestroy() {
        ShellSession session = shell;
        shell = null;
        if (session != null) {
            session.close();
        }
        if (current == this) {
            current = null;
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
