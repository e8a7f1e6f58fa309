/*
 * Registers two key mappings in the mod's own category when mappings are registered. After each
 * client tick, it drains their queued presses, runs the matching ShaderControl action and shows
 * the returned message on the action bar.
 */
package com.galtaria.pocky_shaders.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.galtaria.pocky_shaders.PockyShaders;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Keybinds; their results are shown on the action bar.
 */
@EventBusSubscriber(modid = PockyShaders.MOD_ID, value = Dist.CLIENT)
public final class KeyBindings {
	private static final String CATEGORY = "key.categories." + PockyShaders.MOD_ID;

	public static final KeyMapping TOGGLE = new KeyMapping(
			"key.pocky_shaders.toggle", InputConstants.Type.KEYSYM,
			GLFW.GLFW_KEY_F6, CATEGORY);

	// Unbound by default.
	public static final KeyMapping CYCLE_PRESET = new KeyMapping(
			"key.pocky_shaders.cycle_preset", InputConstants.Type.KEYSYM,
			InputConstants.UNKNOWN.getValue(), CATEGORY);

	private KeyBindings() {}

	@SubscribeEvent
	static void onRegister(RegisterKeyMappingsEvent event) {
		event.register(TOGGLE);
		event.register(CYCLE_PRESET);
	}

	@SubscribeEvent
	static void onClientTick(ClientTickEvent.Post event) {
		// consumeClick returns true once per queued press, so looping handles several presses
		// within one tick instead of dropping them.
		while (TOGGLE.consumeClick()) {
			show(ShaderControl.toggle());
		}
		while (CYCLE_PRESET.consumeClick()) {
			show(ShaderControl.cyclePreset());
		}
	}

	/** Action bar: above the hotbar, out of the way, disappears by itself. */
	private static void show(Component message) {
		Minecraft mc = Minecraft.getInstance();
		// There is no player outside a world, for example on the title screen. The action has
		// already run, but its message is dropped.
		if (mc.player != null) {
			mc.player.displayClientMessage(message, true);
		}
	}
}
