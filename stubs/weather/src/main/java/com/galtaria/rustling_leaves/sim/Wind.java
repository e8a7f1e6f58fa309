// Stand-in for rustling_leaves' wind: direction, base speed, squall and time, values a test sets.
package com.galtaria.rustling_leaves.sim;

public final class Wind {
    public float dirX;
    public float dirZ;
    public float squall;
    public float base;
    public float time;

    public float dirX() { return dirX; }
    public float dirZ() { return dirZ; }
    public float squall(double x, double z) { return squall; }
}
