/*
 * Self-hosted per-player features (homes, daily points, skin choice, tab header and footer, and an
 * optional resource pack), stored as one YAML file per player UUID. join loads the player's file
 * into an in-memory map, sets the tab text, schedules a pack offer and re-requests any saved skin.
 * command then reads and changes that cached document, saving each change through a temporary file
 * and an atomic move, and rolling the in-memory value back when the save fails. Skin lookups run
 * on one background thread and are checked against a per-player token, so stale results are
 * dropped. quit drops per-player state, and close restores tab text, removes offered packs and
 * stops the skin thread; after close, join and command do nothing.
 */
package com.evlelio.minecraftaccess;

import com.evlelio.minecraftaccess.lib.gson.JsonObject;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Opt-in self-hosted operation. Every persisted feature is a small YAML
 * document, loaded once and written atomically; local features make no
 * website calls.
 */
final class LocalServerModule implements ServerModule, Listener {
    /**
     * Holds the tab header and footer seen before join replaced them, plus the values read back
     * right after. close restores the old pair only while the player still shows ours, so text set
     * later by other code is left alone.
     */
    private record TabState(String oldHeader, String oldFooter, String oursHeader, String oursFooter) {}

    private final EvleLioAccessPlugin plugin;
    private final Path directory;
    /**
     * Filled by join only when the file loads, so command treats a missing entry as unreadable
     * data. The delayed pack task compares this entry by identity to tell whether its join is
     * still the current one.
     */
    private final Map<UUID, YamlConfiguration> players = new HashMap<>();
    private final Map<UUID, TabState> tabs = new HashMap<>();
    /**
     * Holds the latest skin request token per player. It is a concurrent map because the skin
     * thread reads it while the main thread replaces or removes entries.
     */
    private final Map<UUID, UUID> skinRequests = new ConcurrentHashMap<>();
    /**
     * Players who were offered the pack; close and /packs off remove the pack only for these.
     */
    private final Set<UUID> offeredPacks = new HashSet<>();
    /**
     * Players who chose /packs off; the delayed join offer skips them.
     */
    private final Set<UUID> disabledPacks = new HashSet<>();
    /**
     * System.nanoTime of each player's last /packs retry, used for a two-second throttle.
     */
    private final Map<UUID, Long> packRequests = new HashMap<>();
    /**
     * nameUUIDFromBytes gives a name-based UUID, so the same string yields the same id on every
     * start, and removeResourcePack targets the pack added earlier.
     */
    private final UUID packId = UUID.nameUUIDFromBytes("9000MCAuth:standalone-resource-pack".getBytes(StandardCharsets.UTF_8));
    /**
     * One worker thread and a 64-slot queue. With AbortPolicy, once one task runs and 64 wait,
     * execute throws RejectedExecutionException, which requestSkin reports as a busy queue. Daemon
     * threads do not keep the JVM alive.
     */
    private final ThreadPoolExecutor skinIo = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(64), runnable -> {
        Thread thread = new Thread(runnable, "9000MCAuth-local-skins");
        thread.setDaemon(true);
        return thread;
    }, new ThreadPoolExecutor.AbortPolicy());
    private final ZoneId timezone;
    private final SkinProvider skinProvider;
    private final JavaSkinApplyEngine skinEngine;
    /**
     * Volatile because the skin worker reads it to abandon work after close.
     */
    private volatile boolean closed;

    /**
     * ZoneId.of throws on an unknown timezone id, and validatePack throws on a bad pack setup.
     * Both happen before registerEvents, so a failed construction leaves no listener registered.
     */
    LocalServerModule(EvleLioAccessPlugin plugin) throws Exception {
        this.plugin = plugin;
        directory = plugin.getDataFolder().toPath().resolve("standalone/players");
        Files.createDirectories(directory);
        timezone = ZoneId.of(plugin.getConfig().getString("standalone.daily.timezone", "UTC"));
        skinProvider = new SkinProvider(plugin.getConfig().getString("skins.mineskin-api-key", ""));
        skinEngine = new JavaSkinApplyEngine(plugin);
        validatePack();
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public String id() {
        return "standalone";
    }

    void join(Player player) {
        // Loads the player's file and applies presentation; it must run before command can find
        // any data for this player.
        if (closed) return;
        UUID uuid = player.getUniqueId();
        YamlConfiguration data = new YamlConfiguration();
        Path path = playerPath(uuid);
        try {
            // A missing file leaves an empty document, so new players start blank. A read failure
            // stores nothing in players and never writes the file, so later commands report
            // unavailable data until the player reconnects.
            if (Files.exists(path)) data.load(path.toFile());
            players.put(uuid, data);
        } catch (Exception error) {
            tell(player, "Local player data could not be read. Your existing file was preserved; ask an administrator.");
            plugin.getLogger().warning("Cannot read standalone player file " + uuid + ": " + error.getClass().getSimpleName());
            return;
        }

        if (plugin.getConfig().getBoolean("standalone.tab.enabled", true)) {
            String header = color(plugin.getConfig().getString("standalone.tab.header", "Minecraft"));
            String footer = color(plugin.getConfig().getString("standalone.tab.footer", ""));
            String oldHeader = player.getPlayerListHeader(), oldFooter = player.getPlayerListFooter();
            player.setPlayerListHeaderFooter(header, footer);
            // Ours is kept as the player reports it (an empty text reads back as null).
            tabs.put(uuid, new TabState(oldHeader, oldFooter, player.getPlayerListHeader(), player.getPlayerListFooter()));
        }
        if (plugin.getConfig().getBoolean("standalone.resource-pack.enabled", false)) {
            String url = plugin.getConfig().getString("standalone.resource-pack.url", "");
            // validatePack checked at construction that this is 40 hex digits, which parseHex
            // turns into 20 bytes.
            byte[] hash = HexFormat.of().parseHex(plugin.getConfig().getString("standalone.resource-pack.sha1", ""));
            String prompt = plugin.getConfig().getString("standalone.resource-pack.prompt", "Optional server resource pack");
            // Runs 20 ticks later. The identity check on data skips the offer if the player quit
            // and rejoined meanwhile, because the newer join schedules its own offer.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!closed && player.isOnline() && players.get(uuid) == data && !disabledPacks.contains(uuid)) {
                    player.addResourcePack(packId, url, hash, prompt, false);
                    offeredPacks.add(uuid);
                }
            }, 20L);
        }

        // Re-applies a saved choice without announcing it (announce is false).
        String savedSkin = data.getString("skin.choice", "");
        if (!savedSkin.isEmpty() && plugin.getConfig().getBoolean("standalone.skins.enabled", true)) {
            requestSkin(player, savedSkin, false);
        }
    }

    private void validatePack() {
        // Checked only when the pack is enabled. URI.create throws on malformed text, and that
        // also stops construction. For example, a link with user info such as user@host before the
        // path is rejected.
        if (!plugin.getConfig().getBoolean("standalone.resource-pack.enabled", false)) return;
        URI uri = URI.create(plugin.getConfig().getString("standalone.resource-pack.url", ""));
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
                || !plugin.getConfig().getString("standalone.resource-pack.sha1", "").matches("[a-fA-F0-9]{40}")) {
            throw new IllegalArgumentException("Standalone resource pack needs a public HTTPS URL and exact 40-character SHA-1.");
        }
    }

    void command(Player player, String action, String[] args) {
        // Each path returns after handling its action. packs has no per-feature permission check,
        // and any action other than packs, skin, daily or points falls through to the home
        // handling at the end.
        if (closed || !plugin.standalonePlayerAuthorized(player)) return;
        YamlConfiguration data = players.get(player.getUniqueId());
        if (data == null) {
            tell(player, "Local player data is unavailable. Reconnect after an administrator repairs it.");
            return;
        }

        if (action.equals("packs")) {
            if (!plugin.getConfig().getBoolean("standalone.resource-pack.enabled", false)) {
                tell(player, "No local resource pack is configured on this server.");
                return;
            }
            // No argument, status, menu or list all only report state; any other single word is
            // handled below.
            if (args.length == 0 || args[0].equalsIgnoreCase("status") || args[0].equalsIgnoreCase("menu")
                    || args[0].equalsIgnoreCase("list")) {
                tell(player, "Local server pack: " + (disabledPacks.contains(player.getUniqueId()) ? "disabled for this connection"
                        : offeredPacks.contains(player.getUniqueId()) ? "offered to Minecraft; client loading is not tracked in local mode" : "waiting")
                        + ". Use /packs retry or /packs off.");
                return;
            }
            if (args.length != 1) {
                tell(player, "Use /packs, /packs retry or /packs off.");
                return;
            }
            UUID uuid = player.getUniqueId();
            if (args[0].equalsIgnoreCase("off") || args[0].equalsIgnoreCase("disable")) {
                disabledPacks.add(uuid);
                player.removeResourcePack(packId);
                offeredPacks.remove(uuid);
                tell(player, "Local resource pack disabled for this connection.");
            } else if (args[0].equalsIgnoreCase("retry") || args[0].equalsIgnoreCase("enable")) {
                long now = System.nanoTime();
                // A second retry within two seconds (2,000,000,000 ns) of the last accepted one is
                // ignored without a message.
                if (now - packRequests.getOrDefault(uuid, 0L) < 2_000_000_000L) return;
                packRequests.put(uuid, now);
                disabledPacks.remove(uuid);
                // The pack is removed and added again under the same id, and this clears an
                // earlier off.
                player.removeResourcePack(packId);
                player.addResourcePack(packId, plugin.getConfig().getString("standalone.resource-pack.url", ""),
                        HexFormat.of().parseHex(plugin.getConfig().getString("standalone.resource-pack.sha1", "")),
                        plugin.getConfig().getString("standalone.resource-pack.prompt", "Optional server resource pack"), false);
                offeredPacks.add(uuid);
                tell(player, "Optional local pack offered. Minecraft's Server Resource Packs setting controls acceptance.");
            } else {
                tell(player, "Use /packs, /packs retry or /packs off.");
            }
            return;
        }

        if (action.equals("skin")) {
            if (!allowed(player, "evlelio.local.skin", "standalone.skins.enabled")) return;
            if (args.length == 0 || args[0].equalsIgnoreCase("menu")) {
                tell(player, "Use /skin steve, /skin alex, /skin <username>, /skin reset or /skin retry.");
                if (plugin.getConfig().getBoolean("standalone.skins.allow-urls", false)) tell(player, "HTTPS skin links are enabled; MineSkin resolves those images.");
                return;
            }
            if (args.length != 1) {
                tell(player, "Use /skin <choice>.");
                return;
            }
            String choice = args[0];
            // retry reuses the saved choice, or reset when nothing is saved; default becomes steve
            // before validation.
            if (choice.equalsIgnoreCase("retry")) choice = data.getString("skin.choice", "reset");
            if (choice.equalsIgnoreCase("default")) choice = "steve";
            // Accepts steve, alex or reset in any case, a 3–16 character name of letters, digits
            // and underscores, or an HTTPS link when links are enabled. The choice is stored
            // exactly as typed.
            if (!Set.of("steve", "alex", "reset").contains(choice.toLowerCase(Locale.ROOT))
                    && !choice.matches("[A-Za-z0-9_]{3,16}") && !validSkinUrl(choice)) {
                tell(player, "Choose Steve, Alex, a Minecraft username, or an enabled HTTPS skin link.");
                return;
            }
            // The new value is set before saving. If the save fails the old value is put back, and
            // setting null removes the key when there was none.
            Object previous = data.get("skin.choice");
            data.set("skin.choice", choice);
            if (!save(player, data)) {
                data.set("skin.choice", previous);
                return;
            }
            requestSkin(player, choice, true);
            return;
        }

        if (action.equals("daily") || action.equals("points")) {
            if (!allowed(player, "evlelio.local.daily", "standalone.daily.enabled")) return;
            if (args.length != 0) {
                tell(player, "Use /" + action + " without arguments.");
                return;
            }
            long balance = data.getLong("daily.points", 0L);
            if (action.equals("points")) {
                tell(player, "Local Minecraft points: " + balance + ". Claims: " + data.getLong("daily.claims", 0L) + ".");
                return;
            }
            // LocalDate.toString gives ISO yyyy-MM-dd, which for four-digit years sorts as text in
            // date order. So a stored day equal to or after today blocks a claim, including when a
            // timezone change moves today backwards.
            String day = LocalDate.now(timezone).toString();
            String previousDay = data.getString("daily.last-claim", "");
            if (!previousDay.isEmpty() && previousDay.compareTo(day) >= 0) {
                tell(player, "You already claimed today's local points.");
                return;
            }
            // Clamped to 0–1,000,000: a configured 5,000,000 awards 1,000,000, and -5 awards 0.
            int award = Math.max(0, Math.min(1_000_000, plugin.getConfig().getInt("standalone.daily.points", 10)));
            // Written as a subtraction so the check itself cannot overflow the way balance + award
            // could.
            if (balance > Long.MAX_VALUE - award) {
                tell(player, "Your balance has reached its limit.");
                return;
            }
            long claims = data.getLong("daily.claims", 0L);
            data.set("daily.last-claim", day);
            data.set("daily.points", balance + award);
            data.set("daily.claims", claims + 1);
            // All three fields are restored together, so a failed save leaves the cached document
            // as it was before the claim.
            if (!save(player, data)) {
                data.set("daily.last-claim", previousDay);
                data.set("daily.points", balance);
                data.set("daily.claims", claims);
                return;
            }
            tell(player, "Claimed " + award + " local points. Balance: " + (balance + award) + ".");
            return;
        }

        if (!allowed(player, "evlelio.local.homes", "standalone.homes.enabled")) return;
        if (args.length > 1) {
            tell(player, "Use /" + action + " [name].");
            return;
        }
        // No argument means the name home. Names are lowercased before the 1–24 character check,
        // so Base and base are the same home.
        String name = args.length == 0 ? "home" : args[0].toLowerCase(Locale.ROOT);
        if (!name.matches("[a-z0-9_-]{1,24}")) {
            tell(player, "Home names use 1–24 letters, numbers, underscores or hyphens.");
            return;
        }
        ConfigurationSection homes = data.getConfigurationSection("homes");
        if (action.equals("homes")) {
            tell(player, homes == null || homes.getKeys(false).isEmpty() ? "No homes yet. Use /sethome [name]." : "Your homes: " + String.join(", ", homes.getKeys(false)));
            return;
        }
        String key = "homes." + name;
        if (action.equals("sethome")) {
            // Clamped to 1–100, default 3. Overwriting an existing name skips the count: with 3
            // homes and limit 3, /sethome base still works when base exists.
            int limit = Math.max(1, Math.min(100, plugin.getConfig().getInt("standalone.homes.limit", 3)));
            if (!data.contains(key) && homes != null && homes.getKeys(false).size() >= limit) {
                tell(player, "You can save " + limit + " homes. Delete one first.");
                return;
            }
            Location location = player.getLocation();
            if (!safe(location)) {
                tell(player, "Stand on safe, solid ground before saving a home.");
                return;
            }
            // getValues(true) takes a deep snapshot of the existing home for rollback. Clearing
            // the key first leaves no stale fields beside the new ones.
            Map<String, Object> previous = data.getConfigurationSection(key) == null ? null : data.getConfigurationSection(key).getValues(true);
            data.set(key, null);
            // The world is stored by UID rather than by name.
            data.set(key + ".world", location.getWorld().getUID().toString());
            data.set(key + ".x", location.getX());
            data.set(key + ".y", location.getY());
            data.set(key + ".z", location.getZ());
            data.set(key + ".yaw", location.getYaw());
            data.set(key + ".pitch", location.getPitch());
            if (!save(player, data)) {
                data.set(key, null);
                // On failure the new values are removed and the old home is rebuilt from the
                // snapshot; a new home is simply removed.
                if (previous != null) data.createSection(key, previous);
                return;
            }
            tell(player, "Home " + name + " saved.");
            return;
        }
        // Both deleting and teleporting need an existing home section.
        if (!data.isConfigurationSection(key)) {
            tell(player, "No home named " + name + ". Use /homes.");
            return;
        }
        if (action.equals("delhome") || action.equals("deletehome")) {
            // Same snapshot-and-restore pattern as sethome, so a failed save keeps the home in
            // memory.
            Map<String, Object> previous = data.getConfigurationSection(key).getValues(true);
            data.set(key, null);
            if (!save(player, data)) {
                data.set(key, null);
                if (previous != null) data.createSection(key, previous);
                return;
            }
            tell(player, "Home " + name + " deleted.");
            return;
        }
        if (action.equals("home")) {
            try {
                // UUID.fromString throws on an empty or malformed id, which the catch below
                // reports. getWorld returns null for a world that is not loaded, and safe then
                // rejects the target.
                World world = Bukkit.getWorld(UUID.fromString(data.getString(key + ".world", "")));
                Location target = new Location(world, data.getDouble(key + ".x"), data.getDouble(key + ".y"), data.getDouble(key + ".z"),
                        (float) data.getDouble(key + ".yaw"), (float) data.getDouble(key + ".pitch"));
                if (!safe(target)) {
                    tell(player, "That home is currently unsafe or its world is unavailable.");
                    return;
                }
                // teleport returns false when another listener cancels the teleport.
                if (!player.teleport(target, PlayerTeleportEvent.TeleportCause.PLUGIN)) tell(player, "Teleport was cancelled by the server.");
                else tell(player, "Welcome home.");
            } catch (RuntimeException error) {
                tell(player, "That saved home could not be loaded. Its record was preserved.");
            }
        }
    }

    private boolean allowed(Player player, String permission, String setting) {
        // Permission is checked before the setting. The setting defaults to true, so a feature
        // stays on unless the config turns it off.
        if (!player.hasPermission(permission)) {
            tell(player, "You do not have permission.");
            return false;
        }
        if (!plugin.getConfig().getBoolean(setting, true)) {
            tell(player, "This feature is disabled on this server.");
            return false;
        }
        return true;
    }

    private boolean validSkinUrl(String choice) {
        // Links need allow-urls enabled, at most 2048 characters, the https scheme, a host and no
        // user info. URI.create's parse errors count as invalid.
        if (!plugin.getConfig().getBoolean("standalone.skins.allow-urls", false) || choice.length() > 2048) return false;
        try {
            URI uri = URI.create(choice);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private void requestSkin(Player player, String choice, boolean announce) {
        // announce is false for the silent re-apply at join, so failures then are not shown to the
        // player.
        if (!skinEngine.available()) {
            if (announce) tell(player, skinEngine.message());
            return;
        }
        // A saved link is refused once links are disabled, even though it passed when it was
        // chosen.
        if (choice.regionMatches(true, 0, "https://", 0, 8) && !validSkinUrl(choice)) {
            if (announce) tell(player, "Skin links are disabled.");
            return;
        }
        UUID uuid = player.getUniqueId();
        // A fresh token replaces the earlier one, so any queued or running request for this player
        // sees a mismatch and stops at its next check.
        UUID token = UUID.randomUUID();
        skinRequests.put(uuid, token);
        String minecraftName = player.getName();
        // Re-check by UUID immediately before bounded I/O or Bukkit mutation: names can change, and quit removes the token.
        try {
            skinIo.execute(() -> {
                // The same check is passed into the provider and engine, so they can stop
                // mid-lookup or mid-apply.
                BooleanSupplier current = () -> !closed && token.equals(skinRequests.get(uuid));
                try {
                    if (!current.getAsBoolean()) return;
                    // steve, default and alex use built-in profiles, https links go to the URL
                    // lookup, and reset looks up the player's own name captured above.
                    SkinTexture texture = choice.equalsIgnoreCase("steve") || choice.equalsIgnoreCase("default") ? DefaultSkinProfiles.STEVE
                            : choice.equalsIgnoreCase("alex") ? DefaultSkinProfiles.ALEX
                            : choice.regionMatches(true, 0, "https://", 0, 8) ? skinProvider.url(choice, false, current)
                            : skinProvider.player(choice.equalsIgnoreCase("reset") ? minecraftName : choice, false, current);
                    if (!current.getAsBoolean()) return;
                    // The lookup runs on the worker, but applying the skin and messaging happen on
                    // the main thread through runTask.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (!current.getAsBoolean() || !player.isOnline()) return;
                        skinEngine.apply(player, texture, current, result -> {
                            if (announce && current.getAsBoolean()) tell(player, result.message());
                        });
                    });
                } catch (Exception | LinkageError error) {
                    if (current.getAsBoolean()) Bukkit.getScheduler().runTask(plugin, () -> { if (current.getAsBoolean() && player.isOnline()) tell(player, "Skin lookup could not finish. Your choice is saved; use /skin retry. Check the username or provider availability."); });
                }
            });
            // This is sent only after the queue accepted the task; a rejection gives the busy
            // message instead.
            if (announce) tell(player, "Skin choice saved. Applying it now…");
        } catch (RejectedExecutionException error) {
            tell(player, "Skin queue is busy. Your choice is saved; use /skin retry shortly.");
        }
    }

    private Path playerPath(UUID uuid) {
        return directory.resolve(uuid + ".yml");
    }

    /**
     * Writes the whole document to <uuid>.yml.new, forces it to disk, then replaces the real file
     * with an atomic move, so an interrupted write leaves the previous file whole. If the file
     * system cannot move atomically, Files.move throws and the save counts as failed. On any
     * failure the temporary file is deleted if possible and false is returned, and callers roll
     * back their in-memory change.
     */
    private boolean save(Player player, YamlConfiguration data) {
        Path destination = playerPath(player.getUniqueId());
        Path temporary = destination.resolveSibling(destination.getFileName() + ".new");
        try {
            byte[] bytes = data.saveToString().getBytes(StandardCharsets.UTF_8);
            try (FileChannel channel = FileChannel.open(temporary,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                while (buffer.hasRemaining()) channel.write(buffer);
                channel.force(true);
            }
            Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception error) {
            try {
                Files.deleteIfExists(temporary);
            } catch (Exception ignored) {
            }
            tell(player, "Your change could not be saved. Existing data was preserved.");
            plugin.getLogger().warning("Standalone save failed for " + player.getUniqueId() + ": " + error.getClass().getSimpleName());
            return false;
        }
    }

    private static boolean safe(Location location) {
        // Requires finite coordinates and angles, a loaded world, a spot inside the world border
        // and a y away from the world's limits. With heights -64 to 320, y must be from -63 up to,
        // but not including, 319.
        World world = location.getWorld();
        if (world == null || !Double.isFinite(location.getX()) || !Double.isFinite(location.getY())
                || !Double.isFinite(location.getZ()) || !Float.isFinite(location.getYaw())
                || !Float.isFinite(location.getPitch()) || location.getY() < world.getMinHeight() + 1
                || location.getY() >= world.getMaxHeight() - 1 || !world.getWorldBorder().isInside(location)) {
            return false;
        }
        // The feet and head blocks must be passable and not liquid, and the block below must be
        // solid and not magma, cactus or either campfire.
        Material floor = location.clone().subtract(0, 1, 0).getBlock().getType();
        return location.getBlock().isPassable() && location.clone().add(0, 1, 0).getBlock().isPassable()
                && !location.getBlock().isLiquid() && !location.clone().add(0, 1, 0).getBlock().isLiquid()
                && floor.isSolid() && !Set.of(Material.MAGMA_BLOCK, Material.CACTUS, Material.CAMPFIRE, Material.SOUL_CAMPFIRE)
                .contains(floor);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void commandAlias(PlayerCommandPreprocessEvent event) {
        // substring(1) drops the leading slash, and runs of whitespace split into words. For
        // example, "/SetHome  base" gives action sethome with argument base. A bare "/" gives an
        // empty action that matches nothing.
        String[] parts = event.getMessage().substring(1).trim().split("\\s+");
        String action = parts[0].toLowerCase(Locale.ROOT);
        if (!Set.of("sethome", "home", "homes", "delhome", "deletehome").contains(action)) return;
        // When SetHome or Essentials is enabled, the commands go to them instead.
        if (Bukkit.getPluginManager().isPluginEnabled("SetHome") || Bukkit.getPluginManager().isPluginEnabled("Essentials")) return;
        // Cancelling stops the server from dispatching the command again after this handler has
        // answered it.
        event.setCancelled(true);
        command(event.getPlayer(), action, Arrays.copyOfRange(parts, 1, parts.length));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void quit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        players.remove(uuid);
        skinRequests.remove(uuid);
        tabs.remove(uuid);
        offeredPacks.remove(uuid);
        disabledPacks.remove(uuid);
        packRequests.remove(uuid);
    }

    @Override
    public JsonObject runtimeSnapshot() {
        JsonObject result = new JsonObject();
        result.addProperty("available", !closed);
        result.addProperty("mode", "standalone");
        result.addProperty("website_calls", false);
        result.addProperty("message", "Local homes, daily points, skins and presentation. " + skinEngine.message());
        return result;
    }

    @Override
    public void close() {
        // closed is set and tokens are cleared first, so running skin tasks fail their check.
        // shutdownNow then interrupts the worker and drops queued tasks.
        closed = true;
        skinRequests.clear();
        skinIo.shutdownNow();
        skinEngine.close();
        HandlerList.unregisterAll(this);
        for (Player player : Bukkit.getOnlinePlayers()) {
            TabState tab = tabs.get(player.getUniqueId());
            // Tab text is restored only if it still matches what join read back, and null old
            // values are written as empty text.
            if (tab != null && Objects.equals(tab.oursHeader(), player.getPlayerListHeader()) && Objects.equals(tab.oursFooter(), player.getPlayerListFooter())) {
                player.setPlayerListHeaderFooter(tab.oldHeader() == null ? "" : tab.oldHeader(), tab.oldFooter() == null ? "" : tab.oldFooter());
            }
            if (offeredPacks.contains(player.getUniqueId())) player.removeResourcePack(packId);
        }
        tabs.clear();
        players.clear();
        offeredPacks.clear();
        disabledPacks.clear();
        packRequests.clear();
    }

    /**
     * Translates & colour codes and treats null as empty text.
     */
    private static String color(String value) {
        return ChatColor.translateAlternateColorCodes('&', value == null ? "" : value);
    }

    private static void tell(Player player, String message) {
        // Every player message goes out with the same coloured prefix.
        player.sendMessage(color("&5[9000] &f" + message));
    }
}
