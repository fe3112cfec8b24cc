// Stand-in server part (not Bukkit API): an online player, for the 9000MCAuth tests and console.
package standin.server;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scoreboard.Scoreboard;

/** One connection of a player: a new object for every join, as on a real server. */
final class Human implements Player {
    private static int entityIds;
    private final StandinServer server;
    private final String name;
    private final UUID uuid;
    private final int entityId;
    private final PlayerInv inventory;
    private final Inv enderChest;
    private final View ownView;
    private final Profile profile;
    private final List<PermissionAttachment> attachments = new CopyOnWriteArrayList<>();
    /** Offered packs still on the client: id to {url, last status}. */
    final Map<UUID, String[]> packs = new LinkedHashMap<>();
    private final Player.Spigot spigot = new Player.Spigot() {
        @Override public void sendMessage(BaseComponent component) { Human.this.sendMessage(component.toPlainText()); }
        @Override public void sendMessage(BaseComponent... components) { Human.this.sendMessage(BaseComponent.toPlainText(components)); }
    };
    volatile boolean online = true;
    private volatile Location location;
    private volatile String displayName;
    private volatile String listName;
    private volatile String header;
    private volatile String footer;
    private volatile View openView;
    private boolean closing;
    ItemStack cursor;

    Human(StandinServer server, String name, UUID uuid, Location location) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        synchronized (Human.class) {
            this.entityId = ++entityIds;
        }
        this.location = location;
        this.displayName = name;
        this.listName = name;
        this.inventory = new PlayerInv(this);
        this.enderChest = new Inv(this, InventoryType.ENDER_CHEST, 27, "Ender Chest");
        this.ownView = new View(new Inv(this, InventoryType.CRAFTING, 5, "Crafting"), inventory, this);
        this.profile = new Profile(uuid, name);
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public int getEntityId() { return entityId; }
    @Override public Server getServer() { return server; }
    @Override public boolean isOnline() { return online; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public String getDisplayName() { return displayName; }
    @Override public void setDisplayName(String value) { displayName = value == null ? name : value; }
    @Override public String getPlayerListName() { return listName; }
    @Override public void setPlayerListName(String value) { listName = value == null ? name : value; }
    @Override public String getPlayerListHeader() { return header; }
    @Override public String getPlayerListFooter() { return footer; }
    @Override public void setPlayerListHeader(String value) { header = value == null || value.isEmpty() ? null : value; }
    @Override public void setPlayerListFooter(String value) { footer = value == null || value.isEmpty() ? null : value; }
    @Override public void setPlayerListHeaderFooter(String header, String footer) { setPlayerListHeader(header); setPlayerListFooter(footer); }
    /**
     * Ping, health, food, saturation, experience and level are fixed values that no event or
     * plug-in call changes, unlike a real player.
     */
    @Override public int getPing() { return 0; }
    /**
     * Every player shares the server's one main board here, whereas on a real server a plug-in can
     * give a player a scoreboard of their own.
     */
    @Override public Scoreboard getScoreboard() { return server.getScoreboardManager().getMainScoreboard(); }
    /**
     * There is no client to resend slots to, so this does nothing.
     */
    @Override public void updateInventory() { }
    @Override public boolean canSee(Player player) { return true; }
    @Override public boolean isDead() { return false; }
    @Override public boolean isSleeping() { return false; }
    @Override public boolean isInsideVehicle() { return false; }
    @Override public List<Entity> getPassengers() { return List.of(); }
    @Override public double getHealth() { return 20; }
    @Override public double getMaxHealth() { return 20; }
    @Override public boolean isHealthScaled() { return false; }
    @Override public double getHealthScale() { return 20; }
    @Override public int getFoodLevel() { return 20; }
    @Override public float getSaturation() { return 5; }
    @Override public float getExp() { return 0; }
    @Override public int getTotalExperience() { return 0; }
    @Override public int getLevel() { return 0; }
    @Override public Collection<PotionEffect> getActivePotionEffects() { return List.of(); }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public Inventory getEnderChest() { return enderChest; }
    @Override public Player.Spigot spigot() { return spigot; }
    @Override public String toString() { return "CraftPlayer{name=" + name + "}"; }

    Profile profile() {
        return profile;
    }

    @Override
    public void sendMessage(String message) {
        // Colour codes are stripped and the text is printed with the player's name in brackets,
        // instead of being sent to a client. Messages to a connection that is no longer online are
        // dropped.
        if (online && message != null) server.print("[" + name + "] ", ChatColor.stripColor(message));
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) sendMessage(message);
    }

