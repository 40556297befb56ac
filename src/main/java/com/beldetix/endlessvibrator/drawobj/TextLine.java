package com.beldetix.endlessvibrator.drawobj;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One line of text in a texture. The text is drawn into a square bitmap, vertically centred and
 * placed across it as its align says, and the texture is remade only when the text or colour
 * changes.
 */
public class TextLine {

    static final int BITMAP_SIZE = 256;
    private static final float TEXT_SIZE = 56.0f;
    private static final float[] UV = {0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};

    private final int textureId;
    private final FloatBuffer vertexBuffer = RectangleBitmap.newFloatBuffer();
    private final FloatBuffer uvBuffer = RectangleBitmap.newFloatBuffer();
    private String text = null;
    private int color;

    public TextLine(GL10 gl) {
        textureId = RectangleBitmap.genTexture(gl);
        uvBuffer.put(UV).position(0);
    }

    public void updateText(GL10 gl, String text, Paint.Align align, int color) {
        if (text.equals(this.text) && color == this.color) {
            return;
        }
        this.text = text;
        this.color = color;
        Bitmap bitmap = makeBitmap(text, align, color);
        RectangleBitmap.upload(gl, textureId, bitmap);
        bitmap.recycle();
    }

    /**
     * Draws the text's square size by size, centred on (x, y).
     */
    public void draw(GL10 gl, float x, float y, float size) {
        RectangleBitmap.putCorners(vertexBuffer, x, y, size, size, 0.0f);
        RectangleBitmap.drawQuad(gl, textureId, vertexBuffer, uvBuffer, 1.0f, 1.0f, 1.0f, 1.0f);
    }

    static Bitmap makeBitmap(String text, Paint.Align align, int color) {
        Bitmap bitmap = Bitmap.createBitmap(BITMAP_SIZE, BITMAP_SIZE, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(TEXT_SIZE);
        paint.setColor(color);
        paint.setTextAlign(align);
        float x;
        if (align == Paint.Align.LEFT) {
            x = 0.0f;
        } else if (align == Paint.Align.CENTER) {
            x = BITMAP_SIZE / 2.0f;
        } else {
            x = BITMAP_SIZE;
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float baseline = BITMAP_SIZE / 2.0f - (metrics.ascent + metrics.descent) / 2.0f;
        new Canvas(bitmap).drawText(text, x, baseline, paint);
        return bitmap;
    }
}
