// Stand-in for the Bukkit API's org.bukkit.event.HandlerList, for the 9000MCAuth tests and console.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Removal of registered handlers; the stand-in keeps the registrations in the server's plug-in manager. */
public final class HandlerList {
    private HandlerList() {
    }

    /** Implemented by the stand-in server's plug-in manager, which keeps every registration. */
    public interface Unregistering {
        void unregister(Listener listener);

        void unregister(Plugin plugin);
    }

    public static void unregisterAll(Listener listener) {
        ((Unregistering) Bukkit.getPluginManager()).unregister(listener);
    }

    public static void unregisterAll(Plugin plugin) {
        ((Unregistering) Bukkit.getPluginManager()).unregister(plugin);
    }
}
