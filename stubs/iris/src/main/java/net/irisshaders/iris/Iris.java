// Stand-in for Iris's entry class: the shader pack folder, the config, the option queue and a
// reload that checks the selected pack and writes the queued options into its options file.
package net.irisshaders.iris;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import net.irisshaders.iris.config.IrisConfig;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Iris {
    private static final Logger LOGGER = LoggerFactory.getLogger("Iris");
    private static final Map<String, String> OPTION_QUEUE = new HashMap<>();
    private static IrisConfig config;
    private static Exception storedError;

    private Iris() {}

    private static Path gameDirectory() {
        return Minecraft.getInstance().gameDirectory.toPath();
    }

    public static Path getShaderpacksDirectory() {
        return gameDirectory().resolve("shaderpacks");
    }

    public static IrisConfig getIrisConfig() {
        if (config == null) {
            config = new IrisConfig(gameDirectory().resolve("config").resolve("iris.properties"));
        }
        return config;
    }

    /** Options to apply to the pack on the next reload. */
    public static Map<String, String> getShaderPackOptionQueue() {
        return OPTION_QUEUE;
    }

    public static Optional<Exception> getStoredError() {
        return Optional.ofNullable(storedError);
    }

    public static void reload() throws IOException {
        storedError = null;
        Optional<String> name = getIrisConfig().getShaderPackName();
        if (!getIrisConfig().areShadersEnabled() || name.isEmpty()) {
            LOGGER.info("Shaders are disabled");
            return;
        }
        Path pack = getShaderpacksDirectory().resolve(name.get());
        // Only folder packs count here; Iris also loads packs stored as zip files and compiles the
        // pack's shaders.
        if (!Files.isDirectory(pack.resolve("shaders"))) {
            storedError = new FileNotFoundException("Shader pack " + name.get() + " has no shaders folder at " + pack);
            LOGGER.error("Could not load shader pack: {}", storedError.getMessage());
            return;
        }
        if (!OPTION_QUEUE.isEmpty()) {
            Path file = getShaderpacksDirectory().resolve(name.get() + ".txt");
            Properties options = new Properties();
            if (Files.isRegularFile(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    options.load(in);
                }
            }
            options.putAll(OPTION_QUEUE);
            try (OutputStream out = Files.newOutputStream(file)) {
                options.store(out, null);
            }
            OPTION_QUEUE.clear();
        }
        LOGGER.info("Using shader pack: {}", name.get());
    }
}
