// Stand-in for the Bukkit API's org.bukkit.inventory.ItemFactory, for the 9000MCAuth tests and console.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** Makes and compares item metas. */
public interface ItemFactory {
    /** A fresh meta for the material (a SkullMeta for PLAYER_HEAD); null for air. */
    ItemMeta getItemMeta(Material material);
    boolean isApplicable(ItemMeta meta, Material material);
    /** Equal metas; null counts as an empty meta. */
    boolean equals(ItemMeta meta1, ItemMeta meta2);
    /** A copy of the meta, converted to the kind the material uses. */
    ItemMeta asMetaFor(ItemMeta meta, Material material);
}
