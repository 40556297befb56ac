/*
 * Draws one frame through a GlRecorder and checks where each quad lands against DispInfo. The
 * renderer comes from an activity started by AppHost. It then gets the calls a GL surface would
 * make: created, resized to 600x800 and drawn once. The recorder keeps each quad's eight vertex
 * floats and its UVs in a list, so an index picks out one quad.
 */
package com.beldetix.endlessvibrator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldetix.endlessvibrator.drawobj.GlRecorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameRendererTest {

    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        AppHost.end(controller);
    }

    /** Checks that quad is a width by height rectangle centred on (x, y). */
    private static void assertQuad(float[] quad, float x, float y, float width, float height) {
        // Relies on the corner order bottom-left, bottom-right, top-left, top-right and on an
        // unturned quad: the centre is the midpoint of floats 0-1 and 6-7, and width and height
        // are differences from the first corner. A 2 by 1 quad on (0, 0) has corners -1,-0.5,
        // 1,-0.5, -1,0.5, 1,0.5, giving centre 0, width 2 and height 1.
        assertEquals(x, (quad[0] + quad[6]) / 2, 0.001f);
        assertEquals(y, (quad[1] + quad[7]) / 2, 0.001f);
        assertEquals(width, quad[2] - quad[0], 0.001f);
        assertEquals(height, quad[5] - quad[1], 0.001f);
    }

    @Test
    public void drawsScreenAtDispInfoPositions() {
        controller = AppHost.start();
        GameRenderer renderer = controller.get().renderer;
        // Set after start, which resets the timer to endless, and before the frame is drawn.
        GameState.setTimer(90);
        GlRecorder recorder = new GlRecorder();
        renderer.onSurfaceCreated(recorder.gl, null);
        renderer.onSurfaceChanged(recorder.gl, 600, 800);
        renderer.onDrawFrame(recorder.gl);

        assertTrue(recorder.calls.contains("glGenTextures"));
        List<float[]> quads = recorder.vertices;
        // Stop, timer button, 81 pad cells, selection, small watch, countdown text.
        assertEquals(86, quads.size());
        assertQuad(quads.get(0), DispInfo.getStopX(), DispInfo.getStopY(), 1.56f, 0.3f);
        // Stop's sprite spans the atlas's full width, its bottom corners at v 0.5 and its top
        // corners at v 0.25.
        assertArrayEquals(new float[]{0, 0.5f, 1, 0.5f, 0, 0.25f, 1, 0.25f},
                recorder.uvs.get(0), 0f);
        assertQuad(quads.get(1), DispInfo.getTimeX(), DispInfo.getTimeY(), 0.44f, 0.3f);
        // Nine cells share the 2 units from -1 to 1, so each is about 0.222 wide.
        float cell = 2.0f / 9;
        // Index 2 is the first cell, at the pad's bottom left, and index 82, the 81st, is at its
        // top right.
        assertQuad(quads.get(2), -1 + cell / 2, DispInfo.getMapY() - 1 + cell / 2, cell, cell);
        assertQuad(quads.get(82), 1 - cell / 2, DispInfo.getMapY() + 1 - cell / 2, cell, cell);
        // Nothing selected: the selection sits on Stop.
        assertQuad(quads.get(83), DispInfo.getStopX(), DispInfo.getStopY(), cell, cell);
        assertQuad(quads.get(84), DispInfo.getWatchSmallX(), DispInfo.getWatchSmallY(),
                0.15f, 0.15f);
        assertQuad(quads.get(85), DispInfo.getTimeDispX(), DispInfo.getTimeDispY(),
                0.46f, 0.46f);
    }
}
