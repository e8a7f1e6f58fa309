package com.galtaria.pocky_shaders.pack;

/**
 * Which preset auto tuning tries next, and given a measurement, whether it should have
 * stayed.
 *
 * <p>Downward only, one step at a time, so the first preset that fits is the best one
 * that does.</p>
 */
public final class PresetChooser {
    /** GPU time a preset must fit into, in milliseconds. */
    public static final double GPU_TARGET_MS = 11.0;

    /** Frame-time budget in milliseconds, looser than the GPU target. */
    public static final double FRAME_TARGET_MS = 14.0;

    private PresetChooser() {}

    /** Where the ladder starts. */
    public static Preset first() {
        // Ultra has the highest ordinal, so below() steps down from here.
        return Preset.ULTRA;
    }

    /**
     * Whether a measurement was good enough to keep, against its own target.
     *
     * <p>A NaN never is: a missing measurement counts as not fitting.</p>
     */
    public static boolean fits(double ms, boolean gpuTime) {
        // The bound is inclusive: exactly 11.0 ms of GPU time fits.
        return !Double.isNaN(ms)
                && ms <= (gpuTime ? GPU_TARGET_MS : FRAME_TARGET_MS);
    }

    /**
     * The preset exactly one step lower, or {@code null} at the bottom of the ladder.
     */
    public static Preset below(Preset tried) {
        // Relies on the enum being declared lowest first, so ordinal 0 is the bottom of the
        // ladder.
        return tried.ordinal() == 0 ? null : Preset.values()[tried.ordinal() - 1];
    }
}
