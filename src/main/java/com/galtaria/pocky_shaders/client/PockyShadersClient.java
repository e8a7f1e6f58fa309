/*
 * Client-only entry point for the same mod id. It registers NeoForge's generic ConfigurationScreen
 * as the mod's config screen, which builds its UI from the registered config specs.
 */
package com.galtaria.pocky_shaders.client;

import com.galtaria.pocky_shaders.PockyShaders;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = PockyShaders.MOD_ID, dist = Dist.CLIENT)
public final class PockyShadersClient {
	public PockyShadersClient(ModContainer container) {
		container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
	}
}
