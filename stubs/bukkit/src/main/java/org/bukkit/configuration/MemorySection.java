// Stand-in for the Bukkit API's org.bukkit.configuration.MemorySection, for the 9000MCAuth tests and console.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A section kept in memory. Paths use '.'; setting null removes a value; a value missing here is
 * looked up in the root's defaults.
 */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String path;

    /** Creates a root section; only a Configuration may do this. */
    protected MemorySection() {
        if (!(this instanceof Configuration configuration)) throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        this.root = configuration;
        this.path = "";
    }

    protected MemorySection(ConfigurationSection parent, String name) {
        this.root = parent.getRoot();
        this.path = parent.getCurrentPath().isEmpty() ? name : parent.getCurrentPath() + "." + name;
    }

    @Override public String getCurrentPath() { return path; }
    @Override public Configuration getRoot() { return root; }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection section) {
                for (String key : section.getKeys(true)) keys.add(entry.getKey() + "." + key);
            }
        }
        return keys;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
            if (deep && entry.getValue() instanceof ConfigurationSection section) {
                for (Map.Entry<String, Object> child : section.getValues(true).entrySet()) {
                    values.put(entry.getKey() + "." + child.getKey(), child.getValue());
                }
            }
        }
        return values;
    }

    @Override public boolean contains(String path) { return get(path) != null; }

    @Override
    public Object get(String path) {
        return get(path, defaultValue(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        // The path separator is fixed at '.' in this stub, unlike Bukkit, which reads it from the
        // root configuration's options.
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = map.get(path);
            return value == null ? def : value;
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof ConfigurationSection section ? section.get(path.substring(dot + 1), def) : def;
    }

    private Object defaultValue(String relative) {
        Configuration defaults = root.getDefaults();
        if (defaults == null) return null;
        String full = path.isEmpty() ? relative : path + "." + relative;
        return defaults.get(full);
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path);
            else map.put(path, value);
            return;
        }
        String head = path.substring(0, dot);
        Object child = map.get(head);
        ConfigurationSection section;
        if (child instanceof ConfigurationSection existing) section = existing;
        else if (value == null) return;
        else section = createSection(head);
        section.set(path.substring(dot + 1), value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            MemorySection section = new MemorySection(this, path);
            map.put(path, section);
            return section;
        }
        String head = path.substring(0, dot);
        ConfigurationSection child = map.get(head) instanceof ConfigurationSection existing ? existing : createSection(head);
        return child.createSection(path.substring(dot + 1));
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            if (entry.getValue() instanceof Map<?, ?> nested) section.createSection(entry.getKey().toString(), nested);
            else section.set(entry.getKey().toString(), entry.getValue());
        }
        return section;
    }

    @Override public String getString(String path) { Object value = get(path); return value == null ? null : value.toString(); }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override public int getInt(String path) { return getInt(path, get(path) instanceof Number number ? number.intValue() : 0); }
    @Override public int getInt(String path, int def) { return get(path, def) instanceof Number number ? number.intValue() : def; }
    @Override public boolean getBoolean(String path) { return getBoolean(path, get(path) instanceof Boolean value && value); }
    @Override public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean value ? value : def; }
    @Override public boolean isBoolean(String path) { return get(path) instanceof Boolean; }
    @Override public double getDouble(String path) { return getDouble(path, get(path) instanceof Number number ? number.doubleValue() : 0); }
    @Override public double getDouble(String path, double def) { return get(path, def) instanceof Number number ? number.doubleValue() : def; }
    @Override public long getLong(String path) { return getLong(path, get(path) instanceof Number number ? number.longValue() : 0); }
    @Override public long getLong(String path, long def) { return get(path, def) instanceof Number number ? number.longValue() : def; }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // When only the defaults hold a section at this path, this stub returns the defaults' own
        // section, unlike Bukkit, which creates an empty section at that path in this
        // configuration and returns it.
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "', root='" + root.getClass().getSimpleName() + "']";
    }
}
