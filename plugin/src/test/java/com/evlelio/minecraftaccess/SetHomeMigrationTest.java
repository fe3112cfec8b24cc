/*
 * Tests how a legacy homes plugin's data folder is captured into a migration manifest. The first
 * test writes data files into a server folder, restarts the server, polls the website for the
 * receipt and reads the manifest. It then shows that an unrecognised file makes the next start
 * report a blocked capture. The second test drives SetHomeMigration directly against a temporary
 * plugins folder, feeds it a series of bad files, checks each reason code and restores the good
 * layout between cases.
 */
package com.evlelio.minecraftaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evlelio.minecraftaccess.lib.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;

import standin.server.Console;
import standin.website.Website;

class SetHomeMigrationTest {
    /**
     * Owner UUIDs used as top-level keys in Homes.yml and as per-owner home file names.
     */
    private static final String ALEX = "36532b5e-c442-3dbb-a24c-c7e55d0f979a";
    private static final String NOTCH = "069a79f4-44e9-4726-a5be-fca90e38aaf5";

    /**
     * Builds the YAML of a serialized Bukkit Location at the given indent; xz supplies x and then
     * z, while world, y, yaw and pitch are always the same.
     */
    private static String location(String indent, String... xz) {
        return indent + "==: org.bukkit.Location\n" + indent + "world: world\n" + indent + "x: " + xz[0] + "\n"
                + indent + "y: 64.0\n" + indent + "z: " + xz[1] + "\n" + indent + "yaw: 0.0\n" + indent + "pitch: 0.0\n";
    }

    /** Polls the website's show until the SetHome receipt matches. */
    private static String receipt(Website site, String regex) throws InterruptedException {
        // Checks up to 51 times, 200 ms apart, so about ten seconds, before giving up.
        for (int attempt = 0; ; attempt++) {
            for (String line : site.execute("show").split("\n")) {
                if (line.startsWith("[website] SetHome receipt") && line.matches(".*" + regex + ".*")) return line;
            }
            if (attempt == 50) throw new AssertionError("No SetHome receipt like " + regex);
            Thread.sleep(200);
        }
    }

    /** SetHome 6.2.3's data captured into the manifest and reported; native homes step aside; an unknown file blocks. */
    @Test
    void captureReportedToWebsite() throws Exception {
        try (Website site = Harness.website()) {
            // A first start and close lays out the server folder with the extra plugin jar
            // installed, so the data files can be written before the real start.
            Harness.server("sethome-capture", Harness.config(site), "sethome").close();
            Path folder = Harness.WORK.resolve("sethome-capture"), data = folder.resolve("plugins/SetHome");
            // Single-home layout: one owner with capitalised coordinate keys.
            Harness.write(data.resolve("Homes.yml"), "Homes:\n  " + NOTCH + ":\n    World: world\n    X: 12.5\n"
                    + "    Y: 64.0\n    Z: -3.5\n    Yaw: 90.0\n    Pitch: 0.0\n");
            // Per-owner file with two named homes; together with the one home in Homes.yml, the
            // receipt below expects three homes.
            Harness.write(data.resolve("homes/" + ALEX + ".yml"), "Homes:\n  base:\n" + location("    ", "5.5", "5.5")
                    + "  mine:\n" + location("    ", "-20.5", "8.5"));
            // Conversion marker; captureRules shows that an extra key in it blocks the capture.
            Harness.write(data.resolve("homes/converted.yml"), "v6:\n  Dot1ToDot2: true\n");
            Harness.write(data.resolve("config.yml"), "max-homes: 3\n");
            try (Console server = new Console(folder)) {
                receipt(site, "\"status\":\"complete\".*\"source_files\":3,\"imported_homes\":3");
                JsonObject homes = HomesModule.readObject(folder.resolve("plugins/9000MCAuth/migrations/sethome.json"),
                        1 << 20).getAsJsonObject("homes");
                assertEquals(Set.of("base", "mine"), homes.getAsJsonObject(ALEX).keySet());
                assertEquals(12.5, homes.getAsJsonObject(NOTCH).getAsJsonObject("home").get("x").getAsDouble());
                // The homes module is reported as legacy present and unavailable, with a note
                // about plugin maintenance.
                assertTrue(site.execute("show").matches("(?s).*module homes \\{[^\\n]*\"legacy_present\":true,"
                        + "\"available\":false[^\\n]*Plugin maintenance can disable SetHome.*"));
                server.execute("join Alex");
                server.execute("cmd Alex /home");
                // While the legacy plugin is installed, the native /home command is not available.
                server.await("\\[Alex\\] Unknown command\\.", 2_000);
            }
            // An extra file with an unknown name in the data folder blocks the next capture.
            Files.writeString(data.resolve("notes.txt"), "?");
            try (Console server = new Console(folder)) {
                receipt(site, "\"status\":\"blocked\",\"reason_code\":\"unknown_data_file\"");
            }
        }
    }

