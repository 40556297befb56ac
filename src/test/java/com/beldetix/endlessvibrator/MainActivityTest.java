/*
 * Drives MainActivity under Robolectric through AppHost and checks what it leaves behind. That
 * covers the views, ad and permission request at start, and the timer dialog's pickers and
 * buttons. It also covers the timer in default preferences, the saved Bundle, the toast when there
 * is no vibrator, the back key, the noted version and debug-only logging. Service starts are read
 * from the application shadow's queue, so a test clears it before looking for the start it checks.
 * Each test stores its controller so tearDown can end that activity and its game thread.
 */
package com.beldetix.endlessvibrator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.NumberPicker;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        AppHost.end(controller);
    }

    @Test
    public void startShowsLayoutLoadsAdAndAsksForNotifications() {
        controller = AppHost.start();
        MainActivity activity = controller.get();

        assertTrue(activity.findViewById(R.id.glview1) instanceof GLSurfaceView);
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        assertTrue(activity.isAdLoaded);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void timerDialogOkSetsSecondsAndRestartsVibration() {
        controller = AppHost.start();
        MainActivity activity = controller.get();
        GameState.setTimer(65);
        // The tap on the pad centre makes a selection, which is what lets OK restart vibration.
        // Its own start is then cleared, so the next queued start is the restart.
        AppHost.tap(activity, 300, 348);
        shadowOf(activity.getApplication()).clearStartedServices();

        AlertDialog dialog = openTimerDialog(activity);
        assertEquals(activity.getString(R.string.timer_set), shadowOf(dialog).getTitle());
        // 65 s shows as 00:01:05.
        assertEquals(1, picker(dialog, R.id.numPickerM2).getValue());
        assertEquals(5, picker(dialog, R.id.numPickerS2).getValue());

        // H1 and S1 stay 0 and S2 stays 5, so the pickers read 01:30:05, which is 3600 + 30 × 60 +
        // 5 = 5405 s.
        picker(dialog, R.id.numPickerH2).setValue(1);
        picker(dialog, R.id.numPickerM1).setValue(3);
        picker(dialog, R.id.numPickerM2).setValue(0);
        click(dialog, AlertDialog.BUTTON_POSITIVE);

        assertEquals(5405, GameState.getTimer());
        Intent restarted = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(5405, restarted.getIntExtra("timer", 0));
    }

    @Test
    public void timerDialogZerosAndResetGiveEndless() {
        controller = AppHost.start();
        MainActivity activity = controller.get();

        // From 30 s only S1 is non-zero, at 3, so zeroing it leaves every picker at 0, which OK
        // turns into endless.
        GameState.setTimer(30);
        AlertDialog dialog = openTimerDialog(activity);
        picker(dialog, R.id.numPickerS1).setValue(0);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(GameState.TIMER_ENDLESS, GameState.getTimer());
        // Nothing is selected, so OK starts nothing.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        GameState.setTimer(30);
        // The negative button also ends at endless, here from 30 s.
        click(openTimerDialog(activity), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(GameState.TIMER_ENDLESS, GameState.getTimer());
    }

    @Test
    public void timerIsKeptAcrossRestart() throws Exception {
        controller = AppHost.start();
        GameState.setTimer(90);
        AppHost.end(controller);

        // Memory is set back to endless before the rebuild, so the 90 read afterwards must be the
        // stored one, and the next assertion shows where it is stored.
        GameState.setTimer(GameState.TIMER_ENDLESS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(90, GameState.getTimer());
        assertEquals(90, PreferenceManager.getDefaultSharedPreferences(controller.get())
                .getInt("timer", 0));
    }

    @Test
    public void stateComesBackOnRecreate() throws Exception {
        controller = AppHost.start();
        Bundle saved = new Bundle();
        // The phase is saved under "Game_phase" and the whole GameState as Java-serialized bytes
        // under "Game_gameState", which is read back here with ObjectInputStream.
        controller.saveInstanceState(saved);
        AppHost.end(controller);

        assertEquals(Game.PHASE_PLAY, saved.getInt("Game_phase"));
        Object gameState = new ObjectInputStream(
                new ByteArrayInputStream(saved.getByteArray("Game_gameState"))).readObject();
        assertEquals(9, ((GameState) gameState).getMapSize());

        controller = Robolectric.buildActivity(MainActivity.class).setup(saved);
        // The game thread commits the restored game on its own time, so the test polls for it.
        assertTrue(AppHost.waitFor(() -> Game.getCommitGame().getPhase() == Game.PHASE_PLAY));
        assertEquals(9, Game.getCommitGame().getMapSize());
    }

    @Test
    public void noVibratorToastsAtMostEveryFiveSecondsAndStartsNothing() {
        Context app = RuntimeEnvironment.getApplication();
        // Set before start, so the check made at start already finds no vibrator; idling the main
        // looper then lets the toast show.
        shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
        controller = AppHost.start();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.no_vibrator), ShadowToast.getTextOfLatestToast());

        // The tap comes well inside five seconds of the first toast, so it starts no service and
        // shows no second toast.
        AppHost.tap(activity, 300, 348);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void backKeyClosesActivityInPlayPhase() {
        controller = AppHost.start();
        MainActivity activity = controller.get();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void versionNameIsNoted() {
        controller = AppHost.start();
        // Polled rather than read once after setup, expecting the version in the private "setting"
        // file under "lastVersion".
        assertTrue(AppHost.waitFor(() -> "1.0".equals(controller.get()
                .getSharedPreferences("setting", Context.MODE_PRIVATE)
                .getString("lastVersion", null))));
    }

    @Test
    public void debugLogOnlyInDebuggableBuild() throws Exception {
        controller = AppHost.start();
        // The test application is not debuggable at first, so the permission result logs nothing
        // under "---PERMISSION---".
        assertFalse(MainActivity.isDebugMode);
        grantResult(controller.get());
        assertTrue(ShadowLog.getLogsForTag("---PERMISSION---").isEmpty());
        AppHost.end(controller);

        // Sets the flag on the application's own ApplicationInfo, the one DeployUtil.isDebuggable
        // reads, and then starts a new activity to pick it up.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |=
                ApplicationInfo.FLAG_DEBUGGABLE;
        controller = AppHost.start();
        assertTrue(MainActivity.isDebugMode);
        grantResult(controller.get());
        assertEquals("OK", ShadowLog.getLogsForTag("---PERMISSION---").get(0).msg);
    }

    /**
     * Calls the result callback directly, as if the user had granted POST_NOTIFICATIONS.
     */
    private static void grantResult(MainActivity activity) {
        activity.onRequestPermissionsResult(123,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private static AlertDialog openTimerDialog(MainActivity activity) {
        // (66, 699) is the timer button; the dialog is shown through the main looper, which is why
        // the looper is idled.
        AppHost.tap(activity, 66, 699);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static NumberPicker picker(AlertDialog dialog, int id) {
        return dialog.findViewById(id);
    }

    private static void click(AlertDialog dialog, int button) {
        // Idling afterwards runs whatever the button's listener posted, such as the service start
        // the OK test reads.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
