/*
 * Draws the game each frame with fixed-function OpenGL ES (GL10). The renderer first copies the
 * committed game into its own Game and clears the screen to black. In the play phase it then draws
 * sprites cut from one map texture: the stop panel, the time meter, a tinted tile grid, the
 * selection marker and a dial, plus a countdown text line. onSurfaceCreated must run before any
 * drawing because it builds the texture and text objects. onSurfaceChanged stores the window size
 * in DispInfo and sets the projection, and layout positions come from DispInfo while timer state
 * comes from GameState.
 */
package com.beldetix.endlessvibrator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;

import com.beldetix.endlessvibrator.drawobj.RectangleBitmap;
import com.beldetix.endlessvibrator.drawobj.TextLine;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {

    private Context context;
    private Game game;
    private RectangleBitmap bmpMap;
    private TextLine objTimer;

    /**
     * UV coordinates of each sprite in the map texture, four vertices (eight values) per row.
     */
    private float[][] uvListMap = new float[][]{
            {0.0f,			1.0f / 4.0f,	1.0f / 4.0f,	1.0f / 4.0f,	0.0f,			0.0f,			1.0f / 4.0f,	0.0f},		//0 blue
            {1.0f / 4.0f,	1.0f / 4.0f,	2.0f / 4.0f,	1.0f / 4.0f,	1.0f / 4.0f,	0.0f,			2.0f / 4.0f,	0.0f},		//1 stop1
            {2.0f / 4.0f,	1.0f / 4.0f,	3.0f / 4.0f,	1.0f / 4.0f,	2.0f / 4.0f,	0.0f,			3.0f / 4.0f,	0.0f},		//2 stop2
            {3.0f / 4.0f,	1.0f / 4.0f,	4.0f / 4.0f,	1.0f / 4.0f,	3.0f / 4.0f,	0.0f,			4.0f / 4.0f,	0.0f},		//3 stop3
            {0.0f,			2.0f / 4.0f,	4.0f / 4.0f,	2.0f / 4.0f,	0.0f,			1.0f / 4.0f,	4.0f / 4.0f,	1.0f / 4.0f},		//4 stop select1
            {0.0f,			3.0f / 4.0f,	2.0f / 4.0f,	3.0f / 4.0f,	0.0f,			2.0f / 4.0f,	2.0f / 4.0f,	2.0f / 4.0f},		//5 time meter
            {2.0f / 4.0f,	3.0f / 4.0f,	3.0f / 4.0f,	3.0f / 4.0f,	2.0f / 4.0f,	2.0f / 4.0f,	3.0f / 4.0f,	2.0f / 4.0f},		//6 dial
    };

    GameRenderer(Context _context) {
        context = _context;
        game = new Game();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

        // The new size goes into DispInfo first, before refreshBaseYAdd and before the projection
        // is built, and this repeats on every surface change.
        DispInfo.setWindowWidth(width);
        DispInfo.setWindowHeight(height);
        DispInfo.refreshBaseYAdd();
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Worked example: a 1080×1920 surface gives a ratio of about 1.78, so with zoom 1 the
        // visible area is x −1..1 and y −1.78..1.78. Two units therefore always span the full
        // width, and a zoom of 2 halves both ranges.
        float ratio = (float) height / width;
        float zoom = DispInfo.getZoom();
        gl.glOrthof(-1.0f / zoom, 1.0f / zoom, -ratio / zoom, ratio / zoom, -1f, 1f);

        // Switching back to MODELVIEW keeps later transforms made during drawing off the
        // projection matrix.
        gl.glMatrixMode(GL10.GL_MODELVIEW);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glEnable(GL10.GL_TEXTURE_2D);
        // With depth testing off, overlap is decided only by draw order, so in drawMap later calls
        // paint over earlier ones.
        gl.glDisable(GL10.GL_DEPTH_TEST);

        // The atlas is used as a grid of quarter cells. uvListMap rows 0–3 are the four cells of
        // the band v 0–0.25, row 4 spans the whole band v 0.25–0.5, and rows 5 and 6 take half and
        // a quarter of the band v 0.5–0.75. Each row lists pairs as (left, larger v), (right,
        // larger v), (left, smaller v), (right, smaller v), and the sprite index passed to draw
        // selects the row.
        bmpMap = new RectangleBitmap(gl, context, R.drawable.map, uvListMap);
        objTimer = new TextLine(gl);

    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The committed state is read into the renderer's own Game before anything else, so the
        // phase check and map size below come from this copy.
        Game.getCommitGame().deepCopy(game);

        //Background color
        gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

        // Only PHASE_PLAY draws anything; every other phase shows just the cleared black screen.
        switch (game.getPhase()) {
            case Game.PHASE_PLAY:
                drawMap(gl);
                break;
        }


    }

    private void drawMap(GL10 gl) {

        //draw Stop!
        bmpMap.draw(gl, 4, DispInfo.getStopX(), DispInfo.getStopY(), DispInfo.getStopWidth(), DispInfo.getStopHeight(), 0.0f, 1.0f);
        bmpMap.draw(gl, 5, DispInfo.getTimeX(), DispInfo.getTimeY(), DispInfo.getTimeWidth(), DispInfo.getTimeHeight(), 0.0f, 1.0f);

        //draw Map
        int mapsize = game.getMapSize();
        float mapx = DispInfo.getMapX();
        float mapy = DispInfo.getMapY();
        for (int x = 0; x < mapsize; x++) {
            for (int y = 0; y < mapsize; y++) {
                // Per-cell values: br grows with y, the next value falls from 0.7 as x grows, and
                // the last is 1−br. For a 9-cell map, cell (0,0) gets 0, 0.7, 1 and cell (8,8)
                // gets about 0.89, 0.08, 0.11.
                float br = (float) y / mapsize;
                // Cell positions step by 2/mapsize, which equals the cell size, so neighbouring
                // cells touch. With mapsize 9, x=0 lands at mapx−8/9 and x=8 at mapx+8/9.
                bmpMap.draw(gl, 0,
                        mapx + x * 2.0f / mapsize - 1.0f + 1.0f / mapsize,
                        mapy + y * 2.0f / mapsize - 1.0f + 1.0f / mapsize,
                        2.0f / mapsize, 2.0f / mapsize, 0.0f,
                        1, 1,
                        br,
                        0.7f * (1.0f - (float) x / mapsize),
                        1.0f - br);
            }
        }

        //draw select
        float sx = game.getSelectX();
        float sy = game.getSelectY();
        // A selection at or below STOP means stopped, so sprite 1 is drawn at the stop panel
        // position instead of on the grid.
        if (sy <= GameState.STOP) {
            bmpMap.draw(gl, 1,
                    DispInfo.getStopX(),
                    DispInfo.getStopY(),
                    2.0f / mapsize, 2.0f / mapsize, 0.0f,
                    1.0f, 1.0f);
        } else {
            // While running, the sprite switches at random between rows 2 and 3 each frame. It
            // also jitters by up to ±1/(8·mapsize), about ±0.014 for a 9-cell map.
            bmpMap.draw(gl, 2 + (int) (Math.random() * 2),
                    mapx + sx + (float) (Math.random() - 0.5) / mapsize / 4,
                    mapy + sy + (float) (Math.random() - 0.5) / mapsize / 4,
                    2.0f / mapsize, 2.0f / mapsize,
                    0.0f,
                    1.0f, 1.0f);
        }

        // An endless timer shows only the large dial; a set timer shows the small dial plus the
        // remaining time.
        if (GameState.getTimer() == GameState.TIMER_ENDLESS) {
            //draw watch
            bmpMap.draw(gl, 6,
                    DispInfo.getWatchBigX(),
                    DispInfo.getWatchBigY(),
                    DispInfo.getWatchBigSize(),
                    DispInfo.getWatchBigSize(),
                    0.0f, 1.0f);
        } else {
            //draw watch
            bmpMap.draw(gl, 6,
                    DispInfo.getWatchSmallX(),
                    DispInfo.getWatchSmallY(),
                    DispInfo.getWatchSmallSize(),
                    DispInfo.getWatchSmallSize(),
                    0.0f, 1.0f);
            // The text is rebuilt every frame so the countdown stays current; it is grey while
            // stopped and white while running.
            if (sy <= GameState.STOP) {
                objTimer.updateText(gl, GameState.getStopTimeSecond(), Paint.Align.LEFT, Color.argb(255, 204, 204, 204));
            } else {
                objTimer.updateText(gl, GameState.getStopTimeSecond(), Paint.Align.LEFT, Color.argb(255, 255, 255, 255));
            }
            objTimer.draw(gl, DispInfo.getTimeDispX(), DispInfo.getTimeDispY(), DispInfo.getTimeDispSize());
        }
    }


}
