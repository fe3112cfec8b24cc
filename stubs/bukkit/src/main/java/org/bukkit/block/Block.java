// Stand-in for the Bukkit API's org.bukkit.block.Block, for the 9000MCAuth tests and console.
package org.bukkit.block;

import org.bukkit.Material;

/** One block of a world. */
public interface Block {
    Material getType();
    Block getRelative(int modX, int modY, int modZ);
    boolean isPassable();
    boolean isLiquid();
}
