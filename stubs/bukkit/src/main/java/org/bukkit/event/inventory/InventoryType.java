// Stand-in for the Bukkit API's org.bukkit.event.inventory.InventoryType, for the 9000MCAuth tests and console.
package org.bukkit.event.inventory;

/** Kinds of inventories, with their default sizes and titles. */
public enum InventoryType {
    CHEST(27, "Chest"), ENDER_CHEST(27, "Ender Chest"), PLAYER(41, "Player"), CRAFTING(5, "Crafting");

    private final int size;
    private final String title;

    InventoryType(int size, String title) {
        this.size = size;
        this.title = title;
    }

    public int getDefaultSize() { return size; }
    public String getDefaultTitle() { return title; }

    /** The role of a slot within a view. */
    public enum SlotType {
        RESULT, CRAFTING, ARMOR, CONTAINER, QUICKBAR, OUTSIDE
    }
}
