/*
 * Fills the 32-float weather block (eight texels of four floats) once per frame from three
 * optional sources bound through method handles. Petrichor fills indices 0–11 and Hoarfrost 12–19.
 * Their wind is blended with the RustlingLeaves wind into 20–27, and 28–31 hold constants. Each
 * Source subclass resolves its handles once in create(). A failed lookup or call marks the source
 * failed, so later frames skip it and its slots stay zero. The displayed wind, direction, leaf
 * share and drift persist across calls and are eased by frameTicks, so write expects one call per
 * frame with the ticks elapsed since the last.
 */
package com.galtaria.pocky_shaders.client.weather;

import com.galtaria.pocky_shaders.PockyShaders;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

/**
 * Reads the weather of the petrichor, hoarfrost and rustling_leaves mods by
 * reflection and packs it into the float block uploaded to the weather texture.
 *
 * <p>Each source is only looked up when its mod is loaded, and its first
 * failure disables it for the rest of the session, leaving the pack on
 * vanilla weather.
 */
final class ModWeather {

    /** Texels in the weather texture, four floats each. */
    static final int TEXELS = 8;

    /** Period the leaf gust phase wraps at. */
    private static final float GUST_PERIOD = 20.0F * (float) Math.PI;

    /** Wraps drift before float precision would throw away the offset's low bits. */
    private static final double DRIFT_WRAP = 100_000.0;

    /** Easing of the displayed wind toward its target, three steps per tick. */
    private static final float WIND_FOLLOW = 0.01F;

    /**
     * When a mod is absent, create() builds the source already failed without loading any of its
     * classes, so available() is false from the start.
     */
    private final Petrichor petrichor = Petrichor.create();
    private final Hoarfrost hoarfrost = Hoarfrost.create();
    private final RustlingLeaves leaves = RustlingLeaves.create();

    /** Displayed wind, eased toward the blended target. */
    private float windX;
    private float windZ;
    private float dirX = 1.0F;
    /**
     * Direction reported until the displayed wind first exceeds the 0.0001 speed threshold.
     */
    private float dirZ = 0.35F;
    /** Eased share of the leaf wind in the blend. */
    private float leavesShare;
    /** Integral of the displayed wind, wrapped at {@link #DRIFT_WRAP}. */
    private double driftX;
    private double driftZ;
    /**
     * NaN differs from every float, so the first leavesPhase call always stamps leavesTimeChanged.
     */
    private float leavesTime = Float.NaN;
    private long leavesTimeChanged;

