// Stand-in for rustling_leaves' leaf simulation: only its wind.
package com.galtaria.rustling_leaves.sim;

public final class LeafSimulation {
    public static final Wind WIND = new Wind();

    public Wind wind() {
        return WIND;
    }
}
