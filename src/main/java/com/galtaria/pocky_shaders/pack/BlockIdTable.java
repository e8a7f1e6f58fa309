package com.galtaria.pocky_shaders.pack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Merges detected modded blocks into the pack's {@code block.properties}.
 *
 * <p>Additive by construction: the pack's own entries are never removed, only extended
 * and appended to, and comments and order are kept.</p>
 */
public final class BlockIdTable {
    private BlockIdTable() {}

    /**
     * @param original contents of the pack's {@code block.properties}
     * @param additions block ID to the registry names it claims
     */
    public static String merge(String original, Map<Integer, List<String>> additions) {
        // The copies to sets drop duplicate names within an ID and leave the caller's lists
        // untouched. A removed entry means its ID is already handled.
        Map<Integer, Set<String>> remaining = new LinkedHashMap<>();
        additions.forEach((id, names) -> remaining.put(id, new LinkedHashSet<>(names)));

        List<String> out = new ArrayList<>();
        // -1 keeps the trailing empty string left by the final newline, and that string is removed
        // below.
        String[] lines = original.split("\\R", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String trimmed = line.strip();
            int eq = trimmed.indexOf('=');
            if (trimmed.startsWith("block.") && eq > 0) {
                Integer id = parseId(trimmed.substring("block.".length(), eq).strip());
                // remove() means a second line with the same ID is left unchanged and the ID is
                // not appended again. A non-numeric ID leaves its line alone.
                Set<String> extra = id == null ? null : remaining.remove(id);
                if (extra != null) {
                    // Example: "poppy fern" plus [mymod:bush, fern] becomes "poppy fern
                    // mymod:bush". A line ending in \ continues on the next one: the names of
                    // all its lines count, and the new ones go after the last.
                    String names = trimmed.substring(eq + 1);
                    while (line.stripTrailing().endsWith("\\") && i + 1 < lines.length) {
                        out.add(line);
                        line = lines[++i];
                        names += " " + line;
                    }
                    Set<String> present = Set.copyOf(List.of(names.strip().split("[\\s\\\\]+")));
                    // The line's own indentation is kept, and only trailing whitespace goes.
                    StringBuilder sb = new StringBuilder(line.stripTrailing());
                    for (String name : extra) {
                        if (!present.contains(name)) {
                            sb.append(' ').append(name);
                        }
                    }
                    out.add(sb.toString());
                    continue;
                }
            }
            out.add(line);
        }
        // Only one trailing blank line is dropped. An empty original therefore yields just the
        // appended lines.
        if (!out.isEmpty() && out.get(out.size() - 1).isEmpty()) {
            out.remove(out.size() - 1);
        }
        remaining.forEach((id, names) -> {
            // An ID with an empty name list produces no line.
            if (!names.isEmpty()) {
                out.add("block." + id + " = " + String.join(" ", names));
            }
        });
        return String.join("\n", out) + "\n";
    }

    private static Integer parseId(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
