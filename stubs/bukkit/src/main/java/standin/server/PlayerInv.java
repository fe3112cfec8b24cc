// Stand-in server part (not Bukkit API): a player's inventory, for the 9000MCAuth tests and console.
package standin.server;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** 41 slots: storage 0-35 (hotbar 0-8), armour 36-39, off hand 40; addItem only fills storage. */
final class PlayerInv extends Inv implements PlayerInventory {
    private final HumanEntity owner;

    PlayerInv(HumanEntity owner) {
        super(owner, InventoryType.PLAYER, 41, "Inventory");
        this.owner = owner;
    }

    @Override int storageSize() { return 36; }
    @Override public HumanEntity getHolder() { return owner; }
    /** The held slot is always the first hotbar slot. */
    @Override public ItemStack getItemInMainHand() { return orAir(getItem(0)); }
    @Override public int getHeldItemSlot() { return 0; }


    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }
}
