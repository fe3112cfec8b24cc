// Stand-in for the Bukkit API's org.bukkit.inventory.meta.SkullMeta, for the 9000MCAuth tests and console.
package org.bukkit.inventory.meta;

import org.bukkit.profile.PlayerProfile;

/** A player head's meta: the profile whose skin it shows. */
public interface SkullMeta extends ItemMeta {
    boolean hasOwner();
    PlayerProfile getOwnerProfile();
    void setOwnerProfile(PlayerProfile profile);
    @Override SkullMeta clone();
}
