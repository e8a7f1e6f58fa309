// Stand-in for hoarfrost's client weather: snow, gust and the snow conditions, values a test sets.
package com.galtaria.hoarfrost.client;

import com.galtaria.hoarfrost.weather.SnowConditions;

public final class ClientWeather {
    public static float snow;
    public static float gust;
    public static final SnowConditions CONDITIONS = new SnowConditions();

    private ClientWeather() {}

    public static float snow() { return snow; }
    public static float gust() { return gust; }
    public static SnowConditions conditions() { return CONDITIONS; }
}
