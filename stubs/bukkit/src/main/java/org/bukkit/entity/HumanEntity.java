// Stand-in for the Bukkit API's org.bukkit.entity.HumanEntity, for the 9000MCAuth tests and console.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;

/** A human: has an inventory and can look into another one. */
public interface HumanEntity extends Entity, InventoryHolder {
    @Override PlayerInventory getInventory();
    Inventory getEnderChest();
    InventoryView getOpenInventory();
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    boolean isSleeping();
    double getHealth();
    @Deprecated double getMaxHealth();
    Collection<PotionEffect> getActivePotionEffects();
}
