/*
 * Acts as a GL10 through a dynamic proxy that logs every method name and returns null. Pointer
 * calls only remember their buffers, and each glDrawArrays snapshots them, so tests see the data
 * as it stood at that draw.
 */
package com.beldetix.endlessvibrator.drawobj;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** A GL10 that records the calls' names and, for every glDrawArrays, the vertices and UVs. */
public class GlRecorder {
    public final List<String> calls = new ArrayList<>();
    public final List<float[]> vertices = new ArrayList<>();
    public final List<float[]> uvs = new ArrayList<>();
    private FloatBuffer vertexPointer;
    private FloatBuffer uvPointer;

    public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[]{GL10.class}, (proxy, method, args) -> {
                calls.add(method.getName());
                if (method.getName().equals("glVertexPointer")) {
                    // Argument 3 is the buffer; keeping the buffer rather than its contents lets
                    // later writes show up at draw time.
                    vertexPointer = (FloatBuffer) args[3];
                } else if (method.getName().equals("glTexCoordPointer")) {
                    uvPointer = (FloatBuffer) args[3];
                } else if (method.getName().equals("glDrawArrays")) {
                    vertices.add(copy(vertexPointer));
                    uvs.add(copy(uvPointer));
                }
                return null;
            });

    private static float[] copy(FloatBuffer buffer) {
        float[] values = new float[8];
        // Duplicating lets the read rewind to 0 without moving the caller's position; exactly
        // eight floats, one quad of four 2D points, are read, and a shorter buffer throws.
        FloatBuffer all = buffer.duplicate();
        all.position(0);
        all.get(values);
        return values;
    }
}