    /**
     * Fills {@code out} with this frame's weather block; {@code frameTicks} is
     * the game time passed since the previous frame.
     */
    void write(float[] out, float partialTick, float frameTicks) {
        // Cleared every call, so the slots of absent or failed sources, and the wind block when no
        // wind is available, read as zero.
        Arrays.fill(out, 0.0F);
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();

        float rain = 0.0F;
        float snow = 0.0F;
        float rainWindX = 0.0F;
        float rainWindZ = 0.0F;
        float snowWindX = 0.0F;
        float snowWindZ = 0.0F;

        if (petrichor.available()) {
            try {
                float r = petrichor.rain();
                // Flag slot for a valid rain block; the catch below zeroes it again with the rest
                // of 0–11.
                out[0] = 1.0F;
                out[1] = r;
                // Level is scaled by a third and clamped, e.g. 1.5 gives 0.5 and 4 gives 1.
                out[2] = Math.clamp(petrichor.level() / 3.0F, 0.0F, 1.0F);
                out[3] = petrichor.sunshine();
                out[4] = petrichor.wetness();
                out[5] = petrichor.rainbow();
                out[6] = petrichor.rainbowSide();
                out[7] = petrichor.flash(partialTick);
                // Intensity relative to rain, e.g. 0.3 over 0.6 gives 0.5. Below 0.001 rain the
                // ratio is fixed at 1 instead of dividing by almost zero.
                out[8] = r > 0.001F ? petrichor.intensity() / r : 1.0F;
                out[9] = petrichor.skyView(partialTick);
                out[10] = petrichor.marksPuddles() ? 1.0F : 0.0F;
                rain = r;
                rainWindX = petrichor.windX();
                rainWindZ = petrichor.windZ();
            } catch (Throwable t) {
                petrichor.fail(t);
                // Removes whatever this frame wrote before the throw. Zeroing rain also gives
                // Petrichor's wind no weight, even if windX was already read.
                Arrays.fill(out, 0, 12, 0.0F);
                rain = 0.0F;
            }
        }

        if (hoarfrost.available()) {
            try {
                float s = hoarfrost.snow();
                out[12] = 1.0F;
                out[13] = s;
                out[14] = hoarfrost.stream();
                out[15] = hoarfrost.visibility();
                out[16] = hoarfrost.density();
                out[17] = hoarfrost.accumulation();
                out[18] = hoarfrost.gust();
                snow = s;
                float speed = hoarfrost.windSpeed();
                // Hoarfrost gives a direction and a speed, turned here into a wind vector
                // comparable to the other sources.
                snowWindX = hoarfrost.windDirX() * speed;
                snowWindZ = hoarfrost.windDirZ() * speed;
            } catch (Throwable t) {
                hoarfrost.fail(t);
                // Clears 12–19 and drops snow's weight in the blend, as for rain above.
                Arrays.fill(out, 12, 20, 0.0F);
                snow = 0.0F;
            }
        }

        float leavesRawDirX = 0.0F;
        float leavesRawDirZ = 0.0F;
        float leavesRawPhase = 0.0F;
        boolean leavesAvailable = false;
        if (leaves.available()) {
            try {
                Object wind = leaves.wind();
                // A null wind (no simulation yet) is not a failure: the source stays available but
                // adds no leaf weight this frame.
                if (wind != null) {
                    // Squall is sampled at the camera, e.g. base 0.5 and squall 1 give speed 0.68.
                    float speed = leaves.base(wind) + 0.18F * leaves.squall(wind, camera.x, camera.z);
                    leavesRawDirX = leaves.dirX(wind) * speed;
                    leavesRawDirZ = leaves.dirZ(wind) * speed;
                    leavesRawPhase = leavesPhase(leaves.time(wind));
                    leavesAvailable = true;
                }
            } catch (Throwable t) {
                // No leaf slot is written directly, so the wind blend just proceeds without
                // leaves.
                leaves.fail(t);
            }
        }

        // Leaf wind gives way to rain and snow; the target wind is the
        // weighted mean of all three.
        float leafWeight = leavesAvailable ? 1.0F - Math.min(1.0F, rain + snow) : 0.0F;
        // E.g. rain 0.3 and snow 0.2 give leaf weight 0.5 and total 1.0; once rain + snow reaches
        // 1, leaves get no weight.
        float totalWeight = leafWeight + rain + snow;

        // The total must exceed 0.001 before it is divided by. Otherwise the wind slots stay zero
        // and the eased wind and drift keep their last values.
        boolean windAvailable = totalWeight > 0.001F
                && (leavesAvailable || petrichor.available() || hoarfrost.available());
        if (windAvailable) {
            float rawX = (leavesRawDirX * leafWeight + rainWindX * rain + snowWindX * snow) / totalWeight;
            float rawZ = (leavesRawDirZ * leafWeight + rainWindZ * rain + snowWindZ * snow) / totalWeight;
            // Frame-rate independent easing: one tick gives 1 − 0.99³ ≈ 0.0297. Zero ticks
            // (paused) gives 0, freezing the wind, and negative ticks are clamped to zero.
            float follow = 1.0F - (float) Math.pow(1.0F - WIND_FOLLOW, Math.max(frameTicks, 0.0F) * 3.0F);
            windX += (rawX - windX) * follow;
            windZ += (rawZ - windZ) * follow;
            // E.g. leaf weight 0.5 of total 1.0 moves the share toward 0.5 at the same rate as the
            // wind.
            leavesShare += (leafWeight / totalWeight - leavesShare) * follow;
            float speed = (float) Math.sqrt(windX * windX + windZ * windZ);
            // Below this speed the previous direction is kept rather than normalizing a near-zero
            // vector.
            if (speed > 0.0001F) {
                dirX = windX / speed;
                dirZ = windZ / speed;
            }
            // Drift integrates the displayed wind, so a change of source
            // folds into the integral without a jump.
            driftX = (driftX + windX * frameTicks) % DRIFT_WRAP;
            // Java's % keeps the sign, so drift stays within (−100000, 100000).
            driftZ = (driftZ + windZ * frameTicks) % DRIFT_WRAP;

            out[20] = 1.0F;
            out[21] = dirX;
            out[22] = dirZ;
            // Magnitude of the displayed (eased) wind, not of the raw target.
            out[23] = speed;
            out[24] = (float) driftX;
            out[25] = (float) driftZ;
            // The eased share is kept internally but reported as zero on frames without leaf wind.
            out[26] = leavesAvailable ? leavesShare : 0.0F;
            out[27] = leavesRawPhase;
        }

        // Fixed values in the last texel.
        out[28] = 0.123F;
        out[29] = 0.456F;
        out[30] = 0.789F;
        out[31] = 1.0F;
    }

