// Stand-in for NeoForge's ModConfig: the config types.
package net.neoforged.fml.config;

public final class ModConfig {
    private ModConfig() {}

    /** CLIENT configs live in config/<modid>-client.toml and are never synced from a server. */
    public enum Type { CLIENT }
}
