// Stand-in for NeoForge's generic ConfigurationScreen: lists each registered config's options,
// by their translated names, with their values.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ConfigurationScreen extends Screen {
    private final ModContainer mod;

    /**
     * Ignores the parent and only draws text, whereas NeoForge's screen edits options with widgets
     * and returns to the parent on close.
     */
    public ConfigurationScreen(ModContainer mod, Screen parent) {
        this.mod = mod;
    }

    @Override
    public void render(GuiGraphics graphics) {
        var font = Minecraft.getInstance().font;
        int y = 10;
        graphics.drawString(font, mod.getModInfo().getDisplayName(), 10, y, 0xFFFFFF, false);
        for (var config : mod.getConfigs().entrySet()) {
            graphics.drawString(font, config.getKey() + " settings", 10, y += 12, 0xFFFFFF, false);
            for (ModConfigSpec.BooleanValue value : config.getValue().getValues()) {
                graphics.drawString(font, Component.translatable(value.getTranslationKey()).getString()
                        + " (" + value.getPath() + "): " + value.get(), 20, y += 12, 0xFFFFFF, false);
            }
        }
    }
}