    /**
     * Leaf wind time, carried on for up to one tick after its last change and
     * wrapped into {@code [0, GUST_PERIOD)}.
     */
    private float leavesPhase(float time) {
        long now = System.nanoTime();
        // Exact float comparison: the leaf time stays equal between its updates, so only a real
        // change restarts the one-tick extrapolation.
        if (time != leavesTime) {
            leavesTime = time;
            leavesTimeChanged = now;
        }
        // At 50 ms per tick, 25 ms after a change gives 0.5; the value stops at 1 if no change
        // arrives.
        float ticks = Math.min((now - leavesTimeChanged) / 50_000_000.0F, 1.0F);
        // Scaled by 0.025 and wrapped at 20π ≈ 62.83, e.g. time 3000 gives 75, then about 12.17.
        float phase = (float) ((time + ticks) * 0.025 % GUST_PERIOD);
        // % on a negative value stays negative, so one period is added to land in [0,
        // GUST_PERIOD).
        return phase < 0.0F ? phase + GUST_PERIOD : phase;
    }

    /**
     * One state per source; the result is logged when the bridge first runs.
     */
    String describe() {
        return "petrichor " + petrichor.state() + ", hoarfrost " + hoarfrost.state()
                + ", rustling_leaves " + leaves.state();
    }

    /** One companion source, gated by presence and demoted by its first failure. */
    private abstract static class Source {
        private final String modId;
        /**
         * Starts true for an absent mod, so one flag covers both absence and failure.
         */
        private boolean failed;

        Source(String modId, boolean loaded) {
            this.modId = modId;
            this.failed = !loaded;
        }

        boolean available() {
            return !failed;
        }

        void fail(Throwable t) {
            // Only the first failure is logged, so a source failing every frame does not flood the
            // log.
            if (!failed) {
                failed = true;
                PockyShaders.LOGGER.warn("Pocky Shaders: weather of {} not available to the pack, using vanilla weather: {}",
                        modId, t.toString());
            }
        }

        String state() {
            // Absence is checked first; otherwise an absent mod, whose flag is set, would read as
            // incompatible.
            if (!ModList.get().isLoaded(modId)) return "absent";
            return failed ? "incompatible" : "linked";
        }

        static MethodHandle staticFloat(Class<?> holder, String name) throws ReflectiveOperationException {
            // The public lookup finds only public members, and the signature must be exactly
            // ()float or it throws, which create() catches.
            return MethodHandles.publicLookup().findStatic(holder, name, MethodType.methodType(float.class));
        }

        /** {@code static float f(float partialTick)}. */
        static MethodHandle staticFloatOfTick(Class<?> holder, String name) throws ReflectiveOperationException {
            return MethodHandles.publicLookup().findStatic(holder, name, MethodType.methodType(float.class, float.class));
        }

        /** A getter for a field that may be private. */
        static MethodHandle getter(Class<?> holder, String name) throws ReflectiveOperationException {
            // setAccessible allows private fields. A static field gives a ()T handle and an
            // instance field a (holder)T handle, which callers adapt with asType.
            Field field = holder.getDeclaredField(name);
            field.setAccessible(true);
            return MethodHandles.lookup().unreflectGetter(field);
        }

        /** Loads by name so the foreign class is only touched when reached. */
        static Class<?> load(String name) throws ClassNotFoundException {
            // Initialization is requested, so the class's static initializer runs here. A missing
            // class throws ClassNotFoundException into the caller's catch.
            return Class.forName(name, true, ModWeather.class.getClassLoader());
        }
    }

    private static final class Petrichor extends Source {
        private MethodHandle rain;
        private MethodHandle level;
        private MethodHandle sunshine;
        private MethodHandle wetness;
        private MethodHandle intensity;
        private MethodHandle windX;
        private MethodHandle windZ;
        private MethodHandle flash;       // (float) -> float
        private MethodHandle skyView;     // (float) -> float
        private MethodHandle rainbow;
        private MethodHandle rainbowSide;
        private boolean marksPuddles;

