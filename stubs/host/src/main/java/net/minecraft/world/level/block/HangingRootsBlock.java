// Stand-in for Minecraft's HangingRootsBlock: hanging roots.
package net.minecraft.world.level.block;

public class HangingRootsBlock extends Block {
    public HangingRootsBlock() {
        super(0, false);
    }
}
