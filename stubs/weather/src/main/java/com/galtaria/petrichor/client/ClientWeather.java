// Stand-in for petrichor's client weather: values a test sets, read through the methods.
package com.galtaria.petrichor.client;

public final class ClientWeather {
    public static float rain;
    public static float level;
    public static float sunshine;
    public static float wetness;
    public static float intensity;
    public static float windX;
    public static float windZ;

    private ClientWeather() {}

    public static float rain() { return rain; }
    public static float level() { return level; }
    public static float sunshine() { return sunshine; }
    public static float wetness() { return wetness; }
    public static float intensity() { return intensity; }
    public static float windX() { return windX; }
    public static float windZ() { return windZ; }
}
