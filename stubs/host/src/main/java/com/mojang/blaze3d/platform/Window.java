// Stand-in for Minecraft's Window: a real GLFW window with an OpenGL 3.2 core context.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;

public final class Window {
    private final long handle;
    private boolean focused = true;
    private Boolean vsync;

    /**
     * Minecraft's Window is built from display data and an event handler once GLFW is already up;
     * this stub initialises GLFW itself and takes only a size and a title.
     */
    public Window(int width, int height, String title) {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not initialise");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        handle = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (handle == 0L) {
            throw new IllegalStateException("GLFW could not create the window");
        }
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        GLFW.glfwSetWindowFocusCallback(handle, (window, focus) -> focused = focus);
    }

    public int getWidth() {
        int[] width = new int[1];
        GLFW.glfwGetFramebufferSize(handle, width, new int[1]);
        return width[0];
    }

    public int getHeight() {
        int[] height = new int[1];
        GLFW.glfwGetFramebufferSize(handle, new int[1], height);
        return height[0];
    }

    public boolean isFocused() {
        return focused;
    }

    public boolean shouldClose() {
        return GLFW.glfwWindowShouldClose(handle);
    }

    /** Swaps the buffers with the given vsync setting and polls the window's events. */
    public void updateDisplay(boolean enableVsync) {
        if (vsync == null || vsync != enableVsync) {
            vsync = enableVsync;
            GLFW.glfwSwapInterval(enableVsync ? 1 : 0);
        }
        GLFW.glfwSwapBuffers(handle);
        GLFW.glfwPollEvents();
    }

    public void close() {
        GLFW.glfwDestroyWindow(handle);
        GLFW.glfwTerminate();
    }
}