    private static String capture(SetHomeMigration migration, SetHomeMigration.Source source) throws Exception {
        migration.capture(source, () -> true);
        JsonObject receipt = migration.receipt();
        // Returns the reason code when there is one, otherwise status, file count and home count,
        // for example "complete 2 2".
        return receipt.has("reason_code") ? HomesModule.text(receipt, "reason_code")
                : HomesModule.text(receipt, "status") + " " + receipt.get("source_files") + " " + receipt.get("imported_homes");
    }

    /** Layout rules: owners at the top level, generic names, merged identical homes, the saved capture without SetHome, and bad data. */
    @Test
    void captureRules() throws Exception {
        Path plugins = Files.createTempDirectory(Files.createDirectories(Harness.WORK), "sethome-rules");
        Path data = plugins.resolve("SetHome"), alexFile = data.resolve("homes/" + ALEX + ".yml");
        Files.copy(Path.of("../stubs/sethome/target/sethome-standin-1.0.0.jar"), plugins.resolve("SetHome.jar"));
        SetHomeMigration.Source source = new SetHomeMigration.Source(data, plugins.resolve("SetHome.jar"), "SetHome",
                "com.downthepark.sethome.SetHome", "6.2.3");
        // The manifest folder sits inside the temporary plugins folder; the second instance below
        // reads its saved capture from there.
        SetHomeMigration migration = new SetHomeMigration(plugins.resolve("9000MCAuth"), "https://site", "key", "env");
        // With no source and no saved capture, the capture is blocked.
        assertEquals("capture_blocked", capture(migration, null));
        String homes = ALEX + ":\n  main:\n" + location("    ", "1", "2");
        Harness.write(data.resolve("Homes.yml"), homes);
        // Two source files: main in Homes.yml and default here share the coordinates 1 and 2 and
        // merge, so with farm there are two homes.
        Harness.write(alexFile, "default:\n" + location("  ", "1", "2") + "farm:\n" + location("  ", "3", "4"));
        assertEquals("complete 2 2", capture(migration, source));
        // A new instance given a null source still reports the earlier complete capture it finds
        // in the manifest folder.
        assertEquals("complete 2 2", capture(new SetHomeMigration(plugins.resolve("9000MCAuth"), "https://site", "key", "env"), null));
        // Each row gives a file, the content written to it and the reason code expected: an
        // upper-case UUID file name, an extra marker key, a duplicated X, a missing pitch, and
        // changed x coordinates.
        String[][] mistakes = {
            {"homes/" + ALEX.toUpperCase() + ".yml", "a: 1\n", "unknown_home_file"},
            {"homes/converted.yml", "v6:\n  Dot1ToDot2: true\n  More: true\n", "conversion_marker_invalid"},
            {"Homes.yml", homes + "    X: 1\n", "duplicate_coordinates"},
            {"Homes.yml", homes.replace("    pitch: 0.0\n", ""), "unsupported_coordinates"},
            {"Homes.yml", homes.replace("x: 1", "x: 9"), "capture_read_failed"},
        };
        for (String[] mistake : mistakes) {
            Path file = data.resolve(mistake[0]);
            Harness.write(file, mistake[1]);
            assertEquals(mistake[2], capture(migration, source), mistake[0]);
            // Homes.yml is put back to its good content and added files are deleted, so every case
            // starts from the complete layout.
            if (mistake[0].equals("Homes.yml")) Harness.write(file, homes);
            else Files.delete(file);
        }
        // After all the bad cases, the restored layout captures cleanly again.
        assertEquals("complete 2 2", capture(migration, source));
    }
}
