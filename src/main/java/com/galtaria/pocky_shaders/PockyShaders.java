/*
 * Mod entry point: the constructor registers the client config spec, and id() builds resource
 * locations under the mod's namespace.
 */
package com.galtaria.pocky_shaders;

import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

@Mod(PockyShaders.MOD_ID)
public final class PockyShaders {
	public static final String MOD_ID = "pocky_shaders";
	public static final Logger LOGGER = LogUtils.getLogger();

	public PockyShaders(ModContainer container) {
		container.registerConfig(ModConfig.Type.CLIENT, Config.SPEC);
	}

	/**
	 * For example, id("x") gives pocky_shaders:x.
	 */
	public static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
	}
}
