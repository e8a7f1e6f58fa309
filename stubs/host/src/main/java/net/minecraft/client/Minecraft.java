// Stand-in for the Minecraft client: loads the mods, joins a world and runs the frame loop on a
// real GLFW window. Typed lines on standard input drive it, one at a time on this thread:
//   /<command>       runs a client command
//   press <key>      clicks the mappings bound to a key (F1..F25) or the mapping of that name
//   hud              prints the text the GUI drew in the last frame
//   config <modid>   opens that mod's config screen, as the mods list does, and prints it
//   close            closes the open screen
//   quit             stops the client
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

public final class Minecraft {
    private static final Pattern FUNCTION_KEY = Pattern.compile("F(\\d+)");
    /** The frame rate limit that means no limit. */
    private static final int UNLIMITED_FPS = 260;

    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;

    private final Window window;
    private final IEventBus bus = BusBuilder.builder().build();
    private final TextureManager textureManager = new TextureManager();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Timer timer = new Timer();
    private Overlay overlay;
    private List<String> drawn = List.of();
    private boolean running = true;

    public Minecraft(File gameDirectory) throws Exception {
        instance = this;
        this.gameDirectory = gameDirectory;
        window = new Window(854, 480, "Minecraft* 1.21.1");
        RenderSystem.initRenderThread();
        ModLoader.load(Dist.CLIENT, gameDirectory.toPath(), bus);
        bus.post(new RegisterKeyMappingsEvent(options));
        overlay = new Overlay();
        bus.post(new FMLLoadCompleteEvent());
        overlay = null;
        level = new ClientLevel();
        player = new LocalPlayer();
        bus.post(new RegisterClientCommandsEvent(commands));
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Runs the task on this thread before the next frame. */
    public void execute(Runnable task) {
        // Always queued here, even when called on this thread; the game's event loop runs such a
        // task at once when it is on its own thread and outside another task.
        tasks.add(task);
    }

    /** Leaves the world, as "Save and Quit to Title" does. */
    public void disconnect() {
        level = null;
        player = null;
    }

    public Overlay getOverlay() {
        return overlay;
    }

    /** A screen pauses the game, as in single player. */
    public boolean isPaused() {
        // Any open screen pauses here, while the game pauses only for a screen that asks to, in
        // single player without LAN.
        return screen != null;
    }

    public boolean isWindowActive() {
        return window.isFocused();
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    /** Reads standard input on its own thread and runs the frame loop until quit. */
    public void run() {
        Thread input = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    String typed = line;
                    execute(() -> handleInput(typed));
                }
            } catch (IOException ignored) {
                // Ends the input like the end of the stream.
            }
            execute(() -> running = false);
        }, "Input");
        input.setDaemon(true);
        input.start();
        while (running && !window.shouldClose()) {
            long frameStart = System.nanoTime();
            for (Runnable task; (task = tasks.poll()) != null; ) {
                task.run();
            }
            int ticks = Math.min(timer.advance(frameStart), 10);
            for (int i = 0; i < ticks; i++) {
                tick();
            }
            renderFrame();
            int limit = options.framerateLimit().get();
            if (limit < UNLIMITED_FPS) {
                LockSupport.parkNanos(frameStart + 1_000_000_000L / limit - System.nanoTime());
            }
        }
        window.close();
    }

    private void tick() {
        if (level != null && !isPaused()) {
            level.tick();
        }
        bus.post(new ClientTickEvent.Post());
    }

    private void renderFrame() {
        if (player != null) {
            gameRenderer.getMainCamera().setPosition(player.getEyePosition());
        }
        bus.post(new RenderFrameEvent.Pre(timer));
        GL11.glClearColor(0.5F, 0.7F, 1.0F, 1.0F);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        GuiGraphics graphics = new GuiGraphics();
        bus.post(new RenderGuiEvent.Post(graphics));
        if (screen != null) {
            screen.render(graphics);
        }
        drawn = graphics.drawn();
        bus.post(new RenderFrameEvent.Post(timer));
        window.updateDisplay(options.enableVsync().get());
    }

    private void handleInput(String typed) {
        String line = typed.strip();
        if (line.startsWith("/")) {
            if (player == null) {
                System.out.println("Not in a world");
                return;
            }
            try {
                commands.execute(line.substring(1), new CommandSourceStack());
            } catch (IllegalArgumentException e) {
                System.out.println("[chat] (red) " + e.getMessage());
            }
        } else if (line.startsWith("press ")) {
            String key = line.substring("press ".length()).strip();
            Matcher function = FUNCTION_KEY.matcher(key);
            for (KeyMapping mapping : options.keyMappings) {
                if (function.matches() ? mapping.isBoundTo(GLFW.GLFW_KEY_F1 + Integer.parseInt(function.group(1)) - 1)
                        : mapping.getName().equals(key)) {
                    mapping.click();
                }
            }
        } else if (line.equals("hud")) {
            drawn.forEach(text -> System.out.println("[hud] " + text));
        } else if (line.startsWith("config ")) {
            String modId = line.substring("config ".length()).strip();
            ModList.get().getModContainerById(modId)
                    .flatMap(mod -> mod.getCustomExtension(IConfigScreenFactory.class)
                            .map(factory -> factory.createScreen(mod, screen)))
                    .ifPresentOrElse(opened -> {
                        screen = opened;
                        GuiGraphics graphics = new GuiGraphics();
                        opened.render(graphics);
                        graphics.drawn().forEach(text -> System.out.println("[screen] " + text));
                    }, () -> System.out.println("No config screen for " + modId));
        } else if (line.equals("close")) {
            screen = null;
        } else if (line.equals("quit")) {
            running = false;
        } else if (!line.isEmpty()) {
            System.out.println("Unknown input: " + line);
        }
    }

    /** Twenty ticks a second, and how far the game is into the next one. */
    private static final class Timer implements DeltaTracker {
        private long last = System.nanoTime();
        private float partialTick;

        int advance(long now) {
            partialTick += (now - last) / 50_000_000.0F;
            last = now;
            int ticks = (int) partialTick;
            partialTick -= ticks;
            return ticks;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return partialTick;
        }
    }
}
