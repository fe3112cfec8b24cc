// Stand-in for the Bukkit API's org.bukkit.persistence.PersistentDataContainer, for the 9000MCAuth tests and console.
package org.bukkit.persistence;

import java.util.Set;
import org.bukkit.NamespacedKey;

/** Plug-in data keyed by namespaced keys, saved as PublicBukkitValues. */
public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);
    boolean has(NamespacedKey key);
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
    <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue);
    Set<NamespacedKey> getKeys();
    void remove(NamespacedKey key);
    boolean isEmpty();
}
