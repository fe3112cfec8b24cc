// Stand-in for the Bukkit API's org.bukkit.plugin.ServicesManager, for the 9000MCAuth tests and console.
package org.bukkit.plugin;

/** Services plug-ins offer each other, such as LuckPerms' API. */
public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    void unregisterAll(Plugin plugin);
    /** The highest-priority provider, or null. */
    <T> T load(Class<T> service);
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
