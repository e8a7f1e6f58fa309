package com.galtaria.pocky_shaders.pack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.HangingRootsBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.WaterlilyBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Decides which other mods' blocks belong to which of the engine's categories, and so to
 * which {@code block.*} ID line of the pack's {@code block.properties}.
 *
 * <p>A block that cannot be told apart by its class stays off the lists and is left to
 * the engine default.</p>
 */
public final class BlockClassifier {
    /**
     * Each value is the N of a block.N line, and merge extends an existing line with that N or
     * appends a new one.
     */
    public static final int PLANT = 10001;
    public static final int PLANT_LOWER = 10002;
    public static final int PLANT_UPPER = 10003;
    public static final int LEAVES = 10004;
    public static final int VINE = 10005;
    public static final int LILY = 10006;

    /** Emissive blocks. */
    public static final int EMISSIVE = 10010;

    private BlockClassifier() {}

    /** Classifies every block registered by a modded namespace. */
    public static Map<Integer, List<String>> classifyModdedBlocks() {
        // Sorted by ID, so any lines merge appends come out in ascending order.
        Map<Integer, List<String>> result = new TreeMap<>();
        // Only non-vanilla namespaces are classified.
        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation key = BuiltInRegistries.BLOCK.getKey(block);
            if ("minecraft".equals(key.getNamespace())) {
                continue; // vanilla is already in the pack's files
            }
            classify(block, key.toString(), result);
        }
        return result;
    }

    /** Adds one block to the lines it belongs on. */
    public static void classify(Block block, String name, Map<Integer, List<String>> out) {
        // The first matching branch wins, so the specific plant classes must stay above BushBlock
        // and the lamp check must stay last.
        if (block instanceof LeavesBlock) {
            add(out, LEAVES, name);
        } else if (block instanceof DoublePlantBlock) {
            // Each half gets its own line.
            add(out, PLANT_LOWER, name + ":half=lower");
            add(out, PLANT_UPPER, name + ":half=upper");
        } else if (block instanceof WaterlilyBlock) {
            add(out, LILY, name);
        } else if (block instanceof VineBlock || block instanceof HangingRootsBlock) {
            add(out, VINE, name);
        } else if (block instanceof BushBlock) {
            add(out, PLANT, name);
        } else if (isLamp(block.defaultBlockState())) {
            add(out, EMISSIVE, name);
        }
        // Anything else is left to the engine default. See the class note.
    }

    /**
     * Whether the block is a lamp: a full collision block whose default state emits light
     * level 10 or more.
     */
    private static boolean isLamp(BlockState state) {
        try {
            // Checks only the default state, so a block that lights up only in other states is
            // never counted as emissive.
            return state.getLightEmission() >= 10
                    && state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        } catch (RuntimeException ignored) {
            // Some modded blocks throw when their shape is built without a level; a block we
            // cannot evaluate is left alone.
            return false;
        }
    }

    private static void add(Map<Integer, List<String>> out, int id, String entry) {
        // Entries keep call order and duplicates are not removed here; merge drops them.
        out.computeIfAbsent(id, k -> new ArrayList<>()).add(entry);
    }
}
