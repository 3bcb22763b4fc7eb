package me.spin.trainerquests;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Boots the stand-in server with the mod, as the start command does, in the test working
 * directory (target/test-run: the mod keeps its files relative to it). Each boot gets a class
 * loader of its own, so a restart starts from the files alone, as a new server process would.
 */
public final class TestHost implements AutoCloseable {

    public static final Path DIR = Path.of("").toAbsolutePath();

    private final Object server;
    private final Method run;
    private final Method stop;
    private boolean stopped;

    private TestHost() throws Exception {
        ClassLoader loader = isolatedLoader();
        Thread.currentThread().setContextClassLoader(loader);
        Class<?> host = Class.forName("standin.StandInServer", true, loader);
        server = host.getMethod("boot", Path.class).invoke(null, DIR);
        run = host.getMethod("run", String.class);
        stop = host.getMethod("stop");
    }

    /** A class loader of the whole test class path of its own: the mod's and the stand-in's static state start anew. */
    public static ClassLoader isolatedLoader() throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            urls.add(Path.of(entry).toUri().toURL());
        }
        return new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader());
    }

    /** The offline-mode UUID the server gives a player of this name. */
    public static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** A first start: config and world folders removed. */
    public static TestHost fresh() {
        for (String name : List.of("config", "world", "usercache.json")) delete(DIR.resolve(name));
        return start();
    }

    /** A start on the files left by the last one. */
    public static TestHost start() {
        try {
            return new TestHost();
        } catch (Exception e) {
            throw new IllegalStateException("boot failed", e);
        }
    }

    /** Runs console lines in order; returns all they printed. */
    public String run(String... lines) {
        StringBuilder out = new StringBuilder();
        try {
            for (String line : lines) out.append(run.invoke(server, line)).append('\n');
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    @Override
    public void close() {
        if (stopped) return;
        stopped = true;
        try {
            stop.invoke(server);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String read(String path) {
        try {
            return Files.readString(DIR.resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void write(String path, String text) {
        try {
            Files.createDirectories(DIR.resolve(path).getParent());
            Files.writeString(DIR.resolve(path), text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void delete(Path p) {
        if (!Files.exists(p)) return;
        try (Stream<Path> walk = Files.walk(p)) {
            walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A webhook receiver on 127.0.0.1; {@link #configure()} points every event of webhook.yml at it. */
    public static final class Webhooks implements AutoCloseable {
        private final HttpServer http;
        public final List<String> bodies = new ArrayList<>();

        public Webhooks() throws IOException {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", ex -> {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (bodies) { bodies.add(ex.getRequestURI().getPath() + " " + body); }
                ex.sendResponseHeaders(204, -1);
                ex.close();
            });
            http.start();
        }

        /** Writes webhook.yml with each event posting to /EVENT on this receiver. */
        public void configure() {
            StringBuilder yml = new StringBuilder("enabled: true\nevents:\n");
            for (String event : List.of("admin_post", "player_post", "complete_admin", "complete_player")) {
                yml.append("  ").append(event).append(":\n    enabled: true\n    url: http://127.0.0.1:")
                        .append(http.getAddress().getPort()).append('/').append(event).append('\n');
            }
            write("config/trainerquests/webhook.yml", yml.toString());
        }

        /** Bodies posted to /EVENT, joined. */
        public String received(String event) {
            synchronized (bodies) {
                return String.join("\n", bodies.stream().filter(b -> b.startsWith("/" + event + " ")).toList());
            }
        }

        @Override
        public void close() {
            http.stop(0);
        }
    }
}
