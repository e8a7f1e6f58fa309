// Stand-in for Minecraft's Block: a block and its default state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState;

    public Block(int lightEmission, boolean fullBlock) {
        defaultState = new BlockState(lightEmission, fullBlock);
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }
}
