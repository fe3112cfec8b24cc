/*
 * Builds chest-inventory menus that list the optional packs a Host supplies and turns the viewer's
 * clicks into per-pack choices sent back to that Host. The main list maps each slot to a Choice; a
 * left click on a supported pack opens a confirmation menu built from a fresh Host lookup, and a
 * right click sends DISABLE at once. Each MenuHolder ties one inventory to this instance, its
 * viewer and its slot-to-choice map. Click handling cancels the event, sets the holder's pending
 * flag and defers the work to the next server tick. close() unregisters the listener and shuts any
 * of these menus still open.
 */
package com.evlelio.minecraftaccess;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Server-chest resource-pack manager.
 *
 * <p>The main list is a menu of optional server-provided packs. Left clicking a pack
 * opens a confirmation menu with a distinct enable / skip choice for that one pack;
 * right clicking a pack disables it. The confirmation menu has no overall
 * "Enable all" action and closing it sends no response. Inventory contents can
 * never be moved by the player.</p>
 */
final class ResourcePackMenu implements Listener, AutoCloseable {
    /**
     * Caps the distinct collections listed; at 32 entries the size formula gives ((32+8)/9+1)*9 =
     * 45 slots, so entries fill slots 0 to 31 and the footer sits in the last row.
     */
    private static final int MAX_ENTRIES = 32;

    /**
     * open() and confirm() each call entries(); confirm() calls it again so the choice offered
     * matches the Host's state at that moment.
     */
    interface Host {
        /** Returns the optional packs currently available to the viewer. */
        List<Entry> entries(Player viewer);

        /**
        * Applies the viewer's choice for one pack.
        */
        void select(Player viewer, String collection,
            String key, Action action);
    }

    /** A per-pack choice reported to the host. */
    enum Action { ENABLE, SKIP, DISABLE }

    /** Immutable display state for an offered optional server-provided pack. */
    record Entry(String collection, String name, String status, String message,
        boolean enabled, boolean supported, String key) {}

    /**
     * Slot target: supported gates the left-click review, and action is used only in the
     * confirmation menu, because main-list clicks that reach the Host always send DISABLE.
     */
    private record Choice(String collection, String key, boolean supported,
        Action action) {}

    private final JavaPlugin plugin;
    private final Host host;
    /**
     * Volatile because open() and refresh() read it before deciding whether to reschedule onto the
     * main thread.
     */
    private volatile boolean closed;

