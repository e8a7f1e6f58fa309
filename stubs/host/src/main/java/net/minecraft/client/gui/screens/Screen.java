// Stand-in for Minecraft's Screen: something drawn over the game that pauses it.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;

public abstract class Screen {
    public abstract void render(GuiGraphics graphics);
}
