// Stand-in for Minecraft's DoublePlantBlock: two-block-tall plants.
package net.minecraft.world.level.block;

public class DoublePlantBlock extends BushBlock {
}
