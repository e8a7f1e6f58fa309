// Stand-in for Minecraft's BlockState: the light a state emits and whether it collides as a full cube.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public final class BlockState {
    private final int lightEmission;
    private final boolean fullBlock;

    public BlockState(int lightEmission, boolean fullBlock) {
        this.lightEmission = lightEmission;
        this.fullBlock = fullBlock;
    }

    public int getLightEmission() {
        return lightEmission;
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return fullBlock;
    }
}
