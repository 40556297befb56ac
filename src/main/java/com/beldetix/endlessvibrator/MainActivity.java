/*
 * Sets up the single portrait screen. It loads the saved timer length, sizes and loads an ad
 * banner, attaches a GameRenderer to the GLSurfaceView, passes every touch to Game.addMotionEvent,
 * and creates the Game from any saved instance state. Lifecycle callbacks forward pause, resume
 * and state saving to Game and the GL view, and onPause writes the timer back to the default
 * preferences. setTimer shows a six-digit HH:MM:SS picker that sets the game timer and calls
 * game.vibratorOn. Back key-downs outside play go to Game instead of closing the activity.
 */
package com.beldetix.endlessvibrator;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.beldetix.endlessvibrator.util.DeployUtil;
import com.beldetix.endlessvibrator.util.LogUtil;

public class MainActivity extends Activity {

    private Game game;
    /**
     * Set in onCreate, so getInstance returns null before the first onCreate and afterwards
     * returns the most recently created activity.
     */
    private static MainActivity instance;
    private Vibrator vibrator;
    public static boolean isDebugMode;
    /**
     * Starts at 0, so the first missing-vibrator toast is shown.
     */
    private long lastToastTime;
    private static final int PERMISSION_REQUEST_CODE = 123;

    /** Singleton. */
    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The ad height goes into DispInfo before the layout and renderer are created; it is
        // recomputed on resume and on configuration changes.
        resetAdSize();
        setContentView(R.layout.main);
        isDebugMode = DeployUtil.isDebuggable(this);
        // The timer preference is loaded before the renderer and Game are created, so the static
        // timer already holds the stored value when they are.
        prefLoad();
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        final AdView adView = findViewById(R.id.adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                isAdLoaded = true;
            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdOpened() {

            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        //UI Init
        //For drawing map, configure openGL library
        glView = findViewById(R.id.glview1);
        // false asks GLSurfaceView for a configuration without a depth buffer, which matches the
        // renderer turning depth testing off.
        glView.setEGLConfigChooser(false);
        renderer = new GameRenderer(this);

        glView.setRenderer(renderer);

        // Every touch event is handed to Game and consumed by returning true, so the view keeps
        // receiving the rest of each gesture.
        glView.setOnTouchListener((v, event) -> {
            Game.addMotionEvent(event);
            return true;
        });

        //Game Logic Init
        game = new Game(savedInstanceState);

        //Is Vibration device
        checkHasVibrator();

        // The permission answer arrives asynchronously in onRequestPermissionsResult under
        // PERMISSION_REQUEST_CODE.
        checkNotificationPermissions();
    }

    private void resetAdSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Screen height in dp picks the banner height. For example, 1920 px at density 3 is 640
        // dp, which gives 50 and, at a scaledDensity of 3, stores 150 px. Heights up to 400 dp
        // give 32, and heights above 720 dp give 90.
        float h = dm.heightPixels / dm.density;
        float size;
        if (h <= 400) {
            size = 32;
        } else if (h <= 720) {
            size = 50;
        } else {
            size = 90;
        }
        DispInfo.setAdHeightPx((int) (metrics.scaledDensity * size));
    }

    public boolean checkHasVibrator() {
        if (vibrator.hasVibrator()) {
            return true;
        }
        // The toast is posted to the UI thread, so this method can be called from any thread.
        // lastToastTime is read and written only inside that runnable.
        runOnUiThread(() -> {
            long now = System.currentTimeMillis();

            //Do not show toast if the last toast was shown within the last 5 seconds.
            if (now > lastToastTime + 5000) {
                lastToastTime = now;
                Toast.makeText(MainActivity.this, getString(R.string.no_vibrator), Toast.LENGTH_LONG).show();
            }
        });
        return false;
    }

    private void prefLoad() {
        SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(this);
        // Without a stored value, the timer starts endless.
        GameState.setTimer(spref.getInt("timer", GameState.TIMER_ENDLESS));
    }

