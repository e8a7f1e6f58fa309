// Stand-in for Minecraft's ResourceManager: what a texture loads from.
package net.minecraft.server.packs.resources;

public interface ResourceManager {}
