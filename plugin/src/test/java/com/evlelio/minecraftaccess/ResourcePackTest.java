/*
 * Drives a simulated server console and website through the /packs flow. A verified player opens
 * the pack menu and confirms entries, and the test then feeds the client's status answers back
 * with the pack command, checking offers, removals and the status line in each menu slot. The
 * helpers wrap the two-click confirmation, pull the offered pack id from console output and read a
 * slot's status. The second test checks the conditions a player must meet before /packs works, and
 * that packs are withdrawn once the website disables the policy.
 */
package com.evlelio.minecraftaccess;

import org.junit.jupiter.api.Test;

import standin.server.Console;
import standin.website.Website;

/** Website resource packs through /packs, its menus and the client's answers. */
class ResourcePackTest {
    /**
     * Hash suffixes that tell which pack an offer line refers to; offered() appends each one to
     * \S+, so an offer matches when its last field ends with this text.
     */
    private static final String CORE = "sha256=2ae6", MUSIC = "sha256=f2f2";

    /** Opens the review of the list entry, then clicks the confirmation's Enable (11) or Skip (15). */
    private static void choose(Console server, int entry, int button) {
        server.execute("click Alex " + entry + " left");
        server.execute("wait 0.2");
        server.execute("click Alex " + button + " left");
        server.execute("wait 0.2");
    }

    private static String offered(Console server, String hash) {
        // The awaited line reads "[Alex] pack offered <id> <url+hash>"; splitting on spaces puts
        // the id at index 3, and later pack commands must echo that id back.
        return server.await("\\[Alex\\] pack offered \\S+ \\S+" + hash, 5_000).split(" ")[3];
    }

    private static void shows(Console server, int slot, String name, String status) {
        server.execute("show Alex");
        // The slot and name go into the regex unescaped, and so does status, so callers escape the
        // pipe in a status made of several parts, as the download-failed check does.
        server.await("slot " + slot + ": \\S+ x1 \"" + name + "\" \\| Status: " + status, 2_000);
    }

    @Test
    void packsAreReviewedEnabledQueuedAndAnswered() throws Exception {
        try (Website site = Harness.website(); Console server = Harness.server("packs", Harness.config(site))) {
            Harness.verified(server, site, "Alex");
            server.await("\\[Alex\\] .*Available resource packs: 9000 Core, 9000 Music\\.", 6_000);
            choose(server, 0, 11);
            String core = offered(server, CORE);
            choose(server, 1, 11);
            server.await("9000 Music approved", 2_000);
            // A second request for Music straight after its approval hits a cooldown, and the menu
            // shows Music waiting because Core is still loading.
            choose(server, 1, 11);
            server.await("Please wait a moment before requesting this pack again", 2_000);
            shows(server, 1, "9000 Music", "Approved; waiting for current pack");
            // Walks Core through the client's three success answers in order, after which the
            // queued Music pack is offered.
            for (String status : new String[] {"ACCEPTED", "DOWNLOADED", "SUCCESSFULLY_LOADED"}) {
                server.execute("pack Alex " + core + " " + status);
            }
            String music = offered(server, MUSIC);
            shows(server, 0, "9000 Core", "Loaded");
            server.execute("pack Alex " + music + " DECLINED");
            server.await("\\[Alex\\] pack removed " + music, 2_000);
            shows(server, 1, "9000 Music", "Declined");
            // A right click on the loaded Core entry disables it and removes the pack from the
            // client.
            server.execute("click Alex 0 right");
            server.await("\\[Alex\\] pack removed " + core, 2_000);
            server.await("9000 Core disabled\\.", 2_000);
            shows(server, 0, "9000 Core", "Declined");
            choose(server, 1, 15);
            server.await("9000 Music download skipped", 2_000);
            // Waits past the cooldown set by the skip, so the following Enable leads to a fresh
            // offer.
            server.execute("wait 1.2");
            choose(server, 1, 11);
            music = offered(server, MUSIC);
            server.execute("pack Alex " + music + " FAILED_DOWNLOAD");
            server.await("\\[Alex\\] pack removed " + music, 2_000);
            shows(server, 1, "9000 Music", "Unavailable \\| Download failed");
        }
    }

    @Test
    void packsWaitForVerificationEligibilityAndAnEnabledPolicy() throws Exception {
        try (Website site = Harness.website(); Console server = Harness.server("packs-rules", Harness.config(site))) {
            server.execute("join Steve");
            server.await("\\[Steve\\] .*Verify this connection", 10_000);
            server.execute("cmd Steve /packs");
            // Before website verification, /packs refuses and tells the player to verify and wait
            // for the settings.
            server.await("\\[Steve\\] .*Verify your connection and wait for current resource-pack settings", 2_000);
            site.execute("verify Steve");
            server.await("\\[Steve\\] .*Connection verified", 10_000);
            server.execute("cmd Steve /packs");
            // A verified player with no eligible collections gets this message instead of a menu.
            server.await("\\[Steve\\] .*No free or unlocked resource-pack collections", 2_000);
            Harness.verified(server, site, "Alex");
            server.execute("cmd Alex /packs");
            choose(server, 0, 11);
            String core = offered(server, CORE);
            // Turning the policy off on the website withdraws the pack already offered, and later
            // /packs calls report the feature disabled.
            site.execute("set resource_packs.enabled false");
            server.await("\\[Alex\\] pack removed " + core, 5_000);
            server.execute("cmd Alex /packs");
            server.await("\\[Alex\\] .*Optional server resource packs are disabled", 2_000);
        }
    }
}
