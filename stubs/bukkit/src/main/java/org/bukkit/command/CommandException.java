// Stand-in for the Bukkit API's org.bukkit.command.CommandException, for the 9000MCAuth tests and console.
package org.bukkit.command;

/** A command failed to run. */
public class CommandException extends RuntimeException {
    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