    ResourcePackMenu(JavaPlugin plugin, Host host) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.host = Objects.requireNonNull(host, "host");
        // Registration happens in the constructor and is undone only by close().
        org.bukkit.Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /** Opens or replaces the viewer's list with the current optional pack state. */
    void open(Player player) {
        if (closed || player == null || !player.isOnline()) return;
        // An off-thread call runs itself again on the next main-thread tick, where the closed and
        // online checks are repeated.
        if (!org.bukkit.Bukkit.isPrimaryThread()) {
            org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> open(player));
            return;
        }
        List<Entry> supplied = host.entries(player);
        // Keeps the first entry for each collection in Host order and skips null, blank or
        // over-128-character collections. Because it stops at MAX_ENTRIES, later duplicates never
        // displace earlier ones.
        Map<String, Entry> unique = new LinkedHashMap<>();
        if (supplied != null) {
            for (Entry e : supplied) {
                if (e == null || e.collection() == null || e.collection().isBlank()
                    || e.collection().length() > 128) continue;
                unique.putIfAbsent(e.collection(), e);
                if (unique.size() == MAX_ENTRIES) break;
            }
        }
        List<Entry> entries = new ArrayList<>(unique.values());
        // One row per nine entries, rounded up, plus a footer row, clamped to 18 to 54. For
        // example, 0 entries gives 9, raised to 18, and 10 entries gives (18/9+1)*9 = 27.
        int size = Math.min(54, Math.max(18, ((entries.size() + 8) / 9 + 1) * 9));
        Map<Integer, Choice> choices = new LinkedHashMap<>();
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            choices.put(i, new Choice(e.collection(), e.key(), e.supported(), Action.ENABLE));
        }
        // Keys are list indexes, so slot i maps to the Choice for the item placed at slot i below.
        MenuHolder holder = new MenuHolder(this, player, Map.copyOf(choices), false);
        Inventory inv = org.bukkit.Bukkit.createInventory(holder, size,
            ChatColor.DARK_PURPLE + "Resource Packs");
        // owned() requires holder.inventory to be this exact inventory, so the menu is recognised
        // only after this assignment.
        holder.inventory = inv;
        for (int i = 0; i < entries.size(); i++) inv.setItem(i, entryItem(entries.get(i)));
        if (entries.isEmpty()) {
            inv.setItem(4, item(Material.PAPER, ChatColor.GRAY + "No packs available",
                List.of(ChatColor.GRAY + "Available packs will appear here.")));
        }
        // The book sits at size-5 and the close button at size-1. For 18 slots that is 13 and 17.
        inv.setItem(size - 5, item(Material.BOOK,
            ChatColor.LIGHT_PURPLE + "Optional resource packs",
            List.of(ChatColor.GRAY + "Left click to review a named pack.",
                    ChatColor.GRAY + "Right click a pack to disable it.",
                    ChatColor.GRAY + "Each download needs confirmation.",
                    ChatColor.GRAY + "Choices apply to this connection.")));
        inv.setItem(size - 1, item(Material.BARRIER, ChatColor.RED + "Close", List.of()));
        player.openInventory(inv);
    }

    private void confirm(Player player, Choice source) {
        // Matches on the same collection and key and requires the entry to still be supported. A
        // pack whose key changed since the list was drawn falls through to the message and a
        // rebuilt list.
        List<Entry> supplied = host.entries(player);
        Entry current = supplied == null ? null : supplied.stream()
            .filter(e -> e != null && source.collection().equals(e.collection())
                && Objects.equals(e.key(), source.key()) && e.supported())
            .findFirst()
            .orElse(null);
        if (current == null) {
            player.sendMessage(ChatColor.YELLOW + "This pack changed. Review its current entry before choosing.");
            open(player);
            return;
        }
        // Only the two buttons carry choices. The book at 4 does nothing, and 26 is the last slot,
        // which onClick treats as close.
        Map<Integer, Choice> choices = Map.of(
            11, new Choice(current.collection(), current.key(), true, Action.ENABLE),
            15, new Choice(current.collection(), current.key(), true, Action.SKIP));
        MenuHolder holder = new MenuHolder(this, player, choices, true);
        Inventory inv = org.bukkit.Bukkit.createInventory(holder, 27,
            ChatColor.DARK_PURPLE + "Enable Resource Pack?");
        holder.inventory = inv;
        inv.setItem(4, item(Material.BOOK, ChatColor.WHITE + clean(current.name(), 56),
            List.of(ChatColor.GRAY + "This choice applies only to this pack.",
                    ChatColor.GRAY + "Confirm its current version for this visit.",
                    ChatColor.GRAY + "Other packs need separate choices.",
                    ChatColor.GRAY + "Closing sends no download request.")));
        inv.setItem(11, item(Material.LIME_DYE, ChatColor.GREEN + "Download / Enable",
            List.of(ChatColor.WHITE + clean(current.name(), 56),
                ChatColor.GRAY + "Click to approve this named pack.",
                ChatColor.GRAY + "Minecraft may use its cached copy.",
                ChatColor.GRAY + "Selected packs layer in your chosen order.")));
        inv.setItem(15, item(Material.GRAY_DYE, ChatColor.YELLOW + "Skip download",
            List.of(ChatColor.GRAY + "Keep your current visuals.",
                ChatColor.GRAY + "Nothing will be sent to your client.")));
        inv.setItem(26, item(Material.BARRIER, ChatColor.RED + "Close without choosing", List.of()));
        player.openInventory(inv);
    }

    /** Rebuilds the viewer's main menu if it is currently open. */
    void refresh(Player player) {
        if (closed || player == null || !player.isOnline()) return;
        if (!org.bukkit.Bukkit.isPrimaryThread()) {
            org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> refresh(player));
            return;
        }
        MenuHolder holder = owned(player.getOpenInventory().getTopInventory());
        // A confirmation menu is left alone, so a Host update does not replace it while the viewer
        // is choosing.
        if (holder == null || holder.confirmation) return;
        open(player);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        // The check is on the top inventory, so clicks in the player's own inventory below are
        // cancelled too while a menu is open.
        MenuHolder holder = owned(event.getView().getTopInventory());
        if (holder == null) return;
        event.setCancelled(true);
        if (closed || !(event.getWhoClicked() instanceof Player player)
                || player != holder.viewer || !player.getUniqueId().equals(holder.viewerId)
                || holder.pending) return;
        // Raw slots at or past the top inventory's size belong to the player's inventory or lie
        // outside the window. Shift, middle and other click types are ignored but stay cancelled.
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= holder.inventory.getSize()) return;
        ClickType click = event.getClick();
        if (click != ClickType.LEFT && click != ClickType.RIGHT) return;
        // The last slot is close in both menus. pending blocks further clicks until the deferred
        // close runs.
        if (slot == holder.inventory.getSize() - 1) {
            holder.pending = true;
            org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
                if (stillViewing(player, holder)) player.closeInventory();
                holder.pending = false;
            });
            return;
        }
        Choice choice = holder.choices.get(slot);
        if (choice == null) return;
        // The confirmation menu takes only left clicks. In the list, a left click needs a
        // supported pack, while a right click disables even an unsupported one.
        if (holder.confirmation && click != ClickType.LEFT) return;
        boolean reviews = !holder.confirmation && click == ClickType.LEFT;
        if (reviews && !choice.supported()) return;
        Action action = holder.confirmation ? choice.action() : Action.DISABLE;
        holder.pending = true;
        // The viewer may have closed or switched menus before this tick, so stillViewing is
        // checked again. After select, the list is rebuilt only if the same menu is still showing,
        // and finally clears pending even if the Host throws.
        org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                if (!stillViewing(player, holder)) return;
                if (reviews) confirm(player, choice);
                else {
                    host.select(player, choice.collection(), choice.key(), action);
                    if (stillViewing(player, holder)) open(player);
                }
            } finally {
                holder.pending = false;
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        // Drags are cancelled whenever this instance owns the top inventory, whichever slots they
        // touch.
        if (owned(event.getView().getTopInventory()) != null) event.setCancelled(true);
    }

    private MenuHolder owned(Inventory inventory) {
        // Menus created by another ResourcePackMenu instance, or holders whose inventory field
        // points elsewhere, return null and are not handled here.
        return inventory.getHolder() instanceof MenuHolder holder
            && holder.owner == this && holder.inventory == inventory ? holder : null;
    }

    private boolean stillViewing(Player player, MenuHolder holder) {
        // Requires the same Player object, the UUID recorded when the menu was built and the
        // identical top inventory.
        return !closed && player.isOnline() && player == holder.viewer
            && player.getUniqueId().equals(holder.viewerId)
            && player.getOpenInventory().getTopInventory() == holder.inventory;
    }

    /** Builds the list item for an entry, labelled by its normalized status. */
    private ItemStack entryItem(Entry entry) {
        // Status is stripped, capped at 40 characters and lowercased. For example, "
        // Successfully_Loaded " becomes "successfully_loaded" and shows as Loaded. An unsupported
        // entry shows Unavailable whatever its status, and an unrecognised status falls back to
        // the enabled flag.
        String normalized = clean(entry.status(), 40).toLowerCase(java.util.Locale.ROOT);
        String label;
        Material material;
        if (!entry.supported()) {
            label = "Unavailable";
            material = Material.REDSTONE;
        } else if (normalized.equals("loaded") || normalized.equals("success")
                || normalized.equals("successfully_loaded")) {
            label = "Loaded";
            material = Material.LIME_DYE;
        } else if (normalized.equals("offered") || normalized.equals("accepted")
                || normalized.equals("downloading") || normalized.equals("downloaded")
                || normalized.equals("pending")) {
            label = "Offered";
            material = Material.MAP;
        } else if (normalized.equals("awaiting_choice")) {
            label = "Awaiting your choice";
            material = Material.PAPER;
        } else if (normalized.equals("queued")) {
            label = "Approved; waiting for current pack";
            material = Material.MAP;
        } else if (normalized.equals("declined")) {
            label = "Declined";
            material = Material.REDSTONE;
        } else if (normalized.equals("unavailable") || normalized.contains("fail")
                || normalized.equals("no_response") || normalized.equals("invalid_url")
                || normalized.equals("discarded")) {
            label = "Unavailable";
            material = Material.REDSTONE;
        } else {
            label = entry.enabled() ? "Enabled" : "Disabled";
            material = Material.PAPER;
        }
        // At most four lines: status, an optional message, the left-click hint and the right-click
        // hint.
        List<String> lore = new ArrayList<>(4);
        lore.add(ChatColor.GRAY + "Status: " + ChatColor.WHITE + label);
        String message = clean(entry.message(), 64);
        if (!message.isEmpty()) lore.add(ChatColor.GRAY + message);
        lore.add(entry.supported()
            ? ChatColor.GREEN + "Left click: review / choose"
            : ChatColor.RED + "This pack cannot be enabled right now.");
        lore.add(ChatColor.YELLOW + "Right click: disable");
        String title = clean(entry.name(), 56);
        // Falls back to the collection id when the name is empty after cleaning.
        if (title.isEmpty()) title = clean(entry.collection(), 56);
        return item(material, ChatColor.WHITE + title, lore);
    }

    private static ItemStack item(Material material, String name, List<String> lore) {
        ItemStack result = new ItemStack(material);
        ItemMeta meta = result.getItemMeta();
        // When getItemMeta returns null, the bare stack is returned without a name or lore.
        if (meta != null) {
            meta.setDisplayName(name);
            // Lore is cut to four lines.
            meta.setLore(lore.size() > 4 ? lore.subList(0, 4) : lore);
            result.setItemMeta(meta);
        }
        return result;
    }

    /**
     * Strips colour codes and turns control characters and the section sign into spaces.
     * Whitespace runs collapse to one space, and leading whitespace is dropped because nothing is
     * appended while the output is empty. Copying stops once the output reaches maximum, and the
     * result is then trimmed. For example, "  A\n\nB  " becomes "A B".
     */
    private static String clean(String value, int maximum) {
        if (value == null) return "";
        value = ChatColor.stripColor(value);
        StringBuilder out = new StringBuilder(maximum);
        for (int i = 0; i < value.length() && out.length() < maximum; i++) {
            char c = value.charAt(i);
            if (Character.isISOControl(c) || c == '§') c = ' ';
            if (Character.isWhitespace(c)) {
                if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') out.append(' ');
            } else out.append(c);
        }
        return out.toString().trim();
    }

    @Override
    public void close() {
        // Repeated calls do nothing. The flag is set first so deferred tasks, open() and refresh()
        // see it and stop.
        if (closed) return;
        closed = true;
        org.bukkit.event.HandlerList.unregisterAll(this);
        // Closes any menu of this instance that an online player still has open.
        for (Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
            if (owned(player.getOpenInventory().getTopInventory()) != null) player.closeInventory();
        }
    }

    /**
     * One holder exists per built inventory, so pending blocks clicks only on that menu, and a
     * freshly opened list starts unblocked.
     */
    private static final class MenuHolder implements InventoryHolder {
        final ResourcePackMenu owner; final Player viewer; final UUID viewerId;
        final Map<Integer, Choice> choices; final boolean confirmation;
        Inventory inventory; boolean pending;
        MenuHolder(ResourcePackMenu owner, Player viewer, Map<Integer, Choice> choices, boolean confirm) {
            // The UUID is captured here and compared against the clicking player's UUID on each
            // later click.
            this.owner = owner; this.viewer = viewer; this.viewerId = viewer.getUniqueId();
            this.choices = choices; this.confirmation = confirm;
        }
        @Override public Inventory getInventory() { return inventory; }
    }
}
