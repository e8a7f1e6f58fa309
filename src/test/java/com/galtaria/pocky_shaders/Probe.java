/*
 * Replaces the standard input with a pipe and then runs the game's Main.main. A daemon thread
 * reads the real standard input line by line. Lines that start with "!" are split into words and
 * queued to the client thread through Minecraft.execute, where run handles them. Every other line
 * is written into the pipe for the client to read as typed. run prints its results to standard
 * output, where Client reads them.
 */
package com.galtaria.pocky_shaders;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;

/**
 * The client start with a few test-only lines on top, run on the client thread; every other line
 * goes to the client as typed.
 * <ul>
 *   <li>{@code !set <class> <field>[.<field>] <float> ...}: sets values the weather mod stand-ins hold,
 *       all in one go</li>
 *   <li>{@code !texture <namespace> <path>}: prints the registered texture's texels</li>
 *   <li>{@code !options}: prints vsync and the frame rate limit</li>
 *   <li>{@code !leave}: leaves the world</li>
 * </ul>
 */
public final class Probe {
    private Probe() {}

    public static void main(String[] args) throws Exception {
        PipedOutputStream toClient = new PipedOutputStream();
        PipedInputStream clientInput = new PipedInputStream(toClient);
        // The reader wraps the original standard input, taken before it is swapped out on the next
        // line.
        BufferedReader typed = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // This must happen before Main.main, so that the client reads the pipe rather than the
        // real input.
        System.setIn(clientInput);
        Thread forward = new Thread(() -> {
            try (Writer out = new OutputStreamWriter(toClient, StandardCharsets.UTF_8)) {
                for (String line; (line = typed.readLine()) != null; ) {
                    if (line.startsWith("!")) {
                        String[] words = line.substring(1).split(" ");
                        // The words are handled on the client thread, where the texture case's GL
                        // calls and the game's state live.
                        Minecraft.getInstance().execute(() -> run(words));
                    } else {
                        out.write(line + "\n");
                        out.flush();
                    }
                }
            } catch (IOException ignored) {
                // The client has stopped reading.
            }
        });
        // As a daemon, the forwarding thread does not keep the JVM alive once the game has
        // returned.
        forward.setDaemon(true);
        forward.start();
        Main.main(args);
    }

    private static void run(String[] words) {
        Minecraft mc = Minecraft.getInstance();
        try {
            switch (words[0]) {
                case "set" -> {
                    // The words come in threes (class, field path, float); leftover words fewer
                    // than three are ignored.
                    for (int w = 1; w + 2 < words.length; w += 3) {
                        String[] path = words[w + 1].split("\\.");
                        // Holder starts null, so the first field is read as a static field. Each
                        // path part except the last reads a public field and continues on that
                        // value's runtime class. For example, "CONDITIONS.stream" reads the static
                        // CONDITIONS, then sets stream on that object.
                        Object holder = null;
                        Class<?> type = Class.forName(words[w]);
                        for (int i = 0; i < path.length - 1; i++) {
                            holder = type.getField(path[i]).get(holder);
                            type = holder.getClass();
                        }
                        type.getField(path[path.length - 1]).setFloat(holder, Float.parseFloat(words[w + 2]));
                    }
                }
                case "texture" -> {
                    AbstractTexture texture = mc.getTextureManager()
                            .getTexture(ResourceLocation.fromNamespaceAndPath(words[1], words[2]));
                    texture.bind();
                    // The array holds width × 4 floats, one RGBA row; WeatherTest's 32 values are
                    // 8 texels.
                    float[] texels = new float[GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH) * 4];
                    GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_FLOAT, texels);
                    System.out.println("texture " + Arrays.toString(texels));
                }
                case "options" -> System.out.println("options vsync=" + mc.options.enableVsync().get()
                        + " framerateLimit=" + mc.options.framerateLimit().get());
                case "leave" -> mc.disconnect();
                default -> System.out.println("probe: unknown " + words[0]);
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures are printed rather than thrown, so the client keeps running;
            // other exceptions are not caught here.
            System.out.println("probe: " + e);
        }
    }
}
