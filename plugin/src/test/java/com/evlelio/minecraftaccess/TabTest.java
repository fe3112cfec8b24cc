/*
 * Checks the player-list name, header, footer, scoreboard team and chat format that the plugin
 * gives verified players. Each test opens a console and a website through Harness and closes them
 * with try-with-resources. Console commands such as show, chat and wait print lines that await
 * matches by regex, while the website's set changes presentation settings and its show reports
 * status. Settings reach the server after a delay, so each change is followed by one of the until
 * helpers, which poll until the new state appears. Closing the console stops the server, and the
 * Bukkit objects kept by the tests then show what the plugin left behind.
 */
package com.evlelio.minecraftaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.Test;

import standin.server.Console;
import standin.website.Website;

/** Player-list styling per website style, cleared when disabled and on stop; chat labels. */
class TabTest {
    /** Runs the console command again until a line it prints matches. */
    static String until(Console server, String command, String regex) {
        for (int tries = 0;; tries++) {
            server.execute(command);
            try {
                return server.await(regex, 500);
            } catch (AssertionError late) {
                // The command is rerun after each failed 500 ms wait, and the error is rethrown on
                // the attempt where tries is 21, so there are at most 22 attempts, about 11
                // seconds of waiting.
                if (tries > 20) throw late;
            }
        }
    }

    /** Asks the website's show until it prints the text; returns that output. */
    static String until(Website site, String text) throws InterruptedException {
        String shown;
        for (int tries = 0; !(shown = site.execute("show")).contains(text); tries++) {
            // The check comes before each sleep, and tries runs from 0 to 29 with a 300 ms pause
            // each, so the 31st show that still lacks the text fails with that last output in the
            // message.
            assertTrue(tries < 30, "website show lacks " + text + ":\n" + shown);
            Thread.sleep(300);
        }
        return shown;
    }

    @Test
    void eachStyleIsShownThenClearedWhenDisabledAndRestoredOnStop() throws Exception {
        try (Website site = Harness.website(); Console server = Harness.server("tab-styles", Harness.config(site))) {
            Harness.verified(server, site, "Alex");
            Player alex = Bukkit.getPlayer("Alex");
            // Kept before the server stops, so the final assertion inspects this same scoreboard.
            Scoreboard board = alex.getScoreboard();
            until(server, "show Alex", "list name: \\[Team 9000\\] Sky \\(Alex\\) · \\d+ms$");
            // No command runs between these awaits and the show above, so they match further lines
            // that show prints; the doubled backslashes match a literal backslash-n in the printed
            // text.
            server.await("header: 9000INC\\\\nStand-in survival$", 500);
            server.await("footer: Players 1/20  · Ping \\d+ms\\\\nHave fun!\\\\nHelp: https://localhost:\\d+/minecraft/help$", 500);
            server.await("team: 9k0alex_\\w+ prefix \"\\[Team 9000\\] \" suffix \"\" color AQUA", 500);
            site.execute("set tab.style \"compact\"");
            // Each style change is polled with a fresh show before its header and footer are read,
            // since the new layout appears only after the setting arrives.
            until(server, "show Alex", "header: 9000INC  · Players 1/20$");
            server.await("footer: Stand-in survival · Ping \\d+ms · Have fun!\\\\nHelp: ", 500);
            site.execute("set tab.style \"minimal\"");
            until(server, "show Alex", "header: 9000INC$");
            server.await("footer: Have fun! · Players 1/20 · Ping \\d+ms\\\\nHelp: ", 500);
            site.execute("set tab.enabled false");
            // Disabling must undo everything: the plain name, an empty header and footer, and no
            // team.
            until(server, "show Alex", "list name: Alex$");
            server.await("header: $", 500);
            server.await("footer: $", 500);
            server.await("team: none", 500);
            site.execute("set tab.enabled true");
            until(server, "show Alex", "team: 9k0alex_");
            // Stopping the server inside the try lets the assertions read what the plugin left on
            // the player and the scoreboard after stop.
            server.close();
            assertEquals("Alex", alex.getPlayerListName());
            assertNull(alex.getPlayerListHeader());
            assertNull(alex.getPlayerListFooter());
            assertTrue(board.getTeams().isEmpty());
        }
    }

