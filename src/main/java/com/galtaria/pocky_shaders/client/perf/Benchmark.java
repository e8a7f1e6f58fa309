/*
 * Runs a client-side measuring procedure, driven by the post-tick event, that steps through a list
 * of shader states and records one frame-time result per state. start() builds the step list,
 * saves the pack options file bytes and the vsync and frame-limit settings, and applies the first
 * step. onTick first runs the settle phase and then a warm-up and a measuring phase for each step,
 * opening and closing PerfMonitor steps around every timed span. All progress lives in static
 * fields, and a non-null steps list is what marks a run as active. Finishing, leaving the world or
 * stop() all go through restore(), and only a finished run also writes a Markdown report and a
 * chat summary.
 */
package com.galtaria.pocky_shaders.client.perf;

import com.galtaria.pocky_shaders.PockyShaders;
import com.galtaria.pocky_shaders.client.ShaderControl;
import com.galtaria.pocky_shaders.client.iris.IrisAccess;
import com.galtaria.pocky_shaders.pack.BundledPack;
import com.galtaria.pocky_shaders.pack.Preset;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.lwjgl.opengl.GL11;

/**
 * The automated benchmark behind "what is actually expensive here".
 *
 * <p>It walks a fixed list of shader states - the off state, every preset and a set of
 * one-option toggles, with the current user settings measured in between - and measures each
 * for a while. Two things make the numbers comparable:</p>
 *
 * <ul>
 *   <li><b>Vsync off and the highest frame rate limit.</b> With vsync on every frame is padded
 *       out to the display's refresh interval, so a 12 ms frame and a 20 ms frame would both
 *       read "60 FPS".</li>
 *   <li><b>The baseline is re-measured between the steps.</b> Whatever drifted during the run
 *       would otherwise be charged to a step. Each toggle is therefore compared against the
 *       average of the baseline runs right before and after it.</li>
 * </ul>
 */
@EventBusSubscriber(modid = PockyShaders.MOD_ID, value = Dist.CLIENT)
public final class Benchmark {

    /**
     * Time after a step is applied, or after a pause ends, before timing starts; both settle() and
     * onTick count it from phaseStart.
     */
    private static final long WARMUP_NANOS = 3_000_000_000L;
    /**
     * Length of each step's timed phase; together with the warm-up this is 9 s of the 10.5 s per
     * step used for the estimate in start().
     */
    private static final long MEASURE_NANOS = 6_000_000_000L;

    /** How long each settle window is averaged over, and how many at most. */
    private static final long SETTLE_WINDOW_NANOS = 2_000_000_000L;
    /**
     * At 2 s per window, settling lasts at least 8 s and at most 90 s after its warm-up.
     */
    private static final int SETTLE_MIN_WINDOWS = 4;
    private static final int SETTLE_MAX_WINDOWS = 45;
    /** A window counts as stable when it is within this share of the previous one. */
    private static final double SETTLE_TOLERANCE = 0.03;

    /** A measurement this close to the baseline readings is not distinguishable from noise. */
    private static final double MIN_NOISE_MS = 0.1;

    /**
     * With 2, a baseline goes before measured steps 0, 2, 4 and so on, so each measured step has a
     * baseline run directly on one side.
     */
    private static final int STEPS_PER_BASELINE = 2;

    /** The highest frame rate limit setting. */
    private static final int UNLIMITED_FPS = 260;

    /**
     * Step.baseline() matches on this id, so no measured step may use it.
     */
    private static final String BASELINE = "current";

    /**
     * Non-null exactly while a run is active; restore() sets it back to null.
     */
    private static List<Step> steps;
    private static List<Row> rows;
    /**
     * Index into steps of the state being measured; rows gains one entry each time it advances.
     */
    private static int current;
    private static boolean settling;
    /**
     * Counts finished settle windows; restore() does not reset it, so report() can still read it
     * after the run is torn down.
     */
    private static int settleWindows;
    /**
     * NaN until the first settle window ends, which keeps the first window from ever counting as
     * stable.
     */
    private static double lastSettleMs;
    /**
     * True only when settling ended on a stable window rather than on the window limit.
     */
    private static boolean settled;
    /**
     * True while a PerfMonitor step is open; every path that leaves that phase closes the step
     * first.
     */
    private static boolean measuringPhase;
    private static long phaseStart;
    /**
     * Null when no options file existed, in which case restoring deletes whatever file exists at
     * that path.
     */
    private static byte[] savedOptions;
    private static boolean savedVsync;
    private static int savedFramerateLimit;

