/*
 * Starts the client in its own process, either without the class path entries that contain
 * "stubs/iris/" or with the full class path, and checks what the mod does from its output lines
 * and the game folder. Without Iris, the log warns and commands and keys answer in red. The config
 * file is written with its comments, and its values appear on the config screen. A value edited in
 * the file before a start is read back. Each test gets a fresh temporary game folder, so nothing
 * carries over between tests.
 */
package com.galtaria.pocky_shaders;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client start: the mod loads, with its config and config screen; without Iris everything says so. */
class ClientStartTest {
    /**
     * The "(red)" marker is escaped for the regex; the tests put "[chat] " or "[action bar] " in
     * front, so one pattern covers both outputs.
     */
    private static final String NO_IRIS = "\\(red\\) Iris is not installed";

    @TempDir
    Path gameDir;

    private Client withoutIris() {
        // Removing every class path entry that contains "stubs/iris/" is what takes Iris away; the
        // main class is the same one Client.start(gameDir) uses.
        return Client.start(gameDir, "net.minecraft.client.main.Main", Client.classPath("stubs/iris/"));
    }

    @Test
    void withoutIrisCommandsAndKeysAnswerInRed() throws Exception {
        try (Client client = withoutIris()) {
            client.await("WARN .*Iris is not installed: the Pocky Shaders pack is not available");
            client.send("/shaders").await("\\[chat\\] " + NO_IRIS);
            client.send("/shaders on").await("\\[chat\\] " + NO_IRIS);
            client.send("/shaders preset high").await("\\[chat\\] " + NO_IRIS);
            client.send("press F6").await("\\[action bar\\] " + NO_IRIS);
        }
        // Nothing is installed without Iris, so not even the shaderpacks folder may exist.
        assertFalse(Files.exists(gameDir.resolve("shaderpacks")));
    }

    @Test
    void configFileIsWrittenWithCommentsAndShownOnTheConfigScreen() throws Exception {
        try (Client client = withoutIris()) {
            client.send("config pocky_shaders");
            client.await("\\[screen\\] Install the bundled pack \\(installPack\\): true");
            client.await("\\[screen\\] Enable on first install \\(enableOnFirstInstall\\): true");
            client.await("\\[screen\\] Add modded blocks \\(addModdedBlocks\\): true");
        }
        // The file is read after the try block, once close has waited for the client to quit.
        String toml = Files.readString(gameDir.resolve("config/pocky_shaders-client.toml"));
        assertTrue(toml.contains("# Install and update the bundled shader pack"), toml);
        assertTrue(toml.contains("installPack = true"), toml);
        assertTrue(toml.contains("enableOnFirstInstall = true"), toml);
        assertTrue(toml.contains("addModdedBlocks = true"), toml);
    }

    @Test
    void editedConfigValueIsHonouredOnTheNextStart() throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        // The file holds only one key before the start.
        Files.writeString(gameDir.resolve("config/pocky_shaders-client.toml"), "installPack = false\n");
        try (Client client = Client.start(gameDir)) {
            client.send("config pocky_shaders").await("\\(installPack\\): false");
        }
        assertFalse(Files.exists(gameDir.resolve("shaderpacks/Pocky Shaders")));
        // The keys missing from the edited file are expected back with their defaults after the
        // client has run.
        assertTrue(Files.readString(gameDir.resolve("config/pocky_shaders-client.toml")).contains("addModdedBlocks = true"));
    }
}
