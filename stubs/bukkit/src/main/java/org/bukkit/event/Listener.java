// Stand-in for the Bukkit API's org.bukkit.event.Listener, for the 9000MCAuth tests and console.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods receive events. */
public interface Listener {
}
