/*
 * Measures frame pacing and GPU time and draws a small text overlay. Measuring runs while the
 * overlay is on or while Benchmark or AutoPreset runs. At each frame start the wall time since the
 * previous start goes into the live stats, and into a separate step buffer between startStep and
 * endStep. GPU time from the paired begin/end calls reaches the same buffers. The overlay is built
 * from the live result over the last 240 frames and rebuilt at most every half second.
 */
package com.galtaria.pocky_shaders.client.perf;

import com.galtaria.pocky_shaders.PockyShaders;
import com.galtaria.pocky_shaders.client.ShaderControl;
import com.galtaria.pocky_shaders.pack.Preset;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** Measures frame pacing and GPU time, and draws the perf overlay. */
@EventBusSubscriber(modid = PockyShaders.MOD_ID, value = Dist.CLIENT)
public final class PerfMonitor {
    /**
     * Window handed to LIVE.result for the overlay; 240 frames at 60 fps is about 4 s.
     */
    private static final int OVERLAY_WINDOW = 240; // ~4 s at 60 fps

    private static final GpuTimer GPU = new GpuTimer();
    private static final FrameStats LIVE = new FrameStats();
    /**
     * Fed only while recordingStep is true and cleared by startStep, so each step's distribution
     * holds only its own frames.
     */
    private static final FrameStats STEP = new FrameStats();

    /**
     * Zero means no previous frame stamp, so the next frame start only records the time and adds
     * no sample.
     */
    private static long lastFrame;
    private static boolean overlay;
    private static boolean recordingStep;

    /** Overlay lines, rebuilt from the 240-frame window and throttled to be readable. */
    private static FrameStats.Result shown;
    /**
     * Cached with shown, so the on/off and preset text also refreshes only at the throttle rate.
     */
    private static Component header;
    private static long shownAt;

    private PerfMonitor() {}

    /** Flips the perf overlay and returns its new state. */
    public static boolean toggleOverlay() {
        overlay = !overlay;
        return overlay;
    }

    /** Whether frame timings should be gathered at all this frame. */
    static boolean measuring() {
        return overlay || Benchmark.running() || AutoPreset.running();
    }

    /** Starts a dedicated sample buffer for one auto-tuner step. */
    static void startStep() {
        STEP.clear();
        recordingStep = true;
    }

    /** Ends the step and returns its distribution. */
    static FrameStats.Result endStep() {
        recordingStep = false;
        // Recording stops before the result is taken, so frames after this call never enter the
        // step's samples.
        return STEP.result(0);
    }

    static boolean gpuTimerSupported() {
        return GPU.supported();
    }

    @SubscribeEvent
    static void onFrameStart(RenderFrameEvent.Pre event) {
        if (!measuring()) {
            // Clearing the stamp keeps the idle gap from being recorded as one long frame when
            // measuring resumes.
            lastFrame = 0L;
            return;
        }
        long now = System.nanoTime();
        if (lastFrame != 0L) {
            long frame = now - lastFrame; // vsync-paced: includes idle-wait
            LIVE.addFrame(frame);
            if (recordingStep) STEP.addFrame(frame);
        }
        lastFrame = now;
        // Paired with GPU.end in onFrameEnd, whose callback passes the measured nanoseconds to
        // LIVE and, during a step, STEP.
        GPU.begin();
    }

    @SubscribeEvent
    static void onFrameEnd(RenderFrameEvent.Post event) {
        if (!measuring()) return;
        GPU.end(nanos -> {
            LIVE.addGpu(nanos);
            if (recordingStep) STEP.addGpu(nanos);
        });
    }

    @SubscribeEvent
    static void onGui(RenderGuiEvent.Post event) {
        if (!measuring()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.getDebugOverlay().showDebugScreen()) return; // F3 vanilla owns the screen then
        long now = System.nanoTime();
        // Refresh at most 2x/s so the numbers read like a meter, not noise.
        if (shown == null || now - shownAt > 500_000_000L) {
            // After the first pass shown is never null again, so the frames() check below is
            // always reached with a value.
            shown = LIVE.result(OVERLAY_WINDOW);
            header = Component.translatable("pocky_shaders.perf.header",
                    Component.translatable(ShaderControl.active() ? "pocky_shaders.status.on" : "pocky_shaders.status.off"),
                    Component.translatable(ShaderControl.currentPreset()
                            .map(Preset::translationKey).orElse("pocky_shaders.preset.custom")));
            shownAt = now;
        }
        List<Component> lines = new ArrayList<>();
        lines.add(header);
        // With no frames yet, only the header and any Benchmark or AutoPreset status lines are
        // drawn.
        if (shown.frames() > 0) {
            lines.add(Component.translatable("pocky_shaders.perf.frame",
                    fmt(shown.fps(), 0), fmt(shown.frameMs(), 2), fmt(shown.lowMs(), 2)));
            // A NaN GPU time means no GPU sample is in the result, and then the bound line is left
            // out.
            if (!Double.isNaN(shown.gpuMs())) {
                lines.add(Component.translatable(
                        shown.gpuBound() ? "pocky_shaders.perf.gpu_bound" : "pocky_shaders.perf.cpu_bound",
                        fmt(shown.gpuMs(), 2)));
            }
        }
        Benchmark.statusLine().ifPresent(lines::add);
        AutoPreset.statusLine().ifPresent(lines::add);

        draw(event.getGuiGraphics(), mc.font, lines);
    }

    private static String fmt(double value, int decimals) {
        // Locale.ROOT keeps a '.' separator in every locale, e.g. fmt(16.6667, 2) gives "16.67".
        return String.format(Locale.ROOT, "%." + decimals + "f", value);
    }

    private static void draw(GuiGraphics graphics, Font font, List<Component> lines) {
        int width = 0;
        for (Component line : lines) width = Math.max(width, font.width(line));
        int x = 4;
        int y = 4;
        // Backdrop reaches 2 px past the text on the left, top and right, at 10 px per line; three
        // lines span y 2 to 34. Alpha 0x90 makes it translucent black.
        graphics.fill(x - 2, y - 2, x + width + 2, y + lines.size() * 10, 0x90000000);
        for (Component line : lines) {
            graphics.drawString(font, line, x, y, 0xFFFFFF, false);
            y += 10;
        }
    }
}
