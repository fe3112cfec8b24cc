// Stand-in for the Bukkit API's org.bukkit.entity.Player (with Paper's profile members), for the 9000MCAuth tests and console.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.UUID;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.scoreboard.Scoreboard;

/** An online player. */
public interface Player extends HumanEntity {
    boolean isOnline();
    String getDisplayName();
    void setDisplayName(String name);
    String getPlayerListName();
    void setPlayerListName(String name);
    String getPlayerListHeader();
    String getPlayerListFooter();
    void setPlayerListHeader(String header);
    void setPlayerListFooter(String footer);
    void setPlayerListHeaderFooter(String header, String footer);
    int getPing();
    Scoreboard getScoreboard();
    void saveData();
    void updateInventory();
    boolean canSee(Player player);
    boolean isHealthScaled();
    double getHealthScale();
    int getFoodLevel();
    float getSaturation();
    float getExp();
    int getTotalExperience();
    int getLevel();
    void addResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force);
    void removeResourcePack(UUID id);
    PlayerProfile getPlayerProfile();
    void setPlayerProfile(PlayerProfile profile);
    Spigot spigot();

    /** Spigot's extra player members. */
    class Spigot {
        public void sendMessage(BaseComponent component) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
