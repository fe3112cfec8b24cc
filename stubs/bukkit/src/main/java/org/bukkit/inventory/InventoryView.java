// Stand-in for the Bukkit API's org.bukkit.inventory.InventoryView, for the 9000MCAuth tests and console.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * What a player sees: a top inventory over their own. Raw slots number the top inventory first,
 * then the player's storage (9-35, then hotbar 0-8).
 */
public interface InventoryView {
    int OUTSIDE = -999;

    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    InventoryType getType();
    String getTitle();
    void setItem(int slot, ItemStack item);
    ItemStack getItem(int slot);
    void setCursor(ItemStack item);
    ItemStack getCursor();
    Inventory getInventory(int rawSlot);
    int convertSlot(int rawSlot);
    InventoryType.SlotType getSlotType(int slot);
    void close();
    int countSlots();
}
