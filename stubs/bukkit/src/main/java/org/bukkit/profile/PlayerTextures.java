// Stand-in for the Bukkit API's org.bukkit.profile.PlayerTextures, for the 9000MCAuth tests and console.
package org.bukkit.profile;

import java.net.URL;

/** The skin of a profile. */
public interface PlayerTextures {
    boolean isEmpty();
    void clear();
    URL getSkin();
    void setSkin(URL skinUrl);
    void setSkin(URL skinUrl, SkinModel skinModel);
    SkinModel getSkinModel();

    /** Arm width of a skin. */
    enum SkinModel {
        CLASSIC, SLIM
    }
}
