// Stand-in for the Bukkit API's org.bukkit.event.Cancellable, for the 9000MCAuth tests and console.
package org.bukkit.event;

/** An event whose effect a listener may cancel. */
public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
