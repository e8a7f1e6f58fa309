// Stand-in for Minecraft's BuiltInRegistries: the block registry, vanilla blocks in it as minecraft:*.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>();

    static {
        // The vanilla blocks register themselves when Blocks initializes.
        Blocks.bootstrap();
    }

    private BuiltInRegistries() {}
}
