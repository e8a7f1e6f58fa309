// Stand-in for NeoForge's mod file: the root (a folder or a jar) that holds a neoforge.mods.toml.
package net.neoforged.fml;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public final class ModFile {
    private final Path root;
    private List<Class<?>> classes;

    ModFile(Path root) {
        this.root = root;
    }

    public Path findResource(String path) {
        return root.resolve(path);
    }

    /** Every class in the file, loaded without initializing it. */
    public List<Class<?>> getClasses() throws IOException, ClassNotFoundException {
        if (classes == null) {
            List<String> names;
            try (Stream<Path> walk = Files.walk(root)) {
                names = walk.map(p -> root.relativize(p).toString())
                        .filter(p -> p.endsWith(".class") && !p.startsWith("META-INF") && !p.endsWith("module-info.class"))
                        .map(p -> p.substring(0, p.length() - ".class".length()).replace('/', '.'))
                        .sorted().toList();
            }
            classes = new ArrayList<>();
            for (String name : names) {
                classes.add(Class.forName(name, false, ModFile.class.getClassLoader()));
            }
        }
        return classes;
    }
}
