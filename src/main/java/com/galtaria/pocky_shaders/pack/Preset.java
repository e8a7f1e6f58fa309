package com.galtaria.pocky_shaders.pack;

import java.util.Locale;

/**
 * The performance presets the bundled pack defines as {@code profile.*}, lowest first.
 *
 * <p>The order matters: auto tuning steps down by ordinal, and profile matching tries the
 * presets in this order.</p>
 */
public enum Preset {
    LOW, MEDIUM, HIGH, ULTRA;

    /** The lower-case name, as used in commands and benchmark step ids. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        return "pocky_shaders.preset." + id();
    }

    /** The next preset up, wrapping from ULTRA back to LOW. */
    public Preset next() {
        Preset[] all = values();
        return all[(ordinal() + 1) % all.length];
    }
}