    @Override
    public boolean teleport(Location destination) {
        return teleport(destination, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    @Override
    public boolean teleport(Location destination, PlayerTeleportEvent.TeleportCause cause) {
        if (destination == null || destination.getWorld() == null) throw new IllegalArgumentException("location.world");
        if (!online) return false;
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), destination.clone(), cause);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) return false;
        moveTo(event.getTo());
        // Beyond the real behaviour, each successful teleport also prints an output line that the
        // console's await can match.
        server.print("[" + name + "] teleported to " + location.getX() + " " + location.getY() + " " + location.getZ());
        return true;
    }

    void moveTo(Location destination) {
        location = destination.clone();
    }

    @Override
    public void saveData() {
        try {
            PlayerData.save(server.world(), this);
        } catch (Exception error) {
            server.log().log(Level.SEVERE, "Failed to save player data for " + name, error);
        }
    }

    @Override
    public void addResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force) {
        if (url == null) throw new IllegalArgumentException("Resource pack URL cannot be null");
        if (hash != null && hash.length != 20) throw new IllegalArgumentException("Resource pack hash should be 20 bytes long but was " + hash.length);
        if (!online) return;
        synchronized (packs) {
            packs.put(id, new String[] {url, "offered", hash == null ? "" : HexFormat.of().formatHex(hash)});
        }
        server.print("[" + name + "] pack offered " + id + " " + url);
    }

    @Override
    public void removeResourcePack(UUID id) {
        if (!online) return;
        synchronized (packs) {
            packs.remove(id);
        }
        server.print("[" + name + "] pack removed " + id);
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return profile.clone();
    }

    /** Takes the given profile's properties (textures and the like); the id and name stay. */
    @Override
    public void setPlayerProfile(PlayerProfile value) {
        if (value == null) throw new IllegalArgumentException("Profile cannot be null");
        synchronized (profile) {
            profile.clearProperties();
            profile.setProperties(value.getProperties());
        }
    }

    @Override
    public InventoryView getOpenInventory() {
        View view = openView;
        return view != null ? view : ownView;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (!online) return null;
        if (openView != null) closeInventory();
        View view = new View((Inv) inventory, this.inventory, this);
        ((Inv) inventory).viewers.add(this);
        openView = view;
        return view;
    }

    /** Closes an open container (InventoryCloseEvent fires while it is still open); the cursor stack goes back to the inventory. */
    @Override
    public void closeInventory() {
        View view = openView;
        if (view == null || closing) return;
        closing = true;
        try {
            server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        } finally {
            closing = false;
        }
        ((Inv) view.getTopInventory()).viewers.remove(this);
        if (openView == view) openView = null;
        if (cursor != null) {
            inventory.addItem(cursor);
            cursor = null;
        }
    }

    /** A click on a raw slot of the open view: unless cancelled, the cursor stack and the slot swap (either button). */
    void click(int rawSlot, boolean right) {
        InventoryView view = getOpenInventory();
        if (rawSlot != InventoryView.OUTSIDE && (rawSlot < 0 || rawSlot >= view.countSlots())) {
            throw new IllegalArgumentException("raw slot " + rawSlot + " is outside 0.." + (view.countSlots() - 1));
        }
        InventoryType.SlotType type = view.getSlotType(rawSlot);
        InventoryClickEvent event = new InventoryClickEvent(view, type, rawSlot, right ? ClickType.RIGHT : ClickType.LEFT);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || rawSlot == InventoryView.OUTSIDE || type == InventoryType.SlotType.RESULT || getOpenInventory() != view) return;
        Inventory target = view.getInventory(rawSlot);
        int slot = view.convertSlot(rawSlot);
        ItemStack current = target.getItem(slot);
        target.setItem(slot, cursor);
        cursor = current == null ? null : current.clone();
    }

    /**
     * Never op, so a permission whose plugin.yml default is op resolves to false, and one whose
     * default is not-op resolves to true.
     */
    @Override public boolean isOp() { return false; }

    @Override
    public boolean isPermissionSet(String permission) {
        String key = permission.toLowerCase(Locale.ROOT);
        for (PermissionAttachment attachment : attachments) if (attachment.getPermissions().containsKey(key)) return true;
        return false;
    }

    /** Attachments decide (a later attachment overrides an earlier one); otherwise the plugin.yml default for a non-op. */
    @Override
    public boolean hasPermission(String permission) {
        String key = permission.toLowerCase(Locale.ROOT);
        Boolean value = null;
        // Only the exact lower-cased key is looked up. Children of a permission are not expanded,
        // unlike Bukkit's permissible base, which also grants a parent permission's children.
        for (PermissionAttachment attachment : attachments) {
            Boolean set = attachment.getPermissions().get(key);
            if (set != null) value = set;
        }
        if (value != null) return value;
        PermissionDefault byDefault = server.plugins().permissionDefault(key);
        return (byDefault == null ? Permission.DEFAULT_PERMISSION : byDefault).getValue(isOp());
    }

    /** Every permission set through attachments, as it currently resolves. */
    Map<String, Boolean> attachedPermissions() {
        Map<String, Boolean> result = new java.util.TreeMap<>();
        for (PermissionAttachment attachment : attachments) result.putAll(attachment.getPermissions());
        return result;
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment attachment = new PermissionAttachment(plugin, this);
        attachments.add(attachment);
        return attachment;
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin, String permission, boolean value) {
        PermissionAttachment attachment = addAttachment(plugin);
        attachment.setPermission(permission, value);
        return attachment;
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment) {
        if (!attachments.remove(attachment)) throw new IllegalArgumentException("Given attachment is not part of Permissible object " + this);
    }

    /**
     * Nothing is cached: hasPermission and isPermissionSet read the attachments on every call, so
     * there is nothing to recalculate.
     */
    @Override public void recalculatePermissions() { }
}
