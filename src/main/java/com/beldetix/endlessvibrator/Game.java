/*
 * Holds the vibrator app's state and turns queued touches into start and stop requests for
 * VibratorService. UI code queues input events under inputQueueMutex, and each handler call drains
 * them. Touches are mapped through DispInfo into layout coordinates and hit-tested against the
 * timer, stop and map boxes; a map hit starts the service with an on/off pattern derived from the
 * position. handler ends by copying this instance into the static commitGame snapshot, which
 * saveState and onPause read. The selection and timer live in static GameState members, so every
 * Game instance sees the same values.
 */
package com.beldetix.endlessvibrator;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.beldetix.endlessvibrator.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.Queue;

// ゲームの状態管理用クラス
public class Game implements Serializable
{

    public static class TouchPoint {
        /**
         * Coordinates in DispInfo layout units, not pixels.
         */
        double x;
        double y;
        TouchPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }
   }


    private  static final long serialVersionUID = 4747540594048876414L;

    /**
     * Guards both motionEvents and keyEvents, and is held only around a single add or poll.
     */
    private static final Object inputQueueMutex = new Object();

    private static final String mServiceName =
            VibratorService.class.getCanonicalName();

    /**
     * Result of the previous isServiceRunning check, which isDeadService compares with the new one
     * to spot a change from running to stopped.
     */
    private static boolean lastLiveService = false;

    private static int checkServiceCounterInit = 15;
    /**
     * Counts down once per handler call, and the service check runs when it reaches zero, so on
     * every 15th call.
     */
    private static int checkServiceCounter     = checkServiceCounterInit;

    public static final int PHASE_PLAY = 1;

    public final static long longTouchMS = 500;

    /**
     * Static, so onPause and onResume act on the thread of the most recently constructed Game and
     * need one to exist.
     */
    private static GameThread thread;

    private static final Queue<MotionEvent> motionEvents = new LinkedList<>();

    private static final Queue<KeyEvent> keyEvents = new LinkedList<>();

    /**
     * Snapshot refreshed at the end of every handler call; each constructor replaces it with a
     * fresh instance.
     */
    private static Game commitGame = null;

    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL, so gameTouchMove can tell
     * where the current drag began.
     */
    private static TouchPoint lastTouchDownPoint = null;

    // ---データ本体---
    private Intent intent = null; // VibratorService起動用

    private int           phase  = PHASE_PLAY;
    private long lastTimeMS = 0;
    private GameState gameState = new GameState();

    // ---関数類---
    // コンストラクタ
    public Game(Bundle bundle) {
        synchronized (inputQueueMutex) {
            // Cleared first so events queued for an earlier instance are not replayed into this
            // one.
            Game.motionEvents.clear();
            Game.keyEvents.clear();
        }

        Game.commitGame = new Game();
        if (bundle != null) {
            this.loadState(bundle);
        }
        // Copies the restored state into the new snapshot, so saveState and onPause see it before
        // the first handler call.
        this.deepCopy(commitGame);

        intent = new Intent(MainActivity.getInstance(), VibratorService.class);

        thread = new GameThread(this);

    }

    // スレッド保護：
    //  motionEvents
    //  keyEvents
    public static void addMotionEvent(MotionEvent motionEvent)
    {
        // Copied because the caller's event is not owned here; handler recycles the copy once it
        // is processed.
        MotionEvent newEvent = MotionEvent.obtain(motionEvent);
        synchronized (inputQueueMutex) {
            Game.motionEvents.add(newEvent);
        }
    }

    public static void addKeyEvent(KeyEvent keyEvent)
    {
        synchronized (inputQueueMutex) {
            Game.keyEvents.add(keyEvent);
        }
    }

    public static Game getCommitGame() {
        return commitGame;
    }

    public int getPhase() {
        return phase;
    }

    // touch対応
    private void onTouchEvent(MotionEvent event) {
        if (MainActivity.isDebugMode) {
            String str = "";
            switch (event.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                    str = "ACTION_CANCEL";
                    break;
                case MotionEvent.ACTION_DOWN:
                    str = "ACTION_DOWN";
                    break;
                case MotionEvent.ACTION_MOVE:
                    str = "ACTION_MOVE";
                    break;
                case MotionEvent.ACTION_UP:
                    str = "ACTION_UP";
                    break;
                default:
                    break;

            }
            LogUtil.d("EndlessVibratorMotionEvent",
                    "action = " + str + ", x = " + event.getX() + ", y = " + event.getY());
        }
        double x = DispInfo.changeToOpenGlX(event.getX());
        double y = DispInfo.changeToOpenGlY(event.getY());

        // Actions are compared unmasked, so the ACTION_POINTER_DOWN and ACTION_POINTER_UP events
        // of a second finger match none of these branches.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setLastTouchDownPoint(x, y);
            gameTouchDown(  x, y, false);
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            clearLastTouchDownPoint();
            gameTouchUp(    x, y);
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            gameTouchMove(  x, y);
        }

        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            clearLastTouchDownPoint();
        }
    }

    private void setLastTouchDownPoint(double x, double y) {
        Game.lastTouchDownPoint = new TouchPoint(x, y);
        this.lastTimeMS = System.nanoTime() / 1000000;
    }

    private void clearLastTouchDownPoint() {
        Game.lastTouchDownPoint = null;
    }

    private boolean isLongTouch() {
        if (Game.lastTouchDownPoint == null)
            return false;

        long nowMS = System.nanoTime() / 1000000;
        boolean result =  (nowMS - this.lastTimeMS > longTouchMS);
        if (result) {
            this.lastTimeMS += 33L;
        }

        return result;

    }

    public int getMapSize() {
        return this.gameState.getMapSize();
    }

    public float getSelectX() {
        return GameState.getSelectX();
    }

    public float getSelectY() {
        return GameState.getSelectY();
    }

    public void setTimer(int timer) {
        GameState.setTimer(timer);
    }

    private void gameTouchUp(double x, double y) {

    }
    private void gameTouchDown(double x, double y, boolean isLongPress) {
        LogUtil.d("EndlessVibrator","gameTouchDown Start");

        // Each box is centred on the element's X and Y with half its width and height on either
        // side, and the first match wins. Example at base_y_add 0: the stop box spans y -1.15 to
        // -0.85, while the map box reaches down to 0.17 - 1.05 = -0.88. A touch at y -0.86 inside
        // the stop box's x range therefore stops vibration.
        if (x <= DispInfo.getTimeX() + DispInfo.getTimeWidth() / 2.0f
                && x >= DispInfo.getTimeX() - DispInfo.getTimeWidth() / 2.0f
                &&  y <= DispInfo.getTimeY() + DispInfo.getTimeHeight() / 2.0f
                && y >= DispInfo.getTimeY() - DispInfo.getTimeHeight() / 2.0f) {
            MainActivity.getInstance().setTimer();
        }
        else if (x <= DispInfo.getStopX() + DispInfo.getStopWidth() / 2.0f
                && x >= DispInfo.getStopX() - DispInfo.getStopWidth() / 2.0f
                &&  y <= DispInfo.getStopY() + DispInfo.getStopHeight() / 2.0f
                && y >= DispInfo.getStopY() - DispInfo.getStopHeight() / 2.0f) {
            vibratorOff();
        }
        else if (x <= DispInfo.getMapX() + DispInfo.getMapWidth() / 2.0f
                && x >= DispInfo.getMapX() - DispInfo.getMapWidth() / 2.0f
                &&  y <= DispInfo.getMapY() + DispInfo.getMapHeight() / 2.0f
                && y >= DispInfo.getMapY() - DispInfo.getMapHeight() / 2.0f) {
            // Passes the offset from the map centre, so vibratorOn sees the map as centred on
            // zero.
            vibratorOn(x - DispInfo.getMapX(), y - DispInfo.getMapY());
        }

        LogUtil.d("EndlessVibrator","gameTouchDown End");
    }

    /**
     * Uses the same boxes as gameTouchDown, but every move event inside the map or stop box acts
     * again, so dragging across the map re-sends a new pattern with each event.
     */
    private void gameTouchMove(double x, double y) {
        LogUtil.d("EndlessVibrator","gameTouchMove Start");

        if (lastTouchDownPoint != null
                && lastTouchDownPoint.x <= DispInfo.getTimeX() + DispInfo.getTimeWidth() / 2.0f
                && lastTouchDownPoint.x >= DispInfo.getTimeX() - DispInfo.getTimeWidth() / 2.0f
                && lastTouchDownPoint.y <= DispInfo.getTimeY() + DispInfo.getTimeHeight() / 2.0f
                && lastTouchDownPoint.y >= DispInfo.getTimeY() - DispInfo.getTimeHeight() / 2.0f) {
            // タイマーボタンから始まったドラッグは無視する
        }
        else if (x <= DispInfo.getStopX() + DispInfo.getStopWidth() / 2.0f
                && x >= DispInfo.getStopX() - DispInfo.getStopWidth() / 2.0f
                &&  y <= DispInfo.getStopY() + DispInfo.getStopHeight() / 2.0f
                && y >= DispInfo.getStopY() - DispInfo.getStopHeight() / 2.0f) {
            vibratorOff();
        }
        else if (x <= DispInfo.getMapX() + DispInfo.getMapWidth() / 2.0f
                && x >= DispInfo.getMapX() - DispInfo.getMapWidth() / 2.0f
                &&  y <= DispInfo.getMapY() + DispInfo.getMapHeight() / 2.0f
                && y >= DispInfo.getMapY() - DispInfo.getMapHeight() / 2.0f) {
            vibratorOn(x - DispInfo.getMapX(), y - DispInfo.getMapY());
        }
        LogUtil.d("EndlessVibrator","gameTouchMove End");
    }

    // keyに対応
    private void onKeyEvent(KeyEvent event) {

    }

    // 提出データ
    public void deepCopy(Game toData) {
        // The intent is not copied; the target keeps its own, which is null for instances made
        // with the no-argument constructor.
        toData.phase              = this.phase;
        toData.lastTimeMS      = this.lastTimeMS;
        this.gameState.deepCopy(toData.gameState);
    }




    // コンストラクタ
    public Game() {
        // Bare instance with no intent or thread, used here only as a copy target for the snapshot
        // and in saveState.
        super();
    }

    public static void onPause() {
        thread.pause();
        // Saves the snapshot from the last completed handler call rather than the live instance.
        Game.getCommitGame().gameState.saveGameState(MainActivity.getInstance());
    }

    public static void onResume() {
        thread.resume();
    }

    public void threadFirstProcess() {
        // 最初だけ
        SharedPreferences pref =
                MainActivity.getInstance().getSharedPreferences("setting",  Context.MODE_PRIVATE);

        String lastVersion = pref.getString("lastVersion", "");
        try {
            String strV = MainActivity.getInstance().getPackageManager()
                    .getPackageInfo(
                            MainActivity.getInstance().getPackageName(),
                            PackageManager.GET_META_DATA).versionName;
            // Writes the current versionName under lastVersion only when it differs from the
            // stored value.
            if (lastVersion == null || ! lastVersion.equals(strV)) {
                SharedPreferences.Editor e = pref.edit();
                e.putString("lastVersion", strV);
                e.apply();
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.d("EndlessVibrator","cannotGetVersionName");
        }

    }

    public static void saveState(Bundle savedInstanceState) {
        Game data = new Game();
        Game.getCommitGame().deepCopy(data);


        // Only phase and gameState are saved; lastTimeMS is not.
        savedInstanceState.putInt("Game_phase"      , data.phase       );


        byte[] bytes = null;

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);

            oos.writeObject(data.gameState);
            // If serialization throws, bytes stays null and null is stored, so loadState then
            // keeps a fresh GameState.
            bytes = bos.toByteArray();

        } catch (Exception e) {
        }

        savedInstanceState.putByteArray("Game_gameState", bytes);
    }


    private void loadState(Bundle savedInstanceState) {

        // Bundle.getInt returns 0 when the key is absent.
        this.phase         = savedInstanceState.getInt("Game_phase"      );

        byte[] bytes = savedInstanceState.getByteArray("Game_gameState");

        if (bytes != null && bytes.length > 0) {
            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                ObjectInputStream ois = new ObjectInputStream(bis);
                // On a read or cast failure, the GameState created by the field initializer is
                // kept.
                this.gameState = (GameState) ois.readObject();
            } catch (Exception e) {
            }
        }
    }

    public void handler() {
        // Order matters: action runs first, then queued touches and keys, then the service check.
        // The snapshot is copied last so it includes this call's input.
        this.gameState.action();
        MotionEvent motionEvent;

        while(true) {
            synchronized (inputQueueMutex) {
                // One poll per lock, so producers wait only briefly; the event is handled outside
                // the lock.
                motionEvent = Game.motionEvents.poll();
            }
            if (motionEvent == null) break;

            this.onTouchEvent(motionEvent);
            motionEvent.recycle();
        }


        KeyEvent keyEvent;
        while(true) {

            synchronized (inputQueueMutex) {
                keyEvent = Game.keyEvents.poll();
            }
            if (keyEvent == null) break;

            this.onKeyEvent(keyEvent);
        }

        checkServiceCounter--;
        if (checkServiceCounter == 0) {
            checkServiceCounter = checkServiceCounterInit;
            // When the service was running at the previous check but not now, the selection is
            // reset to STOP.
            if (isDeadService()) {

                GameState.setSelectXY(GameState.STOP, GameState.STOP);
            }
        }

        this.deepCopy(Game.getCommitGame());

    }

    public double getFrameRate() {
        return thread.getFrameRate();
    }

    public void start() {
        this.gameState = new GameState();
        // Resets to a fresh GameState, a new time stamp and PHASE_PLAY.
        this.lastTimeMS = System.nanoTime() / 1000000;
        this.phase = PHASE_PLAY;
    }

    private void vibratorOn(double x, double y) {
        // With no vibrator, the selection is not updated and no service is started.
        if (! MainActivity.getInstance().checkHasVibrator()) {
            return;
        }

        // Both axes are clamped to ±maxX, so the formulas below see a range of 2*maxX.
        double maxX  = 0.8888888888888888;
        if (x < -maxX) x = -maxX;
        if (x >  maxX) x =  maxX;
        if (y < -maxX) y = -maxX;
        if (y >  maxX) y =  maxX;
        GameState.setSelectXY((float)x, (float)y);

        // x で周期(50〜1000ms)、y でその中の停止時間の割合を決める
        long onTimeMS = (long) ((-x + maxX) / maxX / 2.0 * 950.0 + 50.0);
        // Example: x = 0 gives onTimeMS = 0.5*950 + 50 = 525. y = 0 then gives offTimeMS =
        // 0.5*0.99*525 = 259, and onTimeMS becomes 525 - 259 = 266, so the pattern is {266, 259}.
        // y = maxX gives no off time.
        long offTimeMS = (long) ((-y + maxX) / maxX / 2.0 * 0.99 * onTimeMS);
        // Nonzero off times under 15 ms are raised to 15; zero is kept, which leaves the whole
        // period on.
        if (offTimeMS > 0 && offTimeMS < 15)  offTimeMS = 15;
        onTimeMS -= offTimeMS;

        long[] pattern = {
                onTimeMS, offTimeMS};

        this.intent.putExtra("pattern", pattern);
        this.intent.putExtra("timer", GameState.getTimer());
        // startService is called on each map touch or move, each time with the new pattern and the
        // current timer in the intent extras.
        MainActivity.getInstance().startService(intent);
    }

    /**
     * Re-sends the stored selection, which is already inside the clamp range, with the current
     * timer.
     */
    public void vibratorOn() {
        double x = this.getSelectX();
        double y = this.getSelectY();
        // STOP is the "nothing selected" marker set by vibratorOff and by the dead-service check.
        if (x > GameState.STOP) {
            vibratorOn(x, y);
        }
    }

    public void vibratorOff() {
        GameState.setSelectXY(GameState.STOP, GameState.STOP);
        // Clears the selection and stops VibratorService; a later service check may see the change
        // from running to stopped and set STOP again, with the same result.
        MainActivity.getInstance().stopService(intent);

    }

    private boolean isDeadService() {
        boolean newResult = isServiceRunning();

        // True only on a change: running then stopped gives true once, and a second stopped check
        // gives false.
        boolean result =  (lastLiveService && !newResult);
        lastLiveService = newResult;

        return result;

    }

    private boolean isServiceRunning()
    {
        ActivityManager manager = (ActivityManager) MainActivity.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null)
        {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            {
                if (mServiceName.equals(service.service.getClassName()))
                {
                    return true;
                }
            }
        }
        return false;
    }


}
