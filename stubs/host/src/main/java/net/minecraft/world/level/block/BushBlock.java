// Stand-in for Minecraft's BushBlock: plants without collision, flowers and crops among them.
package net.minecraft.world.level.block;

public class BushBlock extends Block {
    public BushBlock() {
        super(0, false);
    }
}
