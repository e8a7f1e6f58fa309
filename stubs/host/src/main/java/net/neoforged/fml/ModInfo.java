// Stand-in for NeoForge's mod info: what a [[mods]] entry of neoforge.mods.toml says.
package net.neoforged.fml;

public record ModInfo(String getModId, String getVersion, String getDisplayName) {}
