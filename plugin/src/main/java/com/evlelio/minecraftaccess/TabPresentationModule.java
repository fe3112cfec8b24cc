/*
 * Keeps website-issued player-list styling in step with live gameplay sessions and paints it
 * through a native tab renderer. applyPolicy installs a server-wide Policy only after checking the
 * server and environment binding, a non-decreasing version and revision, and a short lease.
 * authorize then stores a per-player Identity only when it matches that exact policy and an active
 * session. A one-second scheduler tick revokes stale identities, recovers the renderer, and
 * repaints headers, footers and names, normally every five seconds unless a policy or identity
 * change resets nextPaint. chatDisplayName reuses the same checks for chat labels, and close stops
 * the timer and clears all styling.
 */
package com.evlelio.minecraftaccess;

import com.evlelio.minecraftaccess.lib.gson.JsonElement;
import com.evlelio.minecraftaccess.lib.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/** Applies website-provided player-list styling through the native tab renderer. */
final class TabPresentationModule implements ServerModule {
    /** Live styling identity of one authorized player session. */
    private record Identity(UUID uuid, String session, long account, long policyVersion, long issued,
            long expires, String displayName, String minecraftName, boolean team9000, String themeColor) {}

    /* Server-wide styling settings from the website. */
    private record Policy(boolean enabled, String style, String header, String subtitle,
            String footer, String accent, boolean showTeam, boolean showPing, boolean accountColors,
            String revision, long version, long issued, long expires) {}

    /**
     * Header and footer text for the player list, built by lines() for one paint.
     */
    private record Lines(String header, String footer) {}

    private final EvleLioAccessPlugin plugin;
    private final String website, server, environment;
    /**
     * One Identity per player UUID; a later successful authorize for the same UUID replaces the
     * entry.
     */
    private final Map<UUID, Identity> identities = new ConcurrentHashMap<>();
    /**
     * Starts as the disabled policy with version 0, so every authorize fails the version check
     * until a real policy is installed.
     */
    private volatile Policy policy = disabled();
    /**
     * Highest accepted version and its revision; they are not reset when an invalid envelope
     * disables the policy, so older versions stay rejected afterwards.
     */
    private long highestPolicyVersion;
    private String highestPolicyRevision = "";
    private volatile boolean closed;
    private TabEngine engine;
    private BukkitTask task;
    /**
     * System.nanoTime deadline for the next repaint; 0 makes the next tick paint at once.
     */
    private long nextPaint;
    private int appliedPlayers;
    private boolean available;
    private String message = "Waiting for website presentation settings.";

