// Stand-in for Minecraft's Overlay: the loading overlay, up while the mods finish loading.
package net.minecraft.client.gui.screens;

public final class Overlay {}
