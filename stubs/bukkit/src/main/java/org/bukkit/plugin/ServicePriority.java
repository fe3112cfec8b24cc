// Stand-in for the Bukkit API's org.bukkit.plugin.ServicePriority, for the 9000MCAuth tests and console.
package org.bukkit.plugin;

/** Which of several providers of a service wins. */
public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
