// Stand-in for NeoForge's ModList: the mods of every META-INF/neoforge.mods.toml on the class path.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ModList {
    private static ModList instance;

    private final List<ModFile> files = new ArrayList<>();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<String, ModFile> fileByMod = new LinkedHashMap<>();

    private ModList() {}

    /**
     * Here the first call scans the class path for mods; in NeoForge, the loader builds the list
     * and get only returns it.
     */
    public static ModList get() {
        if (instance == null) {
            try {
                instance = scan();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public ModFileInfo getModFileById(String modId) {
        ModFile file = fileByMod.get(modId);
        return file == null ? null : new ModFileInfo(file);
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public List<ModFile> getFiles() {
        return files;
    }

    public Collection<ModContainer> getMods() {
        return mods.values();
    }

    private static ModList scan() throws IOException, URISyntaxException {
        ModList list = new ModList();
        for (URL url : Collections.list(ModList.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
            URI uri = url.toURI();
            if (uri.getScheme().equals("jar")) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException ignored) {
                    // Opened for an earlier entry.
                }
            }
            Path toml = Path.of(uri);
            ModFile file = new ModFile(toml.getParent().getParent());
            list.files.add(file);
            List<Config> entries = new TomlParser().parse(Files.readString(toml)).get("mods");
            for (Config entry : entries) {
                String modId = entry.get("modId");
                // A mod id listed twice silently replaces the earlier entry here, whereas NeoForge
                // stops loading with a duplicate mod error.
                list.mods.put(modId, new ModContainer(new ModInfo(modId,
                        entry.getOrElse("version", "0"), entry.getOrElse("displayName", modId))));
                list.fileByMod.put(modId, file);
            }
        }
        return list;
    }
}
