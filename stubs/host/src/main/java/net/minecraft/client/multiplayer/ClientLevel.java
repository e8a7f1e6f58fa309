// Stand-in for Minecraft's ClientLevel: an overworld in a plains biome under a clear sky, whose
// day time runs with the ticks.
package net.minecraft.client.multiplayer;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class ClientLevel {
    private static final ResourceKey<ClientLevel> OVERWORLD =
            new ResourceKey<>(ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));
    private static final ResourceKey<Biome> PLAINS =
            new ResourceKey<>(ResourceLocation.fromNamespaceAndPath("minecraft", "plains"));

    private long dayTime = 1000L;

    public void tick() {
        dayTime++;
    }

    public ResourceKey<ClientLevel> dimension() {
        return OVERWORLD;
    }

    /**
     * Every position gives plains here, unlike the game, which looks up the biome stored at that
     * position.
     */
    public Holder<Biome> getBiome(BlockPos pos) {
        return () -> Optional.of(PLAINS);
    }

    public long getDayTime() {
        return dayTime;
    }

    public boolean isRaining() {
        return false;
    }

    public boolean isThundering() {
        return false;
    }
}
