package com.galtaria.pocky_shaders.client.perf;

import com.galtaria.pocky_shaders.PockyShaders;
import com.galtaria.pocky_shaders.client.ShaderControl;
import com.galtaria.pocky_shaders.client.iris.IrisAccess;
import com.galtaria.pocky_shaders.pack.BundledPack;
import com.galtaria.pocky_shaders.pack.Preset;
import com.galtaria.pocky_shaders.pack.PresetChooser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Picks the highest quality preset that holds the target frame time on this machine.
 *
 * <p>It applies each preset in turn, lets the pack settle, measures, and keeps stepping down until
 * one fits or there is no lower preset left.
 *
 * <p>The player's pack options are read before the first preset is applied and written back if the
 * test is stopped or interrupted. The player's vsync and frame rate limit are restored whenever the
 * test ends.
 */
@EventBusSubscriber(modid = PockyShaders.MOD_ID, value = Dist.CLIENT)
public final class AutoPreset {
    /** How long to let the first preset settle before measuring. */
    private static final long FIRST_WARMUP_NANOS = 6_000_000_000L;

    /**
     * Every later preset warms up for 3 s and is then measured for 3 s. Stepping down twice
     * therefore takes at least (6+3)+(3+3)+(3+3) = 21 s of unpaused play.
     */
    private static final long WARMUP_NANOS = 3_000_000_000L;
    private static final long MEASURE_NANOS = 3_000_000_000L;

    /**
     * The frame rate limit to use while measuring, so the cap does not hide what the machine can do.
     */
    private static final int UNLIMITED_FPS = 260;

    /** The preset currently under test, or null when no test is running. */
    private static Preset trying;

    /** Whether the first preset of the test has yet to be measured. */
    private static boolean first;

    /**
     * This is true only while a PerfMonitor step is open. Every path that clears it calls endStep
     * first, so no step is left open.
     */
    private static boolean measuringPhase;
    /**
     * This is reset on every paused tick, so a pause restarts the whole warmup, not just the
     * remaining time.
     */
    private static long phaseStart;

    /** The option file contents the pack had before we touched them, so stopping can put them back. */
    private static byte[] savedOptions;

    /** The player's own settings, restored when the test finishes. */
    private static boolean savedVsync;

    private static int savedFramerateLimit;

    private AutoPreset() {}

    static boolean running() {
        return trying != null;
    }

    /** Starts the test. Returns a message saying it started, or why it did not. */
    public static Component start() {
        // Refuses while either test is running, so the saved settings below are never overwritten
        // mid-test.
        if (running() || Benchmark.running()) {
            return Component.translatable("pocky_shaders.bench.running").withStyle(ChatFormatting.RED);
        }
        if (!ShaderControl.active()) {
            return Component.translatable("pocky_shaders.bench.need_pack").withStyle(ChatFormatting.RED);
        }
        try {
            Path file = IrisAccess.ourPackOptionsFile();
            // Null records that no file existed, so abort deletes the file instead of writing one.
            savedOptions = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        } catch (Exception e) {
            PockyShaders.LOGGER.error("Auto preset could not start", e);
            return Component.translatable("pocky_shaders.message.failed", String.valueOf(e.getMessage()))
                    .withStyle(ChatFormatting.RED);
        }

        Minecraft mc = Minecraft.getInstance();
        // The player's values are read before being overridden; restoreFrameRate writes them back.
        savedVsync = mc.options.enableVsync().get();
        savedFramerateLimit = mc.options.framerateLimit().get();
        // So the machine is allowed to reach its real frame time (see UNLIMITED_FPS).
        mc.options.enableVsync().set(false);
        mc.options.framerateLimit().set(UNLIMITED_FPS);

        // This is set before apply so the first preset gets the longer warmup.
        first = true;
        apply(PresetChooser.first());
        return Component.translatable("pocky_shaders.auto.started");
    }

    /** A status line for the HUD, or empty when no test is running. */
    static Optional<Component> statusLine() {
        if (!running()) {
            return Optional.empty();
        }
        return Optional.of(Component.translatable(
                "pocky_shaders.auto.status",
                Component.translatable(trying.translationKey()),
                Component.translatable(paused()
                        ? "pocky_shaders.bench.paused"
                        : (measuringPhase
                                ? "pocky_shaders.bench.measuring" : "pocky_shaders.bench.warmup"))));
    }

