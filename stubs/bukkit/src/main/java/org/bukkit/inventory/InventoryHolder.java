// Stand-in for the Bukkit API's org.bukkit.inventory.InventoryHolder, for the 9000MCAuth tests and console.
package org.bukkit.inventory;

/** The owner of an inventory. */
public interface InventoryHolder {
    Inventory getInventory();
}
