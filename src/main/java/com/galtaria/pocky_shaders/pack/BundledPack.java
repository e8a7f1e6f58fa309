package com.galtaria.pocky_shaders.pack;

import com.galtaria.pocky_shaders.PockyShaders;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.ModList;

/**
 * The one place the bundled pack is located.
 *
 * <p>The pack's presets, its block table and its install source are all read from here,
 * so they cannot disagree about where the pack is.</p>
 */
public final class BundledPack {
    private BundledPack() {}

    /**
     * Root of the bundled pack inside the mod's jar.
     */
    public static Path root() throws IOException {
        // Resolved again on every call, and nothing is cached.
        Path root = ModList.get().getModFileById(PockyShaders.MOD_ID).getFile()
                .findResource(PackInstaller.BUNDLED_ROOT);
        // Fails here with the path in the message, rather than later inside a read or a walk.
        if (!Files.isDirectory(root)) {
            throw new IOException("Bundled shader pack not found at " + root);
        }
        return root;
    }

    /** Every performance preset the pack ships, parsed from its {@code shaders.properties}. */
    public static Map<Preset, Map<String, String>> profiles() throws IOException {
        // Re-read and re-parsed on every call.
        return PackProfiles.parse(PackInstaller.read(root(), PackInstaller.SHADERS_PROPERTIES));
    }

    /**
     * {@code block.properties} with the given detections folded in.
     *
     * <p>Derived from the pack's own file on every call rather than cached.</p>
     */
    public static String blockProperties(Map<Integer, List<String>> additions) throws IOException {
        return BlockIdTable.merge(
                PackInstaller.read(root(), PackInstaller.BLOCK_PROPERTIES), additions);
    }
}
