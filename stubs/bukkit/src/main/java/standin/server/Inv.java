// Stand-in server part (not Bukkit API): chest-like inventories, for the 9000MCAuth tests and console.
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Slots of item stacks. setItem stores a copy; getItem hands out the stored stack. */
class Inv implements Inventory {
    private final ItemStack[] slots;
    private final InventoryType type;
    private final InventoryHolder holder;
    final String title;
    final List<HumanEntity> viewers = new CopyOnWriteArrayList<>();

    Inv(InventoryHolder holder, InventoryType type, int size, String title) {
        this.holder = holder;
        this.type = type;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    /** Slots addItem, first and firstEmpty look at. */
    int storageSize() {
        return slots.length;
    }

    static boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    @Override public int getSize() { return slots.length; }
    @Override public InventoryType getType() { return type; }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }

    @Override
    public synchronized ItemStack getItem(int index) {
        return empty(slots[index]) ? null : slots[index];
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        slots[index] = empty(item) ? null : item.clone();
    }

    @Override
    public synchronized ItemStack[] getContents() {
        ItemStack[] result = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) result[i] = getItem(i);
        return result;
    }


    @Override
    public synchronized ItemStack[] getStorageContents() {
        return Arrays.copyOf(getContents(), storageSize());
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            int remaining = item.getAmount();
            int max = item.getMaxStackSize();
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                ItemStack current = getItem(slot);
                if (current != null && current.isSimilar(item) && current.getAmount() < max) {
                    int moved = Math.min(remaining, max - current.getAmount());
                    current.setAmount(current.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                if (getItem(slot) == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(remaining, max));
                    slots[slot] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }


    @Override
    public synchronized int first(Material material) {
        for (int slot = 0; slot < storageSize(); slot++) if (getItem(slot) != null && getItem(slot).getType() == material) return slot;
        return -1;
    }

    @Override
    public synchronized int first(ItemStack item) {
        for (int slot = 0; slot < storageSize(); slot++) if (item != null && item.equals(getItem(slot))) return slot;
        return -1;
    }

    @Override
    public synchronized int firstEmpty() {
        for (int slot = 0; slot < storageSize(); slot++) if (getItem(slot) == null) return slot;
        return -1;
    }

    @Override
    public synchronized boolean isEmpty() {
        for (int slot = 0; slot < slots.length; slot++) if (getItem(slot) != null) return false;
        return true;
    }

    @Override
    public synchronized void remove(Material material) {
        for (int slot = 0; slot < slots.length; slot++) if (getItem(slot) != null && getItem(slot).getType() == material) slots[slot] = null;
    }

    @Override
    public synchronized void remove(ItemStack item) {
        for (int slot = 0; slot < slots.length; slot++) if (item != null && item.equals(getItem(slot))) slots[slot] = null;
    }

    @Override public synchronized void clear(int index) { slots[index] = null; }
    @Override public synchronized void clear() { Arrays.fill(slots, null); }

}
