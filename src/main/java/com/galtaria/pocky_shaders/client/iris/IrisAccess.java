package com.galtaria.pocky_shaders.client.iris;

import com.galtaria.pocky_shaders.pack.PackInstaller;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.config.IrisConfig;

/**
 * Thin wrapper around the Iris API, so the rest of the mod touches Iris only through this class.
 */
public final class IrisAccess {
    private IrisAccess() {}

    public static Path shaderpacksDirectory() {
        return Iris.getShaderpacksDirectory();
    }

    public static boolean shadersEnabled() {
        return Iris.getIrisConfig().areShadersEnabled();
    }

    public static Optional<String> selectedPack() {
        return Iris.getIrisConfig().getShaderPackName();
    }

    /** True when the pack we installed is the one the player is currently using. */
    public static boolean ourPackSelected() {
        // An empty Optional (no pack selected) counts as not ours, and the name must match
        // exactly.
        return selectedPack().map(PackInstaller.PACK_NAME::equals).orElse(false);
    }

    /**
     * Selects our pack and enables shaders, applying the given settings on the next load.
     * Saves the config to disk before reloading so the change survives the game restarting.
     */
    public static void enableOurPack(Map<String, String> options) throws IOException {
        IrisConfig config = Iris.getIrisConfig();
        config.setShaderPackName(PackInstaller.PACK_NAME);
        config.setShadersEnabled(true);
        config.save();

        // The queue is filled after the config is saved and just before the reload that reads it.
        // An empty map queues nothing.
        Iris.getShaderPackOptionQueue().putAll(options);
        Iris.reload();
    }

    /** Turns Iris shaders off, leaving our selection in place for next time. */
    public static void disableShaders() throws IOException {
        IrisConfig config = Iris.getIrisConfig();
        // Only the enabled flag changes, so the pack name set by enableOurPack stays selected.
        config.setShadersEnabled(false);
        config.save();
        Iris.reload();
    }

    public static void reload() throws IOException {
        Iris.reload();
    }

    public static Optional<Exception> loadError() {
        return Iris.getStoredError();
    }

    /** Where Iris keeps the user's option values for our pack. */
    public static Path ourPackOptionsFile() {
        // The file name is the pack name set in enableOurPack plus ".txt".
        return shaderpacksDirectory().resolve(PackInstaller.PACK_NAME + ".txt");
    }

    /** Reads the option values the user has set on our pack; empty when the file does not exist. */
    public static Map<String, String> ourPackOptions() throws IOException {
        Path file = ourPackOptionsFile();
        Map<String, String> result = new HashMap<>();
        // A missing file, or a directory at that path, gives an empty map rather than an error.
        if (Files.isRegularFile(file)) {
            Properties properties = new Properties();
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            }
            // Only string keys and values are kept. When a key appears twice in the file, the
            // later value wins.
            properties.stringPropertyNames()
                    .forEach(name -> result.put(name, properties.getProperty(name)));
        }
        return result;
    }
}
