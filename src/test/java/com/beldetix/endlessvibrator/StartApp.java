/*
 * A hand-run driver, not a check. It starts the app through AppHost and taps the GL view at each
 * x,y in the "taps" property. After each tap it lets AppHost.serve carry out the service starts
 * and stops, then prints the vibrator's state, the time left, any newly shown dialog's title and
 * any new toast. With no property, "".split(";") gives one blank entry, which is skipped, so
 * nothing is printed.
 */
package com.beldetix.endlessvibrator;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.util.Arrays;

/**
 * Starts the app as Android would and taps its GL view:
 * mvn -B -ntp test -Dtest=StartApp -Dtaps="300,348;366,699"
 * Each tap is x,y in pixels of the 600x800 window; one line is printed per tap.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        AppHost host = new AppHost();
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Vibrator.class));
        // Taken before the first tap, so the start-up toast and any earlier dialog are not
        // reported against a tap.
        int toasts = ShadowToast.shownToastCount();
        AlertDialog lastDialog = ShadowAlertDialog.getLatestAlertDialog();
        for (String tap : System.getProperty("taps", "").split(";")) {
            if (tap.isBlank()) {
                continue;
            }
            String[] xy = tap.split(",");
            AppHost.tap(activity, Float.parseFloat(xy[0].trim()), Float.parseFloat(xy[1].trim()));
            host.serve(activity.getApplication());

            String line = "tap " + tap.trim() + ": ";
            // The pattern is shown as VibratorService passed it, {0, on, off}, with repeat 0.
            line += vibrator.isVibrating()
                    ? "vibrating " + Arrays.toString(vibrator.getPattern())
                            + " repeat " + vibrator.getRepeat()
                    : "vibrator still";
            line += "; time left \"" + GameState.getStopTimeSecond() + "\"";
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Compared by reference, so a dialog is reported once, on the tap that opened it.
            if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
                line += "; dialog \"" + shadowOf(dialog).getTitle() + "\"";
                lastDialog = dialog;
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                line += "; toast \"" + ShadowToast.getTextOfLatestToast() + "\"";
            }
            System.out.println(line);
        }
        AppHost.end(controller);
    }
}