    public static final class Formats implements Listener {
        /**
         * A thread-safe list, because AsyncPlayerChatEvent may fire off the main thread while the
         * test thread reads the list.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();

        /**
         * MONITOR runs after every other priority, so the recorded format is the final one.
         */
        @EventHandler(priority = EventPriority.MONITOR)
        public void chat(AsyncPlayerChatEvent event) {
            seen.add(event.getFormat());
        }
    }

    /** The tab label first; with the tab policy broken the relay's label; with neither the plain name. */
    @Test
    void chatCarriesTheWebsiteLabelFromTheTabElseTheRelay() throws Exception {
        try (Website site = Harness.website(); Console server = Harness.server("tab-chat", Harness.config(site))) {
            Formats formats = new Formats();
            Bukkit.getPluginManager().registerEvents(formats, Bukkit.getPluginManager().getPlugin("9000MCAuth"));
            Harness.verified(server, site, "Alex");
            Harness.verified(server, site, "Steve");
            // Steve's entry carries no label, which matches his plain name in chat below.
            until(server, "show Steve", "list name: Steve · ");
            // The percent sign checks that the message passes through unchanged, while the format
            // keeps %2$s as the message placeholder.
            server.execute("chat Alex hi 100%");
            server.await("\\[Steve\\] <\\[Team 9000\\] Sky \\(Alex\\)> hi 100%$", 2_000);
            String sky = net.md_5.bungee.api.ChatColor.of("#55FFFF") + "Sky (Alex)§r";
            // The label and the hex-coloured name are written into the format itself, and only the
            // message stays a placeholder.
            assertEquals("<§6[Team 9000] " + sky + "> %2$s", formats.seen.get(0));
            server.execute("chat Steve yo");
            server.await("\\[Alex\\] <Steve> yo$", 2_000);
            // With the "fancy" style the tab label disappears and the website reports policy
            // version 0, yet the chat below still carries the label.
            site.execute("set tab.style \"fancy\"");
            until(server, "show Alex", "list name: Alex$");
            until(site, "\"message\":\"Waiting for fresh website presentation settings.\",\"policy_version\":0");
            server.execute("chat Alex relay");
            server.await("\\[Alex\\] <\\[Team 9000\\] Sky \\(Alex\\)> relay$", 2_000);
            // Index 2 is the third recorded format: 0 comes from "hi 100%", 1 from Steve's "yo"
            // and 2 from "relay".
            assertEquals("<§6[Team 9000] " + sky + "> %2$s", formats.seen.get(2));
            // With team styling also off, neither source gives a label, so the plain name is
            // expected.
            site.execute("set discord.team_styling false");
            server.execute("wait 4");
            server.execute("chat Alex plain");
            server.await("\\[Alex\\] <Alex> plain$", 2_000);
        }
    }

    /** Another owner's team and a list name changed by someone else are left to them, also on stop. */
    @Test
    void anotherOwnersTeamAndListNameArePreserved() throws Exception {
        try (Website site = Harness.website(); Console server = Harness.server("tab-owners", Harness.config(site))) {
            // Registered on the main scoreboard before Alex is verified, so this team already
            // holds Alex's entry.
            Team other = Bukkit.getScoreboardManager().getMainScoreboard().registerNewTeam("other");
            other.setPrefix("[Mod] ");
            other.addEntry("Alex");
            Harness.verified(server, site, "Alex");
            until(server, "show Alex", "list name: \\[Team 9000\\] Sky");
            server.await("team: other prefix \"\\[Mod\\] \"", 500);
            until(site, "another scoreboard or presentation owner is preserved");
            Player alex = Bukkit.getPlayer("Alex");
            // The list name is changed from outside the plugin, and after the wait the plugin must
            // not have overwritten it.
            alex.setPlayerListName("Custom");
            server.execute("wait 2");
            server.execute("show Alex");
            server.await("list name: Custom$", 500);
            server.await("header: 9000INC", 500);
            server.close();
            assertEquals("Custom", alex.getPlayerListName());
            // On stop the plugin still removes its own header, while the custom name and the other
            // team's prefix stay.
            assertNull(alex.getPlayerListHeader());
            assertEquals("[Mod] ", other.getPrefix());
        }
    }
}
