package com.galtaria.pocky_shaders.pack;

import com.galtaria.pocky_shaders.PockyShaders;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Installs the bundled shader pack into a directory on disk.
 *
 * <p>The copy is only re-done when the pack's content has actually changed: a fingerprint
 * of the bundled files (including generated ones such as {@code block.properties}) is kept
 * next to the install. That keeps a run with an unchanged pack cheap while still
 * propagating pack updates automatically.</p>
 */
public final class PackInstaller {
    /** Directory name the pack is installed under. */
    public static final String PACK_NAME = "Pocky Shaders";

    /** Resource folder inside the mod jar that holds the pack. */
    public static final String BUNDLED_ROOT = "shaderpack";

    /** Path of the ID table inside the pack. */
    public static final String BLOCK_PROPERTIES = "shaders/block.properties";

    /** Path of the profile definitions. */
    public static final String SHADERS_PROPERTIES = "shaders/shaders.properties";

    /** Written next to the installed pack; holds the content fingerprint. */
    static final String FINGERPRINT_FILE = ".pocky_shaders";

    /** Outcome of an install pass. */
    public record Result(boolean changed, boolean firstInstall) {}

    private PackInstaller() {}

    /**
     * Installs {@code source} files into {@code target}, with {@code generated} files
     * overriding same-named bundled ones.
     *
     * <p>A changed pack replaces the old directory wholesale, so files that an update
     * removed do not linger.</p>
     *
     * @param source directory holding the bundled pack
     * @param target the installed pack directory
     * @param generated file contents to substitute for bundled ones, keyed by pack-relative
     *        path with {@code /} separators (e.g. {@code "shaders/block.properties"})
     */
    public static Result install(Path source, Path target, Map<String, String> generated)
            throws IOException {
        // Sorted order keeps the fingerprint the same however the file system lists directories.
        List<String> files = listFiles(source);
        String fingerprint = fingerprint(source, files, generated);

        // The marker lives inside target, so deleting target removes it. It is written last, so an
        // interrupted install leaves no matching marker and the next run redoes the install.
        Path marker = target.resolve(FINGERPRINT_FILE);
        boolean exists = Files.isDirectory(target);
        // strip drops the newline written with the fingerprint.
        if (exists && Files.isRegularFile(marker)
                && Files.readString(marker).strip().equals(fingerprint)) {
            return new Result(false, false);
        }

        // Any existing directory without a matching marker is deleted entirely, including files
        // that were never part of the pack.
        if (exists) {
            deleteRecursively(target);
        }
        // Only bundled paths are written, so a generated key with no bundled file of that name is
        // ignored here and in the fingerprint.
        for (String file : files) {
            Path to = resolve(target, file);
            Files.createDirectories(to.getParent());
            String override = generated.get(file);
            if (override != null) {
                Files.writeString(to, override, StandardCharsets.UTF_8);
            } else {
                // No REPLACE_EXISTING is needed, because target was just deleted or never existed.
                Files.copy(resolve(source, file), to);
            }
        }
        Files.writeString(marker, fingerprint + "\n", StandardCharsets.UTF_8);

        PockyShaders.LOGGER.info("Installed shader pack \"{}\" ({} files)", target.getFileName(), files.size());
        // A directory that existed without a matching marker counts as an update, not a first
        // install.
        return new Result(true, !exists);
    }

    /** Reads one pack file as UTF-8. */
    public static String read(Path root, String relative) throws IOException {
        return Files.readString(resolve(root, relative), StandardCharsets.UTF_8);
    }

    /** Every file under {@code root}, as {@code /}-separated paths relative to it. */
    static List<String> listFiles(Path root) throws IOException {
        List<String> files = new ArrayList<>();
        // The walk is closed by try-with-resources; an open walk holds directory handles.
        try (Stream<Path> walk = Files.walk(root)) {
            walk.filter(Files::isRegularFile).forEach(p -> {
                List<String> parts = new ArrayList<>();
                for (Path part : root.relativize(p)) {
                    // Drop any '/' a path element carries so each name is a plain segment.
                    parts.add(part.toString().replace("/", ""));
                }
                files.add(String.join("/", parts));
            });
        }
        files.sort(Comparator.naturalOrder());
        return files;
    }

    private static Path resolve(Path root, String relative) {
        Path p = root;
        // Resolving segment by segment keeps "/" keys independent of the root file system's
        // separator, for example the jar's file system versus the default one.
        for (String part : relative.split("/")) {
            p = p.resolve(part);
        }
        return p;
    }

    /** Stable hash over every file the pack would contain, generated overrides included. */
    private static String fingerprint(Path source, List<String> files, Map<String, String> generated)
            throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String file : files) {
                // The path is hashed as well as the content, so a renamed file with unchanged
                // bytes still changes the fingerprint.
                digest.update(file.getBytes(StandardCharsets.UTF_8));
                String override = generated.get(file);
                digest.update(override != null
                        ? override.getBytes(StandardCharsets.UTF_8)
                        : Files.readAllBytes(resolve(source, file)));
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-256 is always available
        }
    }

    private static void deleteRecursively(Path dir) throws IOException {
        try (Stream<Path> walk = Files.walk(dir)) {
            // Deepest paths first, so each directory is already empty when it is deleted.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.delete(p);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        } catch (UncheckedIOException e) {
            // Unwraps the exception so callers see the original IOException the signature
            // declares.
            throw e.getCause();
        }
    }
}
