/*
 * Runs the game loop on its own thread, which the constructor starts. game.threadFirstProcess runs
 * once, then game.handler is called at most once per 1/60 s, with the thread sleeping off the rest
 * of each interval. pause and resume flip a volatile flag that the loop polls, and an interruption
 * ends the loop. The loop also measures the actual frame rate over spans of at least one second.
 */
package com.beldetix.endlessvibrator;

import com.beldetix.endlessvibrator.util.LogUtil;

import java.util.concurrent.TimeUnit;

/**<p>
 * Thread to run game
 * </p>
 */
public class GameThread implements Runnable {
    public static final int FRAMES_PER_SECOND = 60;

    /**
     * 1e9 / 60 gives 16,666,666 ns per frame after integer division.
     */
    private long frameIntervalNano = TimeUnit.SECONDS.toNanos(1) / FRAMES_PER_SECOND;
    private long lastFrameTimeNano, frameRateBaseTimeNano = 0;
    private double frameRate = 0;
    private long frameCount = 0;

    private static Thread thread;
    private Game game;
    private volatile boolean threadRunFlg;

    public GameThread(Game _game) {
        game = _game;
        lastFrameTimeNano = System.nanoTime();
        frameRateBaseTimeNano = lastFrameTimeNano;
        thread = new Thread(this);
        threadRunFlg = true;
        thread.start();
    }

    public void pause() {
        threadRunFlg = false;
    }

    public void resume() {
        threadRunFlg = true;
    }

    @Override
    public void run() {
        long now, interval;
        game.threadFirstProcess();
        while (!thread.isInterrupted()) {
            if (threadRunFlg) {

                now = System.nanoTime();
                interval = now - lastFrameTimeNano;
                if (interval >= frameIntervalNano) {
                    // The next frame is timed from now, not from the scheduled slot, so time lost
                    // to a slow frame is never made up with a burst of handler calls.
                    lastFrameTimeNano = now;
                    game.handler();
                    frameCount++;
                    if (now - frameRateBaseTimeNano >= TimeUnit.SECONDS.toNanos(1)) {
                        // Example: 60 frames over 1.002 s average about 16.7 ms each, giving a
                        // rate of about 59.9 fps.
                        double avgFrameInterval = (double) (now - frameRateBaseTimeNano) / frameCount;
                        frameRate = TimeUnit.SECONDS.toNanos(1) / avgFrameInterval;
                        frameRateBaseTimeNano = now;
                        frameCount = 0;
                    }
                } else {
                    try {
                        TimeUnit.NANOSECONDS.sleep(frameIntervalNano - interval);
                    } catch (InterruptedException e) {
                        LogUtil.d("GameThread", "Thread#sleep" + e.toString());
                        break;
                    }
                }
            } else {
                try {
                    // While paused, the loop checks the flag every ten frame intervals, about 0.17
                    // s.
                    TimeUnit.NANOSECONDS.sleep(frameIntervalNano * 10);
                } catch (InterruptedException e) {
                    LogUtil.d("GameThread", "Thread#sleep" + e.toString());
                    break;
                }
            }
        }
        thread = null;
    }

    public double getFrameRate() {
        return frameRate;
    }
}
