// Stand-in for the Bukkit API's org.bukkit.plugin.PluginDescriptionFile, for the 9000MCAuth tests and console.
package org.bukkit.plugin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** A plug-in's plugin.yml: name, version, main, dependencies, commands and permissions. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final String description;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Map<?, ?> map;
        try {
            Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
            if (!(loaded instanceof Map<?, ?> values)) throw new InvalidDescriptionException("plugin.yml is not a map");
            map = values;
        } catch (InvalidDescriptionException error) {
            throw error;
        } catch (Exception error) {
            throw new InvalidDescriptionException(error, "Cannot read plugin.yml");
        }
        name = required(map, "name").replace(' ', '_');
        if (!name.matches("[A-Za-z0-9 _.-]+")) throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        version = required(map, "version");
        main = required(map, "main");
        if (main.startsWith("org.bukkit.")) throw new InvalidDescriptionException("main may not be within the org.bukkit namespace");
        description = map.get("description") == null ? null : map.get("description").toString();
        depend = names(map.get("depend"));
        softDepend = names(map.get("softdepend"));
        if (map.get("commands") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> entry : declared.entrySet()) {
                Map<String, Object> settings = new LinkedHashMap<>();
                if (entry.getValue() instanceof Map<?, ?> values) {
                    for (Map.Entry<?, ?> setting : values.entrySet()) settings.put(String.valueOf(setting.getKey()), setting.getValue());
                }
                commands.put(String.valueOf(entry.getKey()), settings);
            }
        }
        if (map.get("permissions") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> entry : declared.entrySet()) {
                // Only default and description are read here; a permission's children, which
                // Bukkit's parsing also takes, are ignored.
                Map<?, ?> settings = entry.getValue() instanceof Map<?, ?> values ? values : Map.of();
                Object value = settings.get("default");
                PermissionDefault byDefault = value == null ? Permission.DEFAULT_PERMISSION : PermissionDefault.getByName(value.toString());
                if (byDefault == null) throw new InvalidDescriptionException("'default' value '" + value + "' of permission " + entry.getKey() + " is invalid");
                Object text = settings.get("description");
                permissions.add(new Permission(String.valueOf(entry.getKey()), text == null ? null : text.toString(), byDefault));
            }
        }
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) throw new InvalidDescriptionException(key + " is not defined");
        return value.toString();
    }

    /**
     * A single value that is not a list becomes a one-name list here, where Bukkit rejects it as
     * being of the wrong type.
     */
    private static List<String> names(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof List<?> list) for (Object item : list) result.add(String.valueOf(item).replace(' ', '_'));
        else if (value != null) result.add(value.toString().replace(' ', '_'));
        return List.copyOf(result);
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getDescription() { return description; }
    public List<String> getDepend() { return depend; }
    public List<String> getSoftDepend() { return softDepend; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    public List<Permission> getPermissions() { return permissions; }
    public String getFullName() { return name + " v" + version; }
}
