package com.galtaria.pocky_shaders.client.weather;

import com.galtaria.pocky_shaders.PockyShaders;
import com.galtaria.pocky_shaders.client.ShaderControl;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/**
 * Uploads companion mods' weather into a small float texture for shader packs,
 * once per frame while shaders are active and a level is loaded.
 */
@EventBusSubscriber(modid = PockyShaders.MOD_ID, value = Dist.CLIENT)
public final class WeatherBridge {

    public static final ResourceLocation TEXTURE =
            PockyShaders.id("mod_weather");

    /**
     * Reused every frame: 8 texels of 4 floats, 32 values in all.
     */
    private static final float[] VALUES = new float[ModWeather.TEXELS * 4];

    private static ModWeather weather;
    private static WeatherTexture texture;
    private static long lastFrame;
    private static boolean broken;

    private WeatherBridge() {}

    @SubscribeEvent
    static void onFrameStart(RenderFrameEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Resetting lastFrame makes the first frame after a pause in activity report zero elapsed
        // ticks, not the whole gap.
        if (broken || mc.level == null || !ShaderControl.active()) {
            lastFrame = 0L;
            return;
        }
        try {
            // The texture and the reflective lookups in ModWeather are only set up on the first
            // frame where shaders are active and a level exists.
            if (texture == null) {
                texture = new WeatherTexture(ModWeather.TEXELS);
                mc.getTextureManager().register(TEXTURE, texture);
                weather = new ModWeather();
                // Logged once, when the bridge first runs.
                PockyShaders.LOGGER.info("Pocky Shaders weather bridge: {}", weather.describe());
            }
            long now = System.nanoTime();
            // Game ticks since the last frame: capped at five to ride out
            // hitches, and zero while paused.
            float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            // One tick is 50 ms. A 16.7 ms frame gives about 0.33 ticks, and anything from 250 ms
            // on gives 5.
            float frameTicks = lastFrame != 0L && !mc.isPaused()
                    ? Math.min((now - lastFrame) / 50_000_000.0F, 5.0F) : 0.0F;
            lastFrame = now;
            weather.write(VALUES, partialTick, frameTicks);
            texture.upload(VALUES);
        } catch (Throwable t) {
            // Any failure stops the bridge for the rest of the session. No further uploads happen.
            broken = true;
            PockyShaders.LOGGER.error("Pocky Shaders weather bridge stopped", t);
        }
    }
}
