// Stand-in for Minecraft's F3 overlay, which the stand-in never shows.
package net.minecraft.client.gui.components;

public final class DebugScreenOverlay {
    public boolean showDebugScreen() {
        return false;
    }
}
