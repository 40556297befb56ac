/*
 * Keeps the screen metrics in static fields and converts touch pixels into the layout coordinates
 * used for drawing and hit-testing. The window setters recompute zoom so that a game area
 * gameHeight times the width tall fits in the height left after the ad. The ad setter recomputes
 * base_y_add, which shifts every element Y getter. One unit is half the window width divided by
 * zoom, with x growing right from the centre and y growing up.
 */
package com.beldetix.endlessvibrator;

public class DispInfo {
    private static int windowWidth   = 600;
    private static int windowHeight  = 800;
    private static int adHeightPx = 0;
    private static float gameHeight = 1.17f;
    private static float zoom       = 1.0f;
    private static float base_y_add = 0.0f;

    // 表示系
    public static float getGameHeight() {
        return gameHeight;
    }

    public static float getZoom() {
        return zoom;
    }

    public static void setWindowHeight (int height) {
        windowHeight = height;
        // Example: width 600, height 600, no ad gives 600*1.17 = 702 > 600, so zoom = 600/600/1.17
        // ≈ 0.855. With height 800 it fits and zoom stays 1.
        if(windowWidth * gameHeight > windowHeight - DispInfo.adHeightPx) {
            zoom = ((float)(windowHeight - adHeightPx)) / windowWidth / gameHeight;
        } else {
            zoom = 1.0f;
        }
    }

    public static int getWindowHeight() {
        return windowHeight;
    }

    public static float getWindowHeightGLMax() {
        // Y of the top window edge in layout units, the same value changeToOpenGlY(0) returns;
        // 800x600 at zoom 1 gives 1.333.
        return 1.0f * windowHeight / windowWidth / zoom;
    }

    public static void setWindowWidth (int width) {
        windowWidth = width;
        // Same test as setWindowHeight. base_y_add is not recomputed here, so the Y getters keep
        // the old offset until refreshBaseYAdd runs.
        if(windowWidth * gameHeight > windowHeight - DispInfo.adHeightPx) {
            zoom = ((float)(windowHeight - adHeightPx)) / windowWidth / gameHeight;
        } else {
            zoom = 1.0f;
        }
    }

    public static int getWindowWidth() {
        return windowWidth;
    }

    public static float getWindowWidthGLMax() {
        return 1.0f / zoom;
    }

    public static void setAdHeightPx(int adHeightPx) {
        DispInfo.adHeightPx = adHeightPx;
        DispInfo.refreshBaseYAdd();
    }

    public static float    getAdHeightGL () {
        return (float)adHeightPx / windowWidth / zoom * 2;
    }

    public static void refreshBaseYAdd() {
        // Shifts every element down by the spare height left after the ad and gameHeight: 800x600,
        // zoom 1 and no ad give -(1.333 - 0 - 1.17) ≈ -0.163.
        base_y_add = -(DispInfo.getWindowHeightGLMax() - DispInfo.getAdHeightGL() - gameHeight);
    }

    // 座標系系
    public static double changeToOpenGlX(double x) {
        return (x - windowWidth / 2.0) / (windowWidth / 2.0) / zoom;
    }

    public static double changeToOpenGlY(double y) {
        // Multiplied by -1 so y grows upward, and divided by half the width rather than the height
        // so x and y units have the same length.
        return (y - windowHeight / 2.0) * -1 / (windowWidth / 2.0) / zoom;
    }

    public static float getMapY () {
        return base_y_add + 0.170000f;
    }

    public static float getStopY () {
        return base_y_add + -1.000000f;
    }

    public static float getTimeY () {
        return base_y_add + -1.000000f;
    }

    public static float getWatchBigY () {
        return base_y_add + -1.000000f;
    }

    public static float getWatchSmallY () {
        return base_y_add + -0.945000f;
    }

    public static float getTimeDispY () {
        return base_y_add + -1.075000f;
    }

    public static float getMapHeight () {
        return 2.100000f;
    }

    public static float getMapWidth () {
        return 2.000000f;
    }

    public static float getMapX () {
        return 0.000000f;
    }

    public static float getStopHeight () {
        return 0.300000f;
    }

    public static float getStopWidth () {
        return 1.560000f;
    }

    public static float getStopX () {
        return 0.220000f;
    }

    public static float getTimeDispSize () {
        return 0.460000f;
    }

    public static float getTimeDispX () {
        return -0.750000f;
    }

    public static float getTimeHeight () {
        return 0.300000f;
    }

    public static float getTimeWidth () {
        return 0.440000f;
    }

    public static float getTimeX () {
        return -0.780000f;
    }

    public static float getWatchBigSize () {
        return 0.300000f;
    }

    public static float getWatchBigX () {
        return -0.780000f;
    }

    public static float getWatchSmallSize () {
        return 0.150000f;
    }

    public static float getWatchSmallX () {
        return -0.905000f;
    }
}
