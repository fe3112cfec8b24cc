// Stand-in for the Bukkit API's org.bukkit.command.ConsoleCommandSender, for the 9000MCAuth tests and console.
package org.bukkit.command;

/** The server console as a command sender. */
public interface ConsoleCommandSender extends CommandSender {
}
