// Stand-in for the Bukkit API's org.bukkit.plugin.InvalidDescriptionException, for the 9000MCAuth tests and console.
package org.bukkit.plugin;

/** A plugin.yml that cannot be used. */
public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) {
        super(message);
    }

    public InvalidDescriptionException(Throwable cause, String message) {
        super(message, cause);
    }
}
