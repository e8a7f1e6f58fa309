package com.galtaria.pocky_shaders;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.LeavesBlock;
import net.neoforged.fml.common.Mod;

/** Another mod beside ours, on the tests' class path: it registers one leaves block. */
@Mod("othermod")
public final class OtherMod {
    public OtherMod() {
        Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("othermod", "maple_leaves"),
                new LeavesBlock());
    }
}
