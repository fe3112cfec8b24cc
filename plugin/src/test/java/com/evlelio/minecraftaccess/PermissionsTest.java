/*
 * Tests website permission nodes. The first two tests install the luckperms plugin jar; the last
 * runs without it and expects the website snapshot to say permissions are unavailable. One website
 * serves the whole class, while each test gets its own server folder and closes it in finally.
 * Because Harness runs the server in this JVM, one test reaches the plugin and its players
 * directly and feeds hand-built decisions to a separate LuckPermsPermissions.
 */
package com.evlelio.minecraftaccess;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evlelio.minecraftaccess.lib.gson.JsonArray;
import com.evlelio.minecraftaccess.lib.gson.JsonObject;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.Console;
import standin.website.Website;

/** Website permission nodes through LuckPerms, and their absence without it. */
class PermissionsTest {
    /**
     * Shared by every test in the class; created once before all tests and closed after them.
     */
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
    void verifiedPlayerHoldsTheWebsiteNodesUntilQuit() throws Exception {
        Console server = Harness.server("permissions-grant", Harness.config(site), "luckperms");
        try {
            Harness.verified(server, site, "Alex");
            server.execute("show Alex");
            // The node is the one the website's data grants to Alex's account.
            server.await("\\[show Alex\\] permission evlelio\\.example\\.fly true", 5_000);
            server.execute("wait 2");
            // The wait covers a sync. The report lists Alex's offline-mode UUID, account 1001 and
            // a node count of 1.
            assertTrue(site.execute("show").contains("\"players\":[{\"uuid\":\"" + uuid("Alex") + "\",\"account_id\":1001,\"nodes\":1}]"));
            server.execute("quit Alex");
            // Rejoining starts an unverified connection, so the nodes granted before the quit are
            // gone.
            server.execute("join Alex");
            server.execute("show Alex");
            server.await("\\[show Alex\\] permissions: none", 5_000);
        } finally {
            server.close();
        }
    }

    @Test
    void decisionIsAppliedOnlyForThisServerAndSession() throws Exception {
        Console server = Harness.server("permissions-binding", Harness.config(site), "luckperms");
        try {
            Harness.verified(server, site, "Steve");
            EvleLioAccessPlugin plugin = JavaPlugin.getPlugin(EvleLioAccessPlugin.class);
            Player player = Bukkit.getPlayer("Steve");
            UUID uuid = player.getUniqueId();
            // The session string itself stays here; decision sends only its SHA-256 hash.
            String session = plugin.authenticatedSession(uuid);
            LuckPermsPermissions permissions = new LuckPermsPermissions(plugin, site.baseUrl(), site.serverKey(), site.environment());
            // A decision for another server key is ignored.
            permissions.authorize(uuid, session, 1002L, decision("other-server", uuid, 1002L, session));
            assertFalse(player.hasPermission("evlelio.test.node"));
            // The right server but a different session hash is ignored too.
            permissions.authorize(uuid, session, 1002L, decision(site.serverKey(), uuid, 1002L, "another-session"));
            assertFalse(player.hasPermission("evlelio.test.node"));
            // Only a decision matching the server key, the session and the account applies the
            // node.
            permissions.authorize(uuid, session, 1002L, decision(site.serverKey(), uuid, 1002L, session));
            assertTrue(player.hasPermission("evlelio.test.node"));
            permissions.close();
            assertFalse(player.hasPermission("evlelio.test.node"));
        } finally {
            server.close();
        }
    }

    @Test
    void withoutLuckPermsTheSnapshotSaysUnavailable() throws Exception {
        Console server = Harness.server("permissions-missing", Harness.config(site));
        try {
            server.execute("wait 2");
            assertTrue(site.execute("show").contains("module permissions {\"available\":false,\"message\":\"Install LuckPerms"));
        } finally {
            server.close();
        }
    }

    private JsonObject decision(String serverKey, UUID uuid, long account, String session) {
        // The times are in epoch seconds; the decision is valid for the next 60 s.
        long now = System.currentTimeMillis() / 1000L;
        JsonObject data = new JsonObject();
        data.addProperty("server_key", serverKey);
        data.addProperty("environment", site.environment());
        data.addProperty("uuid", uuid.toString());
        data.addProperty("account_id", account);
        data.addProperty("session_hash", BridgeClient.sha256(session));
        data.addProperty("issued_at", now);
        data.addProperty("expires_at", now + 60L);
        JsonArray nodes = new JsonArray();
        nodes.add("evlelio.test.node");
        data.add("nodes", nodes);
        return data;
    }

    private static UUID uuid(String name) {
        // Offline-mode servers derive a player's UUID this way, a name-based UUID of
        // "OfflinePlayer:" plus the name.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
