// Stand-in for the Bukkit API's org.bukkit.command.CommandSender, for the 9000MCAuth tests and console.
package org.bukkit.command;

import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

/** Whoever runs a command: a player or the console. */
public interface CommandSender extends Permissible {
    void sendMessage(String message);
    void sendMessage(String... messages);
    String getName();
    Server getServer();
}
