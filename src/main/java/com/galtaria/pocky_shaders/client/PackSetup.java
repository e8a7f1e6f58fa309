/*
 * After mod loading completes, writes the bundled shader pack into the Iris shaderpacks folder.
 * The pack's block.properties is generated from the classified modded blocks. It then records in a
 * shared field whether the pack should be enabled or reloaded. The client tick handler carries
 * that out later, once no overlay is showing, and clears the field before acting, so each request
 * runs once.
 */
package com.galtaria.pocky_shaders.client;

import com.galtaria.pocky_shaders.Config;
import com.galtaria.pocky_shaders.PockyShaders;
import com.galtaria.pocky_shaders.client.iris.IrisAccess;
import com.galtaria.pocky_shaders.pack.BlockClassifier;
import com.galtaria.pocky_shaders.pack.BundledPack;
import com.galtaria.pocky_shaders.pack.PackInstaller;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Installs/refreshes the bundled pack when the game has loaded, so
 * {@code block.properties} can describe modded blocks too.
 *
 * <p>Enabling or reloading the pack is deferred to the first client tick
 * without an overlay.
 */
@EventBusSubscriber(modid = PockyShaders.MOD_ID, value = Dist.CLIENT)
public final class PackSetup {
	/**
	 * ENABLE is set only on a first install; RELOAD only when installed files changed while our
	 * pack is active.
	 */
	private enum Pending { NONE, RELOAD, ENABLE }

	/**
	 * Written by the load event and read by the tick handler; volatile makes the write visible to
	 * whichever thread runs the tick.
	 */
	private static volatile Pending pending = Pending.NONE;

	private PackSetup() {}

	@SubscribeEvent
	static void onLoadComplete(FMLLoadCompleteEvent event) {
		if (!ShaderControl.irisPresent()) {
			PockyShaders.LOGGER.warn("Iris is not installed: the Pocky Shaders pack is not available");
			return;
		}
		if (!Config.INSTALL_PACK.get()) {
			return;
		}
		// Any Throwable here, including errors from the Iris access layer, is logged and not
		// rethrown, so load completion carries on.
		try {
			Map<Integer, List<String>> modded = Config.ADD_MODDED_BLOCKS.get()
					? BlockClassifier.classifyModdedBlocks()
					: Map.of();
			String blockProperties = BundledPack.blockProperties(modded);
			PackInstaller.Result result = PackInstaller.install(
					BundledPack.root(),
					IrisAccess.shaderpacksDirectory().resolve(PackInstaller.PACK_NAME),
					Map.of(PackInstaller.BLOCK_PROPERTIES, blockProperties));
			// Counts block names across all ids, e.g. {1: [a, b], 2: [c]} gives 3.
			int moddedCount = modded.values().stream().mapToInt(List::size).sum();
			PockyShaders.LOGGER.info("Shader pack ready ({} modded block entries, {})",
					moddedCount, result.changed() ? "updated" : "up to date");

			// Another pack is already active: don't switch away from it,
			// not even on first install.
			boolean anotherPackOn = IrisAccess.shadersEnabled()
					&& IrisAccess.selectedPack().isPresent()
					&& !IrisAccess.ourPackSelected();
			// A first install with enabling configured and no other pack in use takes precedence
			// over a reload. Otherwise, a changed pack is reloaded only if it is already active.
			if (result.firstInstall() && Config.ENABLE_ON_FIRST_INSTALL.get() && !anotherPackOn) {
				pending = Pending.ENABLE;
			} else if (result.changed() && ShaderControl.active()) {
				pending = Pending.RELOAD;
			}
		} catch (Throwable e) {
			PockyShaders.LOGGER.error("Could not install the Pocky Shaders pack", e);
		}
	}

	@SubscribeEvent
	static void onClientTick(ClientTickEvent.Post event) {
		// While an overlay such as the loading screen is shown, the request is kept for a later
		// tick.
		if (pending == Pending.NONE || Minecraft.getInstance().getOverlay() != null) {
			return;
		}
		Pending action = pending;
		// Cleared before acting, so a failing enable or reload is not retried on every tick.
		pending = Pending.NONE;
		try {
			if (action == Pending.ENABLE) {
				ShaderControl.enable();
			} else {
				IrisAccess.reload();
			}
		} catch (Throwable e) {
			PockyShaders.LOGGER.error("Could not reload the shader pack", e);
		}
	}
}
