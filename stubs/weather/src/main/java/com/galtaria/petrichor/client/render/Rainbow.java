// Stand-in for petrichor's rainbow: its strength and the side of the sun, values a test sets.
package com.galtaria.petrichor.client.render;

public final class Rainbow {
    public static float strength;
    public static float sunSide;

    private Rainbow() {}

    public static float strength() { return strength; }
}
