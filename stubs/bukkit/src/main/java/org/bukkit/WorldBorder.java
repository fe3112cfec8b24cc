// Stand-in for the Bukkit API's org.bukkit.WorldBorder, for the 9000MCAuth tests and console.
package org.bukkit;

/** A world's square border. */
public interface WorldBorder {
    double getSize();
    Location getCenter();
    boolean isInside(Location location);
}
