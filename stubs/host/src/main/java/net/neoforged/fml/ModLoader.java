// Stand-in for NeoForge's mod loading: constructs each mod's @Mod classes for the side, registers
// its @EventBusSubscriber classes on the bus and loads its configs from <gameDir>/config.
package net.neoforged.fml;

import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;

public final class ModLoader {
    private ModLoader() {}

    /** The value of --gameDir, or the working directory. */
    public static String gameDir(String[] args) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                return args[i + 1];
            }
        }
        return ".";
    }

    public static void load(Dist dist, Path gameDir, IEventBus bus) throws Exception {
        ModList mods = ModList.get();
        for (ModFile file : mods.getFiles()) {
            for (Class<?> type : file.getClasses()) {
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && (mod.dist().length == 0 || List.of(mod.dist()).contains(dist))) {
                    ModContainer container = mods.getModContainerById(mod.value()).orElseThrow(
                            () -> new IllegalStateException(type + " names mod " + mod.value() + ", which no neoforge.mods.toml lists"));
                    Constructor<?> constructor = type.getDeclaredConstructors()[0];
                    Class<?>[] parameters = constructor.getParameterTypes();
                    Object[] args = new Object[parameters.length];
                    for (int i = 0; i < parameters.length; i++) {
                        // Any parameter that is neither ModContainer nor IEventBus gets the Dist
                        // here, whereas NeoForge rejects unsupported constructor parameter types.
                        args[i] = parameters[i] == ModContainer.class ? container
                                : parameters[i] == IEventBus.class ? bus : dist;
                    }
                    constructor.setAccessible(true);
                    constructor.newInstance(args);
                }
            }
            for (Class<?> type : file.getClasses()) {
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                if (subscriber != null && List.of(subscriber.value()).contains(dist)) {
                    bus.register(type);
                }
            }
        }
        for (ModContainer container : mods.getMods()) {
            container.getConfigs().forEach((type, spec) -> spec.load(gameDir.resolve("config")
                    .resolve(container.getModId() + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml")));
        }
    }
}
