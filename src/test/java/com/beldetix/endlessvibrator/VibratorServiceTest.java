/*
 * Follows touches on the GL view through the service requests they cause and on into
 * VibratorService. Tests that call host.serve get a real created and started service whose
 * vibrator the ShadowVibrator shows. The other tests read the queued start and stop intents
 * directly. It also covers the self-stopping timer, the notification's stop action,
 * VibratorReceiver ignoring other actions, the pattern at the pad's edges and the countdown text.
 */
package com.beldetix.endlessvibrator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VibratorServiceTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Application app;
    private ShadowVibrator vibrator;
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        controller = AppHost.start();
        activity = controller.get();
        app = activity.getApplication();
        vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
    }

    @After
    public void tearDown() throws Exception {
        AppHost.end(controller);
    }

    @Test
    public void touchOnPadVibratesItsPatternOverAndOver() {
        AppHost.tap(activity, 300, 348);
        host.serve(app);

        assertNotNull(host.service);
        assertTrue(vibrator.isVibrating());
        // The pad's centre: a 525 ms period, 259 ms of it a pause.
        assertArrayEquals(new long[]{0, 266, 259}, vibrator.getPattern());
        // The leading 0 and repeat 0 come from VibratorService wrapping the intent's {266, 259} as
        // {0, on, off} and repeating from index 0.
        assertEquals(0, vibrator.getRepeat());
        assertEquals(0f, GameState.getSelectX(), 0.001f);
    }

    @Test
    public void touchOnStopEndsVibration() {
        AppHost.tap(activity, 300, 348);
        host.serve(app);
        // (366, 699) is Stop; serve destroys the service on the stop request, and its onDestroy
        // cancels the vibrator and clears stopTimeNano.
        AppHost.tap(activity, 366, 699);
        host.serve(app);

        assertNull(host.service);
        assertFalse(vibrator.isVibrating());
        assertEquals(GameState.STOP, GameState.getSelectY(), 0f);
    }

    @Test
    public void dragFollowsPadAndStopUnlessBegunOnTimer() {
        AppHost.touch(activity, MotionEvent.ACTION_DOWN, 66, 699);
        AppHost.touch(activity, MotionEvent.ACTION_MOVE, 300, 348);
        AppHost.touch(activity, MotionEvent.ACTION_UP, 300, 348);
        AppHost.settle();
        assertNull(shadowOf(app).getNextStartedService());

        // The drag begins at the pad's bottom-left edge, queuing start 0, then moves to the
        // top-right edge, queuing start 1. It ends on Stop, which queues a stop. serve is never
        // called, so every request stays queued.
        AppHost.touch(activity, MotionEvent.ACTION_DOWN, 15, 633);
        AppHost.touch(activity, MotionEvent.ACTION_MOVE, 585, 63);
        AppHost.touch(activity, MotionEvent.ACTION_MOVE, 366, 699);
        AppHost.touch(activity, MotionEvent.ACTION_UP, 366, 699);
        AppHost.settle();
        Intent moved = shadowOf(app).getAllStartedServices().get(1);
        assertArrayEquals(new long[]{50, 0}, moved.getLongArrayExtra("pattern"));
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void timerCountsDownStopsServiceAndClearsSelection() throws Exception {
        // With a 3 s timer, startCommand sets stopTimeNano 3 s ahead and posts stopSelf for 3000
        // ms. The countdown still reads 00:00:03 a moment later because it rounds up.
        GameState.setTimer(3);
        AppHost.tap(activity, 300, 348);
        host.serve(app);
        assertEquals(3, host.service.getIntent().getIntExtra("timer", 0));
        assertEquals("00:00:03", GameState.getStopTimeSecond());
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, VibratorService.class);
        shadowOf(manager).setServices(List.of(running));
        // Game looks at the running services every 15 frames.
        Thread.sleep(600);

        // Three seconds of main-looper time fire the posted stopSelf. The shadow only records it,
        // so the test destroys the service itself and takes it off the running list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        host.service.destroy();
        shadowOf(manager).setServices(Collections.emptyList());

        assertEquals(0, VibratorService.stopTimeNano);
        assertFalse(vibrator.isVibrating());
        assertTrue(AppHost.waitFor(() -> GameState.getSelectY() == GameState.STOP));
    }

    @Test
    public void notificationActionStopsService() throws Exception {
        AppHost.tap(activity, 300, 348);
        host.serve(app);

        // Sending the notification's single action broadcasts END_VIBRATION to VibratorReceiver,
        // and idling delivers it so the receiver's stop request is queued.
        shadowOf(host.service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(VibratorService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void otherBroadcastStopsNothing() {
        new VibratorReceiver().onReceive(app, new Intent("com.beldetix.endlessvibrator.OTHER"));
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void patternEndsAndLeastPause() {
        // Right and top edges, beyond the clamp: a 50 ms period with no pause.
        assertArrayEquals(new long[]{50, 0}, patternAt(585, 63));
        // Left and bottom edges: a 1000 ms period, 99 % of it a pause.
        assertArrayEquals(new long[]{10, 990}, patternAt(15, 633));
        // A pause under 15 ms is made 15 ms, taken from the on time.
        assertArrayEquals(new long[]{35, 15}, patternAt(585, 198));
    }

    @Test
    public void stopTimeSecond() {
        // Endless with no countdown shows nothing; a finite timer with stopTimeNano 0 shows the
        // set time, so 5405 s shows as 01:30:05.
        GameState.setTimer(GameState.TIMER_ENDLESS);
        assertEquals("", GameState.getStopTimeSecond());
        GameState.setTimer(5405);
        assertEquals("01:30:05", GameState.getStopTimeSecond());
        // Once a countdown runs, the time left is rounded up, so 61.2 s shows as 00:01:02, and a
        // passed end time shows 00:00:00.
        VibratorService.stopTimeNano = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(61200);
        assertEquals("00:01:02", GameState.getStopTimeSecond());
        VibratorService.stopTimeNano = System.nanoTime() - 1;
        assertEquals("00:00:00", GameState.getStopTimeSecond());
    }

    /**
     * Taps without serve and takes the next queued start, so each call reads the pattern of its
     * own tap.
     */
    private long[] patternAt(float x, float y) {
        AppHost.tap(activity, x, y);
        return shadowOf(app).getNextStartedService().getLongArrayExtra("pattern");
    }
}
