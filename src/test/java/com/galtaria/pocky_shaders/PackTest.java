/*
 * Each test starts the client with the full class path, so Iris and OtherMod's leaves block are
 * present, in a fresh temporary game folder that write may prepare first. Client drives the
 * commands and keys, and the checks read the chat lines and the files that follow:
 * config/iris.properties, the installed pack folder and the pack's options file "shaderpacks/Pocky
 * Shaders.txt". Tests that start the client twice in the same folder check what a second start
 * keeps from or changes after the first.
 */
package com.galtaria.pocky_shaders;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With Iris: the pack installed and switched on at the start, and the commands and keys driving it. */
class PackTest {
    @TempDir
    Path gameDir;

    /**
     * Parent folders are created so that a config file can be prepared before the client has made
     * config/ itself.
     */
    private void write(String file, String text) throws IOException {
        Files.createDirectories(gameDir.resolve(file).getParent());
        Files.writeString(gameDir.resolve(file), text);
    }

    private String read(String file) throws IOException {
        return Files.readString(gameDir.resolve(file));
    }

    @Test
    void firstStartInstallsAndEnablesThePackAndASecondFindsItUpToDate() throws Exception {
        try (Client client = Client.start(gameDir)) {
            // The single modded entry is OtherMod's maple leaves; a first start reports "updated",
            // while the second start below reports "up to date" for an unchanged pack.
            client.await("Shader pack ready \\(1 modded block entries, updated\\)");
            client.enabled();
            assertTrue(read("config/iris.properties").contains("enableShaders=true"));
            assertTrue(read("config/iris.properties").contains("shaderPack=Pocky Shaders"));
            // Switching off here is what the second start must keep.
            client.send("/shaders off").await("Shaders disabled");
        }
        // The leading space and the newline make the match a whole entry in block.properties.
        assertTrue(read("shaderpacks/Pocky Shaders/shaders/block.properties").contains(" othermod:maple_leaves\n"));
        try (Client client = Client.start(gameDir)) {
            client.await("Shader pack ready \\(1 modded block entries, up to date\\)");
            Thread.sleep(500);
            // The pack was installed and enabled before, yet after the restart the status must
            // still say off.
            client.send("/shaders").await("\\[chat\\] Shaders: off");
        }
    }

    @Test
    void statusNamesThePresetThatPresetCommandsApply() throws Exception {
        try (Client client = Client.start(gameDir).enabled()) {
            // Medium is the preset on a first start.
            client.send("/shaders").await("\\[chat\\] Shaders: on, preset: Medium, pack: Pocky Shaders");
            client.send("/shaders preset high").await("\\[chat\\] Preset set to High");
            // High shows up as QUALITY=2 in the pack's options file; PerfTest expects QUALITY=3
            // for Ultra.
            assertTrue(read("shaderpacks/Pocky Shaders.txt").contains("QUALITY=2"));
            client.send("/shaders status").await("\\[chat\\] Shaders: on, preset: High, pack: Pocky Shaders");
        }
    }

    @Test
    void onOffAndToggleCommandsSwitchThePack() throws Exception {
        try (Client client = Client.start(gameDir).enabled()) {
            client.send("/shaders toggle").await("\\[chat\\] Shaders disabled");
            // Toggling from on also writes the state into Iris's own config.
            assertTrue(read("config/iris.properties").contains("enableShaders=false"));
            client.send("/shaders on").await("\\[chat\\] Pocky Shaders enabled");
            client.send("/shaders off").await("\\[chat\\] Shaders disabled");
            // Switching on and off leaves the preset at Medium.
            client.send("/shaders status").await("\\[chat\\] Shaders: off, preset: Medium, pack: Pocky Shaders");
        }
    }

