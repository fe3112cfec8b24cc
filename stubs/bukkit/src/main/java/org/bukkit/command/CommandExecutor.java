// Stand-in for the Bukkit API's org.bukkit.command.CommandExecutor, for the 9000MCAuth tests and console.
package org.bukkit.command;

/** Runs a command; returning false makes the server show the command's usage. */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
