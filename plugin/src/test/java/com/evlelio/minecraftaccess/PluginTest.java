/*
 * Covers plugin start and stop, connection verification, the sync report sent to the website, and
 * the standalone mode. One website is shared by the class, and each test starts its own server
 * folder. Website-mode tests use Harness.config and expect replies prefixed "9000". The standalone
 * tests pass only "standalone: enabled: true", so no website is configured, and their replies are
 * prefixed "[9000]".
 */
package com.evlelio.minecraftaccess;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.Console;
import standin.website.Website;

/** Start and stop, connection verification, the status report, and standalone daily points and homes. */
class PluginTest {
    private static Website site;

    @BeforeAll
    static void website() throws Exception {
        site = Harness.website();
    }

    @AfterAll
    static void close() {
        site.close();
    }

    @Test
    void startsWithItsModulesAndStopsWithTheDiscordNotice() throws Exception {
        Console server = Harness.server("plugin-start", Harness.config(site));
        // The log line reports how many modules started in website mode; here five are expected.
        server.await("\\[INFO\\] \\[9000MCAuth\\] Website mode: 5 modules started\\.", 5_000);
        server.await("Discord relay is operational\\.", 10_000);
        server.close();
        // The console output stays readable after close, so the disable line can still be awaited.
        server.await("Disabling 9000MCAuth", 5_000);
        assertTrue(site.execute("show").contains("server_stop"));
    }

    @Test
    void connectionStaysPendingUntilTheWebsiteVerifiesIt() throws Exception {
        Console server = Harness.server("plugin-verify", Harness.config(site));
        try {
            server.execute("join Alex");
            // The port is matched with \d+ because the website picks a free port at start.
            server.await("\\[Alex\\] 9000 Verify this connection at https://localhost:\\d+/minecraft/verify as Alex\\.", 10_000);
            server.execute("chat Alex hello");
            server.await("\\[Alex\\] 9000 Verify this connection", 5_000);
            site.execute("verify Alex");
            server.await("\\[Alex\\] 9000 Connection verified\\.", 10_000);
            server.execute("cmd Alex /homes");
            // Any of the three home replies counts, since the point is only that homes now answer.
            server.await("\\[Alex\\] 9000 (You have no homes|No homes|Your homes)", 10_000);
            server.execute("quit Alex");
            server.execute("join Alex");
            // A rejoin starts a new connection that needs verifying again.
            server.await("\\[Alex\\] 9000 Verify this connection", 10_000);
            assertFalse(server.output().stream().anyMatch(line -> line.contains("hello")));
        } finally {
            server.close();
        }
    }

    @Test
    void aConnectionNoLongerVerifiedIsToldHowToVerifyAgain() throws Exception {
        Console server = Harness.server("plugin-unverified", Harness.config(site));
        try {
            Harness.verified(server, site, "Notch");
            // Reassigning the account on the website unverifies the live connection, and the
            // player is prompted without any server command.
            site.execute("set accounts.Notch 1");
            server.await("\\[Notch\\] 9000 Verify this connection", 10_000);
        } finally {
            server.close();
        }
    }

    @Test
    void everySyncReportsTheModulesRelayAndSetHomeReceipt() throws Exception {
        Console server = Harness.server("plugin-report", Harness.config(site));
        try {
            Harness.verified(server, site, "Steve");
            // Waits for at least one sync so the report below is present.
            server.execute("wait 2");
            String report = site.execute("show");
            for (String module : new String[] {"tab", "homes", "skins", "resource_pack", "permissions"}) {
                assertTrue(report.contains("module " + module + " {\"") , module);
            }
            // DiscordSRV is not installed, so the relay reports it absent.
            assertTrue(report.contains("relay {\"operational\":true,\"discordsrv_present\":false}"), report);
            // The SetHome receipt is reported even though no sethome plugin jar was installed.
            assertTrue(report.contains("SetHome receipt {\"schema\":1,\"status\":\"blocked\""), report);
        } finally {
            server.close();
        }
    }

    @Test
    void standaloneDailyPointsOncePerDay() throws Exception {
        // A config with only standalone enabled; points and homes are kept locally.
        Console server = Harness.server("standalone-daily", "standalone:\n  enabled: true\n");
        try {
            server.execute("join Alex");
            server.execute("cmd Alex /points");
            server.await("\\[Alex\\] \\[9000\\] Local Minecraft points: 0\\. Claims: 0\\.", 5_000);
            server.execute("cmd Alex /daily");
            // The first daily claim adds 10 points and one claim; a second claim the same day is
            // refused.
            server.await("\\[Alex\\] \\[9000\\] Claimed 10 local points\\. Balance: 10\\.", 5_000);
            server.execute("cmd Alex /daily");
            server.await("\\[Alex\\] \\[9000\\] You already claimed today's local points\\.", 5_000);
            server.execute("cmd Alex /points extra");
            // /points takes no arguments.
            server.await("\\[Alex\\] \\[9000\\] Use /points without arguments\\.", 5_000);
            server.execute("cmd Alex /points");
            server.await("\\[Alex\\] \\[9000\\] Local Minecraft points: 10\\. Claims: 1\\.", 5_000);
        } finally {
            server.close();
        }
    }

    @Test
    void standaloneHomesAreKeptPerPlayer() throws Exception {
        Console server = Harness.server("standalone-homes", "standalone:\n  enabled: true\n");
        try {
            server.execute("join Alex");
            server.execute("cmd Alex /sethome bad!name");
            // This message uses an en dash in "1–24".
            server.await("\\[Alex\\] \\[9000\\] Home names use 1–24 letters", 5_000);
            server.execute("move Alex 0.5 100 0.5");
            server.execute("cmd Alex /sethome");
            // The standalone wording says "saving" where website mode says "setting".
            server.await("\\[Alex\\] \\[9000\\] Stand on safe, solid ground before saving a home\\.", 5_000);
            server.execute("move Alex 5.5 64 5.5");
            server.execute("cmd Alex /sethome base");
            server.await("\\[Alex\\] \\[9000\\] Home base saved\\.", 5_000);
            server.execute("move Alex 20.5 64 20.5");
            server.execute("cmd Alex /home base");
            server.await("\\[Alex\\] teleported to 5\\.5 64\\.0 5\\.5", 5_000);
            server.await("\\[Alex\\] \\[9000\\] Welcome home\\.", 5_000);
            server.execute("cmd Alex /homes");
            server.await("\\[Alex\\] \\[9000\\] Your homes: base", 5_000);
            server.execute("cmd Alex /delhome base");
            server.await("\\[Alex\\] \\[9000\\] Home base deleted\\.", 5_000);
            server.execute("cmd Alex /home base");
            server.await("\\[Alex\\] \\[9000\\] No home named base\\. Use /homes\\.", 5_000);
            // Each player's standalone data is a file named after the offline-mode UUID under
            // standalone/players. It still exists after the only home was deleted.
            assertTrue(Files.exists(Harness.WORK.resolve("standalone-homes/plugins/9000MCAuth/standalone/players")
                    .resolve(java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes()) + ".yml")));
        } finally {
            server.close();
        }
    }
}
