// Stand-in for the Bukkit API's org.bukkit.event.player.PlayerJoinEvent, for the 9000MCAuth tests and console.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player joined. */
public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player who) {
        super(who);
    }
}
