package com.galtaria.pocky_shaders.client;

import com.galtaria.pocky_shaders.PockyShaders;
import com.galtaria.pocky_shaders.client.iris.IrisAccess;
import com.galtaria.pocky_shaders.pack.BundledPack;
import com.galtaria.pocky_shaders.pack.PackProfiles;
import com.galtaria.pocky_shaders.pack.Preset;

import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;

/**
 * The one place that decides how the pack is turned on and off. Everything user
 * facing (commands, keybinds) goes through here, so the reactions to reloads
 * and "no Iris" stay consistent.
 */
public final class ShaderControl {
	/**
	 * Loaded lazily and cached for the session. There is no synchronization, and the callers here
	 * are client tick and client command handlers.
	 */
	private static Map<Preset, Map<String, String>> profiles;

	private ShaderControl() {}

	public static boolean irisPresent() {
		return ModList.get().isLoaded("iris");
	}

	/** Whether shaders are on with our pack selected. */
	public static boolean active() {
		// Without Iris, IrisAccess is never called.
		if (!irisPresent()) {
			return false;
		}
		try {
			return IrisAccess.shadersEnabled() && IrisAccess.ourPackSelected();
		} catch (Throwable ignored) {
			return false;
		}
	}

	public static Component toggle() {
		return active() ? disable() : enable();
	}

	public static Component enable() {
		return run(() -> {
			// No option overrides, unlike setPreset.
			IrisAccess.enableOurPack(Map.of());
			return loadedMessage(Component.translatable("pocky_shaders.message.enabled"));
		});
	}

	public static Component disable() {
		return run(() -> {
			IrisAccess.disableShaders();
			return Component.translatable("pocky_shaders.message.disabled");
		});
	}

	public static Component setPreset(Preset preset) {
		return run(() -> {
			Map<String, String> options = profiles().get(preset);
			// A preset missing from the bundled profiles produces an error message instead of
			// enabling with no options.
			if (options == null) {
				return error(Component.translatable("pocky_shaders.message.no_preset", preset.id()));
			}
			IrisAccess.enableOurPack(options);
			return loadedMessage(Component.translatable("pocky_shaders.message.preset",
					Component.translatable(preset.translationKey())));
		});
	}

	/** Advances to the next preset; while inactive, enables the current one (Medium if none matches). */
	public static Component cyclePreset() {
		// e.g. active on a matching preset switches to its next(); inactive with options matching
		// no preset enables MEDIUM.
		Preset current = currentPreset().orElse(Preset.MEDIUM);
		return setPreset(active() ? current.next() : current);
	}

	public static Component status() {
		return run(() -> {
			String selected = IrisAccess.selectedPack().orElse("-");
			Component state = active()
					? Component.translatable("pocky_shaders.status.on").withStyle(ChatFormatting.GREEN)
					: Component.translatable("pocky_shaders.status.off").withStyle(ChatFormatting.GRAY);
			Component preset = currentPreset()
					.<Component>map(p -> Component.translatable(p.translationKey()))
					.orElse(Component.translatable("pocky_shaders.preset.custom"));
			return Component.translatable("pocky_shaders.message.status", state, preset, selected);
		});
	}

	/** The profile whose options match the pack's current options, if any. */
	public static Optional<Preset> currentPreset() {
		if (!irisPresent()) {
			return Optional.empty();
		}
		try {
			return Optional.ofNullable(
					PackProfiles.match(profiles(), IrisAccess.ourPackOptions()));
		} catch (Throwable ignored) {
			return Optional.empty();
		}
	}

	private static Map<Preset, Map<String, String>> profiles() throws Exception {
		// If loading throws, the cache stays null and the next call tries again.
		if (profiles == null) {
			profiles = BundledPack.profiles();
		}
		return profiles;
	}

	/** Replaces the success message with an error if Iris reports a load error. */
	private static Component loadedMessage(Component success) {
		// Checked after enabling, so a pack that Iris failed to load is not reported as enabled.
		return IrisAccess.loadError()
				.<Component>map(e -> error(Component.translatable("pocky_shaders.message.load_failed", String.valueOf(e.getMessage()))))
				.orElse(success);
	}

	private static Component error(Component message) {
		// copy() leaves the caller's component unstyled. withStyle would otherwise change it in
		// place.
		return message.copy().withStyle(ChatFormatting.RED);
	}

	private static Component run(Action action) {
		// Every action needs Iris. Without it the user gets a message, not an exception.
		if (!irisPresent()) {
			return error(Component.translatable("pocky_shaders.message.no_iris"));
		}
		try {
			return action.run();
		} catch (Throwable e) {
			PockyShaders.LOGGER.error("Shader pack control failed", e);
			return error(Component.translatable("pocky_shaders.message.failed",
					String.valueOf(e.getMessage())));
		}
	}

	@FunctionalInterface
	private interface Action {
		Component run() throws Exception;
	}
}
