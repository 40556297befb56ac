/*
 * Runs the drawing objects against a recording GL10 under Robolectric and checks what they pass to
 * GL. One test draws a sprite quad and compares the recorded vertex and UV arrays. The other
 * renders text bitmaps with native graphics, checks where the ink lands for each alignment, and
 * counts texture binds to see when a text line is rebuilt.
 */
package com.beldetix.endlessvibrator.drawobj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;

import com.beldetix.endlessvibrator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class DrawObjTest {

    @Test
    public void spriteQuadIsScaledTurnedAndMapped() {
        GlRecorder recorder = new GlRecorder();
        float[] uv = {0.25f, 0.5f, 0.5f, 0.5f, 0.25f, 0.25f, 0.5f, 0.25f};
        RectangleBitmap bitmap = new RectangleBitmap(recorder.gl,
                RuntimeEnvironment.getApplication(), R.drawable.map, new float[][]{uv});
        // 0.4 by 0.2, scaled 2, turned 90 degrees counter-clockwise about (1, 2).
        bitmap.draw(recorder.gl, 0, 1, 2, 0.4f, 0.2f, 90, 0.5f, 2);

        // Scaled, the quad is 0.8 by 0.4, giving half-extents of 0.4 and 0.2; a quarter turn swaps
        // them, so x spans 1 ± 0.2 and y spans 2 ± 0.4.
        assertArrayEquals(new float[]{1.2f, 1.6f, 1.2f, 2.4f, 0.8f, 1.6f, 0.8f, 2.4f},
                recorder.vertices.get(0), 0.0001f);
        // The zero tolerance means the UVs must reach GL exactly as given.
        assertArrayEquals(uv, recorder.uvs.get(0), 0f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textIsDrawnAsAlignSaysAndRemadeOnlyOnChange() {
        int[] left = litColumns(TextLine.makeBitmap("00:00:00", Paint.Align.LEFT, Color.WHITE));
        int[] right = litColumns(TextLine.makeBitmap("00:00:00", Paint.Align.RIGHT, Color.WHITE));
        // Left-aligned ink starts within the first ten columns, while right-aligned ink starts
        // later and runs past column 245.
        assertTrue(left[0] < 10 && left[1] < 240);
        assertTrue(right[0] > 16 && right[1] > 245);

        GlRecorder recorder = new GlRecorder();
        TextLine text = new TextLine(recorder.gl);
        text.updateText(recorder.gl, "00:00:05", Paint.Align.LEFT, Color.WHITE);
        text.updateText(recorder.gl, "00:00:05", Paint.Align.LEFT, Color.WHITE);
        // Each rebuild binds once, so the repeated identical text adds no bind and the changed
        // text adds one.
        assertEquals(1, recorder.calls.stream().filter("glBindTexture"::equals).count());
        text.updateText(recorder.gl, "00:00:04", Paint.Align.LEFT, Color.WHITE);
        assertEquals(2, recorder.calls.stream().filter("glBindTexture"::equals).count());
    }

    /** The first and last columns that hold a glyph pixel. */
    private static int[] litColumns(Bitmap bitmap) {
        int first = -1;
        int last = -1;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Alpha above 128 counts as ink; the loop breaks once a column is known to hold
                // some.
                if (Color.alpha(bitmap.getPixel(x, y)) > 128) {
                    if (first < 0) {
                        first = x;
                    }
                    last = x;
                    break;
                }
            }
        }
        // A bitmap with no ink fails here.
        assertTrue(first >= 0);
        return new int[]{first, last};
    }
}
