// Stand-in for the Bukkit API's org.bukkit.event.player.PlayerResourcePackStatusEvent, for the 9000MCAuth tests and console.
package org.bukkit.event.player;

import java.util.UUID;
import org.bukkit.entity.Player;

/** A client's answer about one offered resource pack. */
public class PlayerResourcePackStatusEvent extends PlayerEvent {
    private final UUID id;
    private final Status status;

    public PlayerResourcePackStatusEvent(Player who, UUID id, Status resourcePackStatus) {
        super(who);
        this.id = id;
        this.status = resourcePackStatus;
    }

    public UUID getID() { return id; }
    public Status getStatus() { return status; }

    /** The client's status values. */
    public enum Status {
        SUCCESSFULLY_LOADED, DECLINED, FAILED_DOWNLOAD, ACCEPTED, DOWNLOADED, INVALID_URL, FAILED_RELOAD, DISCARDED;

        /** True for statuses that a final status will follow. */
        public boolean isIntermediate() {
            return this == ACCEPTED || this == DOWNLOADED;
        }
    }
}
