// Stand-in for hoarfrost's snow conditions: values a test sets.
package com.galtaria.hoarfrost.weather;

public final class SnowConditions {
    public float stream;
    public float visibility;
    public float density;
    public float accumulation;
    public float windDirX;
    public float windDirZ;
    public float windSpeed;
}
