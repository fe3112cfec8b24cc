// Stand-in for the Bukkit API's org.bukkit.event.inventory.InventoryClickEvent, for the 9000MCAuth tests and console.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click in an open view; cancelling it leaves every slot and the cursor as they were. */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final InventoryType.SlotType slotType;
    private final int rawSlot;
    private final int whichSlot;
    private final ClickType click;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click) {
        super(view);
        this.slotType = type;
        this.rawSlot = slot;
        this.whichSlot = slot < 0 ? slot : view.convertSlot(slot);
        this.click = click;
    }

    public HumanEntity getWhoClicked() { return getView().getPlayer(); }
    public int getRawSlot() { return rawSlot; }
    public int getSlot() { return whichSlot; }
    public InventoryType.SlotType getSlotType() { return slotType; }
    public ClickType getClick() { return click; }
    /**
     * DOUBLE_CLICK and CREATIVE count as neither left nor right clicks in this stub, unlike
     * Bukkit, whose ClickType.isLeftClick includes both.
     */
    public boolean isLeftClick() { return click == ClickType.LEFT || click == ClickType.SHIFT_LEFT; }
    public boolean isRightClick() { return click == ClickType.RIGHT || click == ClickType.SHIFT_RIGHT; }
    /**
     * CONTROL_DROP is not a shift click in this stub, unlike Bukkit, whose ClickType.isShiftClick
     * includes it.
     */
    public boolean isShiftClick() { return click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT; }
    public Inventory getClickedInventory() { return rawSlot < 0 ? null : getView().getInventory(rawSlot); }
    public ItemStack getCurrentItem() { return rawSlot < 0 ? null : getView().getItem(rawSlot); }
    public ItemStack getCursor() { return getView().getCursor(); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
