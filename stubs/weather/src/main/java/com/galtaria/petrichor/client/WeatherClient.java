// Stand-in for petrichor's weather client: lightning flash and sky view, values a test sets.
package com.galtaria.petrichor.client;

public final class WeatherClient {
    public static float flash;
    public static float skyView;

    private WeatherClient() {}

    public static float flash(float partialTick) { return flash; }
    public static float skyView(float partialTick) { return skyView; }
}