    TabPresentationModule(EvleLioAccessPlugin plugin, String website, String server, String environment) {
        this.plugin = plugin;
        this.website = website;
        this.server = server;
        this.environment = environment;
        this.engine = TabEngine.open();
        // First run after 20 ticks, then every 20 ticks, which is one second at the normal 20
        // ticks per second.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    @Override public String id() { return "tab"; }

    /** Verifies a current server policy envelope for this server before installing it. */
    void applyPolicy(JsonObject tab) {
        if (closed) return;
        try {
            if (!binding(tab)) throw new IllegalArgumentException("presentation scope");
            String revision = string(tab, "revision");
            // The revision must be exactly 64 lowercase hex characters.
            if (!revision.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("presentation revision");
            long version = positiveInteger(tab, "version");
            // A repeated version is accepted only with the same revision; with highest version 7
            // and revision A, version 6 or version 7 with revision B is ignored, while version 8
            // goes on.
            if (version < highestPolicyVersion || version == highestPolicyVersion && !revision.equals(highestPolicyRevision)) return;
            long issued = number(tab, "issued_at"), expires = number(tab, "expires_at");
            requireLease(issued, expires);
            // Among acceptable versions, an envelope issued earlier than the installed one is
            // ignored, so out-of-order redeliveries cannot replace a newer lease.
            if (issued < policy.issued()) return;
            // A missing or non-object tab member makes the reads below throw, which ends in the
            // catch.
            JsonObject settings = tab.getAsJsonObject("tab");
            String style = string(settings, "style");
            if (!style.equals("branded") && !style.equals("compact") && !style.equals("minimal")) throw new IllegalArgumentException("presentation style");
            String accent = color(string(settings, "accent"));
            if (accent == null) throw new IllegalArgumentException("presentation accent");
            // Header, subtitle and footer pass through literal, capped at 80, 100 and 100 code
            // points.
            policy = new Policy(bool(settings, "enabled"), style, literal(string(settings, "header"), 80),
                    literal(string(settings, "subtitle"), 100), literal(string(settings, "footer"), 100), accent,
                    bool(settings, "show_team"), bool(settings, "show_ping"), bool(settings, "account_colors"),
                    revision, version, issued, expires);
            highestPolicyVersion = version;
            highestPolicyRevision = revision;
            // A disabled policy clears current styling right away instead of waiting for the next
            // tick.
            if (!policy.enabled()) releaseAll();
            nextPaint = 0L;
        } catch (RuntimeException ignored) {
            // Fails closed: the disabled policy has version 0, so existing identities are revoked
            // on the next tick.
            policy = disabled();
            releaseAll();
            message = "Waiting for fresh, valid website presentation settings.";
        }
    }

    /** Authorizes or replaces the styling identity only for an exact current gameplay session. */
    void authorize(UUID uuid, String sessionId, long accountId, JsonObject data) {
        if (closed) return;
        try {
            // The envelope must name this server, environment, account and UUID, carry the SHA-256
            // of the session id, and the plugin must still see that session as active.
            if (accountId <= 0L || sessionId == null || !binding(data)
                    || number(data, "account_id") != accountId
                    || !uuid.toString().equals(string(data, "uuid"))
                    || !BridgeClient.sha256(sessionId).equals(string(data, "session_hash"))
                    || !plugin.gameplaySessionActive(uuid, sessionId, accountId)) {
                throw new IllegalArgumentException("presentation identity");
            }
            long sessionVersion = positiveInteger(data, "policy_version");
            // A session tied to a version older than the highest seen is ignored; any existing
            // identity is left for tick to revoke.
            if (sessionVersion < highestPolicyVersion) return;
            // The session must match the installed policy exactly, so a session version newer than
            // the installed policy also revokes.
            if (sessionVersion != policy.version()
                    || !policy.revision().equals(string(data, "policy_revision"))) {
                throw new IllegalArgumentException("presentation policy version or revision");
            }
            long issued = number(data, "issued_at"), expires = number(data, "expires_at");
            requireLease(issued, expires);
            Identity current = identities.get(uuid);
            // For the same session, an envelope issued earlier than the stored one is an
            // out-of-order delivery and is ignored.
            if (current != null && current.session().equals(sessionId) && issued < current.issued()) return;
            Player player = Bukkit.getPlayer(uuid);
            if (player == null || !player.isOnline()) {
                revoke(uuid);
                return;
            }
            String playerName = literal(player.getName(), 32);
            // Compared case-insensitively against the raw name, not the filtered playerName.
            if (!player.getName().equalsIgnoreCase(string(data, "minecraft_username"))) {
                throw new IllegalArgumentException("presentation player name");
            }
            String displayName = literal(string(data, "display_name"), 48);
            // A display name that filters down to blank falls back to the game name.
            if (displayName.isBlank()) displayName = playerName;
            String themeColor = color(string(data, "theme_color"));
            identities.put(uuid, new Identity(uuid, sessionId, accountId, sessionVersion, issued, expires,
                    displayName, playerName, bool(data, "team9000"), themeColor == null ? "#FFFFFF" : themeColor));
            nextPaint = 0L;
        } catch (Exception ignored) {
            revoke(uuid);
        }
    }

    /** Forgets the player's styling identity and clears their player-list styling. */
    void revoke(UUID uuid) {
        identities.remove(uuid);
        try {
            engine.clear(uuid);
        } catch (RuntimeException | LinkageError ignored) {
            engineFailure();
        }
    }

    /** Returns a chat label for an actively authorized player, or null; it never renames them. */
    String chatDisplayName(UUID uuid, String sessionId) {
        Policy currentPolicy = policy;
        Identity identity = identities.get(uuid);
        long now = System.currentTimeMillis() / 1000L;
        if (closed || identity == null || !identity.session().equals(sessionId) || identity.expires() <= now
                || currentPolicy.expires() <= now || identity.policyVersion() != currentPolicy.version()
                || !plugin.gameplaySessionActive(uuid, sessionId, identity.account())) return null;
        String prefix = currentPolicy.showTeam() && identity.team9000() ? ChatColor.GOLD + "[Team 9000] " : "";
        String color = net.md_5.bungee.api.ChatColor.of(currentPolicy.accountColors() ? identity.themeColor() : currentPolicy.accent()).toString();
        // The trailing reset keeps the label color from running into the rest of the chat line.
        return prefix + color + display(identity) + ChatColor.RESET;
    }

    private void tick() {
        if (closed) return;
        long now = System.currentTimeMillis() / 1000L;
        try {
            // Iterates over a copy because revoke removes entries from the map.
            for (Identity candidate : new ArrayList<>(identities.values())) {
                if (candidate.expires() <= now || candidate.policyVersion() != policy.version() || !plugin.gameplaySessionActive(
                        candidate.uuid(), candidate.session(), candidate.account())) revoke(candidate.uuid());
            }
            // When refresh fails, a renderer whose native hooks are not ready is reopened and
            // refreshed once; success forces a full repaint.
            if (!engine.refresh()) {
                /* Reopen the renderer when its native hooks are not ready. */
                if (!engine.nativeReady()) {
                    engine.close();
                    engine = TabEngine.open();
                }
                available = engine.refresh();
                if (!available) {
                    appliedPlayers = 0;
                    message = engine.problem();
                    return;
                }
                nextPaint = 0L;
            } else available = true;
            Policy currentPolicy = policy;
            // A disabled or expired policy clears all styling on every tick until a fresh policy
            // arrives.
            if (!currentPolicy.enabled() || currentPolicy.expires() <= now) {
                releaseAll();
                message = currentPolicy.expires() <= now ? "Waiting for fresh website presentation settings." : "Website player-list styling is disabled.";
                return;
            }
            // Repaints at most every five seconds unless applyPolicy or authorize reset nextPaint
            // to 0.
            if (System.nanoTime() < nextPaint) return;
            nextPaint = System.nanoTime() + 5_000_000_000L;
            engine.beginPaint();
            // These counts go into every player's header and footer in this paint.
            int online = Bukkit.getOnlinePlayers().size(), maximum = Bukkit.getMaxPlayers(), painted = 0;
            // Invalid identities are skipped here without clearing; the first loop has already
            // revoked them.
            for (Identity identity : identities.values()) {
                if (!plugin.gameplaySessionActive(identity.uuid(), identity.session(), identity.account())
                        || identity.expires() <= now || identity.policyVersion() != currentPolicy.version()) continue;
                Player player = Bukkit.getPlayer(identity.uuid());
                if (player == null || !player.isOnline()) {
                    engine.clear(identity.uuid());
                    continue;
                }
                // Ping is clamped to the range 0 to 60000 ms before it is shown.
                int ping = Math.max(0, Math.min(60_000, player.getPing()));
                Lines lines = lines(currentPolicy, online, maximum, ping);
                String team = currentPolicy.showTeam() && identity.team9000() ? "&6[Team 9000] &r" : "";
                String nameColor = currentPolicy.accountColors() ? identity.themeColor() : currentPolicy.accent();
                String color = rgb(nameColor);
                String name = color + display(identity) + "&r";
                String pingSuffix = currentPolicy.showPing() ? " &8· &7" + ping + "ms&r" : "";
                // Only players whose show call returns true count towards appliedPlayers.
                if (engine.show(identity.uuid(), lines.header(), lines.footer(), team, name, pingSuffix,
                        identity.team9000(), nameColor)) painted++;
            }
            appliedPlayers = painted;
            // Reports unavailable while a legacy renderer is present, even if the paint ran.
            available = engine.nativeReady() && !engine.legacyPresent();
            message = engine.problem().isBlank() ? "9000INC player-list styling is active."
                    : engine.problem();
        } catch (RuntimeException | LinkageError ignored) {
            engineFailure();
        }
    }

    /**
     * Builds the style-specific header and footer; join drops blank parts, so disabled ping or
     * empty text leaves no stray separators. With minimal style, a blank footer and ping off, the
     * footer is just the player count followed by the help line.
     */
    private Lines lines(Policy policy, int online, int maximum, int ping) {
        String color = rgb(policy.accent());
        String players = "&7Players &f" + online + "&8/&f" + maximum;
        String pingPart = policy.showPing() ? "&7Ping &f" + ping + "ms" : "";
        Lines selected = switch (policy.style()) {
            case "compact" -> new Lines(color + "&l" + policy.header() + "&r  &8· " + players,
                    join(" &8· &r", optional(policy.subtitle(), "&7"), pingPart, optional(policy.footer(), color)));
            case "minimal" -> new Lines(color + policy.header() + "&r",
                    join(" &8· &r", optional(policy.footer(), "&7"), players, pingPart));
            // The branded default uses two-line header and footer: title over subtitle, and player
            // count with ping over the footer text.
            default -> new Lines(join("\n", color + "&l" + policy.header() + "&r", optional(policy.subtitle(), "&7")),
                    join("\n", join("  &8· &r", players, pingPart), optional(policy.footer(), color)));
        };
        // Trailing slashes are removed from the website address before the help path is added, so
        // it never has a doubled slash.
        String help = "&7Help: &f" + website.replaceAll("/+$", "") + "/minecraft/help&r";
        return new Lines(selected.header(), join("\n", selected.footer(), help));
    }

    /**
     * Shows only the game name when the names differ just by case; "Alex" with "alex" gives
     * "alex", while "Sam" with "alex" gives "Sam (alex)".
     */
    private static String display(Identity identity) {
        return identity.displayName().equalsIgnoreCase(identity.minecraftName()) ? identity.minecraftName()
                : identity.displayName() + " (" + identity.minecraftName() + ")";
    }

    /**
     * A failure here only marks the module unavailable and keeps the current engine.
     */
    private void releaseAll() {
        try {
            engine.clearAll();
        } catch (RuntimeException | LinkageError ignored) {
            available = false;
        }
        appliedPlayers = 0;
    }

    /**
     * Closes the failed renderer and puts a placeholder that carries the message in its place, so
     * later calls no longer reach the broken one.
     */
    private void engineFailure() {
        available = false;
        appliedPlayers = 0;
        message = "The native player-list renderer needs attention. Restart Minecraft if it does not recover.";
        try {
            engine.close();
        } catch (RuntimeException | LinkageError ignored) {
            // Best-effort cleanup of the failed renderer.
        }
        engine = TabEngine.missing(message);
    }

    @Override public JsonObject runtimeSnapshot() {
        JsonObject result = new JsonObject();
        result.addProperty("engine", "9000INC");
        result.addProperty("native_ready", engine.nativeReady());
        result.addProperty("legacy_present", engine.legacyPresent());
        // Rechecked against the engine so a stale available flag cannot report readiness.
        result.addProperty("available", available && engine.nativeReady() && !engine.legacyPresent());
        result.addProperty("policy_revision", policy.revision());
        result.addProperty("message", message);
        result.addProperty("policy_version", policy.version());
        result.addProperty("applied_players", appliedPlayers);
        // Enabled is reported only while the policy lease has not expired.
        result.addProperty("enabled", policy.enabled() && policy.expires() > System.currentTimeMillis() / 1000L);
        return result;
    }

    /**
     * Idempotent; the closed flag also makes applyPolicy, authorize, chatDisplayName and tick do
     * nothing afterwards.
     */
    @Override public void close() {
        if (closed) return;
        closed = true;
        if (task != null) task.cancel();
        releaseAll();
        identities.clear();
        try {
            engine.close();
        } catch (RuntimeException | LinkageError ignored) {
            // Best-effort cleanup during shutdown.
        }
    }

    /**
     * Null data returns false, and a missing or non-string key throws through string().
     */
    private boolean binding(JsonObject data) {
        return data != null && server.equals(string(data, "server_key")) && environment.equals(string(data, "environment"));
    }

    /**
     * Leases may be issued up to 5 s ahead of or 90 s behind the clock and last at most 90 s; with
     * now = 1000, issued 998 and expires 1060 pass, issued 1006 fails, and expires 1100 fails.
     */
    static void requireLease(long issued, long expires) {
        long now = System.currentTimeMillis() / 1000L;
        if (issued <= 0L || issued > now + 5L || issued < now - 90L || expires <= now || expires > issued + 90L || expires <= issued) throw new IllegalArgumentException("presentation lease");
    }

    static String string(JsonObject data, String field) {
        JsonElement value = data.get(field);
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) return value.getAsString();
        throw new IllegalArgumentException(field);
    }

    static long number(JsonObject data, String field) {
        JsonElement value = data.get(field);
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) return value.getAsLong();
        throw new IllegalArgumentException(field);
    }

