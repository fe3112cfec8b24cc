/*
 * Keeps named homes for each website account. Home commands are caught on the server thread and
 * checked against the player's current session and a short-lived policy lease. Reads and writes
 * then run on one background thread against a JSON file named by a hash of the website, server and
 * environment. Each write builds a deep copy of the whole store, swaps it into place on disk and
 * only then replaces the in-memory copy. Every result goes back to the server thread, where the
 * session is checked again before the player is told anything. Teleports pass through an optional
 * warmup, which moving or taking damage cancels, and then a per-account cooldown.
 */
package com.evlelio.minecraftaccess;

import com.evlelio.minecraftaccess.lib.gson.Gson;
import com.evlelio.minecraftaccess.lib.gson.JsonObject;
import com.evlelio.minecraftaccess.lib.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.scheduler.BukkitTask;

/** Native JSON-backed replacement for SetHome. The legacy store is not imported. */
final class HomesModule implements ServerModule, Listener {
    /**
     * Records compare all three parts, so a player who is authorized again with a new session gets
     * a different Identity, and callbacks holding the old one fail their equality checks.
     */
    private record Identity(UUID uuid, String session, long account) {}
    /**
     * Expires is in epoch seconds. The default is disabled with expires 0, so usable rejects every
     * request until applyPolicy accepts a lease.
     */
    private record Policy(boolean enabled, int limit, int warmup, int cooldown, long expires, String revision) {}
    /**
     * Origin is the position used by the move check, and task is the scheduled teleport that
     * cancel stops.
     */
    private record Warmup(Identity identity, Location origin, JsonObject home, BukkitTask task) {}

    private static final Gson JSON = new Gson();
    private final EvleLioAccessPlugin plugin;
    private final String website, server, environment;
    private final Path storePath;
    /**
     * Interning the absolute, normalized path means any code in this JVM that interns the same
     * path string synchronizes on the same monitor.
     */
    private final Object fileLock;
    /**
     * One thread runs all load, read and write tasks in the order they are submitted. It is a
     * daemon thread, so it does not keep the JVM alive.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "9000MCAuth-homes"); t.setDaemon(true); return t;
    });
    private final Map<UUID, Identity> identities = new HashMap<>();
    private final Map<UUID, Warmup> warmups = new HashMap<>();
    /**
     * Keyed by account id, not player UUID, and holding a deadline in milliseconds, so the
     * cooldown follows the account.
     */
    private final Map<Long, Long> cooldowns = new HashMap<>();
    /**
     * Allows one request in flight per player. Every exit path of onCommand must remove the entry,
     * either directly, through complete, or in the recheck before the write.
     */
    private final Map<UUID, Identity> busy = new HashMap<>();
    private volatile Policy policy = new Policy(false, 3, 3, 30, 0, "");
    private volatile boolean ready, closed;
    private volatile int importedCount;
    private volatile String message = "Loading homes.";
    /**
     * Never edited in place. Readers deep-copy it, and writers replace it only after the file
     * write succeeds.
     */
    private JsonObject store;

