// Stand-in for the Bukkit API's org.bukkit.event.player.PlayerQuitEvent, for the 9000MCAuth tests and console.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player is leaving; still online while listeners run. */
public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player who) {
        super(who);
    }
}