    /** One state to measure: the shader options to apply, or the off state. */
    private record Step(String id, String label, Map<String, String> options, boolean shadersOff) {
        /**
         * Arguments alternate key and value, so ("SHADOWS", "false") gives {SHADOWS=false}; an odd
         * count fails on keyValues[i + 1], and no arguments gives the empty map the baseline uses.
         */
        static Step of(String id, String label, String... keyValues) {
            Map<String, String> options = new LinkedHashMap<>();
            for (int i = 0; i < keyValues.length; i += 2) {
                options.put(keyValues[i], keyValues[i + 1]);
            }
            return new Step(id, label, options, false);
        }

        boolean baseline() {
            return id.equals(BASELINE);
        }
    }

    /**
     * Pairs a step with its measured result, in the order the steps ran.
     */
    private record Row(Step step, FrameStats.Result result) {}

    /**
     * The savings are baseline minus step, so positive means the step is cheaper; savesGpuMs is
     * NaN when GPU times could not be compared.
     */
    private record Compared(Row row, double savesFrameMs, double savesGpuMs, double noiseMs) {
        /** The saving worth reporting: GPU time where the timer exists, frame time otherwise. */
        double saves() {
            return Double.isNaN(savesGpuMs) ? savesFrameMs : savesGpuMs;
        }

        /**
         * Strictly above the noise in either direction: 0.08 ms against a 0.1 ms floor is not
         * significant, while -0.3 ms, a step that costs time, is.
         */
        boolean significant() {
            return Math.abs(saves()) > noiseMs;
        }
    }

    private Benchmark() {
    }

    static boolean running() {
        return steps != null;
    }

    /**
     * Refuses to start while this or the preset search is running, or when no shader pack is
     * active.
     */
    public static Component start() {
        if (running() || AutoPreset.running()) {
            return Component.translatable("pocky_shaders.bench.running").withStyle(ChatFormatting.RED);
        }
        if (!ShaderControl.active()) {
            return Component.translatable("pocky_shaders.bench.need_pack").withStyle(ChatFormatting.RED);
        }
        try {
            steps = buildSteps();
            Path optionsFile = optionsFile();
            // Reading the file happens before any setting is changed, so a failure here leaves the
            // game untouched and steps null again.
            savedOptions = Files.isRegularFile(optionsFile) ? Files.readAllBytes(optionsFile) : null;
        } catch (Exception e) {
            steps = null;
            PockyShaders.LOGGER.error("Benchmark could not start", e);
            return Component.translatable("pocky_shaders.message.failed", String.valueOf(e.getMessage()))
                    .withStyle(ChatFormatting.RED);
        }

        Minecraft mc = Minecraft.getInstance();
        // The user's vsync and frame limit are saved before being overridden and are put back in
        // restore().
        savedVsync = mc.options.enableVsync().get();
        savedFramerateLimit = mc.options.framerateLimit().get();
        mc.options.enableVsync().set(false);
        mc.options.framerateLimit().set(UNLIMITED_FPS);

        rows = new ArrayList<>();
        current = 0;
        // Step 0 is always a baseline, so settling runs on the user's own settings and its warm-up
        // starts from the phaseStart that apply() sets.
        apply(steps.get(0));
        settling = true;
        settleWindows = 0;
        lastSettleMs = Double.NaN;
        settled = false;
        // Estimated time per step: 10.5 s.
        long minutes = Math.round(steps.size() * 10_500_000_000L / 60e9);
        return Component.translatable("pocky_shaders.bench.started", steps.size(), Math.max(minutes, 1));
    }

