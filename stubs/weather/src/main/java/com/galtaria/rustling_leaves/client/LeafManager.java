// Stand-in for rustling_leaves' leaf manager: the running leaf simulation.
package com.galtaria.rustling_leaves.client;

import com.galtaria.rustling_leaves.sim.LeafSimulation;

public final class LeafManager {
    public static LeafSimulation simulation = new LeafSimulation();

    private LeafManager() {}
}
