// Stand-in for the Bukkit API's org.bukkit.persistence.PersistentDataAdapterContext, for the 9000MCAuth tests and console.
package org.bukkit.persistence;

/** Lets a data type make nested containers. */
public interface PersistentDataAdapterContext {
    PersistentDataContainer newPersistentDataContainer();
}
