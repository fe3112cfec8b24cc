// Stand-in for the Bukkit API's org.bukkit.scheduler.BukkitScheduler, for the 9000MCAuth tests and console.
package org.bukkit.scheduler;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the primary thread (20 ticks a second) or on worker threads. A disabled plug-in's
 * requests are refused with IllegalPluginAccessException.
 */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task) throws IllegalArgumentException, IllegalPluginAccessException;
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) throws IllegalArgumentException, IllegalPluginAccessException;
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) throws IllegalArgumentException, IllegalPluginAccessException;
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) throws IllegalArgumentException, IllegalPluginAccessException;
    /** Returns the task id, or -1 when it could not be scheduled. */
    int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period);
    void cancelTask(int taskId);
    void cancelTasks(Plugin plugin);
}
