// Stand-in for the game-test server: loads the mods, runs every @GameTest method of their
// @GameTestHolder classes and exits non-zero when one fails.
// Run: java ... net.minecraft.gametest.framework.GameTestServer --gameDir DIR
package net.minecraft.gametest.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModFile;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.gametest.GameTestHolder;

public final class GameTestServer {
    private GameTestServer() {}

    public static void main(String[] args) throws Exception {
        ModLoader.load(Dist.DEDICATED_SERVER, Path.of(ModLoader.gameDir(args)), BusBuilder.builder().build());
        int passed = 0;
        int failed = 0;
        for (ModFile file : ModList.get().getFiles()) {
            for (Class<?> holder : file.getClasses()) {
                if (!holder.isAnnotationPresent(GameTestHolder.class)) {
                    continue;
                }
                Method[] methods = holder.getMethods();
                Arrays.sort(methods, Comparator.comparing(Method::getName));
                for (Method method : methods) {
                    if (!method.isAnnotationPresent(GameTest.class)) {
                        continue;
                    }
                    String name = (holder.getSimpleName() + "." + method.getName()).toLowerCase(Locale.ROOT);
                    GameTestHelper helper = new GameTestHelper();
                    try {
                        // Runs the test once, at once and with no structure from its template; the
                        // game builds that structure and gives the test ticks until its timeout to
                        // succeed.
                        method.invoke(null, helper);
                        if (!helper.succeeded()) {
                            throw new GameTestAssertException("the test never succeeded");
                        }
                        passed++;
                        System.out.println("PASS " + name);
                    } catch (InvocationTargetException | GameTestAssertException e) {
                        failed++;
                        Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                        System.out.println("FAIL " + name + ": " + cause);
                    }
                }
            }
        }
        System.out.println(passed + " passed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }
}