    /**
     * Ends the run through restore() without writing any report.
     */
    public static Component stop() {
        if (!running()) {
            return Component.translatable("pocky_shaders.bench.not_running");
        }
        restore();
        return Component.translatable("pocky_shaders.bench.stopped");
    }

    /**
     * While settling, this shows seconds of finished windows, e.g. 3 windows show 6; afterwards it
     * shows the 1-based step number and phase.
     */
    static Optional<Component> statusLine() {
        if (!running()) {
            return Optional.empty();
        }
        if (settling) {
            return Optional.of(Component.translatable(
                    paused() ? "pocky_shaders.bench.paused" : "pocky_shaders.bench.settling",
                    settleWindows * SETTLE_WINDOW_NANOS / 1_000_000_000L));
        }
        Step step = steps.get(current);
        Component phase = Component.translatable(paused() ? "pocky_shaders.bench.paused"
                : (measuringPhase ? "pocky_shaders.bench.measuring" : "pocky_shaders.bench.warmup"));
        return Optional.of(Component.translatable("pocky_shaders.bench.status", current + 1, steps.size(),
                Component.translatable("pocky_shaders.bench.step." + step.id()), phase));
    }

    /**
     * Presets appear in Preset.values() order and only when the bundled pack has a profile for
     * them.
     */
    private static List<Step> buildSteps() throws Exception {
        List<Step> measured = new ArrayList<>();
        measured.add(new Step("off", "Shaders off (no shader pack)", Map.of(), true));
        Map<Preset, Map<String, String>> profiles = BundledPack.profiles();
        for (Preset preset : Preset.values()) {
            Map<String, String> options = profiles.get(preset);
            if (options != null) {
                measured.add(new Step("preset_" + preset.id(), "Preset " + preset.id(), options, false));
            }
        }
        measured.add(Step.of("no_shadows", "No shadows", "SHADOWS", "false"));
        measured.add(Step.of("shadow_1024", "Shadow map 1024", "shadowMapResolution", "1024"));
        measured.add(Step.of("no_colored_shadows", "No coloured shadows", "COLORED_SHADOWS", "false"));
        measured.add(Step.of("no_ssao", "No ambient occlusion", "SSAO", "false"));
        measured.add(Step.of("no_clouds", "No clouds", "CLOUDS", "0"));
        measured.add(Step.of("flat_clouds", "Flat clouds", "CLOUDS", "1"));
        measured.add(Step.of("sky_reflections", "Sky-only water reflections (no SSR)", "WATER_REFLECTIONS", "1"));
        measured.add(Step.of("no_light_shafts", "No light shafts", "LIGHT_SHAFTS", "false"));
        measured.add(Step.of("no_bloom", "No bloom", "BLOOM", "false"));
        measured.add(Step.of("no_lens_flare", "No lens flare", "LENS_FLARE", "false"));
        measured.add(Step.of("no_fxaa", "No FXAA", "FXAA", "false"));
        measured.add(Step.of("no_water_extras", "No caustics and foam",
                "WATER_CAUSTICS", "false", "WATER_FOAM", "false"));
        measured.add(Step.of("no_fog_extras", "No low haze, far haze, mist",
                "LOW_HAZE", "0.0", "FAR_HAZE", "0.0", "VALLEY_MIST", "false"));
        measured.add(Step.of("no_waving", "No waving plants and leaves",
                "WAVING_PLANTS", "false", "WAVING_LEAVES", "false"));

        // A baseline run before every second measured step and one at the very end.
        Step baseline = Step.of(BASELINE, "Current settings (baseline)");
        // For five measured steps m0..m4 this yields B m0 m1 B m2 m3 B m4 B, so every measured
        // step has a baseline run on at least one side and the list both starts and ends with one.
        List<Step> list = new ArrayList<>();
        for (int i = 0; i < measured.size(); i++) {
            if (i % STEPS_PER_BASELINE == 0) {
                list.add(baseline);
            }
            list.add(measured.get(i));
        }
        list.add(baseline);
        return list;
    }

    private static Path optionsFile() {
        return IrisAccess.ourPackOptionsFile();
    }

