// Stand-in server part (not Bukkit API): what a player has open, for the 9000MCAuth tests and console.
package standin.server;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * A top inventory over the player's own. For a container of size N, raw slots 0..N-1 are the
 * container, N..N+26 the player's slots 9-35 and N+27..N+35 the hotbar 0-8. The player's own view
 * (top: the 2x2 crafting grid) numbers result 0, grid 1-4, armour 5-8 (helmet first), storage
 * 9-35, hotbar 36-44 and off hand 45, as Minecraft does.
 */
final class View implements InventoryView {
    private final Inv top;
    private final PlayerInv bottom;
    private final HumanEntity player;
    private final boolean own;

    View(Inv top, PlayerInv bottom, HumanEntity player) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.own = top.getType() == InventoryType.CRAFTING;
    }

    @Override public Inventory getTopInventory() { return top; }
    @Override public Inventory getBottomInventory() { return bottom; }
    @Override public HumanEntity getPlayer() { return player; }
    @Override public InventoryType getType() { return top.getType(); }
    @Override public String getTitle() { return top.title; }
    @Override public int countSlots() { return top.getSize() + (own ? 41 : 36); }
    @Override public void setCursor(ItemStack item) { ((Human) player).cursor = Inv.empty(item) ? null : item.clone(); }
    @Override public ItemStack getCursor() { return ((Human) player).cursor; }
    @Override public void close() { ((Human) player).closeInventory(); }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot == -1) return null;
        if (rawSlot < 0 || rawSlot >= countSlots()) throw new IllegalArgumentException("Slot " + rawSlot + " greater than inventory slot count");
        return rawSlot < top.getSize() ? top : bottom;
    }

    @Override
    public int convertSlot(int rawSlot) {
        int size = top.getSize();
        if (rawSlot < size) return rawSlot;
        if (own) {
            if (rawSlot <= 8) return 39 - (rawSlot - 5);
            if (rawSlot == 45) return 40;
            return rawSlot >= 36 ? rawSlot - 36 : rawSlot;
        }
        int slot = rawSlot - size;
        return slot >= 27 ? slot - 27 : slot + 9;
    }

    @Override
    public InventoryType.SlotType getSlotType(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return InventoryType.SlotType.OUTSIDE;
        if (own && rawSlot == 0) return InventoryType.SlotType.RESULT;
        if (own && rawSlot <= 4) return InventoryType.SlotType.CRAFTING;
        if (own && rawSlot <= 8) return InventoryType.SlotType.ARMOR;
        if (rawSlot < top.getSize()) return InventoryType.SlotType.CONTAINER;
        int slot = convertSlot(rawSlot);
        return slot < 9 || slot == 40 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
    }

    @Override
    public void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) inventory.setItem(convertSlot(rawSlot), item);
    }

    @Override
    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }
}
