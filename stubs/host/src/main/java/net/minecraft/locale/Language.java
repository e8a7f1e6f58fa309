// Stand-in for Minecraft's Language: English text from every loaded mod's assets/<ns>/lang/en_us.json.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.neoforged.fml.ModList;
import net.neoforged.fml.ModFile;

public final class Language {
    private static Language instance;

    private final Map<String, String> entries = new HashMap<>();

    private Language() {}

    public static Language getInstance() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }

    private static Language load() {
        Language language = new Language();
        try {
            for (ModFile file : ModList.get().getFiles()) {
                Path assets = file.findResource("assets");
                if (!Files.isDirectory(assets)) {
                    continue;
                }
                try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(assets)) {
                    for (Path namespace : namespaces) {
                        Path lang = namespace.resolve("lang").resolve("en_us.json");
                        if (Files.isRegularFile(lang)) {
                            // Values are kept as written; the game's loader rewrites %d and %f
                            // style formats in them to %s.
                            language.entries.putAll(new Gson().<Map<String, String>>fromJson(
                                    Files.readString(lang), new TypeToken<Map<String, String>>() {}.getType()));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return language;
    }
}
