// Stand-in for the Bukkit API's org.bukkit.permissions.Permissible, for the 9000MCAuth tests and console.
package org.bukkit.permissions;

import org.bukkit.plugin.Plugin;

/** Something that holds permissions. */
public interface Permissible {
    boolean isOp();
    boolean isPermissionSet(String name);
    boolean hasPermission(String name);
    PermissionAttachment addAttachment(Plugin plugin);
    PermissionAttachment addAttachment(Plugin plugin, String name, boolean value);
    void removeAttachment(PermissionAttachment attachment);
    void recalculatePermissions();
}