    /**
     * Resets the options file to the saved bytes before switching, so every step applies its
     * overrides on the same starting file; if switching fails, the error is logged and the step is
     * still timed in whatever state resulted.
     */
    private static void apply(Step step) {
        try {
            restoreOptionsFile();
            if (step.shadersOff()) {
                IrisAccess.disableShaders();
            } else {
                IrisAccess.enableOurPack(step.options());
            }
        } catch (Exception e) {
            PockyShaders.LOGGER.error("Benchmark step {} could not be applied", step.id(), e);
        }
        // Each newly applied step starts with a fresh warm-up.
        measuringPhase = false;
        phaseStart = System.nanoTime();
    }

    private static void restoreOptionsFile() throws IOException {
        Path file = optionsFile();
        if (savedOptions != null) {
            Files.write(file, savedOptions);
        } else {
            Files.deleteIfExists(file);
        }
    }

    /**
     * Any open screen counts as paused, including chat, as does an unfocused window.
     */
    private static boolean paused() {
        Minecraft mc = Minecraft.getInstance();
        return mc.isPaused() || mc.screen != null || !mc.isWindowActive();
    }

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        if (!running()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Leaving the world aborts the run and restores settings without a report.
        if (mc.level == null || mc.player == null) {
            restore();
            return;
        }
        long now = System.nanoTime();
        // Never measure while a menu or the chat covers the screen: the numbers would not be
        // about the scene, and a pause would end up inside the timing.
        if (paused()) {
            // The partial measurement is closed and its result dropped; resetting phaseStart makes
            // the warm-up start over after the pause, and in the settle phase the current window
            // restarts while settleWindows keeps its count.
            if (measuringPhase) {
                PerfMonitor.endStep();
            }
            measuringPhase = false;
            phaseStart = now;
            return;
        }
        if (settling) {
            settle(now);
            return;
        }
        // Warm-up: the PerfMonitor step opens only once the warm-up time has passed since
        // phaseStart.
        if (!measuringPhase) {
            if (now - phaseStart >= WARMUP_NANOS) {
                PerfMonitor.startStep();
                measuringPhase = true;
                phaseStart = now;
            }
            return;
        }
        if (now - phaseStart < MEASURE_NANOS) {
            return;
        }

        // The finished step's result is stored before moving on; applying the next step resets
        // phaseStart and the phase.
        rows.add(new Row(steps.get(current), PerfMonitor.endStep()));
        current++;
        if (current < steps.size()) {
            apply(steps.get(current));
            return;
        }
        // rows and settled are read before restore() clears the run state.
        List<Row> finished = rows;
        boolean wasSettled = settled;
        restore();
        report(finished, wasSettled);
    }

    /**
     * Waits for the frame time to settle before the first step is measured.
     *
     * <p>After the warm-up this keeps measuring windows of {@link #SETTLE_WINDOW_NANOS} and
     * starts the procedure once a window is within {@link #SETTLE_TOLERANCE} of the one before
     * and at least {@link #SETTLE_MIN_WINDOWS} windows have passed, or after
     * {@link #SETTLE_MAX_WINDOWS} windows in any case.</p>
     */
    private static void settle(long now) {
        // The same warm-up as a normal step precedes the first window.
        if (!measuringPhase) {
            if (now - phaseStart >= WARMUP_NANOS) {
                PerfMonitor.startStep();
                measuringPhase = true;
                phaseStart = now;
            }
            return;
        }
        if (now - phaseStart < SETTLE_WINDOW_NANOS) {
            return;
        }
        FrameStats.Result window = PerfMonitor.endStep();
        // GPU time is preferred when the timer produced it, since it is less affected by CPU-side
        // hiccups than frame time.
        double ms = Double.isNaN(window.gpuMs()) ? window.frameMs() : window.gpuMs();
        settleWindows++;
        // Stable means within 3% of the previous window: after 10.0 ms, a 10.25 ms window differs
        // by 0.25, which is within 0.3, so it is stable.
        boolean stable = !Double.isNaN(lastSettleMs)
                && Math.abs(ms - lastSettleMs) <= lastSettleMs * SETTLE_TOLERANCE;
        lastSettleMs = ms;
        // Reaching the 45-window limit also ends settling, but settled then records whether that
        // last window was stable.
        if ((stable && settleWindows >= SETTLE_MIN_WINDOWS) || settleWindows >= SETTLE_MAX_WINDOWS) {
            settled = stable;
            settling = false;
            // The closed window is not reopened, so the next tick begins the warm-up of step 0
            // again.
            measuringPhase = false;
            phaseStart = now;
            return;
        }
        // Opens the next window straight away, with no new warm-up.
        PerfMonitor.startStep();
        phaseStart = now;
    }

