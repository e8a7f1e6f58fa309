// Stand-in for Minecraft's Options: vsync, the frame rate limit (260 = unlimited), the render
// distance and the registered key mappings, at the game's defaults.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public final class Options {
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>(true);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

    public OptionInstance<Boolean> enableVsync() {
        return enableVsync;
    }

    public OptionInstance<Integer> framerateLimit() {
        return framerateLimit;
    }

    /** The render distance; the stand-in has no server to lower it. */
    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }
}
