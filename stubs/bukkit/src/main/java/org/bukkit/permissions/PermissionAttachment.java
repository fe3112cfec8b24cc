// Stand-in for the Bukkit API's org.bukkit.permissions.PermissionAttachment, for the 9000MCAuth tests and console.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.plugin.Plugin;

/** A plug-in's set of permission overrides on one permissible. Names are lower-cased, as in Bukkit. */
public class PermissionAttachment {
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    private final Plugin plugin;
    private final Permissible permissible;

    public PermissionAttachment(Plugin plugin, Permissible permissible) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (!plugin.isEnabled()) throw new IllegalArgumentException("Plugin " + plugin.getName() + " is disabled");
        this.plugin = plugin;
        this.permissible = permissible;
    }

    public Plugin getPlugin() { return plugin; }
    public Permissible getPermissible() { return permissible; }

    public synchronized Map<String, Boolean> getPermissions() {
        return new LinkedHashMap<>(permissions);
    }

    public synchronized void setPermission(String name, boolean value) {
        permissions.put(name.toLowerCase(Locale.ROOT), value);
    }

    public synchronized void unsetPermission(String name) {
        permissions.remove(name.toLowerCase(Locale.ROOT));
    }

    /** Detaches this attachment; false when it was not attached. */
    public boolean remove() {
        try {
            permissible.removeAttachment(this);
            return true;
        } catch (IllegalArgumentException notAttached) {
            return false;
        }
    }
}
