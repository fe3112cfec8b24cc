// Stand-in for the Bukkit API's org.bukkit.permissions.PermissionDefault, for the 9000MCAuth tests and console.
package org.bukkit.permissions;

import java.util.Locale;

/** Who holds a permission nobody set explicitly. */
public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    /** Reads a plugin.yml default (true, false, op, not op); null when unknown. */
    public static PermissionDefault getByName(String name) {
        return switch (name.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "")) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "op", "isop" -> OP;
            case "!op", "notop" -> NOT_OP;
            default -> null;
        };
    }
}
