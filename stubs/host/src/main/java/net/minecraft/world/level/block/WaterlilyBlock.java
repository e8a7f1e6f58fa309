// Stand-in for Minecraft's WaterlilyBlock: the lily pad.
package net.minecraft.world.level.block;

public class WaterlilyBlock extends BushBlock {
}
