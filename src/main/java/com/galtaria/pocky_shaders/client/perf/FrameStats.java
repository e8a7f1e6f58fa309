package com.galtaria.pocky_shaders.client.perf;

import java.util.Arrays;

/** Accumulates frame and GPU times in ring buffers and answers average / 1% low queries over a window. */
public final class FrameStats {

    /**
     * Each buffer keeps the last 4096 samples and overwrites older ones.
     */
    private static final int CAPACITY = 4096;

    private final long[] frames = new long[CAPACITY];
    private final long[] gpu = new long[CAPACITY];
    private int frameCount;
    private int gpuCount;

    void addFrame(long nanos) {
        frames[frameCount % CAPACITY] = nanos;
        frameCount++;
    }

    void addGpu(long nanos) {
        gpu[gpuCount % CAPACITY] = nanos;
        gpuCount++;
    }

    /**
     * Only the counts are reset. Stale entries stay in the arrays but are never read, since last()
     * reads no more than count entries.
     */
    void clear() {
        frameCount = 0;
        gpuCount = 0;
    }

    /**
     * A window of 0 or less means every stored sample. GPU time is NaN when no GPU sample was
     * recorded.
     */
    public Result result(int window) {
        long[] f = last(frames, frameCount, window);
        long[] g = last(gpu, gpuCount, window);
        return new Result(f.length, average(f), percentile(f, 0.99),
                g.length == 0 ? Double.NaN : average(g));
    }

    private static long[] last(long[] ring, int count, int window) {
        // Copies the newest n samples, oldest first. For example, count 5000 with window 100 reads
        // slots 804 to 903.
        int n = Math.min(count, CAPACITY);
        if (window > 0) {
            n = Math.min(n, window);
        }
        long[] out = new long[n];
        for (int i = 0; i < n; i++) {
            out[i] = ring[(count - n + i) % CAPACITY];
        }
        return out;
    }

    private static double average(long[] values) {
        if (values.length == 0) {
            return Double.NaN;
        }
        double sum = 0;
        for (long v : values) {
            sum += v;
        }
        return sum / values.length / 1_000_000.0;
    }

    /** The frame time at percentile p, in milliseconds. */
    private static double percentile(long[] values, double p) {
        if (values.length == 0) {
            return Double.NaN;
        }
        long[] sorted = values.clone();
        Arrays.sort(sorted);
        // The index is floor(p × n), capped at the last element. 0.99 over 200 frames gives index
        // 198, the second-slowest frame.
        return sorted[Math.min(sorted.length - 1, (int) Math.floor(p * sorted.length))] / 1_000_000.0;
    }

    /**
     * @param frames the number of frames the result is based on
     * @param frameMs the average frame time: 1000 / {@link #fps()}
     * @param lowMs the 99th percentile frame time
     * @param gpuMs the average GPU render time, or NaN when no GPU timer is available
     */
    public record Result(int frames, double frameMs, double lowMs, double gpuMs) {

        public double fps() {
            return 1000.0 / frameMs;
        }

        public boolean gpuBound() {
            // Counts as GPU-bound when GPU time exceeds 85% of frame time, for example 9 ms of a
            // 10 ms frame.
            return !Double.isNaN(gpuMs) && gpuMs > frameMs * 0.85;
        }
    }
}
