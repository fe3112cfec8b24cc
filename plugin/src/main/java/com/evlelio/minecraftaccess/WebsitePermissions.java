/*
 * Defines the permissions module contract and its factory. open returns the LuckPerms-backed
 * implementation when that plugin is enabled and construction succeeds; otherwise it returns a
 * stub that ignores authorize and revoke and reports why in its snapshot. Callers use both results
 * the same way.
 */
package com.evlelio.minecraftaccess;

import com.evlelio.minecraftaccess.lib.gson.JsonArray;
import com.evlelio.minecraftaccess.lib.gson.JsonObject;

import java.util.UUID;

import org.bukkit.Bukkit;

/** Website-managed player permissions backed by LuckPerms. */
interface WebsitePermissions extends ServerModule {
    /** Applies the website's permission decision for a player's session. */
    void authorize(UUID uuid, String sessionId, long accountId, JsonObject permissions);

    /** Removes the player's website permissions. */
    void revoke(UUID uuid);

    /** Opens the LuckPerms integration, or an unavailable stub when LuckPerms is missing or fails to start. */
    static WebsitePermissions open(EvleLioAccessPlugin plugin, String website, String serverKey,
                                   String environment) {
        // Checked before construction so a missing plugin gets a specific install hint instead of
        // the generic failure message.
        if (!Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) {
            return unavailable("Install LuckPerms with Repair/update plugins, then restart Minecraft.");
        }
        try {
            return new LuckPermsPermissions(plugin, website, serverKey, environment);
        } catch (Exception | LinkageError ignored) {
            plugin.getLogger().warning("Website permissions could not start; authentication remains required.");
            return unavailable("LuckPerms integration unavailable; reload 9000MCAuth after correcting the server error.");
        }
    }

    /**
     * The stub keeps no state; its snapshot always reports unavailable, the given message and an
     * empty players array.
     */
    static WebsitePermissions unavailable(String message) {
        return new WebsitePermissions() {
            @Override public String id() { return "permissions"; }
            @Override public void authorize(UUID uuid, String sessionId, long accountId, JsonObject permissions) {}
            @Override public void revoke(UUID uuid) {}
            @Override public void close() {}
            @Override public JsonObject runtimeSnapshot() {
                JsonObject data = new JsonObject();
                data.addProperty("available", false);
                data.addProperty("message", message);
                data.add("players", new JsonArray());
                return data;
            }
        };
    }
}
