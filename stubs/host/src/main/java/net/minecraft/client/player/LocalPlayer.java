// Stand-in for Minecraft's LocalPlayer: standing still, and printing what is shown to it on
// standard output, each line marked as chat or action bar and with its colour.
package net.minecraft.client.player;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public final class LocalPlayer {
    private final Vec3 position = new Vec3(8.5, 64.0, 8.5);

    public void displayClientMessage(Component message, boolean actionBar) {
        String color = message.getColor() == null ? "" : "(" + message.getColor().name().toLowerCase(Locale.ROOT) + ") ";
        System.out.println((actionBar ? "[action bar] " : "[chat] ") + color + message.getString());
    }

    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public Vec3 getEyePosition() {
        return new Vec3(position.x, position.y + 1.62, position.z);
    }

    public float getYRot() {
        return 0.0F;
    }

    public float getXRot() {
        return 0.0F;
    }
}
