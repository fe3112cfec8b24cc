/*
 * Exercises home commands in website mode by sending "cmd Alex" lines to the server and awaiting
 * replies prefixed "9000". Website settings are set either before the server starts (warmup,
 * limit) or while it runs (disabling homes). The first test runs the server twice on the same
 * folder to show the home store survives a restart; the second walks through rejected inputs.
 */
package com.evlelio.minecraftaccess;

import org.junit.jupiter.api.Test;

import standin.server.Console;
import standin.website.Website;

class HomesTest {
    /**
     * expected is a regex fragment, so callers escape dots; each reply must appear within 3 s.
     */
    private static void cmd(Console server, String line, String expected) {
        server.execute("cmd Alex " + line);
        server.await("\\[Alex\\] 9000 " + expected, 3_000);
    }

    /** Homes with warmup, cancel, cooldown and delete; the store survives a restart; the website disables homes. */
    @Test
    void homesWithWarmupCooldownRestartAndPolicy() throws Exception {
        try (Website site = Harness.website()) {
            // Set before the server exists so its first sync already sees a 1 s warmup.
            site.execute("set homes.warmup_seconds 1");
            // Not in try-with-resources because the variable is reassigned to a second server on
            // the same folder.
            Console server = Harness.server("homes", Harness.config(site));
            try {
                Harness.verified(server, site, "Alex");
                cmd(server, "/sethome", "Home home saved\\.");
                server.execute("move Alex 5.5 64 5.5");
                cmd(server, "/sethome base", "Home base saved\\.");
                cmd(server, "/homes", "Your homes: home, base$");
                cmd(server, "/home base", "Teleporting in 1 seconds");
                server.execute("move Alex 6.5 64 5.5");
                // A one-block move during the 1 s warmup cancels the teleport.
                server.await("\\[Alex\\] 9000 Home teleport cancelled because you moved\\.", 1_000);
                cmd(server, "/home base", "Teleporting in 1 seconds");
                server.execute("damage Alex");
                server.await("\\[Alex\\] 9000 Home teleport cancelled because you took damage\\.", 1_000);
                cmd(server, "/home base", "Teleporting in 1 seconds");
                // The third attempt is left alone and arrives at base's saved coordinates.
                server.await("\\[Alex\\] teleported to 5.5 64.0 5.5", 3_000);
                server.await("\\[Alex\\] 9000 Welcome home\\.", 1_000);
                // /home right after a teleport hits a 10 s cooldown.
                cmd(server, "/home", "Wait 10 seconds before teleporting home again\\.");
                // Deleting base leaves only "home", which the restarted server must list.
                cmd(server, "/delhome base", "Home base deleted\\.");
            } finally {
                server.close();
            }
            // Built directly instead of through Harness.server, which would delete the folder and
            // with it the stored homes.
            server = new Console(Harness.WORK.resolve("homes"));
            try {
                // Verification does not carry over a restart.
                Harness.verified(server, site, "Alex");
                cmd(server, "/homes", "Your homes: home$");
                site.execute("set homes.enabled false");
                // The disabled setting arrives on a later sync, so /home is retried; attempts 0–20
                // with 300 ms waits give about 6.3 s. The last AssertionError is rethrown.
                for (int attempt = 0; ; attempt++) {
                    server.execute("cmd Alex /home");
                    try {
                        server.await("\\[Alex\\] 9000 Homes are disabled on this server\\.", 300);
                        break;
                    } catch (AssertionError notYet) {
                        if (attempt == 20) throw notYet;
                    }
                }
            } finally {
                server.close();
            }
        }
    }

    /** Bad names, argument count, unsafe spots, the website's limit (an existing name may be replaced), unknown homes, an unverified connection. */
    @Test
    void homeMistakes() throws Exception {
        try (Website site = Harness.website()) {
            site.execute("set homes.limit 1");
            try (Console server = Harness.server("homes-mistakes", Harness.config(site))) {
                Harness.verified(server, site, "Alex");
                cmd(server, "/sethome bad!name", "Home names use 1.24 letters, numbers, underscores or hyphens\\.");
                cmd(server, "/sethome a b", "Use /sethome \\[name\\]\\.");
                server.execute("move Alex 0.5 100 0.5");
                // Two unsafe positions are rejected before y 64 is accepted.
                cmd(server, "/sethome", "Stand on safe, solid ground before setting a home\\.");
                server.execute("move Alex 0.5 63 0.5");
                cmd(server, "/sethome", "Stand on safe, solid ground before setting a home\\.");
                server.execute("move Alex 0.5 64 0.5");
                cmd(server, "/sethome", "Home home saved\\.");
                // With the website limit at 1, a second distinct name is refused.
                cmd(server, "/sethome two", "You can save 1 homes\\. Delete a home first\\.");
                // "HOME" replaces the existing "home" instead of counting against the limit, and
                // the reply uses the lower-case name.
                cmd(server, "/sethome HOME", "Home home saved\\.");
                cmd(server, "/home two", "No home named two\\. Use /homes\\.");
                cmd(server, "/deletehome two", "No home named two\\.$");
                // Steve joins without verifying, so homes are refused.
                server.execute("join Steve");
                server.execute("cmd Steve /homes");
                server.await("\\[Steve\\] 9000 Verify your current connection before using homes\\.", 3_000);
            }
        }
    }
}
