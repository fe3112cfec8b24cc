// Stand-in for the Bukkit API's org.bukkit.configuration.ConfigurationSection, for the 9000MCAuth tests and console.
package org.bukkit.configuration;

import java.util.Map;
import java.util.Set;

/** A tree of values addressed by dotted paths. */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    Map<String, Object> getValues(boolean deep);
    boolean contains(String path);
    String getCurrentPath();
    Configuration getRoot();
    Object get(String path);
    Object get(String path, Object def);
    void set(String path, Object value);
    ConfigurationSection createSection(String path);
    ConfigurationSection createSection(String path, Map<?, ?> map);
    String getString(String path);
    String getString(String path, String def);
    int getInt(String path);
    int getInt(String path, int def);
    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean def);
    boolean isBoolean(String path);
    double getDouble(String path);
    double getDouble(String path, double def);
    long getLong(String path);
    long getLong(String path, long def);
    ConfigurationSection getConfigurationSection(String path);
    boolean isConfigurationSection(String path);
}
