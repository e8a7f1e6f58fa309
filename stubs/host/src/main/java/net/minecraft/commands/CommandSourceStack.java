// Stand-in for the client command source: its replies go to the player's chat.
package net.minecraft.commands;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class CommandSourceStack {
    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().player.sendSystemMessage(message);
    }
}
