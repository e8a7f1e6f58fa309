// Stand-in for petrichor's shader pack compat: its presence says puddles are marked for packs.
package com.galtaria.petrichor.client.compat;

public final class ShaderPacks {
    public static final Object PUDDLE_RENDER_TYPE = new Object();

    private ShaderPacks() {}
}
