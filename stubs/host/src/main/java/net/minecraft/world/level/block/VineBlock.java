// Stand-in for Minecraft's VineBlock: vines.
package net.minecraft.world.level.block;

public class VineBlock extends Block {
    public VineBlock() {
        super(0, false);
    }
}
