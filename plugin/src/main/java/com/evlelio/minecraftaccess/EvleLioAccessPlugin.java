/*
 * Starts the plug-in in standalone mode or in website mode. In website mode it keeps one record
 * per player UUID and reports every connection to the website's sync endpoint on a timer and after
 * each join or quit. A sync answer is applied on the main thread: module policies come first, then
 * verification of each session, which grants or revokes that session in every module and triggers
 * reward deliveries. Rewards are placed, saved and checked off the main thread. Each outcome is
 * queued as a receipt that rides on later syncs until one of them gets an answer.
 */
package com.evlelio.minecraftaccess;

import com.evlelio.minecraftaccess.lib.gson.JsonArray;
import com.evlelio.minecraftaccess.lib.gson.JsonElement;
import com.evlelio.minecraftaccess.lib.gson.JsonObject;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Plug-in entry point. In website mode every connection gets a random session id that stays
 * pending until the website's sync answer says verified; the modules then receive the website's
 * policies and identities for it. Standalone mode runs only the local module and calls no website.
 */
public final class EvleLioAccessPlugin extends JavaPlugin implements Listener, SkinModule.Host, ResourcePackModule.Host {
    /** One connection; account stays 0 until the website verifies the session. */
    private static final class Connection {
        /**
         * The Player object captured at join; later checks ask this same object whether it is
         * still online.
         */
        final Player player;
        /**
         * A new random id on every join, so a rejoin under the same UUID is a new session, and
         * website rows naming the old id are skipped in apply.
         */
        final String session = UUID.randomUUID().toString();
        /**
         * Value of the join counter, used only to sort reports and relay lists in join order.
         */
        final long order;
        /**
         * Zero or below means pending; a positive value is the website account this session is
         * verified for.
         */
        volatile long account;
        volatile String message = "Waiting for website verification.";
        /**
         * The last message actually shown, so an unchanged answer is not repeated every sync;
         * revoke clears it so the next pending message shows again.
         */
        String told = "";

        Connection(Player player, long order) {
            this.player = player;
            this.order = order;
        }
    }

