package com.evlelio.minecraftaccess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import standin.server.Console;
import standin.website.Website;

/**
 * Lays out a server folder for the server stand-in, as stubs/start.sh does, with the plug-in (its
 * classes come from the test class path), chosen stand-in plug-ins and a config, and starts it in
 * this JVM. The website stand-in runs in this JVM too; its certificate is trusted here.
 */
final class Harness {
    static final Path WORK = Path.of("target", "harness").toAbsolutePath();

    // Set before any server starts: the JVM's default TLS settings are fixed at their first use.
    static {
        try {
            System.setProperty("javax.net.ssl.trustStore", Website.trustStore(WORK).toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        } catch (Exception error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    private Harness() {
    }

    static Website website() throws Exception {
        Path data = Files.createTempFile(WORK, "data-", ".json");
        Files.copy(Path.of("../stubs/website/data.json"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return Website.start(0, data, WORK);
    }

    /** Website-mode config pointing at the given site, plus extra YAML lines. */
    static String config(Website site, String... extra) {
        String base = site.baseUrl();
        return String.join("\n", "website:", "  url: " + base, "  server-key: " + site.serverKey(),
                "  environment: " + site.environment(), "  token: " + site.token(), "  sync-seconds: 1",
                "discord:", "  poll-seconds: 2", "skins:", "  mojang-api-url: " + base + "/mojang",
                "  session-server-url: " + base + "/session", "  mineskin-api-url: " + base + "/mineskin",
                String.join("\n", extra), "");
    }

    /** A fresh server folder named after the test; stand-ins is any of "luckperms", "sethome". */
    static Console server(String name, String config, String... standIns) throws Exception {
        Path folder = WORK.resolve(name);
        if (Files.exists(folder)) {
            try (Stream<Path> files = Files.walk(folder)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        Path plugins = Files.createDirectories(folder.resolve("plugins").resolve("9000MCAuth")).getParent();
        Files.writeString(plugins.resolve("9000MCAuth").resolve("config.yml"), config);
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(plugins.resolve("9000MCAuth.jar")))) {
            for (String resource : new String[] {"plugin.yml", "config.yml"}) {
                jar.putNextEntry(new JarEntry(resource));
                jar.write(Files.readAllBytes(Path.of("target", "classes", resource)));
            }
        }
        for (String standIn : standIns) {
            Path built = Path.of("..", "stubs", standIn, "target", standIn + "-standin-1.0.0.jar");
            Files.copy(built, plugins.resolve(standIn + ".jar"));
        }
        return new Console(folder);
    }

    /** Joins the player and has the website verify the connection. */
    static void verified(Console server, Website site, String name) {
        server.execute("join " + name);
        server.await("\\[" + name + "\\] .*Verify this connection", 10_000);
        site.execute("verify " + name);
        server.await("\\[" + name + "\\] .*Connection verified\\.", 10_000);
    }

    static void write(Path path, String text) throws java.io.IOException {
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }
}