    HomesModule(EvleLioAccessPlugin plugin, String website, String server, String environment)
            throws Exception {
        this.plugin = plugin; this.website = website; this.server = server; this.environment = environment;
        // The newline separators keep different triples apart, so "ab" plus "c" does not hash the
        // same as "a" plus "bc".
        String namespace = BridgeClient.sha256(website + "\n" + server + "\n" + environment);
        this.storePath = plugin.getDataFolder().toPath().resolve("homes").resolve(namespace + ".json");
        this.fileLock = storePath.toAbsolutePath().normalize().toString().intern();
        // Loading runs on the background thread so the constructor does not block. Until it
        // finishes, commands get the "Loading homes." message.
        io.execute(() -> {
            try {
                synchronized (fileLock) {
                    // close may run before this task. It sets closed under the same lock, so the
                    // flag is re-checked here.
                    if (closed) return;
                    if (Files.exists(storePath, LinkOption.NOFOLLOW_LINKS)) {
                        // The 16777216-byte cap matches the cap in atomicWrite.
                        store = readObject(storePath, 16777216);
                        // A file with another schema or another website, server or environment
                        // binding aborts the load. ready then stays false and the file is left
                        // untouched.
                        if (integer(store, "schema", 0) != 1 || !binding(store))
                            throw new IOException("Homes store binding differs.");
                        if (!store.has("accounts") || !store.get("accounts").isJsonObject()
                                || !store.has("claims") || !store.get("claims").isJsonObject())
                            throw new IOException("Homes store is incomplete.");
                    } else {
                        store = bindingObject();
                        store.addProperty("schema", 1);
                        store.add("accounts", new JsonObject());
                        store.add("claims", new JsonObject());
                        atomicWrite(storePath, store);
                    }
                    // Falls back to 0 when the field is absent. The value is only reported through
                    // runtimeSnapshot.
                    importedCount = integer(store, "imported_count", 0);
                    ready = true; message = "Homes ready.";
                }
            } catch (Exception error) {
                // Only the exception's class name is logged, not its message.
                message = "Homes storage needs attention; existing files were preserved.";
                plugin.getLogger().warning(message + " " + error.getClass().getSimpleName());
            }
        });
        // Listeners are registered at once, so commands are intercepted even while loading; usable
        // then answers with the current message.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @Override public String id() { return "homes"; }

    /**
     * A null or empty policy resets to the disabled default. Any missing or malformed field throws
     * a RuntimeException, caught at the end, which recurses with null, so a bad policy behaves
     * like having none.
     */
    void applyPolicy(JsonObject value) {
        if (value == null || value.size() == 0) {
            policy = new Policy(false, 3, 3, 30, 0, "");
            for (UUID uuid : new ArrayList<>(warmups.keySet()))
                cancel(uuid, "Homes are waiting for website authorization.");
            return;
        }
        try {
            if (!server.equals(text(value, "server_key"))
                    || !environment.equals(text(value, "environment")))
                throw new IllegalArgumentException("policy binding");
            // Example with now=1000: issued 995 and expires 1080 pass. Expires 1090 fails because
            // it is more than 90 seconds after issue (995+90=1085). Issued 1006 fails because it
            // is more than 5 seconds in the future.
            long now = System.currentTimeMillis() / 1000, issued = value.get("issued_at").getAsLong(),
                    ends = value.get("expires_at").getAsLong();
            if (issued > now + 5 || ends <= now || ends > issued + 90 || issued < now - 90)
                throw new IllegalArgumentException("policy lease");
            JsonObject homes = value.getAsJsonObject("homes");
            // bounded throws on out-of-range values: limit 1–20, warmup 0–30 seconds, cooldown
            // 0–3600 seconds.
            policy = new Policy(homes.get("enabled").getAsBoolean(), bounded(homes, "limit", 1, 20),
                    bounded(homes, "warmup_seconds", 0, 30), bounded(homes, "cooldown_seconds", 0, 3600),
                    ends, text(value, "revision"));
            if (!policy.enabled())
                for (UUID uuid : new ArrayList<>(warmups.keySet()))
                    cancel(uuid, "Homes were disabled.");
        } catch (RuntimeException ignored) { applyPolicy(null); }
    }
    /**
     * Ignores non-positive accounts and blank sessions; a valid call replaces any earlier identity
     * for that player.
     */
    void authorize(UUID uuid, String session, long account) {
        if (closed || account <= 0 || session == null || session.isBlank()) return;
        identities.put(uuid, new Identity(uuid, session, account));
    }
    /**
     * Also clears busy so a later command is not blocked, and drops any warmup without a message.
     */
    void revoke(UUID uuid) { identities.remove(uuid); busy.remove(uuid); cancel(uuid, null); }
    /**
     * The identity must equal the one stored now, meaning the same session and account, and the
     * plugin must still confirm that session.
     */
    private boolean active(Identity identity) {
        return !closed && identity.equals(identities.get(identity.uuid()))
                && plugin.gameplaySessionActive(identity.uuid(), identity.session(), identity.account());
    }
    /**
     * The order of the checks decides which message the player sees, and session validity is
     * reported first.
     */
    private boolean usable(Identity identity, Player player) {
        if (!active(identity)) { tell(player, "Verify your current connection before using homes."); return false; }
        if (!ready) { tell(player, message); return false; }
        if (legacyActive()) {
            tell(player, "SetHome is still installed. Plugin maintenance must disable it and "
                    + "restart the server before native homes take over. Old homes will not be imported.");
            return false;
        }
        Policy current = policy;
        // With the default policy, expires is 0, so this check always fails until a lease arrives.
        if (current.expires() <= System.currentTimeMillis() / 1000) {
            tell(player, "Homes are waiting for a fresh website connection. Try again shortly.");
            return false;
        }
        if (!current.enabled()) {
            tell(player, "Homes are disabled on this server."); return false;
        }
        return true;
    }

    void onCommand(Player player, String action, String[] words) {
        // An unauthorized player gets a placeholder identity. Nothing stored equals it, so usable
        // tells them to verify.
        Identity identity = identities.getOrDefault(player.getUniqueId(), new Identity(player.getUniqueId(), "", 0)); if (!usable(identity, player)) return;
        if (words.length > 1) { tell(player, "Use /" + action + " [name]."); return; }
        // Defaults to "home". Names are lower-cased, so "/home Base" and "/home base" refer to the
        // same record.
        String name = words.length == 0 ? "home" : words[0].toLowerCase(Locale.ROOT);
        if (!name.matches("[a-z0-9_-]{1,24}")) { tell(player, "Home names use 1–24 letters, numbers, underscores or hyphens."); return; }
        if (busy.putIfAbsent(identity.uuid(), identity) != null) { tell(player, "Your previous home request is still saving."); return; }
        JsonObject location = null;
        if (action.equals("sethome")) {
            // The safety check reads world blocks, so it runs here on the server thread before any
            // hand-off.
            if (!safe(player.getLocation())) { busy.remove(identity.uuid()); tell(player, "Stand on safe, solid ground before setting a home."); return; }
            location = location(player.getLocation());
        }
        final JsonObject save = location;
        Policy current = policy;
        io.execute(() -> {
            try {
                if (!ready || closed) { complete(identity, () -> tell(player, message)); return; }
                JsonObject accounts = store.getAsJsonObject("accounts");
                String accountKey = Long.toString(identity.account());
                // Works on a deep copy of this account's homes, so the checks below cannot see
                // later changes to the store.
                JsonObject homes = accounts.has(accountKey) ? accounts.getAsJsonObject(accountKey).deepCopy() : new JsonObject();
                if (action.equals("homes")) { String out = homes.size() == 0 ? "No homes yet. Use /sethome [name]." : "Your homes: " + String.join(", ", homes.keySet()); complete(identity, () -> tell(player, out)); return; }
                // The copied record goes back to the server thread, where beginTeleport runs.
                if (action.equals("home")) { JsonObject selected = homes.has(name) ? homes.getAsJsonObject(name).deepCopy() : null; complete(identity, () -> { if (selected == null) tell(player, "No home named " + name + ". Use /homes."); else beginTeleport(player, identity, selected); }); return; }
                if (action.equals("sethome")) {
                    // Replacing an existing name is always allowed. With limit 3 and homes a, b
                    // and c, "/sethome a" passes but "/sethome d" is rejected.
                    if (!homes.has(name) && homes.size() >= current.limit()) { complete(identity, () -> tell(player, "You can save " + current.limit() + " homes. Delete a home first.")); return; }
                    homes.add(name, save);
                } else if (action.equals("delhome") || action.equals("deletehome")) {
                    if (!homes.has(name)) { complete(identity, () -> tell(player, "No home named " + name + ".")); return; }
                    homes.remove(name);
                } else { complete(identity, () -> tell(player, "Use /sethome, /home, /homes or /delhome.")); return; }
                // Returns to the server thread to re-run usable, which needs plugin-manager state,
                // then goes back to the background thread. The write applies the edit to the
                // latest store rather than to the homes copy above.
                later(() -> {
                    if (!usable(identity, player)) { busy.remove(identity.uuid(), identity); return; }
                    io.execute(() -> {
                        try {
                            synchronized (fileLock) {
                                // The policy and session may have changed between the thread hops,
                                // so both are checked again under the lock.
                                Policy latestPolicy = policy;
                                if (closed || !latestPolicy.enabled()
                                        || latestPolicy.expires() <= System.currentTimeMillis() / 1000
                                        || !plugin.gameplaySessionActive(identity.uuid(),
                                        identity.session(), identity.account())) {
                                    complete(identity, () -> tell(player, "Your connection authorization changed. Try again.")); return;
                                }
                                // Edits a deep copy; store is replaced only after atomicWrite
                                // succeeds, so a failed write leaves memory matching the disk.
                                JsonObject next = store.deepCopy(), nextAccounts = next.getAsJsonObject("accounts");
                                JsonObject account = nextAccounts.has(accountKey) ? nextAccounts.getAsJsonObject(accountKey) : new JsonObject();
                                if (action.equals("sethome")) {
                                    // The limit is checked again against the latest policy because
                                    // a newer lease may have lowered it.
                                    if (!account.has(name) && account.size() >= latestPolicy.limit()) {
                                        complete(identity, () -> tell(player, "Your home limit changed. Delete a home first.")); return;
                                    }
                                    account.add(name, save);
                                } else account.remove(name);
                                nextAccounts.add(accountKey, account);
                                // Cancels any pending warmup, so a teleport begun from the old
                                // record does not fire after the change.
                                atomicWrite(storePath, next); store = next; complete(identity, () -> { cancel(identity.uuid(), null); tell(player, action.equals("sethome") ? "Home " + name + " saved." : "Home " + name + " deleted."); });
                            }
                        } catch (Exception error) { fail(identity, player); }
                    });
                });
            } catch (Exception error) { fail(identity, player); }
        });
    }

    /**
     * Runs on the server thread. Remaining is in milliseconds and is rounded up to whole seconds:
     * 1500 ms gives (1500+999)/1000 = 2.
     */
    private void beginTeleport(Player player, Identity identity, JsonObject home) {
        if (!usable(identity, player)) return;
        long remaining = cooldowns.getOrDefault(identity.account(), 0L) - System.currentTimeMillis();
        if (remaining > 0) { tell(player, "Wait " + ((remaining + 999) / 1000) + " seconds before teleporting home again."); return; }
        // Drops any earlier warmup without a message, so each player has at most one.
        cancel(identity.uuid(), null);
        if (policy.warmup() == 0) { teleport(player, identity, home); return; }
        // The delay is warmup seconds times 20 ticks. When it fires, the task removes its own
        // entry and teleports only if that entry still holds the same identity.
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Warmup entry = warmups.remove(identity.uuid());
            if (entry != null && entry.identity().equals(identity)) teleport(player, identity, home);
        }, (long) policy.warmup() * 20L);
        // The origin is cloned, so the move check compares against a fixed copy of the starting
        // position.
        warmups.put(identity.uuid(), new Warmup(identity, player.getLocation().clone(), home, task));
        tell(player, "Teleporting in " + policy.warmup() + " seconds. Stay still and avoid damage.");
    }
    private void teleport(Player player, Identity identity, JsonObject home) {
        // Checked again because the session or policy may have changed during the warmup.
        if (!usable(identity, player)) return;
        Location destination;
        try {
            // Prefers the saved world UUID and falls back to the world name when the UUID field is
            // blank.
            String uid = text(home, "world_uuid"); World world = uid.isBlank() ? Bukkit.getWorld(text(home, "world")) : Bukkit.getWorld(UUID.fromString(uid));
            if (world == null) { tell(player, "This home's world is not loaded. Your saved home is preserved."); return; }
            // Missing or non-numeric coordinates throw and end up in the catch, which keeps the
            // record.
            destination = new Location(world, home.get("x").getAsDouble(), home.get("y").getAsDouble(), home.get("z").getAsDouble(), home.get("yaw").getAsFloat(), home.get("pitch").getAsFloat());
            // The destination is checked again because its blocks or the world border may have
            // changed since the home was saved.
            if (!safe(destination)) { tell(player, "That home is currently unsafe or outside the world border. It has not been deleted."); return; }
        } catch (RuntimeException error) { tell(player, "That saved home needs administrator attention; its record was preserved."); return; }
        // A false result, for example when another listener cancels the teleport, starts no
        // cooldown.
        if (!player.teleport(destination, PlayerTeleportEvent.TeleportCause.PLUGIN)) { tell(player, "Another server rule prevented that teleport."); return; }
        // The cooldown deadline is stored in milliseconds per account and starts only after a
        // successful teleport.
        cooldowns.put(identity.account(), System.currentTimeMillis() + policy.cooldown() * 1000L); tell(player, "Welcome home.");
    }
    private static boolean safe(Location location) {
        World world = location.getWorld();
        if (world == null || !Double.isFinite(location.getX()) || !Double.isFinite(location.getY())
                || !Double.isFinite(location.getZ()) || !Float.isFinite(location.getYaw())
                || !Float.isFinite(location.getPitch()) || Math.abs(location.getX()) > 29_999_984
                || Math.abs(location.getZ()) > 29_999_984 || location.getY() <= world.getMinHeight()
                || location.getY() + 2 >= world.getMaxHeight() || !world.getWorldBorder().isInside(location)) return false;
        // Scans every block overlapping a 0.6-wide, 1.8-tall box at the feet. With x=10.5 the
        // range is floor(10.2)=10 to floor(10.8)=10, one column; with x=10.1 it is columns 9 and
        // 10.
        for (int x = (int) Math.floor(location.getX() - .3); x <= (int) Math.floor(location.getX() + .3); x++)
        for (int z = (int) Math.floor(location.getZ() - .3); z <= (int) Math.floor(location.getZ() + .3); z++)
        for (int y = (int) Math.floor(location.getY()); y <= (int) Math.floor(location.getY() + 1.8); y++) {
            Block block = world.getBlockAt(x, y, z);
            if (!block.isPassable() || block.isLiquid() || hazard(block.getType())) return false;
        }
        // The block under the feet must be solid and not a hazard.
        Block below = location.getBlock().getRelative(0, -1, 0);
        return below.getType().isSolid() && !hazard(below.getType());
    }
    private static boolean hazard(Material material) { return switch (material) { case LAVA, FIRE, SOUL_FIRE, MAGMA_BLOCK, CACTUS, CAMPFIRE, SOUL_CAMPFIRE, POWDER_SNOW, SWEET_BERRY_BUSH, WITHER_ROSE, NETHER_PORTAL, END_PORTAL -> true; default -> false; }; }

    /**
     * The alias list is matched case-insensitively. If the legacy plugin is loaded, the event is
     * left alone so that plugin handles it.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void command(PlayerCommandPreprocessEvent event) {
        // substring(1) drops the leading slash. A bare "/" splits to a single empty word, which
        // matches no alias.
        String[] parts = event.getMessage().substring(1).trim().split("\\s+");
        String action = parts[0].toLowerCase(Locale.ROOT);
        if (!List.of("home", "homes", "sethome", "delhome", "deletehome").contains(action)
                || legacyActive()) return;
        event.setCancelled(true); onCommand(event.getPlayer(), action, Arrays.copyOfRange(parts, 1, parts.length));
    }
    /**
     * Monitor priority only observes the final move. Distance squared above .0025 means moving
     * more than 0.05 blocks; turning the head alone does not change position. Changing worlds also
     * cancels.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void moved(PlayerMoveEvent event) {
        Warmup warmup = warmups.get(event.getPlayer().getUniqueId()); Location to = event.getTo();
        if (warmup != null && to != null && (!warmup.origin().getWorld().equals(to.getWorld())
                || warmup.origin().distanceSquared(to) > .0025)) cancel(event.getPlayer().getUniqueId(), "Home teleport cancelled because you moved.");
    }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void damaged(EntityDamageEvent event) { if (event.getEntity() instanceof Player player) cancel(player.getUniqueId(), "Home teleport cancelled because you took damage."); }
    @EventHandler public void quit(PlayerQuitEvent event) { revoke(event.getPlayer().getUniqueId()); }
    /**
     * A null reason cancels silently, and no message is sent if the player is offline.
     */
    private void cancel(UUID uuid, String reason) {
        Warmup old = warmups.remove(uuid);
        if (old != null) { old.task().cancel(); Player player = Bukkit.getPlayer(uuid); if (player != null && reason != null) tell(player, reason); }
    }

    /**
     * Available requires a finished load and no legacy plugin. Enabled also requires an enabled,
     * unexpired policy. imports_legacy and homes_conflicts are constant.
     */
    @Override public JsonObject runtimeSnapshot() {
        JsonObject out = new JsonObject(); boolean nativeReady = ready && !closed;
        boolean legacy = legacyActive(), ownerEnabled = nativeReady && !legacy;
        String notice = nativeReady && legacy
                ? "Native homes are ready. Plugin maintenance can disable SetHome "
                + "without importing old homes; its original files remain preserved."
                : message;
        out.addProperty("engine", "9000INC"); out.addProperty("native_ready", nativeReady);
        out.addProperty("legacy_present", legacy); out.addProperty("available", ownerEnabled);
        out.addProperty("imports_legacy", false);
        out.addProperty("enabled", ownerEnabled && policy.enabled()
                && policy.expires() > System.currentTimeMillis() / 1000);
        out.addProperty("policy_revision", policy.revision());
        out.addProperty("homes_migrated", importedCount); out.addProperty("homes_conflicts", 0);
        out.addProperty("message", notice); out.addProperty("homes_module_ready", nativeReady); return out;
    }
    /**
     * closed is set under fileLock, so close waits for any load or write holding the lock. Queued
     * tasks still run after shutdown, but they see closed and exit.
     */
    @Override public void close() { synchronized (fileLock) { closed = true; } HandlerList.unregisterAll(this); for (UUID uuid : new ArrayList<>(warmups.keySet())) cancel(uuid, null); identities.clear(); io.shutdown(); }
    private boolean legacyActive() { return Bukkit.getPluginManager().getPlugin("SetHome") != null; }
    /**
     * Schedules the action on the server thread, and skips it if the module closed before it runs.
     */
    private void later(Runnable action) { if (!closed && plugin.isEnabled()) Bukkit.getScheduler().runTask(plugin, () -> { if (!closed) action.run(); }); }
    /**
     * The two-argument remove releases busy only if it still holds this identity. The reply runs
     * only while the session stays active.
     */
    private void complete(Identity identity, Runnable action) { later(() -> { busy.remove(identity.uuid(), identity); if (active(identity)) action.run(); }); }
    /**
     * Sets ready to false for the whole module. It stays false until a new instance loads the
     * store.
     */
    private void fail(Identity identity, Player player) { ready = false; message = "Homes storage needs attention. Saved files were preserved; reload after correcting the storage problem."; plugin.getLogger().warning(message); complete(identity, () -> tell(player, message)); }
    private static void tell(Player player, String text) { player.sendMessage("" + ChatColor.AQUA + "9000 " + ChatColor.GRAY + text); }
    private JsonObject bindingObject() { JsonObject out = new JsonObject(); out.addProperty("website_base_url", website); out.addProperty("server_key", server); out.addProperty("environment", environment); return out; }
    private boolean binding(JsonObject value) { return website.equals(text(value, "website_base_url")) && server.equals(text(value, "server_key")) && environment.equals(text(value, "environment")); }
    private static JsonObject location(Location source) { JsonObject out = new JsonObject(); out.addProperty("world", source.getWorld().getName()); out.addProperty("world_uuid", source.getWorld().getUID().toString()); out.addProperty("x", source.getX()); out.addProperty("y", source.getY()); out.addProperty("z", source.getZ()); out.addProperty("yaw", source.getYaw()); out.addProperty("pitch", source.getPitch()); return out; }
    /**
     * Returns an empty string when the field is missing or is not a primitive value.
     */
    static String text(JsonObject value, String field) { try { return value.has(field) ? value.get(field).getAsString() : ""; } catch (RuntimeException ignored) { return ""; } }
    /**
     * A missing field makes get return null, and the resulting exception returns the fallback.
     */
    static int integer(JsonObject value, String field, int fallback) { try { return value.get(field).getAsInt(); } catch (RuntimeException ignored) { return fallback; } }
    private static int bounded(JsonObject value, String field, int min, int max) { int number = value.get(field).getAsInt(); if (number < min || number > max) throw new IllegalArgumentException(field); return number; }
    /**
     * Rejects symbolic links, non-regular files and files over the limit, and wraps parse errors
     * in an IOException.
     */
    static JsonObject readObject(Path path, long maxBytes) throws IOException { if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) > maxBytes) throw new IOException("Unsafe or oversized JSON file."); try { return JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject(); } catch (RuntimeException error) { throw new IOException("Invalid saved JSON.", error); } }
    /**
     * Writes to a temporary file in the same directory so the move can be atomic. It forces the
     * data to disk, renames, then syncs the directory entries so the rename persists. After a
     * successful move, the finally block finds no temporary file to delete.
     */
    static void atomicWrite(Path destination, JsonObject value) throws IOException {
        Files.createDirectories(destination.getParent());
        if (Files.isSymbolicLink(destination) || Files.isSymbolicLink(destination.getParent()))
            throw new IOException("Symbolic links are not supported for homes storage.");
        Path temporary = Files.createTempFile(destination.getParent(), ".homes-", ".tmp");
        // The size cap matches the limit readObject enforces when loading.
        try { byte[] bytes = JSON.toJson(value).getBytes(StandardCharsets.UTF_8); if (bytes.length > 16777216) throw new IOException("Homes storage exceeds the supported size.");
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) { ByteBuffer buffer = ByteBuffer.wrap(bytes); while (buffer.hasRemaining()) channel.write(buffer); channel.force(true); }
            Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            try (FileChannel directory = FileChannel.open(destination.getParent(), StandardOpenOption.READ)) { directory.force(true); }
            Path parent = destination.getParent().getParent();
            if (parent != null) try (FileChannel directory = FileChannel.open(parent, StandardOpenOption.READ)) { directory.force(true); }
        } finally { Files.deleteIfExists(temporary); }
    }
}
