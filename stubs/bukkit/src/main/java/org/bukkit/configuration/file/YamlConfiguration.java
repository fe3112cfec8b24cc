// Stand-in for the Bukkit API's org.bukkit.configuration.file.YamlConfiguration, for the 9000MCAuth tests and console.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration read and written as YAML with SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {
    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(Integer.MAX_VALUE);
        // No header or comments are written in this stub, unlike Bukkit, which writes the
        // configured header and any comments it kept.
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options);
        Map<String, Object> values = plain(this);
        return values.isEmpty() ? "" : yaml.dump(values);
    }

    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) result.put(entry.getKey(), plainValue(entry.getValue()));
        return result;
    }

    private static Object plainValue(Object value) {
        if (value instanceof ConfigurationSection section) return plain(section);
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) result.put(String.valueOf(entry.getKey()), plainValue(entry.getValue()));
            return result;
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>();
            for (Object item : list) result.add(plainValue(item));
            return result;
        }
        return value;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object input;
        try {
            // SafeConstructor with default LoaderOptions leaves a map carrying Bukkit's
            // serialization key as a plain section. It also keeps SnakeYAML's default alias and
            // input-size limits. Bukkit instead deserializes such maps into objects and raises
            // both limits.
            input = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException error) {
            throw new InvalidConfigurationException(error);
        } catch (ClassCastException error) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        map.clear();
        if (input == null) return;
        if (!(input instanceof Map<?, ?> values)) throw new InvalidConfigurationException("Top level is not a Map.");
        fill(this, values);
    }

    private static void fill(ConfigurationSection section, Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> nested) fill(section.createSection(key), nested);
            else section.set(key, entry.getValue());
        }
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (Exception error) {
            // Failures are logged as a warning holding only the exception's text, unlike Bukkit,
            // which logs at SEVERE with the full exception.
            java.util.logging.Logger.getLogger("Minecraft").warning("Cannot load " + file + ": " + error);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (Exception error) {
            java.util.logging.Logger.getLogger("Minecraft").warning("Cannot load configuration from stream: " + error);
        }
        return config;
    }
}
