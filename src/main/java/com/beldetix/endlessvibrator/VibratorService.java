package com.beldetix.endlessvibrator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;

import java.util.concurrent.TimeUnit;

/**
 * Vibrates the "pattern" extra {on ms, off ms} over and over in the foreground. Each start
 * replaces what ran before. It ends when Game or VibratorReceiver stops it, or by itself when the
 * "timer" extra (seconds, or GameState.TIMER_ENDLESS) runs out.
 */
public class VibratorService extends Service {

    /**
     * The selection, kept here while the service outlives the activity.
     */
    public static float x = GameState.STOP;
    public static float y = GameState.STOP;
    /**
     * System.nanoTime() at which the countdown ends, or 0 while none runs.
     */
    public static long stopTimeNano = 0;

    private static final String CHANNEL_ID = "vibration";
    private static final int NOTIFICATION_ID = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stopTask = this::stopSelf;
    private Vibrator vibrator;

    @Override
    public void onCreate() {
        super.onCreate();
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        // The notification's one action asks VibratorReceiver to stop this service.
        Intent endIntent = new Intent(this, VibratorReceiver.class)
                .setAction("com.beldetix.endlessvibrator.END_VIBRATION");
        PendingIntent endPending =
                PendingIntent.getBroadcast(this, 0, endIntent, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.vibrating))
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(this, android.R.drawable.ic_media_pause),
                        getString(R.string.stop), endPending).build())
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long[] pattern = intent.getLongArrayExtra("pattern");
        int timer = intent.getIntExtra("timer", GameState.TIMER_ENDLESS);

        // No delay, then on and off, repeated from index 0. An off of 0 vibrates continuously.
        vibrator.vibrate(new long[]{0, pattern[0], pattern[1]}, 0);

        handler.removeCallbacks(stopTask);
        if (timer == GameState.TIMER_ENDLESS) {
            stopTimeNano = 0;
        } else {
            stopTimeNano = System.nanoTime() + TimeUnit.SECONDS.toNanos(timer);
            handler.postDelayed(stopTask, TimeUnit.SECONDS.toMillis(timer));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(stopTask);
        vibrator.cancel();
        stopTimeNano = 0;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
