package com.galtaria.pocky_shaders.client.weather;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.FloatBuffer;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * A 1 x N RGBA32F texture holding per-texel weather values for the shaders, filled from
 * the CPU through {@link #upload(float[])}.
 */
final class WeatherTexture extends AbstractTexture {
    private static final int[] UNPACK_PARAMETERS = {
        GL11.GL_UNPACK_ROW_LENGTH, GL11.GL_UNPACK_SKIP_ROWS, GL11.GL_UNPACK_SKIP_PIXELS, GL11.GL_UNPACK_ALIGNMENT
    };

    /**
     * Matched index by index with UNPACK_PARAMETERS; these are the GL defaults, so rows are read
     * tightly packed from offset 0.
     */
    private static final int[] UNPACK_DEFAULTS = {0, 0, 0, 4};

    private final int width;
    private final FloatBuffer buffer;
    private boolean freed;

    WeatherTexture(int width) {
        RenderSystem.assertOnRenderThread();
        this.width = width;
        // Four floats per texel, so width 64 needs 256 floats; this off-heap buffer is released
        // only in close().
        this.buffer = MemoryUtil.memAllocFloat(width * 4);

        // The texture parameters and storage below act on the bound texture, so the bind must come
        // first.
        this.bind();
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);

        int[] savedUnpack = cleanUnpackState();
        // A null pointer only allocates storage; the texel contents stay undefined until the first
        // upload().
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, width, 1, 0,
            GL11.GL_RGBA, GL11.GL_FLOAT, (FloatBuffer) null);
        restoreUnpackState(savedUnpack);
    }

    /**
     * rgba must hold at least width * 4 floats: any extra is ignored, and fewer makes put throw.
     * After close() this does nothing.
     */
    void upload(float[] rgba) {
        if (freed) {
            return;
        }
        buffer.clear();
        // flip sets position 0 and limit width * 4, the exact range glTexSubImage2D reads.
        buffer.put(rgba, 0, width * 4).flip();
        this.bind();
        int[] savedUnpack = cleanUnpackState();
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, width, 1, GL11.GL_RGBA, GL11.GL_FLOAT, buffer);
        restoreUnpackState(savedUnpack);
    }

    /**
     * Saves the GL_UNPACK_* state and the pixel-unpack buffer binding, then resets them to
     * their defaults so the upload reads the data passed in (a bound unpack buffer alone
     * makes {@code glTexSubImage2D}'s {@code data} pointer be treated as an offset into that
     * buffer instead of a client pointer). The returned values go to
     * {@link #restoreUnpackState(int[])}.
     */
    private static int[] cleanUnpackState() {
        int[] saved = new int[UNPACK_PARAMETERS.length + 1];

        for (int i = 0; i < UNPACK_PARAMETERS.length; i++) {
            saved[i] = GL11.glGetInteger(UNPACK_PARAMETERS[i]);
            GlStateManager._pixelStore(UNPACK_PARAMETERS[i], UNPACK_DEFAULTS[i]);
        }

        saved[UNPACK_PARAMETERS.length] = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        if (saved[UNPACK_PARAMETERS.length] != 0) {
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        }

        return saved;
    }

    private static void restoreUnpackState(int[] saved) {
        for (int i = 0; i < UNPACK_PARAMETERS.length; i++) {
            GlStateManager._pixelStore(UNPACK_PARAMETERS[i], saved[i]);
        }
        // Only a binding that cleanUnpackState actually removed is put back, which mirrors its
        // nonzero check.
        if (saved[UNPACK_PARAMETERS.length] != 0) {
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, saved[UNPACK_PARAMETERS.length]);
        }
    }

    @Override
    public void load(ResourceManager resourceManager) {
    }

    @Override
    public void close() {
        super.close();
        // The flag makes close idempotent, so the native buffer is never freed twice, and it tells
        // upload() to stop touching the buffer.
        if (!freed) {
            freed = true;
            MemoryUtil.memFree(buffer);
        }
    }
}