    private static void restore() {
        // Closes a measurement left open by stop() or by leaving the world.
        if (measuringPhase) {
            PerfMonitor.endStep();
        }
        try {
            restoreOptionsFile();
            // Switches back to our pack with the saved options and no overrides.
            IrisAccess.enableOurPack(Map.of());
        } catch (Exception e) {
            PockyShaders.LOGGER.error("Benchmark could not restore the shader settings", e);
        }
        Minecraft mc = Minecraft.getInstance();
        mc.options.enableVsync().set(savedVsync);
        mc.options.framerateLimit().set(savedFramerateLimit);
        // settled and settleWindows are left as they are; report() reads them afterwards.
        steps = null;
        rows = null;
        settling = false;
        measuringPhase = false;
    }

    /** Each measured state is compared against the baseline runs right next to it in time. */
    private static List<Compared> compare(List<Row> finished) {
        List<Compared> out = new ArrayList<>();
        for (int i = 0; i < finished.size(); i++) {
            Row row = finished.get(i);
            if (row.step().baseline()) {
                continue;
            }
            FrameStats.Result before = nearestBaseline(finished, i, -1);
            FrameStats.Result after = nearestBaseline(finished, i, 1);
            // With a baseline on only one side, that run serves as both neighbours, and its drift
            // and noise fall back to the floor.
            if (before == null) {
                before = after;
            }
            if (after == null) {
                after = before;
            }
            // If either neighbour lacks a GPU time, baseGpu is NaN and the comparison falls back
            // to frame time.
            double baseFrame = (before.frameMs() + after.frameMs()) / 2;
            double baseGpu = (before.gpuMs() + after.gpuMs()) / 2;
            // Only compare GPU time against GPU time: without that timer the state's GPU
            // column says "-" and its saving is the frame time difference instead.
            boolean gpu = !Double.isNaN(baseGpu) && !Double.isNaN(row.result().gpuMs());
            // Noise is how far the two neighbouring baselines differ: 8.2 ms and 8.5 ms give 0.3
            // ms, while a 0.04 ms gap is raised to the 0.1 ms floor.
            double drift = gpu ? Math.abs(before.gpuMs() - after.gpuMs())
                    : Math.abs(before.frameMs() - after.frameMs());
            out.add(new Compared(row,
                    baseFrame - row.result().frameMs(),
                    gpu ? baseGpu - row.result().gpuMs() : Double.NaN,
                    Math.max(MIN_NOISE_MS, drift)));
        }
        return out;
    }

    /**
     * Walks from the given row in the given direction (-1 or 1) and returns null when it passes
     * the list's end without finding a baseline.
     */
    private static FrameStats.Result nearestBaseline(List<Row> finished, int from, int direction) {
        for (int i = from + direction; i >= 0 && i < finished.size(); i += direction) {
            if (finished.get(i).step().baseline()) {
                return finished.get(i).result();
            }
        }
        return null;
    }

