/*
 * Holds game state: the map dimensions belong to each instance, while the selection point and
 * timer length are static and shared by all instances. setSelectXY writes the selection both here
 * and into VibratorService's static x and y, and each new instance reloads the selection from the
 * service. getStopTimeSecond turns the service's stop deadline into an HH:MM:SS countdown.
 */
package com.beldetix.endlessvibrator;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.Locale;

public class GameState implements Serializable {

    //STOP marks the stopped state of the selection
    public static final float STOP = -100;
    /**
     * A timer of −1 means no countdown; other values are a length in seconds.
     */
    public static final int TIMER_ENDLESS = -1;
    private static final long serialVersionUID = -5058840406993194870L;

    private int mapWidth;
    private int mapHeight;
    private static float selectX = STOP;
    private static float selectY = STOP;
    private static int timer = TIMER_ENDLESS;

    public GameState() {
        mapWidth = 9;
        mapHeight = 9;
        selectX = VibratorService.x;
        selectY = VibratorService.y;
    }

    public int getMapSize() {
        // A zero width yields 0 whatever the height. Otherwise the larger side is returned, so the
        // default 9×9 map gives 9.
        if (mapWidth == 0) {
            return 0;
        } else if (mapHeight > mapWidth) {
            return mapHeight;
        } else {
            return mapWidth;
        }
    }

    public static float getSelectX() {
        return selectX;
    }

    public static float getSelectY() {
        return selectY;
    }

    public static void setSelectXY(float x, float y) {
        selectX = x;
        selectY = y;
        VibratorService.x = x;
        VibratorService.y = y;
    }

    public static void setTimer(int _timer) {
        timer = _timer;
    }

    public static int getTimer() {
        return timer;
    }

    public static String getStopTimeSecond() {
        long stopTime = VibratorService.stopTimeNano;
        long nowTime = System.nanoTime();
        int timer = GameState.getTimer();
        if (timer == TIMER_ENDLESS) {
            return "";
        } else {
            // With no deadline set (stopTime ≤ 0), the configured length is shown. Otherwise the
            // remaining nanoseconds are rounded up to whole seconds, so 1.2 s left shows as 2 s,
            // and a past deadline shows zeros.
            if (stopTime > 0) {
                long time = stopTime - nowTime;
                if (time < 0) {
                    return "00:00:00";
                }
                time += (1000 * 1000 * 1000 - 1);
                timer = (int) (time / (1000 * 1000 * 1000));
            }
            // Example: 3725 s formats as 01:02:05; the hours field is not limited to two digits.
            return String.format(Locale.getDefault(), "%1$02d:%2$02d:%3$02d",
                    timer / 60 / 60,
                    timer / 60 % 60,
                    timer % 60);
        }
    }

    public void saveGameState(Context context) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences("lastState", Context.MODE_PRIVATE).edit();
        editor.apply();
    }

    public void deepCopy(GameState state) {
        // Only instance fields are copied, because the selection and timer are static and already
        // shared by every instance.
        state.mapWidth = mapWidth;
        state.mapHeight = mapHeight;
    }

    public void action() {
    }

}
