package com.jz.jeremistensura;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;

/**
 * Boots the example server in-process, as its README command does, in a fresh run folder, and feeds
 * it console lines. Each test class runs in its own JVM (see pom.xml), since a mod loads once per
 * JVM; start one server per class.
 */
public final class TestServer {
    public final Main host;
    public final Path runDir;

    private TestServer(Dist dist, String... players) {
        try {
            runDir = Files.createTempDirectory("jt-run");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        host = capture(() -> Main.start(runDir, dist, players), new StringBuilder());
    }

    public static TestServer start(String... players) {
        return new TestServer(Dist.DEDICATED_SERVER, players);
    }

    public static TestServer startClient(String... players) {
        return new TestServer(Dist.CLIENT, players);
    }

    /** Runs the console lines and returns everything the server printed meanwhile. */
    public String run(String... lines) {
        StringBuilder out = new StringBuilder();
        capture(() -> {
            for (String line : lines) host.run(line);
            return null;
        }, out);
        return out.toString();
    }

    /** Stops the server and starts it again in the same run folder; returns what it printed. */
    public String restart() {
        StringBuilder out = new StringBuilder();
        capture(() -> {
            host.restart();
            return null;
        }, out);
        return out.toString();
    }

    /** The lines that the named player was shown, text only, while the console lines ran. */
    public List<String> shown(String name, String... lines) {
        String prefix = "[to " + name + "] ";
        return Arrays.stream(run(lines).split("\n")).filter(l -> l.startsWith(prefix))
                .map(l -> l.substring(prefix.length())).toList();
    }

    public ServerPlayer player(String name) {
        return host.server.getPlayerList().getPlayerByName(name);
    }

    private static <T> T capture(java.util.function.Supplier<T> action, StringBuilder sink) {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            return action.get();
        } finally {
            System.setOut(original);
            String text = buffer.toString(StandardCharsets.UTF_8);
            original.print(text);
            sink.append(text);
        }
    }
}