    /**
     * The literal text must be 1 to 16 digits without a leading zero, which rejects 0, 1.0 and
     * negatives; the limit is 2^53−1, the largest integer a double holds exactly.
     */
    private static long positiveInteger(JsonObject data, String field) {
        JsonElement value = data.get(field);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
                || !value.getAsString().matches("[1-9][0-9]{0,15}")) throw new IllegalArgumentException(field);
        long result = value.getAsLong();
        if (result > 9007199254740991L) throw new IllegalArgumentException(field);
        return result;
    }

    private static boolean bool(JsonObject data, String field) {
        JsonElement value = data.get(field);
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) return value.getAsBoolean();
        throw new IllegalArgumentException(field);
    }

    /**
     * Removes control and format characters and the characters & § % < > #, keeps at most maximum
     * code points, then strips whitespace, so the result can be shorter than maximum.
     */
    private static String literal(String value, int maximum) {
        StringBuilder output = new StringBuilder();
        value.codePoints()
                .filter(point -> !Character.isISOControl(point) && Character.getType(point) != Character.FORMAT
                        && "&§%<>#".indexOf(point) < 0)
                .limit(maximum).forEach(output::appendCodePoint);
        return output.toString().strip();
    }

    /**
     * Accepts only #RRGGBB and returns it in uppercase; any other value gives null.
     */
    private static String color(String value) {
        return value.matches("#[0-9a-fA-F]{6}") ? value.toUpperCase(Locale.ROOT) : null;
    }
    private static String rgb(String value) { return net.md_5.bungee.api.ChatColor.of(value).toString(); }
    private static String optional(String value, String color) { return value.isBlank() ? "" : color + value + "&r"; }
    private static String join(String separator, String... parts) { return String.join(separator, Arrays.stream(parts).filter(part -> !part.isBlank()).toList()); }
    /**
     * Version 0 and expiry 0 make this policy count as expired and reject every session.
     */
    private static Policy disabled() { return new Policy(false, "branded", "", "", "", "#8B5CF6", true, true, true, "", 0L, 0L, 0L); }
}