    private static void report(List<Row> finished, boolean wasSettled) {
        Minecraft mc = Minecraft.getInstance();
        // With any baseline lacking a GPU time, the GPU average, minimum and maximum all come out
        // NaN, so the drift checks below stay false.
        List<FrameStats.Result> baselines = finished.stream()
                .filter(r -> r.step().baseline()).map(Row::result).toList();
        double baseFrame = baselines.stream().mapToDouble(FrameStats.Result::frameMs).average().orElse(Double.NaN);
        double baseGpu = baselines.stream().mapToDouble(FrameStats.Result::gpuMs).average().orElse(Double.NaN);
        double baseLow = baselines.stream().mapToDouble(FrameStats.Result::lowMs).average().orElse(Double.NaN);
        double minGpu = baselines.stream().mapToDouble(FrameStats.Result::gpuMs).min().orElse(Double.NaN);
        double maxGpu = baselines.stream().mapToDouble(FrameStats.Result::gpuMs).max().orElse(Double.NaN);
        List<Compared> compared = compare(finished);

        // The timestamp goes both into the heading and into the file name, and the pattern uses no
        // colons so it works in file names.
        String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        // Reports go to <game directory>/<mod id>/benchmarks/bench-<time>.md.
        Path file = mc.gameDirectory.toPath().resolve(PockyShaders.MOD_ID).resolve("benchmarks")
                .resolve("bench-" + time + ".md");

        StringBuilder out = new StringBuilder();
        out.append("# Pocky Shaders benchmark ").append(time).append("\n\n");
        out.append("- GPU: ").append(GL11.glGetString(GL11.GL_RENDERER)).append('\n');
        out.append("- Window: ").append(mc.getWindow().getWidth()).append('x')
                .append(mc.getWindow().getHeight()).append('\n');
        out.append("- Render distance: ").append(mc.options.getEffectiveRenderDistance()).append(" chunks\n");
        out.append("- Mods: ").append(version(PockyShaders.MOD_ID))
                .append(", iris ").append(version("iris"))
                .append(", sodium ").append(version("sodium"))
                .append(", distanthorizons ").append(version("distanthorizons")).append('\n');
        // Place and camera lines are written only while a level and player exist.
        if (mc.level != null && mc.player != null) {
            out.append("- Place: ").append(mc.level.dimension().location()).append(' ')
                    .append(mc.player.blockPosition().toShortString()).append(", biome ")
                    .append(mc.level.getBiome(mc.player.blockPosition()).unwrapKey()
                            .map(k -> k.location().toString()).orElse("?"))
                    .append(", time ").append(mc.level.getDayTime() % 24000)
                    .append(mc.level.isThundering() ? ", thunder"
                            : (mc.level.isRaining() ? ", rain" : ", clear")).append('\n');
            out.append("- Camera: yaw ").append(Math.round(mc.player.getYRot()))
                    .append(", pitch ").append(Math.round(mc.player.getXRot())).append('\n');
        }
        out.append("- GPU timer: ").append(PerfMonitor.gpuTimerSupported() ? "yes" : "no (GPU column empty)").append('\n');
        // Total start time is settle windows plus one warm-up: 5 windows give 10 + 3 = 13 s.
        out.append("- Start: ").append(wasSettled ? "frame time settled after " : "frame time still drifting after ")
                .append(settleWindows * SETTLE_WINDOW_NANOS / 1_000_000_000L + WARMUP_NANOS / 1_000_000_000L)
                .append(" s\n");
        // FPS is derived from the average baseline frame time, so 12.5 ms prints as 80.
        out.append("- Your settings (").append(baselines.size()).append(" baseline runs): ")
                .append(fmt(1000 / baseFrame, 0)).append(" FPS, frame ").append(fmt(baseFrame, 2))
                .append(" ms, 1% low ").append(fmt(baseLow, 2)).append(" ms, GPU ").append(fmt(baseGpu, 2))
                .append(" ms (baseline runs ").append(fmt(minGpu, 2)).append("..").append(fmt(maxGpu, 2))
                .append(" ms)\n\n");
        // A spread above 0.5 ms between the fastest and slowest baseline GPU runs triggers the
        // warning here and in chat.
        if (maxGpu - minGpu > 0.5) {
            out.append("**The baseline drifted by ").append(fmt(maxGpu - minGpu, 2))
                    .append(" ms during the run: something else was loading the game. ")
                    .append("Treat small differences with care.**\n\n");
        }
        out.append("Each step: ").append(WARMUP_NANOS / 1_000_000_000L).append(" s warm-up, ")
                .append(MEASURE_NANOS / 1_000_000_000L).append(" s measured. \"Saves\" = how much faster ")
                .append("the frame is than your settings, measured right before and after the step ")
                .append("(positive = the step is cheaper). \"Noise\" = how much those two baseline runs ")
                .append("differ (at least ").append(fmt(MIN_NOISE_MS, 1))
                .append(" ms); a saving within the noise is marked ~.\n\n");
        out.append("| Step | FPS | Frame ms | 1% low ms | GPU ms | Saves frame ms | Saves GPU ms | Noise ms |\n");
        out.append("|---|---:|---:|---:|---:|---:|---:|---:|\n");
        // Each row finds its comparison by reference identity; baseline rows have none and get
        // dashes, and the ~ mark follows the GPU saving column.
        for (Row row : finished) {
            FrameStats.Result r = row.result();
            out.append("| ").append(row.step().label())
                    .append(" | ").append(fmt(r.fps(), 0))
                    .append(" | ").append(fmt(r.frameMs(), 2))
                    .append(" | ").append(fmt(r.lowMs(), 2))
                    .append(" | ").append(fmt(r.gpuMs(), 2));
            Optional<Compared> c = compared.stream().filter(x -> x.row() == row).findFirst();
            if (c.isPresent()) {
                String mark = c.get().significant() ? "" : " ~";
                out.append(" | ").append(fmt(c.get().savesFrameMs(), 2))
                        .append(" | ").append(fmt(c.get().savesGpuMs(), 2)).append(mark)
                        .append(" | ").append(fmt(c.get().noiseMs(), 2));
            } else {
                out.append(" | - | - | -");
            }
            out.append(" |\n");
        }

        // A failed write is only logged; the report still goes to the log and the chat summary is
        // still sent.
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            PockyShaders.LOGGER.error("Could not write the benchmark report", e);
        }
        PockyShaders.LOGGER.info("Benchmark report written to {}\n{}", file, out);

