// Stand-in for Paper's com.destroystokyo.paper.profile.PlayerProfile, for the 9000MCAuth tests and console.
package com.destroystokyo.paper.profile;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

/** Paper's profile view: the Bukkit profile plus its raw signed properties. */
public interface PlayerProfile extends org.bukkit.profile.PlayerProfile {
    UUID getId();
    Set<ProfileProperty> getProperties();
    boolean hasProperty(String property);
    /** Replaces any property of the same name. */
    void setProperty(ProfileProperty property);
    void setProperties(Collection<ProfileProperty> properties);
    boolean removeProperty(String property);
    void clearProperties();
    @Override PlayerProfile clone();
}
