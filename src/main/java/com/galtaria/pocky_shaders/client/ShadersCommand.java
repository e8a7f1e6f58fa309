/*
 * Registers the client-side /shaders command tree. The bare command and status report state, while
 * on, off and toggle go through ShaderControl. The preset node gets one subcommand per Preset id,
 * plus auto and auto stop. perf toggles the overlay, and bench and bench stop drive the benchmark.
 * Every branch sends its message through reply.
 */
package com.galtaria.pocky_shaders.client;

import com.galtaria.pocky_shaders.PockyShaders;
import com.galtaria.pocky_shaders.client.perf.AutoPreset;
import com.galtaria.pocky_shaders.client.perf.Benchmark;
import com.galtaria.pocky_shaders.client.perf.PerfMonitor;
import com.galtaria.pocky_shaders.pack.Preset;

import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/** {@code /shaders …} client commands; key bindings call {@link ShaderControl} directly. */
@EventBusSubscriber(modid = PockyShaders.MOD_ID, value = Dist.CLIENT)
public final class ShadersCommand {
	private ShadersCommand() {}

	@SubscribeEvent
	static void onRegister(RegisterClientCommandsEvent event) {
		var preset = Commands.literal("preset");
		// Subcommand names come from Preset.id(); each lambda captures its own loop variable, so
		// each literal sets its own preset.
		for (Preset p : Preset.values()) {
			preset.then(Commands.literal(p.id())
					.executes(ctx -> reply(ctx.getSource(), () -> ShaderControl.setPreset(p))));
		}
		// auto has an executor of its own and a child stop, so both /shaders preset auto and
		// /shaders preset auto stop run.
		preset.then(Commands.literal("auto")
				.executes(ctx -> reply(ctx.getSource(), AutoPreset::start))
				.then(Commands.literal("stop")
						.executes(ctx -> reply(ctx.getSource(), AutoPreset::stop))));

		// The perf branch turns the visibility returned by toggleOverlay into a shown or hidden
		// message.
		event.getDispatcher().register(
				Commands.literal("shaders")
						.executes(ctx -> reply(ctx.getSource(), ShaderControl::status))
						.then(Commands.literal("on")
								.executes(ctx -> reply(ctx.getSource(), ShaderControl::enable)))
						.then(Commands.literal("off")
								.executes(ctx -> reply(ctx.getSource(), ShaderControl::disable)))
						.then(Commands.literal("toggle")
								.executes(ctx -> reply(ctx.getSource(), ShaderControl::toggle)))
						.then(Commands.literal("status")
								.executes(ctx -> reply(ctx.getSource(), ShaderControl::status)))
						.then(preset)
						.then(Commands.literal("perf")
								.executes(ctx -> reply(ctx.getSource(),
										() -> Component.translatable(PerfMonitor.toggleOverlay()
												? "pocky_shaders.perf.shown"
												: "pocky_shaders.perf.hidden"))))
						.then(Commands.literal("bench")
								.executes(ctx -> reply(ctx.getSource(), Benchmark::start))
								.then(Commands.literal("stop")
										.executes(ctx -> reply(ctx.getSource(), Benchmark::stop)))));
	}

	/**
	 * Sends the supplier's message to the command source and always returns 1, even when that
	 * message reports an error.
	 */
	private static int reply(CommandSourceStack source, Supplier<Component> action) {
		source.sendSystemMessage(action.get());
		return 1;
	}
}
