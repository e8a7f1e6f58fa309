// Stand-in for NeoForge's ModConfigSpec: boolean options with comments, read from and written to
// a TOML file through night-config.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ModConfigSpec {
    private final List<BooleanValue> values;

    private ModConfigSpec(List<BooleanValue> values) {
        this.values = values;
    }

    public List<BooleanValue> getValues() {
        return values;
    }

    /**
     * Reads the file, writing each option that is missing or not a boolean with its default, and
     * each comment, when the file does not hold them yet.
     */
    public void load(Path file) {
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try (CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance())
                .sync().preserveInsertionOrder().build()) {
            config.load();
            boolean changed = false;
            for (BooleanValue value : values) {
                if (!(config.get(value.path) instanceof Boolean)) {
                    config.set(value.path, value.defaultValue);
                    changed = true;
                }
                String comment = " " + value.comment;
                if (!Objects.equals(config.getComment(value.path), comment)) {
                    config.setComment(value.path, comment);
                    changed = true;
                }
                value.value = config.get(value.path);
            }
            if (changed) {
                config.save();
            }
        }
    }

    /**
     * Defines only boolean options, whereas NeoForge's builder also defines numbers, strings,
     * enums and lists, and nests options with push and pop.
     */
    public static final class Builder {
        private final List<BooleanValue> values = new ArrayList<>();
        private String comment = "";
        private String translation;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder translation(String key) {
            this.translation = key;
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            BooleanValue value = new BooleanValue(path, defaultValue, comment, translation);
            values.add(value);
            comment = "";
            translation = null;
            return value;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values));
        }
    }

    public static final class BooleanValue {
        private final String path;
        private final boolean defaultValue;
        private final String comment;
        private final String translation;
        private Boolean value;

        private BooleanValue(String path, boolean defaultValue, String comment, String translation) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.translation = translation;
        }

        public String getPath() {
            return path;
        }

        public String getTranslationKey() {
            return translation;
        }

        /** The value read from the file; throws before the config has been loaded. */
        public Boolean get() {
            if (value == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + path);
            }
            return value;
        }
    }
}
