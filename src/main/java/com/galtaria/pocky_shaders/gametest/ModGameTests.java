package com.galtaria.pocky_shaders.gametest;

import com.galtaria.pocky_shaders.PockyShaders;
import com.galtaria.pocky_shaders.pack.BlockClassifier;
import com.galtaria.pocky_shaders.pack.BlockIdTable;
import com.galtaria.pocky_shaders.pack.BundledPack;
import com.galtaria.pocky_shaders.pack.PackInstaller;
import com.galtaria.pocky_shaders.pack.PackProfiles;
import com.galtaria.pocky_shaders.pack.Preset;
import com.galtaria.pocky_shaders.pack.PresetChooser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * In-world integration tests, run as GameTests in a running game.
 */
@GameTestHolder(PockyShaders.MOD_ID)
@PrefixGameTestTemplate(false)
public final class ModGameTests {

    /**
     * Holds only static tests and is never instantiated.
     */
    private ModGameTests() {}

    /**
     * Does auto mode step down until a preset fits, and stop at the lowest one?
     */
    @GameTest(template = "empty")
    public static void autoPresetStepsDownUntilItFits(GameTestHelper helper) {
        // The values below sit on either side of each target: 8 and 13 ms around the 11 ms GPU
        // target, and 13 and 20 ms around the 14 ms frame target.
        helper.assertTrue(PresetChooser.first() == Preset.ULTRA,
                "the best preset is tried first");

        // One at a time, downwards, and nothing below Low.
        helper.assertTrue(PresetChooser.below(Preset.ULTRA) == Preset.HIGH
                        && PresetChooser.below(Preset.LOW) == null,
                "then one step lower each time, down to Low");

        // GPU time is held to its 11 ms target.
        helper.assertTrue(PresetChooser.fits(8.0, true) && !PresetChooser.fits(13.0, true),
                "GPU time against its target");

        // Frame time gets a looser target than GPU time.
        helper.assertTrue(PresetChooser.fits(13.0, false) && !PresetChooser.fits(20.0, false),
                "frame time has a looser target");

        // Whatever could not be measured must not pass as having fit.
        helper.assertFalse(PresetChooser.fits(Double.NaN, true),
                "no measurement never fits");

        helper.succeed();
    }

    /**
     * Needs no assertions, because a broken registration fails before any test body runs.
     */
    @GameTest(template = "empty")
    public static void modLoads(GameTestHelper helper) {
        // Reaching this point at all is the test: a broken registration fails the
        // whole template-world setup, so a trivially-empty body is enough.
        helper.succeed();
    }

    /**
     * The bundled pack really ships its performance presets.
     *
     * <p>Every preset is present, Low and Ultra set the expected options, and a preset's
     * own values match back to that same preset, with the Medium profile deciding for
     * anything a preset leaves unspecified.</p>
     */
    @GameTest(template = "empty")
    public static void bundledPackHasAllPresets(GameTestHelper helper) throws IOException {
        // This reads the real shaders.properties from the mod jar, so an edit to the pack can fail
        // this test.
        Map<Preset, Map<String, String>> profiles = BundledPack.profiles();

        for (Preset preset : Preset.values()) {
            helper.assertTrue(profiles.containsKey(preset), "missing profile " + preset);
        }

        // Safe to call get here, because the loop above stops the test through a failed assert
        // before a missing preset is reached.
        helper.assertTrue("0".equals(profiles.get(Preset.LOW).get("QUALITY")), "LOW sets QUALITY=0");
        helper.assertTrue("false".equals(profiles.get(Preset.LOW).get("SSAO")), "LOW turns SSAO off");
        helper.assertTrue("4096".equals(profiles.get(Preset.ULTRA).get("shadowMapResolution")),
                "ULTRA shadow map");

        // With an empty state every option falls back to Medium's value. Presets earlier in enum
        // order, such as Low, are checked first, so they must differ from Medium on at least one
        // option.
        helper.assertTrue(PackProfiles.match(profiles, Map.of()) == Preset.MEDIUM,
                "defaults match MEDIUM");
        // HIGH matches only if no preset earlier in enum order also agrees with HIGH's options,
        // with Medium filling the gaps.
        helper.assertTrue(PackProfiles.match(profiles, profiles.get(Preset.HIGH)) == Preset.HIGH,
                "HIGH options match HIGH");

        helper.succeed();
    }

    /** The pieces of Iris profile syntax the auto tuner depends on getting right. */
    @GameTest(template = "empty")
    public static void profileSyntax(GameTestHelper helper) {
        // In the text block \\ becomes a single backslash, so the LOW line continues onto "E=x".
        // LOW should then hold A=1, B=false, C=true, D=2 and E=x.
        Map<Preset, Map<String, String>> p = PackProfiles.parse("""
                profile.BASE = A=1 !B
                profile.LOW = profile.BASE C D:2 \\
                  E=x
                # profile.HIGH = A=9
                """);

        Map<String, String> low = p.get(Preset.LOW);
        helper.assertTrue(low != null && "1".equals(low.get("A")) && "false".equals(low.get("B")),
                "included profile");
        helper.assertTrue("true".equals(low.get("C")) && "2".equals(low.get("D")) && "x".equals(low.get("E")),
                "own options");
        // The HIGH line starts with '#', not "profile.", so the parser never picks it up.
        helper.assertFalse(p.containsKey(Preset.HIGH), "comment is not a profile");
        helper.succeed();
    }

