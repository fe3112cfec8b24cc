// Stand-in for the Bukkit API's org.bukkit.entity.Entity, for the 9000MCAuth tests and console.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;

/** Something in a world. */
public interface Entity extends CommandSender {
    UUID getUniqueId();
    int getEntityId();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);
    boolean isDead();
    boolean isInsideVehicle();
    List<Entity> getPassengers();
}
