// Stand-in for Minecraft's Component: translatable text with a colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public interface Component {
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, args);
    }

    /** The text in the current language, arguments filled in. */
    String getString();

    MutableComponent copy();

    /** The colour, or null when none is set. */
    ChatFormatting getColor();
}
