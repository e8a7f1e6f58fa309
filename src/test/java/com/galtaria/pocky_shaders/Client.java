package com.galtaria.pocky_shaders;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * The client started as a user starts it, in a JVM of its own, typed to on its standard input and
 * read from its standard output.
 */
final class Client implements AutoCloseable {
    private static final String MAIN = "net.minecraft.client.main.Main";

    private final Process process;
    private final Writer input;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final List<String> seen = new ArrayList<>();

    private Client(Process process) {
        this.process = process;
        this.input = process.outputWriter(StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = process.inputReader(StandardCharsets.UTF_8)) {
                for (String line; (line = out.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // The client is gone.
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** This test run's class path, less every entry that contains one of the given parts. */
    static List<String> classPath(String... leaveOut) {
        return Arrays.stream(System.getProperty("java.class.path").split(java.io.File.pathSeparator))
                .filter(entry -> Arrays.stream(leaveOut).noneMatch(entry::contains))
                .toList();
    }

    /** The client with Iris and the weather mods. */
    static Client start(Path gameDir) {
        return start(gameDir, MAIN, classPath());
    }

    static Client start(Path gameDir, String main, List<String> classPath) {
        try {
            return new Client(new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "--enable-native-access=ALL-UNNAMED", "-cp", String.join(java.io.File.pathSeparator, classPath),
                    main, "--gameDir", gameDir.toString())
                    .redirectErrorStream(true).start());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    Client send(String line) {
        try {
            input.write(line + "\n");
            input.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** Waits until Iris has loaded the pack, as on the first tick of a first start. */
    Client enabled() {
        await("Using shader pack: Pocky Shaders");
        return this;
    }

    String await(String regex) {
        return await(regex, 30);
    }

    /** The next line that contains a match, waiting up to the given seconds for it. */
    String await(String regex, long seconds) {
        Pattern pattern = Pattern.compile(regex);
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        try {
            for (long left; (left = end - System.nanoTime()) > 0; ) {
                String line = lines.poll(left, TimeUnit.NANOSECONDS);
                if (line == null) {
                    break;
                }
                seen.add(line);
                if (pattern.matcher(line).find()) {
                    return line;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        throw new AssertionError("no line matching " + regex + " in:\n" + String.join("\n", seen));
    }

    /** Every line the given input brings within a second. */
    List<String> ask(String line) {
        send(line);
        List<String> out = new ArrayList<>();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        lines.drainTo(out);
        seen.addAll(out);
        return out;
    }

    @Override
    public void close() throws InterruptedException {
        if (process.isAlive()) {
            send("quit");
        }
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}
