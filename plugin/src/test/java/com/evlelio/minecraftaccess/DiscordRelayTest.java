/*
 * Checks the Discord relay end to end by starting a server and a test website through Harness,
 * each test with its own server folder. Server console commands (join, chat, quit, wait, close)
 * and website commands (discord, set, verify, show) drive the flow. Results are checked in two
 * ways: server output is matched with await regexes, and the website's recorded state is read
 * through show or TabTest.until. try-with-resources closes both sides even when an assertion
 * fails.
 */
package com.evlelio.minecraftaccess;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.server.Console;
import standin.website.Website;

/** Discord relay: game events to the website, Discord chat into the game, start and stop notices. */
class DiscordRelayTest {
    @Test
    void relaysJoinChatAndLeaveBothWaysWithStartAndStop() throws Exception {
        try (Website site = Harness.website(); Console server = Harness.server("relay", Harness.config(site))) {
            // await patterns are regular expressions, so dots, brackets and parentheses are
            // escaped.
            server.await("Discord relay is operational\\.", 10_000);
            TabTest.until(site, "\"type\":\"server_start\"");
            Harness.verified(server, site, "Alex");
            // The expected line shows the verified player with a team prefix and the display name
            // "Sky" instead of the login name.
            server.await("\\[server\\] \\[Team 9000\\] Sky \\(Alex\\) joined the game\\.", 10_000);
            server.execute("chat Alex hello discord");
            site.execute("discord Sam <@123456789012345678> see https://example.com");
            server.await("\\[Alex\\] \\[Discord\\] Sam: @Sky see https://example.com$", 10_000);
            server.execute("quit Alex");
            // The text returned for the leave event is reused to check that the join and chat
            // events also reached the website.
            String shown = TabTest.until(site, "\"type\":\"leave\"");
            assertTrue(shown.contains("\"type\":\"join\""), shown);
            assertTrue(shown.contains("\"message\":\"hello discord\""), shown);
            // The absence of this marker means the Discord message was acknowledged, not left
            // waiting.
            assertFalse(shown.contains("Discord message waiting"), shown);
            // Closed inside the block so the website is still running to record the server_stop
            // notice.
            server.close();
            TabTest.until(site, "\"type\":\"server_stop\"");
        }
    }

    /** Chat typed just after another verified player leaves still goes to Discord. */
    @Test
    void chatRightAfterAQuitIsRelayed() throws Exception {
        try (Website site = Harness.website(); Console server = Harness.server("relay-quit", Harness.config(site))) {
            Harness.verified(server, site, "Alex");
            Harness.verified(server, site, "Notch");
            server.await("Markus \\(Notch\\) joined the game\\.", 10_000);
            // The quit and the chat are sent back to back with no wait, to cover the moment just
            // after a player leaves.
            server.execute("quit Notch");
            server.execute("chat Alex still here");
            TabTest.until(site, "\"message\":\"still here\"");
        }
    }

    /** Game chat queued and Discord chat shown just before a stop still reach the website with the stop notice. */
    @Test
    void stopSendsWhatIsStillQueued() throws Exception {
        try (Website site = Harness.website(); Console server = Harness.server("relay-stop", Harness.config(site))) {
            Harness.verified(server, site, "Alex");
            server.await("Sky \\(Alex\\) joined the game\\.", 10_000);
            site.execute("discord Sam restart soon");
            server.await("\\[Alex\\] \\[Discord\\] Sam: restart soon$", 10_000);
            server.execute("chat Alex bye all");
            // The chat is given half a second to be queued. The show below is read once without
            // polling, so "bye all" must have been sent while the server shut down.
            server.execute("wait 0.5");
            server.close();
            String shown = site.execute("show");
            assertTrue(shown.contains("\"message\":\"bye all\""), shown);
            assertFalse(shown.contains("Discord message waiting"), shown);
        }
    }

    /**
     * Each direction obeys the website's setting: game chat stays local, Discord chat waits
     * unacknowledged until allowed; mentions get their labels; a disabled relay sends no stop notice.
     */
    @Test
    void websiteSettingsGateEachDirection() throws Exception {
        try (Website site = Harness.website(); Console server = Harness.server("relay-settings", Harness.config(site))) {
            Harness.verified(server, site, "Alex");
            server.await("Sky \\(Alex\\) joined the game\\.", 10_000);
            site.execute("set discord.minecraft_to_discord false");
            site.execute("set discord.discord_to_minecraft false");
            // Gives the server time to pick up both settings; Harness.config sets sync-seconds to
            // 1.
            server.execute("wait 4");
            server.execute("chat Alex kept local");
            // With game-to-Discord off, the chat still appears in game with the team prefix and
            // display name.
            server.await("\\[Alex\\] <\\[Team 9000\\] Sky \\(Alex\\)> kept local", 2_000);
            site.execute("discord Sam <@1> in <#345678901234567890> for <@&234567890123456789>");
            server.execute("wait 3");
            assertTrue(site.execute("show").contains("Discord message waiting"));
            site.execute("set discord.discord_to_minecraft true");
            server.await("\\[Alex\\] \\[Discord\\] Sam: @mention in #general for @Moderators$", 10_000);
            site.execute("set discord.enabled false");
            // Disabling the relay is reported back to the website as operational false before the
            // server is closed.
            TabTest.until(site, "relay {\"operational\":false");
            server.close();
            String shown = site.execute("show");
            // Neither the chat kept local earlier nor a stop notice may reach the website.
            assertFalse(shown.contains("kept local") || shown.contains("server_stop"), shown);
        }
    }
}
