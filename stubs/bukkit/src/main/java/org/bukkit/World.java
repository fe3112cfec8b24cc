// Stand-in for the Bukkit API's org.bukkit.World, for the 9000MCAuth tests and console.
package org.bukkit;

import java.io.File;
import java.util.UUID;
import org.bukkit.block.Block;

/** A loaded world. */
public interface World {
    String getName();
    UUID getUID();
    File getWorldFolder();
    Block getBlockAt(int x, int y, int z);
    Block getBlockAt(Location location);
    int getMinHeight();
    int getMaxHeight();
    WorldBorder getWorldBorder();
    Location getSpawnLocation();
}
