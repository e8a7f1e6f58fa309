// Stand-in for Minecraft's Blocks: one vanilla block of each kind the classifier tells apart.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Blocks {
    public static final Block STONE = register("stone", new Block(0, true));
    public static final Block GLOWSTONE = register("glowstone", new Block(15, true));
    /** Its default state is the unlit one. */
    public static final Block FURNACE = register("furnace", new Block(0, true));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock());
    public static final Block POPPY = register("poppy", new BushBlock());
    public static final Block WHEAT = register("wheat", new BushBlock());
    public static final Block TALL_GRASS = register("tall_grass", new DoublePlantBlock());
    public static final Block VINE = register("vine", new VineBlock());
    public static final Block LILY_PAD = register("lily_pad", new WaterlilyBlock());

    private Blocks() {}

    /** Initializes this class, which registers the blocks above. */
    public static void bootstrap() {}

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("minecraft", name), block);
    }
}
