// Stand-in for Minecraft's Font: six pixels a character, as the default font's average glyph.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public final class Font {
    public int width(Component text) {
        return text.getString().length() * 6;
    }
}
