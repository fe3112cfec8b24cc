// Stand-in for the Bukkit API's org.bukkit.inventory.PlayerInventory, for the 9000MCAuth tests and console.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** A player's 41 slots: storage 0-35 (hotbar 0-8), armour 36-39 (boots to helmet), off hand 40. */
public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();
    int getHeldItemSlot();
    @Override HumanEntity getHolder();
}
