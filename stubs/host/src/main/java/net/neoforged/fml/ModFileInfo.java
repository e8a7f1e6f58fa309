// Stand-in for NeoForge's mod file info: the file a mod was found in.
package net.neoforged.fml;

public record ModFileInfo(ModFile getFile) {}
