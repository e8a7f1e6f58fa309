// Stand-in for Minecraft's GlStateManager: the two GL state calls the mod makes, passed straight to GL.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;

public final class GlStateManager {
    private GlStateManager() {}

    public static void _texParameter(int target, int name, int value) {
        GL11.glTexParameteri(target, name, value);
    }

    public static void _pixelStore(int name, int value) {
        GL11.glPixelStorei(name, value);
    }
}
