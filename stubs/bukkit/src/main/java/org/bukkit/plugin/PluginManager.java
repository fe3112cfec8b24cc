// Stand-in for the Bukkit API's org.bukkit.plugin.PluginManager, for the 9000MCAuth tests and console.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** The loaded plug-ins and the event bus. */
public interface PluginManager {
    Plugin getPlugin(String name);
    Plugin[] getPlugins();
    boolean isPluginEnabled(String name);
    boolean isPluginEnabled(Plugin plugin);
    /** Registers every @EventHandler method of the listener; the plug-in must be enabled. */
    void registerEvents(Listener listener, Plugin plugin);
    /** Runs the event's handlers by priority; async events only off, other events only on, the primary thread. */
    void callEvent(Event event) throws IllegalStateException;
    void enablePlugin(Plugin plugin);
    void disablePlugin(Plugin plugin);
}