    /**
     * Keyed by player UUID; a new join for the same UUID replaces the older record.
     */
    private final Map<UUID, Connection> connections = new ConcurrentHashMap<>();
    /**
     * Incremented before use, so the first connection gets order 1.
     */
    private final AtomicLong joins = new AtomicLong();
    private final List<ServerModule> modules = new ArrayList<>();
    /** Reward claims seen in this runtime, delivered or not; each is handled once. */
    private final Set<String> claims = new HashSet<>();
    /**
     * Reward outcomes waiting to be reported; an entry leaves only after a sync that carried it
     * gets an answer.
     */
    private final List<JsonObject> receipts = new ArrayList<>();
    /**
     * runtimeId is a fresh random value on every enable and is sent with each sync and with the
     * final report in onDisable.
     */
    private String serverKey, environment, runtimeId;
    private BridgeClient client;
    private TabPresentationModule tab;
    private HomesModule homes;
    private SkinModule skins;
    private ResourcePackModule packs;
    private WebsitePermissions permissions;
    private DiscordRelay relay;
    private SetHomeMigration sethome;
    /**
     * Non-null only in standalone mode after the local module started; onCommand, join and
     * standalonePlayerAuthorized branch on it.
     */
    private volatile LocalServerModule local;
    private BukkitTask syncTask;
    /**
     * syncing is true while a request is in flight; syncAgain records that another sync was asked
     * for meanwhile, so exactly one follow-up runs afterwards.
     */
    private boolean syncing, syncAgain;
    /**
     * Wall-clock milliseconds of the last logged sync failure, used to keep failure warnings to
     * one per minute.
     */
    private long lastSyncWarning;
    private NamespacedKey claimKey, rewardKey;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        FileConfiguration config = getConfig();
        // The listener is registered in both modes; each handler checks local or relay to tell
        // which mode is active.
        Bukkit.getPluginManager().registerEvents(this, this);
        if (config.getBoolean("standalone.enabled", false)) {
            try {
                local = new LocalServerModule(this);
                modules.add(local);
                // Players already online when the plug-in enables are joined as if they had just
                // connected.
                for (Player player : Bukkit.getOnlinePlayers()) local.join(player);
                getLogger().info("Standalone mode: local homes, daily points, skins and presentation; no website calls.");
            } catch (Exception error) {
                // If construction fails, local stays null and relay is never built, so the
                // handlers below return early and commands do nothing.
                getLogger().severe("Standalone mode could not start: " + error.getMessage());
            }
            // Returning here leaves client, relay and the website modules null, which the website
            // handlers rely on to stay inactive.
            return;
        }
        String website = config.getString("website.url", "");
        serverKey = config.getString("website.server-key", "");
        environment = config.getString("website.environment", "production");
        runtimeId = UUID.randomUUID().toString();
        client = new BridgeClient(website, config.getString("website.token", ""));
        claimKey = new NamespacedKey(this, "reward_claim");
        rewardKey = new NamespacedKey(this, "reward_id");
        try {
            tab = add(new TabPresentationModule(this, website, serverKey, environment));
            homes = add(new HomesModule(this, website, serverKey, environment));
            skins = add(new SkinModule(this, this, website, serverKey, environment));
            packs = add(new ResourcePackModule(this, this, website, serverKey, environment));
        } catch (Exception error) {
            // Rethrown unchecked so onEnable stops before the relay, migration and sync timer are
            // created.
            throw new IllegalStateException("9000MCAuth could not start its modules: " + error.getMessage(), error);
        }
        // Modules are reported and closed in the order they were added, so permissions comes after
        // tab, homes, skins and packs.
        permissions = add(WebsitePermissions.open(this, website, serverKey, environment));
        relay = new DiscordRelay(this, client, serverKey, runtimeId, ManagementFactory.getRuntimeMXBean().getStartTime(),
                System.currentTimeMillis(), config.getBoolean("discord.enabled", true), config.getInt("discord.poll-seconds", 5));
        relay.start();
        sethome = new SetHomeMigration(getDataFolder().toPath(), website, serverKey, environment);
        try {
            Plugin legacy = Bukkit.getPluginManager().getPlugin("SetHome");
            // source is null when no plug-in named SetHome is installed, and capture then receives
            // null.
            SetHomeMigration.Source source = legacy == null ? null : SetHomeMigration.source(legacy);
            // Capture runs off the main thread and receives isEnabled as a check it can call while
            // it works.
            Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                try {
                    sethome.capture(source, this::isEnabled);
                } catch (Exception error) {
                    sethome.blockFailure(error);
                }
            });
        } catch (Exception error) {
            // A failure while resolving the source or scheduling the task is reported the same way
            // as a failure inside the task.
            sethome.blockFailure(error);
        }
        // Clamped to 1–300 seconds: 0 becomes 1, 600 becomes 300, and a missing value gives 15.
        long seconds = Math.max(1, Math.min(300, config.getInt("website.sync-seconds", 15)));
        // The first run comes after 20 ticks, then every seconds × 20 ticks; 15 seconds gives a
        // period of 300 ticks.
        syncTask = Bukkit.getScheduler().runTaskTimer(this, this::sync, 20L, seconds * 20L);
        getLogger().info("Website mode: " + modules.size() + " modules started.");
    }

    @Override
    public void onDisable() {
        // syncTask and client stay null in standalone mode, so both guards skip there.
        if (syncTask != null) syncTask.cancel();
        if (client != null && !receipts.isEmpty()) {
            // Receipts not yet reported would be lost with this runtime, and their claims given again.
            JsonObject body = new JsonObject();
            body.addProperty("server_key", serverKey);
            body.addProperty("environment", environment);
            body.addProperty("runtime_instance_id", runtimeId);
            // An empty players array is reported because the connections are ending with this
            // runtime.
            body.add("players", new JsonArray());
            body.add("sethome_migration", sethome.receipt());
            JsonArray rewardReceipts = new JsonArray();
            receipts.forEach(rewardReceipts::add);
            body.add("reward_receipts", rewardReceipts);
            try {
                // Only 2 seconds are allowed because this call blocks the main thread during
                // shutdown.
                client.postWithin("/api/minecraft/sync", body, 2_000L);
            } catch (Exception error) {
                // The interrupt flag is restored so the caller still sees the interruption.
                if (error instanceof InterruptedException) Thread.currentThread().interrupt();
                getLogger().warning("Reward receipts could not be reported: " + error);
            }
        }
        if (relay != null) relay.shutdown();
        for (ServerModule module : modules) module.close();
        modules.clear();
        local = null;
        connections.clear();
    }

    /**
     * Generic so each field assignment keeps the module's concrete type while the module joins the
     * shared list.
     */
    private <T extends ServerModule> T add(T module) {
        modules.add(module);
        return module;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command is for players.");
            return true;
        }
        String action = command.getName().toLowerCase(Locale.ROOT);
        // In standalone mode every command goes to the local module; in website mode only /packs
        // does anything, and other commands still return true so no usage text is shown.
        if (local != null) local.command(player, action, args);
        else if (action.equals("packs") && packs != null) packs.command(player, args);
        return true;
    }

    /**
     * MONITOR priority runs after other listeners have handled the join.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void join(PlayerJoinEvent event) {
        if (local != null) {
            local.join(event.getPlayer());
            return;
        }
        // relay is null in standalone mode and after a failed website start; no connection is
        // recorded then.
        if (relay == null) return;
        connections.put(event.getPlayer().getUniqueId(), new Connection(event.getPlayer(), joins.incrementAndGet()));
        // Syncs at once so the website sees the new session without waiting for the timer.
        sync();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void quit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        Connection connection = connections.remove(uuid);
        // No record exists if the player joined while relay was null.
        if (connection == null || relay == null) return;
        // Only verified sessions were announced to the relay, so only they are announced as
        // disconnected.
        if (connection.account > 0L) {
            relay.disconnected(new DiscordRelay.Connection(uuid, connection.player.getName(), connection.session));
        }
        tab.revoke(uuid);
        skins.onQuit(uuid);
        permissions.revoke(uuid);
        // Syncs at once so the website sees the player gone.
        sync();
    }

    /**
     * A pending player's chat is refused with the website's message. Verified chat carries the
     * website label and is offered to the Discord relay.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void chat(AsyncPlayerChatEvent event) {
        if (relay == null) return;
        Player player = event.getPlayer();
        Connection connection = connections.get(player.getUniqueId());
        // An unknown or pending connection is cancelled; ignoreCancelled means messages already
        // cancelled by others never reach this check.
        if (connection == null || connection.account <= 0L) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.GOLD + "9000 " + ChatColor.GRAY
                    + (connection == null ? "Reconnect to verify this connection." : connection.message));
            return;
        }
        String label = tab.chatDisplayName(player.getUniqueId(), connection.session);
        // The tab label is preferred and the relay's label is the fallback; when both are null the
        // server's default format stays.
        if (label == null) label = relay.chatDisplayName(player.getUniqueId(), connection.session);
        // The format goes through String.format, so % in the label is doubled to print literally:
        // label "50%" gives "<50%%> %2$s", shown as "<50%> hi".
        if (label != null) event.setFormat("<" + label.replace("%", "%%") + "> %2$s");
        // Recipients are copied as UUIDs before being handed to the relay.
        Set<UUID> recipients = new HashSet<>();
        for (Player recipient : event.getRecipients()) recipients.add(recipient.getUniqueId());
        relay.offerChat(player.getUniqueId(), connection.session, event.getMessage(), recipients);
    }

    /** Posts the status report off the main thread and applies the answer back on it. */
    private void sync() {
        // A sync asked for while one is in flight only sets syncAgain, so a burst of joins leads
        // to at most one follow-up request.
        if (syncing) {
            syncAgain = true;
            return;
        }
        syncing = true;
        syncAgain = false;
        JsonObject body = new JsonObject();
        body.addProperty("server_key", serverKey);
        body.addProperty("environment", environment);
        body.addProperty("runtime_instance_id", runtimeId);
        JsonArray players = new JsonArray();
        // Players are listed in join order.
        for (Connection connection : ordered()) {
            JsonObject row = new JsonObject();
            row.addProperty("uuid", connection.player.getUniqueId().toString());
            row.addProperty("username", connection.player.getName());
            row.addProperty("session_id", connection.session);
            players.add(row);
        }
        body.add("players", players);
        JsonObject snapshots = new JsonObject();
        // Each module's snapshot is keyed by its own id.
        for (ServerModule module : modules) snapshots.add(module.id(), module.runtimeSnapshot());
        body.add("modules", snapshots);
        JsonObject discord = new JsonObject();
        discord.addProperty("operational", relay.isOperational());
        discord.addProperty("discordsrv_present", relay.isDiscordSrvPresent());
        body.add("discord", discord);
        body.add("sethome_migration", sethome.receipt());
        // Only this copy is removed on success, so receipts added while the request runs stay
        // queued for the next sync.
        List<JsonObject> sent = List.copyOf(receipts);
        JsonArray rewardReceipts = new JsonArray();
        sent.forEach(rewardReceipts::add);
        body.add("reward_receipts", rewardReceipts);
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            JsonObject answer = null;
            try {
                answer = client.post("/api/minecraft/sync", body);
            } catch (Exception error) {
                if (error instanceof InterruptedException) Thread.currentThread().interrupt();
                long now = System.currentTimeMillis();
                // At most one warning per 60 seconds; other failures in that window are silent.
                if (now - lastSyncWarning > 60_000L) {
                    lastSyncWarning = now;
                    getLogger().warning("Website sync failed: " + error);
                }
            }
            // Effectively final copy so the main-thread lambda can read the answer.
            JsonObject result = answer;
            try {
                Bukkit.getScheduler().runTask(this, () -> {
                    // Cleared even when the request failed, so later syncs are not blocked.
                    syncing = false;
                    if (result != null) {
                        // Entries are matched by JsonObject equality with the ones sent.
                        receipts.removeAll(sent);
                        apply(result);
                    }
                    // Runs the one follow-up sync that was asked for while this request was in
                    // flight.
                    if (syncAgain) sync();
                });
            } catch (RuntimeException disabled) {
                // The plug-in was disabled while the sync ran.
            }
        });
    }

    /** Policies first, then each listed session of a current connection. */
    private void apply(JsonObject answer) {
        if (relay == null) return;
        // A missing or non-object section reaches the module as null.
        tab.applyPolicy(object(answer, "tab"));
        homes.applyPolicy(object(answer, "homes"));
        packs.applyPolicy(object(answer, "resource_packs"));
        // Without a sessions array only the policies are applied.
        if (!answer.has("sessions") || !answer.get("sessions").isJsonArray()) return;
        for (JsonElement element : answer.getAsJsonArray("sessions")) {
            if (!element.isJsonObject()) continue;
            JsonObject row = element.getAsJsonObject();
            UUID uuid;
            try {
                // A row whose uuid UUID.fromString rejects is skipped.
                uuid = UUID.fromString(HomesModule.text(row, "uuid"));
            } catch (IllegalArgumentException invalid) {
                continue;
            }
            Connection connection = connections.get(uuid);
            // Rows for players who left, or for an earlier session of the same UUID, are skipped.
            if (connection == null || !connection.session.equals(HomesModule.text(row, "session_id"))) continue;
            Player player = connection.player;
            long account;
            try {
                // A missing or non-numeric account id becomes 0, which sends the row into the
                // pending branch.
                account = row.get("account_id").getAsLong();
            } catch (RuntimeException missing) {
                account = 0L;
            }
            String message = HomesModule.text(row, "message");
            // A blank message keeps the previous one.
            if (!message.isBlank()) connection.message = message;
            if (!"verified".equals(HomesModule.text(row, "status")) || account <= 0L) {
                // A session that was verified and no longer is loses everything the modules
                // granted it.
                if (connection.account > 0L) revoke(connection);
                // The message is shown only when it changed, so a pending player sees "Waiting..."
                // once, not every 15 seconds.
                if (!connection.message.equals(connection.told)) {
                    connection.told = connection.message;
                    player.sendMessage(ChatColor.GOLD + "9000 " + ChatColor.GRAY + connection.message);
                }
                continue;
            }
            // A first verification or a switch to another account: the old grants are revoked
            // before the new account is stored and announced. Later syncs with the same account
            // skip this block.
            if (connection.account != account) {
                if (connection.account > 0L) revoke(connection);
                connection.account = account;
                player.sendMessage(ChatColor.GOLD + "9000 " + ChatColor.GREEN + "Connection verified.");
                relay.authenticated(new DiscordRelay.Connection(uuid, player.getName(), connection.session));
                skins.onAuthenticated(player);
            }
            // The modules are authorized on every verified answer, not only on change, so their
            // data follows each sync.
            tab.authorize(uuid, connection.session, account, object(row, "tab"));
            homes.authorize(uuid, connection.session, account);
            packs.authorize(uuid, connection.session, account, object(row, "resource_packs"));
            permissions.authorize(uuid, connection.session, account, object(row, "permissions"));
            if (row.has("rewards") && row.get("rewards").isJsonArray()) {
                // Each reward row is handed to deliver; rows that are not objects are skipped.
                for (JsonElement reward : row.getAsJsonArray("rewards")) {
                    if (reward.isJsonObject()) deliver(connection, reward.getAsJsonObject());
                }
            }
        }
    }

    /** The session stopped being verified: every module forgets it. */
    private void revoke(Connection connection) {
        UUID uuid = connection.player.getUniqueId();
        relay.disconnected(new DiscordRelay.Connection(uuid, connection.player.getName(), connection.session));
        // Back to pending, so chat is refused again and the session checks below fail.
        connection.account = 0L;
        connection.told = "";
        tab.revoke(uuid);
        homes.revoke(uuid);
        packs.revoke(uuid);
        skins.onQuit(uuid);
        permissions.revoke(uuid);
    }

    /**
     * Gives the reward into storage slots 0-35, each stack marked with its claim and reward ids,
     * saves the player data and proves the save off the main thread. A delivery that cannot finish
     * is withdrawn, proven clean and reported failed.
     */
    private void deliver(Connection connection, JsonObject reward) {
        String claim = HomesModule.text(reward, "claim_id");
        // A blank claim is ignored, and a repeated claim is dropped because add returns false.
        // Nothing removes entries from claims, so a failed claim is not retried in this runtime.
        if (claim.isBlank() || !claims.add(claim)) return;
        Player player = connection.player;
        String rewardId = HomesModule.text(reward, "reward_id");
        // matchMaterial returns null for an unknown name, which the validity check below rejects.
        Material material = Material.matchMaterial(HomesModule.text(reward, "material"));
        int amount = HomesModule.integer(reward, "amount", 0);
        CustomItems.Snapshot custom = null;
        try {
            // A custom_item with a missing member or a wrong type throws here and ends in withdraw
            // like any other failure.
            if (reward.has("custom_item") && reward.get("custom_item").isJsonObject()) {
                JsonObject item = reward.getAsJsonObject("custom_item");
                custom = new CustomItems.Snapshot(item.get("id").getAsString(), item.get("definition_revision").getAsString(),
                        item.get("schema").getAsInt(), item.get("model").getAsInt(), item.get("name").getAsString());
            }
            // The upper bound 36 × 64 = 2304 is the most that 36 full stacks of 64 can hold.
            if (material == null || material == Material.AIR || amount < 1 || amount > 36 * 64 || rewardId.isBlank()) {
                throw new IOException("The reward is not a valid item and amount.");
            }
            // A one-item template carries the claim and reward marks; every placed stack is a
            // clone of it.
            ItemStack marked = new ItemStack(material, 1);
            ItemMeta meta = marked.getItemMeta();
            meta.getPersistentDataContainer().set(claimKey, PersistentDataType.STRING, claim);
            meta.getPersistentDataContainer().set(rewardKey, PersistentDataType.STRING, rewardId);
            if (custom != null) CustomItems.mark(meta, custom);
            marked.setItemMeta(meta);
            Inventory inventory = player.getInventory();
            int room = 0;
            // Only empty slots count toward room, and partly filled stacks count nothing. Three
            // empty slots give 192 for a material that stacks to 64, but 48 for one that stacks to
            // 16.
            for (int slot = 0; slot < 36; slot++) {
                ItemStack present = inventory.getItem(slot);
                room += present == null || present.getType() == Material.AIR ? marked.getMaxStackSize() : 0;
            }
            if (room < amount) throw new IOException("The reward does not fit in the inventory.");
            // Empty slots are filled in order until the amount is placed: 100 of a 64-stack item
            // becomes 64, then 36.
            for (int slot = 0, left = amount; slot < 36 && left > 0; slot++) {
                ItemStack present = inventory.getItem(slot);
                if (present != null && present.getType() != Material.AIR) continue;
                ItemStack stack = marked.clone();
                stack.setAmount(Math.min(left, marked.getMaxStackSize()));
                inventory.setItem(slot, stack);
                left -= stack.getAmount();
            }
            // Written to disk before the off-thread check so that check can read the saved state.
            player.saveData();
        } catch (Exception error) {
            // withdraw removes any stacks placed before the failure, found by their claim mark.
            withdraw(player, claim, error.getMessage());
            return;
        }
        CustomItems.Snapshot item = custom;
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                // Runs off the main thread; success and failure both return to the main thread
                // through later, so receipts is changed only there.
                SavedRewardReceipt.forceAndVerify(player, claimKey.toString(), rewardKey.toString(), claim, rewardId,
                        material.name(), amount, item);
                later(() -> receipt(claim, "delivered", "Reward delivered and saved."));
            } catch (Exception error) {
                later(() -> withdraw(player, claim, error.getMessage()));
            }
        });
    }

    /** Removes every stack marked with the claim, saves, and proves the saved data clean. */
    private void withdraw(Player player, String claim, String reason) {
        // The ender chest is scanned as well as the inventory, since a marked stack may have been
        // moved there.
        for (Inventory inventory : List.of(player.getInventory(), player.getEnderChest())) {
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                ItemStack item = inventory.getItem(slot);
                if (item != null && item.hasItemMeta() && claim.equals(item.getItemMeta().getPersistentDataContainer()
                        .get(claimKey, PersistentDataType.STRING))) inventory.setItem(slot, null);
            }
        }
        // Saved again so the removal is on disk before the cleanup check.
        player.saveData();
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            // An exception with no message gets a generic reason.
            String message = reason == null ? "The reward could not be delivered." : reason;
            try {
                SavedRewardReceipt.forceAndVerifyClean(player, claimKey.toString(), claim);
            } catch (Exception error) {
                // The receipt stays failed and the note about unproven cleanup is added to its
                // message.
                message += " Cleanup could not be proven: " + error.getMessage();
            }
            String result = message;
            later(() -> receipt(claim, "failed", result));
        });
    }

    private void receipt(String claim, String status, String message) {
        JsonObject receipt = new JsonObject();
        receipt.addProperty("claim_id", claim);
        receipt.addProperty("status", status);
        receipt.addProperty("message", message);
        // Queued here and sent with the next sync, or with the final report in onDisable.
        receipts.add(receipt);
    }

    private void later(Runnable action) {
        // Nothing is scheduled once the plug-in is disabled, so an outcome that arrives later is
        // not queued.
        if (isEnabled()) Bukkit.getScheduler().runTask(this, action);
    }

    private List<Connection> ordered() {
        List<Connection> list = new ArrayList<>(connections.values());
        // Ascending join order: the connection with order 1 comes first.
        list.sort(Comparator.comparingLong(connection -> connection.order));
        return list;
    }

    private static JsonObject object(JsonObject value, String key) {
        return value.has(key) && value.get(key).isJsonObject() ? value.getAsJsonObject(key) : null;
    }

    /** True while this exact session of the player is verified for this account. */
    boolean gameplaySessionActive(UUID uuid, String session, long account) {
        Connection connection = connections.get(uuid);
        // Requires a positive account equal to the given one, the same session id, and the
        // captured player still online.
        return connection != null && account > 0L && connection.account == account
                && connection.session.equals(session) && connection.player.isOnline();
    }

    boolean relaySessionActive(UUID uuid, String session) {
        Connection connection = connections.get(uuid);
        // Unlike gameplaySessionActive, any verified account passes.
        return connection != null && connection.account > 0L && connection.session.equals(session)
                && connection.player.isOnline();
    }

    boolean relayAvailable() {
        return isEnabled() && relay != null;
    }

    /** Verified online connections, in join order. */
    List<DiscordRelay.Connection> relayConnections() {
        List<DiscordRelay.Connection> result = new ArrayList<>();
        for (Connection connection : ordered()) {
            if (connection.account > 0L && connection.player.isOnline()) {
                result.add(new DiscordRelay.Connection(connection.player.getUniqueId(), connection.player.getName(), connection.session));
            }
        }
        return result;
    }

    void relayBecameOperational() {
        getLogger().info("Discord relay is operational.");
    }

    static int averagePlayerPing() {
        int total = 0, count = 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            total += player.getPing();
            count++;
        }
        // Integer division truncates: pings of 30 and 45 give 37; with no players the result is 0.
        return count == 0 ? 0 : total / count;
    }

    /** Standalone tools serve only while the local module runs and this exact player is online. */
    boolean standalonePlayerAuthorized(Player player) {
        // The identity check fails for a stale Player object from an earlier connection, since
        // Bukkit.getPlayer returns the current one.
        return local != null && player.isOnline() && Bukkit.getPlayer(player.getUniqueId()) == player;
    }

    @Override
    public String authenticatedSession(UUID uuid) {
        Connection connection = connections.get(uuid);
        // Pending connections report no session.
        return connection != null && connection.account > 0L ? connection.session : null;
    }

    @Override
    public long accountId(UUID uuid) {
        Connection connection = connections.get(uuid);
        return connection == null ? 0L : connection.account;
    }

    @Override
    public boolean isCurrentSession(UUID uuid, String session) {
        return relaySessionActive(uuid, session);
    }

    @Override
    public CompletableFuture<JsonObject> request(String endpoint, JsonObject body) {
        // Runs on the common ForkJoinPool, not the Bukkit scheduler; a failure completes the
        // future exceptionally with the original exception as its cause.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return client.post(endpoint, body);
            } catch (Exception error) {
                throw new CompletionException(error);
            }
        });
    }
}
