package com.beldetix.endlessvibrator.drawobj;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One texture made from a drawable, holding several sprites. Each row of uvList is one sprite:
 * the (u, v) of its bottom-left, bottom-right, top-left and top-right corners, a triangle strip.
 */
public class RectangleBitmap {

    private final int textureId;
    private final float[][] uvList;
    private final FloatBuffer vertexBuffer = newFloatBuffer();
    private final FloatBuffer uvBuffer = newFloatBuffer();

    public RectangleBitmap(GL10 gl, Context context, int drawableId, float[][] uvList) {
        this.uvList = uvList;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The atlas is laid out in pixels, so it must not be scaled to the screen density.
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId, options);
        textureId = genTexture(gl);
        upload(gl, textureId, bitmap);
        bitmap.recycle();
    }

    public void draw(GL10 gl, int index, float x, float y, float width, float height, float angle,
                     float alpha) {
        draw(gl, index, x, y, width, height, angle, alpha, 1.0f);
    }

    public void draw(GL10 gl, int index, float x, float y, float width, float height, float angle,
                     float alpha, float scale) {
        draw(gl, index, x, y, width, height, angle, alpha, scale, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Draws sprite index centred on (x, y), width by height times scale, turned by angle degrees
     * counter-clockwise, its texture tinted by red, green and blue and blended by alpha.
     */
    public void draw(GL10 gl, int index, float x, float y, float width, float height, float angle,
                     float alpha, float scale, float red, float green, float blue) {
        putCorners(vertexBuffer, x, y, width * scale, height * scale, angle);
        uvBuffer.put(uvList[index]).position(0);
        drawQuad(gl, textureId, vertexBuffer, uvBuffer, red, green, blue, alpha);
    }

    static FloatBuffer newFloatBuffer() {
        return ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    static int genTexture(GL10 gl) {
        int[] ids = new int[1];
        gl.glGenTextures(1, ids, 0);
        return ids[0];
    }

    static void upload(GL10 gl, int textureId, Bitmap bitmap) {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    /**
     * Puts the bottom-left, bottom-right, top-left and top-right corners of a width by height
     * rectangle centred on (x, y) and turned by angle degrees.
     */
    static void putCorners(FloatBuffer buffer, float x, float y, float width, float height,
                           float angle) {
        double rad = Math.toRadians(angle);
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        float w = width / 2.0f;
        float h = height / 2.0f;
        float[] corners = {-w, -h, w, -h, -w, h, w, h};
        for (int i = 0; i < 8; i += 2) {
            buffer.put(i, x + corners[i] * cos - corners[i + 1] * sin);
            buffer.put(i + 1, y + corners[i] * sin + corners[i + 1] * cos);
        }
    }

    static void drawQuad(GL10 gl, int textureId, FloatBuffer vertices, FloatBuffer uvs,
                         float red, float green, float blue, float alpha) {
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glColor4f(red, green, blue, alpha);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, uvs);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }
}