    /**
     * The merge keeps the pack's table as it is and only ever adds.
     *
     * <p>Asserting the exact output string makes an accidental reflow visible.</p>
     */
    @GameTest(template = "empty")
    public static void blockTableMerges(GameTestHelper helper) {
        String original = "# plants\nblock.10001 = poppy fern\nblock.10004 = oak_leaves\n";
        String merged = BlockIdTable.merge(original, Map.of(
                10001, List.of("mymod:bush", "fern"),    // fern is already there - no duplicate
                10010, List.of("mymod:lamp")));          // missing ID - appended

        // The original's final newline must not leave a blank line before the appended 10010 line,
        // and the output ends with exactly one newline.
        helper.assertTrue(merged.equals("""
                # plants
                block.10001 = poppy fern mymod:bush
                block.10004 = oak_leaves
                block.10010 = mymod:lamp
                """), "merged table: " + merged);

        // A line ending in \ continues its names on the next line: every line counts for the
        // duplicate check, and new names go after the last line.
        merged = BlockIdTable.merge("block.10001 = poppy \\\n    fern\n", Map.of(
                10001, List.of("fern", "mymod:bush")));
        helper.assertTrue(merged.equals("block.10001 = poppy \\\n    fern mymod:bush\n"),
                "continued entry: " + merged);
        helper.succeed();
    }

    /**
     * Blocks sort into the categories a shader treats differently.
     */
    @GameTest(template = "empty")
    public static void classifierSortsBlocks(GameTestHelper helper) {
        Map<Integer, List<String>> out = new HashMap<>();
        BlockClassifier.classify(Blocks.OAK_LEAVES, "a:leaves", out);
        BlockClassifier.classify(Blocks.POPPY, "a:flower", out);
        BlockClassifier.classify(Blocks.WHEAT, "a:crop", out);
        // The DoublePlantBlock branch runs before BushBlock, so tall grass produces only the two
        // half entries and no PLANT entry.
        BlockClassifier.classify(Blocks.TALL_GRASS, "a:tall", out);
        BlockClassifier.classify(Blocks.VINE, "a:vine", out);
        BlockClassifier.classify(Blocks.LILY_PAD, "a:lily", out);
        BlockClassifier.classify(Blocks.GLOWSTONE, "a:lamp", out);
        BlockClassifier.classify(Blocks.STONE, "a:stone", out);        // nothing special - no ID
        // The furnace's default state is unlit, and isLamp looks only at the default state, so the
        // furnace gets no ID.
        BlockClassifier.classify(Blocks.FURNACE, "a:furnace", out);

        helper.assertTrue(out.get(BlockClassifier.LEAVES).equals(List.of("a:leaves")), "leaves");
        helper.assertTrue(out.get(BlockClassifier.PLANT).equals(List.of("a:flower", "a:crop")), "plants");
        helper.assertTrue(out.get(BlockClassifier.PLANT_LOWER).equals(List.of("a:tall:half=lower")),
                "tall lower");
        helper.assertTrue(out.get(BlockClassifier.PLANT_UPPER).equals(List.of("a:tall:half=upper")),
                "tall upper");
        helper.assertTrue(out.get(BlockClassifier.VINE).equals(List.of("a:vine")), "vine");
        helper.assertTrue(out.get(BlockClassifier.LILY).equals(List.of("a:lily")), "lily");
        // Glowstone emits light level 15, above the threshold of 10, and it is a full block.
        helper.assertTrue(out.get(BlockClassifier.EMISSIVE).equals(List.of("a:lamp")),
                "only the lamp glows");
        helper.succeed();
    }

    /**
     * The install is skipped on an identical pack, replaced on a changed one, and a
     * replaced pack leaves no old files behind.
     *
     * <p>Walks the real bundled resources through the on-disk install path.</p>
     */
    @GameTest(template = "empty")
    public static void installerCopiesAndSkipsUnchanged(GameTestHelper helper) throws IOException {
        // The finally block removes this directory whether the assertions pass or throw.
        Path dir = Files.createTempDirectory("pocky_shaders_test");
        try {
            Path target = dir.resolve(PackInstaller.PACK_NAME);
            Map<String, String> generated =
                    Map.of(PackInstaller.BLOCK_PROPERTIES, "block.1 = test\n");

            // target does not exist yet, so firstInstall is true.
            var first = PackInstaller.install(BundledPack.root(), target, generated);
            helper.assertTrue(first.changed() && first.firstInstall(), "first install");
            helper.assertTrue(Files.isRegularFile(
                    target.resolve("shaders/world0/composite.fsh")), "programs copied");
            helper.assertTrue(Files.readString(target.resolve(PackInstaller.BLOCK_PROPERTIES))
                    .equals("block.1 = test\n"), "generated block.properties");

            // Same source and same overrides give the same fingerprint, so the copy is skipped.
            var second = PackInstaller.install(BundledPack.root(), target, generated);
            helper.assertFalse(second.changed(), "unchanged content is not copied again");

            // A file that is not part of the pack anymore must not survive an update.
            Files.writeString(target.resolve("stale.txt"), "x");
            // stale.txt alone would not change the fingerprint, because only source files are
            // hashed. The changed override is what forces the reinstall.
            var third = PackInstaller.install(BundledPack.root(), target,
                    Map.of(PackInstaller.BLOCK_PROPERTIES, "block.1 = other\n"));
            helper.assertTrue(third.changed() && !third.firstInstall(), "update");
            helper.assertFalse(Files.exists(target.resolve("stale.txt")),
                    "update replaces the old pack");
        } finally {
            // Reverse order deletes children before their directories, and failed deletes are
            // ignored.
            try (var walk = Files.walk(dir)) {
                walk.sorted(Comparator.reverseOrder())
                        .forEach(p -> p.toFile().delete());
            }
        }
        helper.succeed();
    }
}
