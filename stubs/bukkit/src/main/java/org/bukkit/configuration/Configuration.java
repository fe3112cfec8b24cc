// Stand-in for the Bukkit API's org.bukkit.configuration.Configuration, for the 9000MCAuth tests and console.
package org.bukkit.configuration;

/** A root section that may fall back to a defaults configuration. */
public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);
    Configuration getDefaults();
}
