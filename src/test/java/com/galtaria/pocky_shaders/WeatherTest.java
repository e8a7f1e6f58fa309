package com.galtaria.pocky_shaders;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The weather bridge: the weather mods' values in the mod_weather texture, read back from GL. */
class WeatherTest {
    private static final String PROBE = "com.galtaria.pocky_shaders.Probe";
    /**
     * The last texel, floats 28 to 31, holds these values in every case; texels checks them on
     * each read.
     */
    private static final float[] FIXED = {0.123F, 0.456F, 0.789F, 1.0F};

    @TempDir
    Path gameDir;

    private static float[] texels(Client client) throws InterruptedException {
        // The pause lets the texture be uploaded after the values were set.
        Thread.sleep(500);
        String line = client.send("!texture pocky_shaders mod_weather").await("^texture \\[");
        // Arrays.toString gives "[a, b, ...]", so the prefix and the closing bracket are cut off
        // and the rest is split on ", ".
        String[] values = line.substring("texture [".length(), line.length() - 1).split(", ");
        float[] texels = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            texels[i] = Float.parseFloat(values[i]);
        }
        // The 32 floats are 8 RGBA texels.
        assertEquals(32, texels.length);
        assertArrayEquals(FIXED, Arrays.copyOfRange(texels, 28, 32));
        return texels;
    }

    @Test
    void weatherModsValuesAreUploadedInTheirSlots() throws Exception {
        try (Client client = Client.start(gameDir, PROBE, Client.classPath())) {
            client.await("Shader pack ready");
            String petrichor = "com.galtaria.petrichor.client.";
            String hoarfrost = "com.galtaria.hoarfrost.client.ClientWeather ";
            String wind = " com.galtaria.rustling_leaves.sim.LeafSimulation WIND.";
            // One "!set" line means all the values change within a single task on the client
            // thread.
            client.send("!set " + petrichor + "ClientWeather rain 0.6 " + petrichor + "ClientWeather level 1.5 "
                    + petrichor + "ClientWeather sunshine 0.3 " + petrichor + "ClientWeather wetness 0.7 "
                    + petrichor + "ClientWeather intensity 0.3 " + petrichor + "ClientWeather windX 2 "
                    + petrichor + "render.Rainbow strength 0.4 " + petrichor + "render.Rainbow sunSide -1 "
                    + petrichor + "WeatherClient flash 0.2 " + petrichor + "WeatherClient skyView 0.9 "
                    + hoarfrost + "snow 0.25 " + hoarfrost + "gust 0.1 " + hoarfrost + "CONDITIONS.stream 0.2 "
                    + hoarfrost + "CONDITIONS.visibility 0.8 " + hoarfrost + "CONDITIONS.density 0.5 "
                    + hoarfrost + "CONDITIONS.accumulation 0.3 " + hoarfrost + "CONDITIONS.windDirZ 1 "
                    + hoarfrost + "CONDITIONS.windSpeed 3" + wind + "base 1" + wind + "dirX 1" + wind + "time 100");
            client.await("weather bridge: petrichor linked, hoarfrost linked, rustling_leaves linked");
            float[] texels = texels(client);
            assertArrayEquals(new float[] {1, 0.6F, 0.5F, 0.3F, 0.7F, 0.4F, -1, 0.2F, 0.5F, 0.9F, 1, 0},
                    Arrays.copyOfRange(texels, 0, 12), 1e-6F);
            assertArrayEquals(new float[] {1, 0.25F, 0.2F, 0.8F, 0.5F, 0.3F, 0.1F, 0},
                    Arrays.copyOfRange(texels, 12, 20), 1e-6F);
            // Leaves weigh 1 - (rain + snow) = 0.15: (1, 0) * 0.15 + (2, 0) * 0.6 + (0, 3) * 0.25 = (1.35, 0.75).
            assertEquals(1, texels[20]);
            // With |(1.35, 0.75)| ≈ 1.544, the direction is about (0.874, 0.486).
            assertEquals(1.35 / Math.hypot(1.35, 0.75), texels[21], 1e-3);
            assertEquals(0.75 / Math.hypot(1.35, 0.75), texels[22], 1e-3);
            // The speed starts below its target of about 1.544 and eases toward it.
            assertTrue(texels[23] > 0 && texels[23] < Math.hypot(1.35, 0.75), "the speed eases toward the target");
            assertTrue(texels[26] > 0 && texels[26] <= 0.15F, "the leaves' share eases toward 0.15");
            // Time 100 × 0.025 = 2.5, and one tick later 101 × 0.025 = 2.525; 2.5125 ± 0.0126
            // covers both.
            assertEquals(2.5125, texels[27], 0.0126, "leaf gust phase: (time + up to one tick) * 0.025");
        }
    }

    @Test
    void withoutTheWeatherModsOnlyTheFixedTexelIsSet() throws Exception {
        try (Client client = Client.start(gameDir, PROBE, Client.classPath("stubs/weather/"))) {
            client.await("weather bridge: petrichor absent, hoarfrost absent, rustling_leaves absent");
            // A new float[28] is all zeros, so every slot before the fixed texel must be zero.
            assertArrayEquals(new float[28], Arrays.copyOfRange(texels(client), 0, 28));
        }
    }
}