        // Only single-option toggles count as features, and only with a significant positive
        // saving; with savings of 1.2, 0.6, 0.4 and 0.2 ms, the first three are listed.
        List<Compared> features = new ArrayList<>(compared.stream()
                .filter(c -> !c.row().step().shadersOff() && !c.row().step().id().startsWith("preset_"))
                .filter(c -> c.significant() && c.saves() > 0).toList());
        features.sort(Comparator.comparingDouble(Compared::saves).reversed());
        StringBuilder top = new StringBuilder();
        for (int i = 0; i < Math.min(3, features.size()); i++) {
            Compared c = features.get(i);
            if (i > 0) {
                top.append(", ");
            }
            top.append(Component.translatable("pocky_shaders.bench.step." + c.row().step().id()).getString())
                    .append(" ").append(fmt(c.saves(), 1)).append(" ms");
        }
        // Chat messages need a player, but the report file and log are written either way.
        if (mc.player != null) {
            mc.player.sendSystemMessage(Component.translatable("pocky_shaders.bench.done",
                    fmt(1000 / baseFrame, 0), fmt(baseGpu, 1),
                    mc.gameDirectory.toPath().relativize(file).toString())
                    .withStyle(ChatFormatting.GREEN));
            mc.player.sendSystemMessage(features.isEmpty()
                    ? Component.translatable("pocky_shaders.bench.top_none")
                    : Component.translatable("pocky_shaders.bench.top", top.toString()));
            if (maxGpu - minGpu > 0.5) {
                mc.player.sendSystemMessage(Component.translatable("pocky_shaders.bench.drift",
                        fmt(maxGpu - minGpu, 1)).withStyle(ChatFormatting.YELLOW));
            }
        }
    }

    /**
     * Prints "-" when the mod is not loaded.
     */
    private static String version(String modId) {
        return ModList.get().getModContainerById(modId)
                .map(c -> c.getModInfo().getVersion().toString()).orElse("-");
    }

    /**
     * NaN prints as "-", and Locale.ROOT keeps a "." decimal separator whatever the user's locale.
     */
    private static String fmt(double value, int decimals) {
        return Double.isNaN(value) ? "-" : String.format(Locale.ROOT, "%." + decimals + "f", value);
    }
}
