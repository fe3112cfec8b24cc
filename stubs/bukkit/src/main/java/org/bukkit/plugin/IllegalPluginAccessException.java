// Stand-in for the Bukkit API's org.bukkit.plugin.IllegalPluginAccessException, for the 9000MCAuth tests and console.
package org.bukkit.plugin;

/** A disabled plug-in tried to use the server (register a task or listener). */
public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