        private Petrichor(boolean loaded) {
            super("petrichor", loaded);
        }

        static Petrichor create() {
            if (!ModList.get().isLoaded("petrichor")) return new Petrichor(false);
            Petrichor source = new Petrichor(true);
            try {
                Class<?> weather = load("com.galtaria.petrichor.client.ClientWeather");
                Class<?> client = load("com.galtaria.petrichor.client.WeatherClient");
                Class<?> rainbow = load("com.galtaria.petrichor.client.render.Rainbow");
                source.rain = staticFloat(weather, "rain");
                source.level = staticFloat(weather, "level");
                source.sunshine = staticFloat(weather, "sunshine");
                source.wetness = staticFloat(weather, "wetness");
                source.intensity = staticFloat(weather, "intensity");
                source.windX = staticFloat(weather, "windX");
                source.windZ = staticFloat(weather, "windZ");
                source.flash = staticFloatOfTick(client, "flash");
                source.skyView = staticFloatOfTick(client, "skyView");
                source.rainbow = staticFloat(rainbow, "strength");
                source.rainbowSide = getter(rainbow, "sunSide");
                // Puddle marking is detected by the presence of PUDDLE_RENDER_TYPE.
                try {
                    // Only the field's presence matters. A missing field or class leaves
                    // marksPuddles false without failing the source.
                    load("com.galtaria.petrichor.client.compat.ShaderPacks").getField("PUDDLE_RENDER_TYPE");
                    source.marksPuddles = true;
                } catch (ReflectiveOperationException ignored) {
                }
            } catch (Throwable t) {
                // The source is logged and disabled, and handles left null are never invoked
                // because available() is now false.
                source.fail(t);
            }
            return source;
        }

        boolean marksPuddles() {
            return marksPuddles;
        }

        /**
         * invokeExact needs the call site to match the handle exactly, so each wrapper casts to
         * float and passes the exact argument types.
         */
        float rain() throws Throwable { return (float) rain.invokeExact(); }
        float level() throws Throwable { return (float) level.invokeExact(); }
        float sunshine() throws Throwable { return (float) sunshine.invokeExact(); }
        float wetness() throws Throwable { return (float) wetness.invokeExact(); }
        float intensity() throws Throwable { return (float) intensity.invokeExact(); }
        float windX() throws Throwable { return (float) windX.invokeExact(); }
        float windZ() throws Throwable { return (float) windZ.invokeExact(); }
        float flash(float pt) throws Throwable { return (float) flash.invokeExact(pt); }
        float skyView(float pt) throws Throwable { return (float) skyView.invokeExact(pt); }
        float rainbow() throws Throwable { return (float) rainbow.invokeExact(); }
        float rainbowSide() throws Throwable { return (float) rainbowSide.invokeExact(); }
    }

    private static final class Hoarfrost extends Source {
        private MethodHandle snow;
        private MethodHandle gust;
        /**
         * Adapted to return Object, so the call site needs no compile-time reference to the
         * foreign class.
         */
        private MethodHandle conditions; // () -> SnowConditions, as Object
        private MethodHandle stream;
        private MethodHandle visibility;
        private MethodHandle density;
        private MethodHandle accumulation;
        private MethodHandle windDirX;
        private MethodHandle windDirZ;
        private MethodHandle windSpeed;
        /**
         * Set by snow(), and read by every getter below. snow() must run first in a frame, as
         * write does, or they read a stale or null object.
         */
        private Object current;

        private Hoarfrost(boolean loaded) {
            super("hoarfrost", loaded);
        }

        static Hoarfrost create() {
            if (!ModList.get().isLoaded("hoarfrost")) return new Hoarfrost(false);
            Hoarfrost source = new Hoarfrost(true);
            try {
                Class<?> weather = load("com.galtaria.hoarfrost.client.ClientWeather");
                Class<?> conditions = load("com.galtaria.hoarfrost.weather.SnowConditions");
                source.snow = staticFloat(weather, "snow");
                source.gust = staticFloat(weather, "gust");
                source.conditions = MethodHandles.publicLookup()
                        .findStatic(weather, "conditions", MethodType.methodType(conditions))
                        .asType(MethodType.methodType(Object.class));
                source.stream = field(conditions, "stream");
                source.visibility = field(conditions, "visibility");
                source.density = field(conditions, "density");
                source.accumulation = field(conditions, "accumulation");
                source.windDirX = field(conditions, "windDirX");
                source.windDirZ = field(conditions, "windDirZ");
                source.windSpeed = field(conditions, "windSpeed");
            } catch (Throwable t) {
                source.fail(t);
            }
            return source;
        }

