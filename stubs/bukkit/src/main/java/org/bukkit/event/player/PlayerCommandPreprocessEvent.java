// Stand-in for the Bukkit API's org.bukkit.event.player.PlayerCommandPreprocessEvent, for the 9000MCAuth tests and console.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A command line (starting with '/') a player typed, before it is dispatched. */
public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {
    private boolean cancel;
    private String message;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() { return message; }

    public void setMessage(String command) {
        if (command == null || command.isEmpty()) throw new IllegalArgumentException("Command cannot be null or empty");
        this.message = command;
    }

    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
