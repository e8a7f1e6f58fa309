// Stand-in for Minecraft's TextureManager: textures by id, loaded when registered.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public final class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final ResourceManager resourceManager = new ResourceManager() {};

    public void register(ResourceLocation id, AbstractTexture texture) {
        try {
            texture.load(resourceManager);
        } catch (IOException e) {
            // Failing loads throw here; the game logs them and registers its missing texture
            // instead.
            throw new UncheckedIOException(e);
        }
        textures.put(id, texture);
    }

    public AbstractTexture getTexture(ResourceLocation id) {
        return textures.get(id);
    }
}
