// Stand-in for Minecraft's client start: java ... net.minecraft.client.main.Main --gameDir DIR
package net.minecraft.client.main;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.ModLoader;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        new Minecraft(new File(ModLoader.gameDir(args))).run();
    }
}
