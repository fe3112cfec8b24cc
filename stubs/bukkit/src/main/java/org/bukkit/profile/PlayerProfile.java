// Stand-in for the Bukkit API's org.bukkit.profile.PlayerProfile, for the 9000MCAuth tests and console.
package org.bukkit.profile;

import java.util.UUID;

/** A game profile: id, name and skin textures. */
public interface PlayerProfile extends Cloneable {
    UUID getUniqueId();
    String getName();
    /** The live textures of this profile; changes apply on setTextures. */
    PlayerTextures getTextures();
    /** Copies the textures into this profile, replacing its "textures" property with an unsigned one. */
    void setTextures(PlayerTextures textures);
    boolean isComplete();
    PlayerProfile clone();
}
