package com.galtaria.pocky_shaders.client.perf;

import java.util.function.LongConsumer;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

/**
 * Measures how long the GPU spends rendering, via timestamp queries around the timed region.
 *
 * <p>Those queries take a few frames of latency to complete, so results are read back from a
 * small ring of query slots instead of blocking for the one just issued.</p>
 *
 * <p>No-op when OpenGL 3.3 is unavailable.</p>
 */
final class GpuTimer {

    /**
     * Up to 8 frames can be in flight before begin() starts skipping.
     */
    private static final int RING = 8;

    private final int[] startQueries = new int[RING];
    private final int[] endQueries = new int[RING];
    private final boolean[] pending = new boolean[RING];
    private int index;
    private boolean running;
    /**
     * Null until the first check. That first call needs a current GL context, and it creates the
     * query objects once.
     */
    private Boolean supported;

    boolean supported() {
        if (supported == null) {
            supported = GL.getCapabilities().OpenGL33;
            if (supported) {
                GL15.glGenQueries(startQueries);
                GL15.glGenQueries(endQueries);
            }
        }
        return supported;
    }

    void begin() {
        // Cleared first so that a skipped begin() never gets an end timestamp in end().
        running = false;
        if (!supported() || pending[index]) {
            // The slot's previous result has not come back yet: skip this frame
            // rather than stall waiting for it.
            return;
        }
        GL33.glQueryCounter(startQueries[index], GL33.GL_TIMESTAMP);
        running = true;
    }

    /** Ends the timed region and hands every result that has come back since, in nanoseconds. */
    void end(LongConsumer finished) {
        if (running) {
            GL33.glQueryCounter(endQueries[index], GL33.GL_TIMESTAMP);
            pending[index] = true;
            // Advances only when a pair was issued, so every pending slot holds a matched start
            // and end query.
            index = (index + 1) % RING;
            running = false;
        }
        if (!supported()) {
            return;
        }
        // Starting at index walks from the oldest slot to the newest.
        for (int i = 0; i < RING; i++) {
            int slot = (index + i) % RING;
            if (!pending[slot]) {
                continue;
            }
            // Unfinished slots are left for a later call instead of being waited on.
            if (GL15.glGetQueryObjecti(endQueries[slot], GL15.GL_QUERY_RESULT_AVAILABLE) == GL11.GL_FALSE) {
                continue;
            }
            long start = GL33.glGetQueryObjecti64(startQueries[slot], GL15.GL_QUERY_RESULT);
            long finish = GL33.glGetQueryObjecti64(endQueries[slot], GL15.GL_QUERY_RESULT);
            // Frees the slot for begin() to reuse.
            pending[slot] = false;
            // GL_TIMESTAMP values are in nanoseconds, so the difference is the GPU time in ns.
            finished.accept(finish - start);
        }
    }
}
