// Stand-in for Minecraft's LeavesBlock: leaves.
package net.minecraft.world.level.block;

public class LeavesBlock extends Block {
    public LeavesBlock() {
        super(0, true);
    }
}
