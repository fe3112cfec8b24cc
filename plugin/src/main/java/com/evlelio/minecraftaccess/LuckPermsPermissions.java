package com.evlelio.minecraftaccess;

import com.evlelio.minecraftaccess.lib.gson.JsonArray;
import com.evlelio.minecraftaccess.lib.gson.JsonElement;
import com.evlelio.minecraftaccess.lib.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.scheduler.BukkitTask;

/**
 * Applies the website's permission nodes as transient LuckPerms nodes, held only while the
 * player's verified session and lease last.
 */
final class LuckPermsPermissions implements WebsitePermissions {
    /** Live grant of one player session; nodes holds every key this module has set on the user. */
    private record Grant(UUID uuid, String session, long account, long issued, long expires, Set<String> nodes) {}

    private static final int MAX_NODES = 256;

    private final EvleLioAccessPlugin plugin;
    private final String server, environment;
    private final LuckPerms luckPerms;
    private final Map<UUID, Grant> grants = new ConcurrentHashMap<>();
    private final BukkitTask task;
    private volatile boolean closed;

    LuckPermsPermissions(EvleLioAccessPlugin plugin, String website, String server, String environment) {
        this.plugin = plugin;
        this.server = server;
        this.environment = environment;
        RegisteredServiceProvider<LuckPerms> registration = Bukkit.getServicesManager().getRegistration(LuckPerms.class);
        // Without the service, WebsitePermissions.open falls back to the unavailable stub.
        if (registration == null || registration.getProvider() == null) throw new IllegalStateException("LuckPerms service missing");
        this.luckPerms = registration.getProvider();
        // Expired leases and ended sessions lose their nodes within a second.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    @Override public String id() { return "permissions"; }

    /** Replaces the player's website nodes with the ones in an exact, current decision. */
    @Override public void authorize(UUID uuid, String sessionId, long accountId, JsonObject data) {
        if (closed) return;
        try {
            if (accountId <= 0L || sessionId == null || !binding(data)
                    || TabPresentationModule.number(data, "account_id") != accountId
                    || !uuid.toString().equals(TabPresentationModule.string(data, "uuid"))
                    || !BridgeClient.sha256(sessionId).equals(TabPresentationModule.string(data, "session_hash"))
                    || !plugin.gameplaySessionActive(uuid, sessionId, accountId)) {
                throw new IllegalArgumentException("permission identity");
            }
            long issued = TabPresentationModule.number(data, "issued_at"), expires = TabPresentationModule.number(data, "expires_at");
            TabPresentationModule.requireLease(issued, expires);
            Set<String> wanted = nodes(data);
            Grant current = grants.get(uuid);
            // Only the same session is protected from an older lease; a different session always
            // replaces the grant.
            if (current != null && current.session().equals(sessionId) && issued < current.issued()) return;
            Player player = Bukkit.getPlayer(uuid);
            if (player == null || !player.isOnline()) {
                revoke(uuid);
                return;
            }
            User user = luckPerms.getUserManager().getUser(uuid);
            if (user == null) throw new IllegalStateException("LuckPerms user not loaded");
            // The applied set carries over so a failure part way still lets revoke remove it all.
            Set<String> applied = current == null ? ConcurrentHashMap.newKeySet() : current.nodes();
            grants.put(uuid, new Grant(uuid, sessionId, accountId, issued, expires, applied));
            NodeMap transientData = user.transientData();
            for (String key : new ArrayList<>(applied)) {
                if (wanted.contains(key)) continue;
                transientData.remove(node(key));
                applied.remove(key);
            }
            // Added again even when already held, in case LuckPerms reloaded the user meanwhile.
            for (String key : wanted) {
                applied.add(key);
                transientData.add(node(key));
            }
        } catch (Exception | LinkageError ignored) {
            revoke(uuid);
        }
    }

    /** Forgets the player's grant and removes every node this module set on them. */
    @Override public void revoke(UUID uuid) {
        Grant grant = grants.remove(uuid);
        if (grant == null) return;
        try {
            User user = luckPerms.getUserManager().getUser(uuid);
            // An unloaded user has already lost its transient nodes.
            if (user == null) return;
            NodeMap transientData = user.transientData();
            for (String key : grant.nodes()) transientData.remove(node(key));
        } catch (RuntimeException | LinkageError ignored) {
            plugin.getLogger().warning("Website permissions could not be removed from a player in LuckPerms.");
        }
    }

    private void tick() {
        if (closed) return;
        long now = System.currentTimeMillis() / 1000L;
        // Iterates over a copy because revoke removes entries.
        for (Grant grant : new ArrayList<>(grants.values())) {
            if (grant.expires() <= now || !plugin.gameplaySessionActive(grant.uuid(), grant.session(), grant.account())) {
                revoke(grant.uuid());
            }
        }
    }

    @Override public JsonObject runtimeSnapshot() {
        JsonObject result = new JsonObject();
        result.addProperty("available", true);
        result.addProperty("message", "Website permissions are applied through LuckPerms.");
        JsonArray players = new JsonArray();
        for (Grant grant : grants.values()) {
            JsonObject player = new JsonObject();
            player.addProperty("uuid", grant.uuid().toString());
            player.addProperty("account_id", grant.account());
            player.addProperty("nodes", grant.nodes().size());
            players.add(player);
        }
        result.add("players", players);
        return result;
    }

    @Override public void close() {
        if (closed) return;
        // Set first so authorize and tick return early from here on.
        closed = true;
        if (task != null) task.cancel();
        for (UUID uuid : new ArrayList<>(grants.keySet())) revoke(uuid);
    }

    /**
     * The nodes array: at most 256 strings, each 1–128 of a-z, 0-9, '_', '.', '*' or '-' once
     * lower-cased; repeats count once.
     */
    private static Set<String> nodes(JsonObject data) {
        JsonElement value = data.get("nodes");
        if (value == null || !value.isJsonArray() || value.getAsJsonArray().size() > MAX_NODES) throw new IllegalArgumentException("nodes");
        Set<String> result = new LinkedHashSet<>();
        for (JsonElement element : value.getAsJsonArray()) {
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) throw new IllegalArgumentException("node");
            String key = element.getAsString().toLowerCase(Locale.ROOT);
            if (!key.matches("[a-z0-9_.*-]{1,128}")) throw new IllegalArgumentException("node");
            result.add(key);
        }
        return result;
    }

    private static Node node(String key) { return Node.builder(key).build(); }

    /**
     * Null data is never bound; the server key and environment must both match exactly.
     */
    private boolean binding(JsonObject data) {
        return data != null && server.equals(TabPresentationModule.string(data, "server_key")) && environment.equals(TabPresentationModule.string(data, "environment"));
    }
}
