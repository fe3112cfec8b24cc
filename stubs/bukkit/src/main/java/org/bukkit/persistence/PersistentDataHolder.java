// Stand-in for the Bukkit API's org.bukkit.persistence.PersistentDataHolder, for the 9000MCAuth tests and console.
package org.bukkit.persistence;

/** Something carrying plug-in data. */
public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