        private static MethodHandle field(Class<?> holder, String name) throws ReflectiveOperationException {
            // The getter takes a SnowConditions receiver; asType widens it to Object so it accepts
            // the cached current value.
            return MethodHandles.publicLookup().findGetter(holder, name, float.class)
                    .asType(MethodType.methodType(float.class, Object.class));
        }

        float snow() throws Throwable {
            // Conditions are fetched once per frame here and shared by the other getters.
            current = conditions.invokeExact();
            return (float) snow.invokeExact();
        }

        float gust() throws Throwable { return (float) gust.invokeExact(); }
        float stream() throws Throwable { return (float) stream.invokeExact(current); }
        float visibility() throws Throwable { return (float) visibility.invokeExact(current); }
        float density() throws Throwable { return (float) density.invokeExact(current); }
        float accumulation() throws Throwable { return (float) accumulation.invokeExact(current); }
        float windDirX() throws Throwable { return (float) windDirX.invokeExact(current); }
        float windDirZ() throws Throwable { return (float) windDirZ.invokeExact(current); }
        float windSpeed() throws Throwable { return (float) windSpeed.invokeExact(current); }
    }

    private static final class RustlingLeaves extends Source {
        private MethodHandle simulation; // () -> LeafSimulation, as Object
        private MethodHandle wind;       // (Object) -> Wind, as Object
        private MethodHandle dirX;
        private MethodHandle dirZ;
        private MethodHandle squall;     // (Object, double, double) -> float
        private MethodHandle base;
        private MethodHandle time;

        private RustlingLeaves(boolean loaded) {
            super("rustling_leaves", loaded);
        }

        static RustlingLeaves create() {
            if (!ModList.get().isLoaded("rustling_leaves")) return new RustlingLeaves(false);
            RustlingLeaves source = new RustlingLeaves(true);
            try {
                Class<?> manager = load("com.galtaria.rustling_leaves.client.LeafManager");
                Class<?> sim = load("com.galtaria.rustling_leaves.sim.LeafSimulation");
                Class<?> wind = load("com.galtaria.rustling_leaves.sim.Wind");
                // The result is adapted to a no-argument ()Object handle; if the field's shape
                // doesn't allow that, asType throws and the source fails.
                source.simulation = getter(manager, "simulation").asType(MethodType.methodType(Object.class));
                source.wind = MethodHandles.publicLookup()
                        .findVirtual(sim, "wind", MethodType.methodType(wind))
                        .asType(MethodType.methodType(Object.class, Object.class));
                source.dirX = MethodHandles.publicLookup().findVirtual(wind, "dirX", MethodType.methodType(float.class))
                        .asType(MethodType.methodType(float.class, Object.class));
                source.dirZ = MethodHandles.publicLookup().findVirtual(wind, "dirZ", MethodType.methodType(float.class))
                        .asType(MethodType.methodType(float.class, Object.class));
                source.squall = MethodHandles.publicLookup()
                        .findVirtual(wind, "squall", MethodType.methodType(float.class, double.class, double.class))
                        .asType(MethodType.methodType(float.class, Object.class, double.class, double.class));
                // Private instance fields of the wind object, read through getter and typed to
                // take it as Object.
                source.base = getter(wind, "base").asType(MethodType.methodType(float.class, Object.class));
                source.time = getter(wind, "time").asType(MethodType.methodType(float.class, Object.class));
            } catch (Throwable t) {
                source.fail(t);
            }
            return source;
        }

        /** Null while no leaf simulation exists. */
        Object wind() throws Throwable {
            Object sim = simulation.invokeExact();
            // A null simulation returns null rather than throwing, so write skips leaves for the
            // frame without disabling the source.
            return sim == null ? null : wind.invokeExact(sim);
        }

        float dirX(Object w) throws Throwable { return (float) dirX.invokeExact(w); }
        float dirZ(Object w) throws Throwable { return (float) dirZ.invokeExact(w); }
        float squall(Object w, double x, double z) throws Throwable { return (float) squall.invokeExact(w, x, z); }
        float base(Object w) throws Throwable { return (float) base.invokeExact(w); }
        float time(Object w) throws Throwable { return (float) time.invokeExact(w); }
    }

}
