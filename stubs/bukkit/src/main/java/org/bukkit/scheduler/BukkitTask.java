// Stand-in for the Bukkit API's org.bukkit.scheduler.BukkitTask, for the 9000MCAuth tests and console.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A scheduled task. */
public interface BukkitTask {
    int getTaskId();
    Plugin getOwner();
    boolean isSync();
    boolean isCancelled();
    void cancel();
}
