// Stand-in for Minecraft's AbstractTexture: a GL texture name, made on first use.
package net.minecraft.client.renderer.texture;

import java.io.IOException;

import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11;

public abstract class AbstractTexture implements AutoCloseable {
    private int id = -1;

    public abstract void load(ResourceManager resourceManager) throws IOException;

    public int getId() {
        // Skips the game's render-thread assert before creating the texture name.
        if (id == -1) {
            id = GL11.glGenTextures();
        }
        return id;
    }

    public void bind() {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, getId());
    }

    @Override
    public void close() {
        if (id != -1) {
            GL11.glDeleteTextures(id);
            id = -1;
        }
    }
}