    private static void apply(Preset preset) {
        trying = preset;
        try {
            Map<String, String> profile = BundledPack.profiles().get(preset);
            // A preset without a profile is applied with no queued options.
            IrisAccess.enableOurPack(profile == null ? Map.of() : profile);
        } catch (Exception e) {
            // A failure is only logged. The test goes on and measures whatever Iris has loaded.
            PockyShaders.LOGGER.error("Auto preset could not apply {}", preset.id(), e);
        }
        // Each applied preset starts over in warmup, so it is measured only after settling.
        measuringPhase = false;
        phaseStart = System.nanoTime();
    }

    private static boolean paused() {
        Minecraft mc = Minecraft.getInstance();
        // An open screen or an unfocused window counts as paused, as does the game itself being
        // paused.
        return mc.isPaused() || mc.screen != null || !mc.isWindowActive();
    }

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        if (!running()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Leaving the world aborts the test and restores the pack and frame rate.
        if (mc.level == null || mc.player == null) {
            abort();
            return;
        }

        long now = System.nanoTime();
        // A stall tells us nothing about the machine: drop the sample and wait it out.
        if (paused()) {
            // A measurement in progress is closed and its result discarded.
            if (measuringPhase) {
                PerfMonitor.endStep();
            }
            measuringPhase = false;
            phaseStart = now;
            return;
        }

        if (!measuringPhase) {
            // The first preset waits 6 s and every later one 3 s, measured from phaseStart.
            if (now - phaseStart >= (first ? FIRST_WARMUP_NANOS : WARMUP_NANOS)) {
                PerfMonitor.startStep();
                measuringPhase = true;
                phaseStart = now;
            }
            return;
        }
        if (now - phaseStart < MEASURE_NANOS) {
            return;
        }

        FrameStats.Result result = PerfMonitor.endStep();
        // This is cleared only after a complete measurement, so a pause during the first warmup
        // still gets the full 6 s.
        first = false;
        // GPU time may be unavailable: fall back to frame time there.
        boolean gpuTime = !Double.isNaN(result.gpuMs());
        double ms = gpuTime ? result.gpuMs() : result.frameMs();
        PockyShaders.LOGGER.info("Auto preset: {} measured {} ms ({})",
                trying.id(), String.format(Locale.ROOT, "%.2f", ms), gpuTime ? "GPU" : "frame");

        Preset lower = PresetChooser.below(trying);
        // The lowest preset is kept even when it misses the target, because there is nothing left
        // to try.
        if (PresetChooser.fits(ms, gpuTime) || lower == null) {
            finish(trying, result);
        } else {
            apply(lower);
        }
    }

    private static void finish(Preset chosen, FrameStats.Result result) {
        // The chosen preset's options stay in place. Only the frame rate settings are restored.
        trying = null;
        measuringPhase = false;
        // The hardware is tested, the player may now have their frame rate back.
        restoreFrameRate();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(Component.translatable(
                    "pocky_shaders.auto.done",
                    Component.translatable(chosen.translationKey()),
                    String.format(Locale.ROOT, "%.0f", result.fps())), false);
        }
    }

    /** Stops the test and restores what it touched. Returns a message for the chat. */
    public static Component stop() {
        if (!running()) {
            return Component.translatable("pocky_shaders.bench.not_running");
        }
        abort();
        return Component.translatable("pocky_shaders.bench.stopped");
    }

    private static void abort() {
        // Closes an open step so PerfMonitor is not left mid-measurement.
        if (measuringPhase) {
            PerfMonitor.endStep();
        }
        trying = null;
        measuringPhase = false;
        // Put the pack back the way it was found, so a test does not leave it on a preset the player
        // never chose.
        try {
            Path file = IrisAccess.ourPackOptionsFile();
            if (savedOptions != null) {
                Files.write(file, savedOptions);
            } else {
                Files.deleteIfExists(file);
            }
            // Reloads with no queued options, so the pack loads with the restored option file.
            IrisAccess.enableOurPack(Map.of());
        } catch (Exception e) {
            PockyShaders.LOGGER.error("Auto preset could not restore the shader settings", e);
        }
        // This sits outside the try, so the frame rate is restored even when restoring the pack
        // fails.
        restoreFrameRate();
    }

    private static void restoreFrameRate() {
        Minecraft mc = Minecraft.getInstance();
        mc.options.enableVsync().set(savedVsync);
        mc.options.framerateLimit().set(savedFramerateLimit);
    }
}