    private void prefSave() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt("timer", GameState.getTimer());
        editor.apply();
    }

    /**<p>
     * Timer settings.
     * </p>
     */
    public void setTimer() {
        runOnUiThread(() -> {
            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.timepicker, findViewById(R.id.timerLayout));
            NumberPicker npH1 = layout.findViewById(R.id.numPickerH1);
            NumberPicker npH2 = layout.findViewById(R.id.numPickerH2);
            NumberPicker npM1 = layout.findViewById(R.id.numPickerM1);
            NumberPicker npM2 = layout.findViewById(R.id.numPickerM2);
            NumberPicker npS1 = layout.findViewById(R.id.numPickerS1);
            NumberPicker npS2 = layout.findViewById(R.id.numPickerS2);

            npH1.setMaxValue(9);
            npH1.setMinValue(0);
            npH2.setMaxValue(9);
            npH2.setMinValue(0);
            // The tens digits of minutes and seconds stop at 5, so each picked value stays within
            // 0–59.
            npM1.setMaxValue(5);
            npM1.setMinValue(0);
            npM2.setMaxValue(9);
            npM2.setMinValue(0);
            npS1.setMaxValue(5);
            npS1.setMinValue(0);
            npS2.setMaxValue(9);
            npS2.setMinValue(0);

            int timer = GameState.getTimer();
            // The dialog has only two hour digits, so values of 100 hours or more are shown as
            // 99:59:59.
            if (timer >= 100 * 60 * 60) {
                timer = 100 * 60 * 60 - 1;
            }
            int h, m, s;
            if (timer == GameState.TIMER_ENDLESS) {
                h = 0;
                m = 0;
                s = 0;
            } else {
                // The time is split into digit pairs: 3725 s gives h 1, m 2, s 5, so the pickers
                // read 0 1 : 0 2 : 0 5.
                h = timer / 60 / 60;
                m = timer / 60 % 60;
                s = timer % 60;

            }
            npH1.setValue(h / 10);
            npH2.setValue(h % 10);
            npM1.setValue(m / 10);
            npM2.setValue(m % 10);
            npS1.setValue(s / 10);
            npS2.setValue(s % 10);

            dialog.setView(layout)
                    .setPositiveButton(R.string.ok, (dialog1, which) -> {
                        // All six digits at zero means no countdown. Otherwise the digits are
                        // weighted back into seconds, so 0 1 0 2 0 5 gives 3600 + 120 + 5 = 3725.
                        // vibratorOn runs in both cases, while Reset only clears the timer.
                        if (npH1.getValue() == 0 && npH2.getValue() == 0
                                && npM1.getValue() == 0 && npM2.getValue() == 0
                                && npS1.getValue() == 0 && npS2.getValue() == 0) {
                            game.setTimer(GameState.TIMER_ENDLESS);
                        } else {
                            game.setTimer(
                                    npH1.getValue() * 60 * 60 * 10
                                            + npH2.getValue() * 60 * 60
                                            + npM1.getValue() * 60 * 10
                                            + npM2.getValue() * 60
                                            + npS1.getValue() * 10
                                            + npS2.getValue());
                        }
                        game.vibratorOn();
                    }).setNegativeButton(R.string.reset, (dialog2, which) -> game.setTimer(GameState.TIMER_ENDLESS))
                    .setTitle(R.string.timer_set);
            AlertDialog alertDialog = dialog.create();
            alertDialog.show();
        });
    }

    /*
     * for OpenGL
     * */
    GameRenderer renderer = null;
    GLSurfaceView glView = null;

    boolean isAdLoaded = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Game.onPause();
        glView.onPause();
        // The timer preference is written on every pause, pairing with prefLoad in onCreate.
        prefSave();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Game.onResume();
        glView.onResume();
        // The ad height is recomputed on each resume as well as in onCreate.
        resetAdSize();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Game writes into the bundle that onCreate later passes back to new
        // Game(savedInstanceState).
        Game.saveState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        resetAdSize();
        LogUtil.d("EndlessVibrator", "onConfigurationChanged");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // if the back button was pressed
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // Back-button presses are routed by phase. Outside PHASE_PLAY, Back key-down goes to
            // Game and is not passed to super, so the activity stays open. In PHASE_PLAY, and for
            // key-up, default handling applies.
            if (Game.getCommitGame().getPhase() != Game.PHASE_PLAY) {
                Game.addKeyEvent(event);
                return false;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void checkNotificationPermissions() {
        // POST_NOTIFICATIONS is a runtime permission from Android 13 (API 33) on
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        // The permission dialog is requested only when the permission is not yet granted.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // 👇 許可ダイアログの表示リクエスト
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty result array is treated as a refusal; either way the outcome is only
            // logged.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 👍 許可された時の場合
                LogUtil.d("---PERMISSION---", "OK");
            } else {
                // 👎 拒否された時の場合
                LogUtil.d("---PERMISSION---", "NG");
            }
        }
    }
}
