package com.galtaria.pocky_shaders.pack;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses the {@code profile.*} definitions out of the bundled {@code shaders.properties}.
 *
 * <p>This understands the subset of Iris's syntax the pack uses: assignments,
 * boolean tokens, {@code \} continuation lines and inheritance via {@code profile.OTHER}.</p>
 */
public final class PackProfiles {
    private PackProfiles() {}

    /**
     * @param shadersProperties contents of the pack's {@code shaders/shaders.properties}
     * @return the performance presets the pack defines, with inherited options included
     */
    public static Map<Preset, Map<String, String>> parse(String shadersProperties) {
        Map<String, String> raw = new LinkedHashMap<>();

        String pending = "";
        // Without -1, trailing empty lines are dropped.
        for (String line : shadersProperties.split("\\R")) {
            // Example: "profile.LOW = profile.BASE C D:2 \" followed by "E=x" joins to
            // "profile.LOW = profile.BASE C D:2  E=x".
            String text = pending + line.strip();
            // A line ending in \ continues on the next line.
            if (text.endsWith("\\")) {
                // If the last line ends with \, the pending text is never parsed.
                pending = text.substring(0, text.length() - 1) + " ";
                continue;
            }
            pending = "";
            // Only lines that start exactly with "profile." are read, so "# profile.HIGH" is
            // skipped.
            if (text.startsWith("profile.")) {
                int eq = text.indexOf('=');
                if (eq > 0) {
                    // A later definition of the same name replaces the earlier one.
                    raw.put(text.substring("profile.".length(), eq).strip(),
                            text.substring(eq + 1).strip());
                }
            }
        }

        Map<Preset, Map<String, String>> result = new EnumMap<>(Preset.class);
        // Names that are not Preset constants, such as BASE, are only reachable through inclusion.
        for (Preset preset : Preset.values()) {
            String spec = raw.get(preset.name());
            if (spec != null) {
                result.put(preset, options(spec, raw, 0));
            }
        }
        return result;
    }

    /** Flattens a profile's token list into the options it sets. */
    private static Map<String, String> options(String spec, Map<String, String> raw, int depth) {
        Map<String, String> options = new LinkedHashMap<>();
        // Later tokens override earlier ones, including included values: "profile.BASE A=2" ends
        // with A=2.
        for (String token : spec.split("\\s+")) {
            if (token.isEmpty()) {
                continue;
            }
            if (token.startsWith("profile.")) {
                // An unknown inheritance reference is ignored; the depth limit stops
                // profiles that include each other.
                String other = raw.get(token.substring("profile.".length()));
                // A cycle stops after 8 nested inclusions instead of recursing forever.
                if (other != null && depth < 8) {
                    options.putAll(options(other, raw, depth + 1));
                }
            } else if (token.startsWith("!")) {
                options.put(token.substring(1), "false");
            } else {
                int eq = token.indexOf('=');
                int colon = token.indexOf(':');
                // '=' wins over ':' wherever each sits, so "a:b=c" gives key "a:b" and value "c".
                // A token that starts with its separator becomes a key set to "true".
                int sep = eq >= 0 ? eq : colon;
                if (sep > 0) {
                    options.put(token.substring(0, sep), token.substring(sep + 1));
                } else {
                    options.put(token, "true");
                }
            }
        }
        return options;
    }

    /**
     * The first preset, in enum order, whose options all equal the given state, where an
     * option missing from the state takes the Medium profile's value. {@code null} when
     * no preset fits.
     */
    public static Preset match(Map<Preset, Map<String, String>> profiles, Map<String, String> current) {
        // Without a Medium profile, unspecified options compare against null and never match.
        Map<String, String> defaults = profiles.getOrDefault(Preset.MEDIUM, Map.of());
        // EnumMap iterates in enum order, so the lowest matching preset wins.
        for (Map.Entry<Preset, Map<String, String>> entry : profiles.entrySet()) {
            boolean all = true;
            for (Map.Entry<String, String> option : entry.getValue().entrySet()) {
                String value = current.getOrDefault(option.getKey(), defaults.get(option.getKey()));
                if (!option.getValue().equals(value)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return entry.getKey();
            }
        }
        return null;
    }
}
