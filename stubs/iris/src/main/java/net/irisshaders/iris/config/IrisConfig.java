// Stand-in for Iris's config: whether shaders are on and which pack, kept in config/iris.properties.
package net.irisshaders.iris.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

public final class IrisConfig {
    private final Path file;
    private String shaderPackName;
    private boolean enableShaders;

    /**
     * Loads in the constructor, where Iris needs a separate load call; no file or enableShaders
     * key leaves shaders off.
     */
    public IrisConfig(Path file) {
        this.file = file;
        if (Files.isRegularFile(file)) {
            Properties properties = new Properties();
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            String name = properties.getProperty("shaderPack", "");
            shaderPackName = name.isEmpty() ? null : name;
            enableShaders = Boolean.parseBoolean(properties.getProperty("enableShaders"));
        }
    }

    public boolean areShadersEnabled() {
        return enableShaders;
    }

    public Optional<String> getShaderPackName() {
        return Optional.ofNullable(shaderPackName);
    }

    public void setShaderPackName(String name) {
        shaderPackName = name;
    }

    public void setShadersEnabled(boolean enabled) {
        enableShaders = enabled;
    }

    /**
     * Writes only these two keys, fewer than Iris keeps.
     */
    public void save() throws IOException {
        Properties properties = new Properties();
        properties.setProperty("shaderPack", shaderPackName == null ? "" : shaderPackName);
        properties.setProperty("enableShaders", String.valueOf(enableShaders));
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            properties.store(out, "Iris configuration");
        }
    }
}
