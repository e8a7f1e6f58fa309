// Stand-in for Minecraft's EmptyBlockGetter: a level without blocks.
package net.minecraft.world.level;

public enum EmptyBlockGetter implements BlockGetter {
    INSTANCE
}
