// Stand-in for Minecraft's BlockGetter: where a block's shape is asked about.
package net.minecraft.world.level;

public interface BlockGetter {}
