package com.beldetix.endlessvibrator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for MainActivity under Robolectric: starts it, delivers touches to its GL
 * view, and creates, starts and destroys VibratorService as the app asks.
 */
final class AppHost {

    ServiceController<VibratorService> service;

    /** Builds MainActivity through create, start and resume, from a clean app state. */
    static ActivityController<MainActivity> start() {
        GameState.setTimer(GameState.TIMER_ENDLESS);
        GameState.setSelectXY(GameState.STOP, GameState.STOP);
        VibratorService.stopTimeNano = 0;
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** A touch down and up on the GL view, at pixels of the 600x800 window DispInfo assumes. */
    static void tap(MainActivity activity, float x, float y) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, MotionEvent.ACTION_UP, x, y);
        settle();
    }

    /** Gives the game thread, which takes queued touches once a frame (about 17 ms), time. */
    static void settle() {
        sleep(300);
    }

    static void touch(MainActivity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.findViewById(R.id.glview1).dispatchTouchEvent(event);
        event.recycle();
    }

    /** Carries out the service starts and stops the app asked for, then runs the main looper. */
    void serve(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(VibratorService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        while (shadowOf(app).getNextStoppedService() != null) {
            if (service != null) {
                service.destroy();
                service = null;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to five seconds for the game thread to bring the condition about. */
    static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            sleep(10);
        }
        return condition.getAsBoolean();
    }

    /**
     * Pauses, stops and destroys the activity, and ends its game thread: nothing in the app
     * interrupts it, so without this every test's thread would go on taking the next one's touches.
     */
    static void end(ActivityController<MainActivity> controller) throws Exception {
        controller.pause().stop().destroy();
        Field field = GameThread.class.getDeclaredField("thread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(null);
        if (thread != null) {
            thread.interrupt();
            thread.join(1000);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
