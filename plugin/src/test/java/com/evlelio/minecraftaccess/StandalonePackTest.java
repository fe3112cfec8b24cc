/*
 * Checks standalone mode's resource pack and player-list text. The config helper writes YAML with
 * an optional pack URL and tab lines, and stopped takes the player object before stopping the
 * server so that its header and footer can be read after shutdown. The first test takes the pack
 * through an offer, /packs off, a retry and the retry cooldown. The second checks that a plain
 * HTTP URL stops standalone mode from starting, and that a tab with only a header is still cleared
 * at stop.
 */
package com.evlelio.minecraftaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.server.Console;

/** Standalone mode's configured resource pack and player-list header and footer. */
class StandalonePackTest {
    private static String config(String url, String... tab) {
        // An empty url writes enabled: false, and the tab lines are passed in already indented;
        // the sha1 line is the same in every config.
        return String.join("\n", "standalone:", "  enabled: true", "  tab:", String.join("\n", tab),
                "  resource-pack:", "    enabled: " + !url.isEmpty(), "    url: " + url,
                "    sha1: 0123456789abcdef0123456789abcdef01234567", "");
    }

    /** The player as the server holds it; its list header and footer stay readable after stop. */
    private static Player stopped(Console server, String name) {
        // Looked up before the stop, while the player is still online.
        Player player = Bukkit.getPlayerExact(name);
        server.execute("stop");
        return player;
    }

    @Test
    void packIsOfferedWithdrawnAndRetriedAndTabIsRestored() throws Exception {
        String url = "https://packs.example.test/pack.zip";
        try (Console server = Harness.server("standalone-pack", config(url, "    header: \"&6Local\"", "    footer: \"&7Have fun\""))) {
            server.execute("join Alex");
            server.execute("show Alex");
            // The & colour codes are stripped from the header and footer as shown.
            server.await("\\[show Alex\\] header: Local$", 2_000);
            server.await("\\[show Alex\\] footer: Have fun$", 2_000);
            server.await("\\[show Alex\\] packs: none", 2_000);
            server.await("\\[Alex\\] pack offered \\S+ " + url, 3_000);
            server.execute("cmd Alex /packs");
            server.await("\\[Alex\\] .*Local server pack: offered to Minecraft", 2_000);
            server.execute("cmd Alex /packs off");
            server.await("\\[Alex\\] pack removed", 2_000);
            server.await("\\[Alex\\] .*disabled for this connection", 2_000);
            server.execute("cmd Alex /packs retry");
            server.await("\\[Alex\\] pack offered \\S+ " + url, 2_000);
            // Output size before the second retry; an ignored retry prints nothing.
            int lines = server.output().size();
            server.execute("cmd Alex /packs retry");
            assertEquals(lines, server.output().size(), "a second retry within 2 s is ignored");
            Player alex = stopped(server, "Alex");
            server.await("\\[Alex\\] pack removed", 2_000);
            // Stopping removes the pack and resets the header and footer to null.
            assertNull(alex.getPlayerListHeader());
            assertNull(alex.getPlayerListFooter());
        }
    }

    @Test
    void packWithoutHttpsRefusesToStartAndAnEmptyFooterStillRestores() throws Exception {
        try (Console server = Harness.server("standalone-http", config("http://packs.example.test/pack.zip"))) {
            // With an HTTP URL, standalone mode refuses to start and prints this reason.
            server.await("Standalone mode could not start: Standalone resource pack needs a public HTTPS URL", 2_000);
        }
        try (Console server = Harness.server("standalone-nopack", config("", "    header: \"&6Local\""))) {
            server.execute("join Alex");
            server.execute("cmd Alex /packs");
            server.await("\\[Alex\\] .*No local resource pack is configured", 2_000);
            // Only a header was configured, and it is still cleared at stop.
            assertNull(stopped(server, "Alex").getPlayerListHeader());
        }
    }
}