    @Test
    void keysToggleThePackAndCycleThePresets() throws Exception {
        try (Client client = Client.start(gameDir).enabled()) {
            // Starting from High lets the cycle key show both a step up and the wrap: High goes to
            // Ultra, then Ultra goes to Low.
            client.send("/shaders preset high").await("Preset set to High");
            // Answers to keys go to the action bar, not the chat.
            client.send("press F6").await("\\[action bar\\] Shaders disabled");
            client.send("press F6").await("\\[action bar\\] Pocky Shaders enabled");
            client.send("press key.pocky_shaders.cycle_preset").await("\\[action bar\\] Preset set to Ultra");
            client.send("press key.pocky_shaders.cycle_preset").await("\\[action bar\\] Preset set to Low");
        }
    }

    @Test
    void changedPackIsReplacedAndReloadedWhileActive() throws Exception {
        try (Client client = Client.start(gameDir).enabled()) {
            // The config is changed while the client runs; the second start reads it, drops the
            // modded entries and so reports 0 entries and "updated".
            write("config/pocky_shaders-client.toml", "addModdedBlocks = false\n");
        }
        try (Client client = Client.start(gameDir)) {
            client.await("Shader pack ready \\(0 modded block entries, updated\\)");
            // The pack that was enabled by the first start is loaded again after being replaced.
            client.enabled();
        }
        assertFalse(read("shaderpacks/Pocky Shaders/shaders/block.properties").contains("othermod"));
    }

    @Test
    void enableOnFirstInstallOffOnlyInstalls() throws Exception {
        // With this setting off, the pack is installed but Iris's config is never written, so the
        // status names no pack ("-").
        write("config/pocky_shaders-client.toml", "enableOnFirstInstall = false\n");
        try (Client client = Client.start(gameDir)) {
            client.await("Shader pack ready");
            client.send("/shaders").await("\\[chat\\] Shaders: off, preset: Medium, pack: -");
        }
        assertTrue(Files.isDirectory(gameDir.resolve("shaderpacks/Pocky Shaders/shaders")));
        assertFalse(Files.exists(gameDir.resolve("config/iris.properties")));
    }

    @Test
    void anotherActivePackIsNotSwitchedAway() throws Exception {
        // Another pack is already chosen and enabled before the first start.
        write("config/iris.properties", "shaderPack=Other\nenableShaders=true\n");
        try (Client client = Client.start(gameDir)) {
            client.await("Shader pack ready");
            Thread.sleep(500);
            // The status reports off with the other pack, and the file still names it after the
            // run.
            client.send("/shaders").await("\\[chat\\] Shaders: off, preset: Medium, pack: Other");
        }
        assertTrue(read("config/iris.properties").contains("shaderPack=Other"));
    }

    @Test
    void missingPackFolderIsReportedAsALoadError() throws Exception {
        // With installation off there is no pack folder, so switching on must surface Iris's load
        // error.
        write("config/pocky_shaders-client.toml", "installPack = false\n");
        try (Client client = Client.start(gameDir)) {
            client.send("/shaders on").await("\\[chat\\] \\(red\\) Iris could not load the pack: .*has no shaders folder");
        }
    }

    @Test
    void presetMissingFromTheProfilesIsRefused(@TempDir Path mod) throws Exception {
        // The test builds a copy of the mod whose bundled pack lacks the Ultra profile. It copies
        // the mod's compiled classes folder into a temporary folder, comments out each occurrence
        // of "profile.ULTRA" there, and puts the copy in place of the original class path entry.
        List<String> classPath = Client.classPath();
        Path classes = Path.of(classPath.stream().filter(e -> e.endsWith("mod/target/classes")).findFirst().orElseThrow());
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.toList()) {
                // The relative path is resolved as a string so that it lands inside the other
                // folder.
                Path copy = mod.resolve(classes.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy);
                }
            }
        }
        Path properties = mod.resolve("shaderpack/shaders/shaders.properties");
        Files.writeString(properties, Files.readString(properties).replace("profile.ULTRA", "#profile.ULTRA"));
        try (Client client = Client.start(gameDir, "net.minecraft.client.main.Main",
                classPath.stream().map(e -> e.equals(classes.toString()) ? mod.toString() : e).toList())) {
            client.enabled();
            client.send("/shaders preset ultra").await("\\[chat\\] \\(red\\) The pack has no profile for the preset ultra");
        }
    }
}
