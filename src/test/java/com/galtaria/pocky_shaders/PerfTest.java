/*
 * Starts every client through Probe rather than the game's main, so the "!options" and "!leave"
 * lines work, and waits until the pack has loaded. The tests cover the perf overlay as read
 * through "hud", the benchmark and its Markdown report, and the auto preset. Whenever a run ends,
 * is stopped or is cut short by leaving the world, the client's vsync and frame limit must return
 * to PLAYER_OPTIONS. The pack's options file must be byte for byte what it was before.
 */
package com.galtaria.pocky_shaders;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The perf overlay, the benchmark and the auto preset, on the client's real frames and GL. */
class PerfTest {
    private static final String PROBE = "com.galtaria.pocky_shaders.Probe";
    /**
     * These are the frame settings before any run; while a benchmark runs they read vsync=false
     * framerateLimit=260.
     */
    private static final String PLAYER_OPTIONS = "options vsync=true framerateLimit=120";

    @TempDir
    Path gameDir;

    private Client started() {
        return Client.start(gameDir, PROBE, Client.classPath()).enabled();
    }

    private Path optionsFile() {
        return gameDir.resolve("shaderpacks/Pocky Shaders.txt");
    }

    @Test
    void perfOverlayShowsFrameAndGpuTimes() throws Exception {
        try (Client client = started()) {
            client.send("/shaders perf").await("\\[chat\\] Perf overlay shown");
            // The pause lets the overlay gather frame and GPU times before it is read.
            Thread.sleep(1500);
            List<String> hud = client.ask("hud");
            assertTrue(hud.contains("[hud] Pocky Shaders perf: shaders on, preset Medium"), hud.toString());
            assertTrue(hud.stream().anyMatch(l -> l.matches("\\[hud] \\d+ FPS, frame [\\d.]+ ms, 1% low [\\d.]+ ms")), hud.toString());
            assertTrue(hud.stream().anyMatch(l -> l.matches("\\[hud] GPU [\\d.]+ ms \\((GPU|CPU)-bound\\)")), hud.toString());
            client.send("/shaders perf").await("\\[chat\\] Perf overlay hidden");
            // Once hidden, the overlay prints nothing within the second that ask waits.
            assertEquals(List.of(), client.ask("hud"));
        }
    }

    @Test
    void benchmarkRunsEveryStepAndWritesItsReport() throws Exception {
        try (Client client = started()) {
            client.send("/shaders bench").await("\\[chat\\] Benchmark started: 30 steps");
            // The benchmark and the auto preset share one guard, so neither can start while the
            // other runs.
            client.send("/shaders bench").await("\\[chat\\] \\(red\\) A benchmark or auto preset run is already going");
            client.send("/shaders preset auto").await("\\[chat\\] \\(red\\) A benchmark or auto preset run is already going");
            client.send("/shaders perf");
            Thread.sleep(1000);
            assertTrue(client.ask("hud").stream().anyMatch(l -> l.startsWith("[hud] Bench: waiting")));
            // Thirty steps can take long, so this wait allows up to 600 seconds.
            client.await("\\[chat\\] \\(green\\) Benchmark done: \\d+ FPS, GPU [\\d.]+ ms on your settings. Report: pocky_shaders/benchmarks/bench-", 600);
            client.await("\\[chat\\] (Biggest savings|No single option)");
            client.send("!options").await(PLAYER_OPTIONS);
        }
        Path report;
        try (Stream<Path> reports = Files.list(gameDir.resolve("pocky_shaders/benchmarks"))) {
            report = reports.filter(p -> p.getFileName().toString().matches("bench-.*\\.md")).findFirst().orElseThrow();
        }
        List<String> lines = Files.readAllLines(report);
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("- GPU: ") && l.length() > 7), lines.toString());
        // Besides the 30 step rows, two more lines start with "|", as the header and divider of a
        // Markdown table would.
        assertEquals(30 + 2, lines.stream().filter(l -> l.startsWith("|")).count(), lines.toString());
        assertTrue(lines.contains("- Mods: 1.0.0, iris 1.8.0-standin, sodium -, distanthorizons -"), lines.toString());
        // No preset was set before the run, so the file was absent, and putting it back means it
        // is absent again.
        assertFalse(Files.exists(optionsFile()), "the options file is put back as it was: absent");
    }

    @Test
    void benchmarkRefusesWhileThePackIsOffAndStopRestoresTheFrameSettings() throws Exception {
        try (Client client = started()) {
            client.send("/shaders preset high").await("Preset set to High");
            // The bytes written for High are the reference that stopping must restore exactly.
            byte[] high = Files.readAllBytes(optionsFile());
            client.send("/shaders off").await("Shaders disabled");
            client.send("/shaders bench").await("\\[chat\\] \\(red\\) Turn Pocky Shaders on first");
            client.send("/shaders on").await("Pocky Shaders enabled");
            client.send("/shaders bench").await("Benchmark started");
            client.send("!options").await("options vsync=false framerateLimit=260");
            client.send("/shaders bench stop").await("\\[chat\\] Stopped; your settings are back");
            client.send("!options").await(PLAYER_OPTIONS);
            // A second stop finds nothing running.
            client.send("/shaders bench stop").await("\\[chat\\] Nothing is running");
            assertArrayEquals(high, Files.readAllBytes(optionsFile()));
        }
    }

    @Test
    void autoPresetEndsNamingAPresetAndRestoresTheFrameSettings() throws Exception {
        try (Client client = started()) {
            client.send("/shaders preset auto").await("\\[chat\\] Auto preset: trying presets");
            client.await("\\[chat\\] Auto preset chose (Low|Medium|High|Ultra) \\(\\d+ FPS\\)", 120);
            client.send("!options").await(PLAYER_OPTIONS);
            client.send("/shaders").await("\\[chat\\] Shaders: on, preset: (Low|Medium|High|Ultra)");
        }
    }

    @Test
    void autoPresetStopPutsThePacksOptionsBack() throws Exception {
        try (Client client = started()) {
            client.send("/shaders preset high").await("Preset set to High");
            byte[] high = Files.readAllBytes(optionsFile());
            client.send("/shaders preset auto").await("Auto preset: trying presets");
            // Right after the run starts, the options file already holds Ultra's QUALITY=3, since
            // the auto preset starts from the top.
            assertTrue(Files.readString(optionsFile()).contains("QUALITY=3"), "Ultra is tried first");
            client.send("/shaders preset auto stop").await("\\[chat\\] Stopped; your settings are back");
            assertArrayEquals(high, Files.readAllBytes(optionsFile()));
            client.send("!options").await(PLAYER_OPTIONS);
        }
    }

    @Test
    void leavingTheWorldDuringARunRestoresWhatItChanged() throws Exception {
        try (Client client = started()) {
            client.send("/shaders preset high").await("Preset set to High");
            byte[] high = Files.readAllBytes(optionsFile());
            client.send("/shaders preset auto").await("Auto preset: trying presets");
            // Leaving the world cuts the run short; the test waits for the pack-loaded line again
            // before checking the restored settings.
            client.send("!leave");
            client.enabled();
            client.send("!options").await(PLAYER_OPTIONS);
            assertArrayEquals(high, Files.readAllBytes(optionsFile()));
        }
    }
}
