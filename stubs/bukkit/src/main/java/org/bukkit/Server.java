// Stand-in for the Bukkit API's org.bukkit.Server, for the 9000MCAuth tests and console.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/** The server. Paper's profile factory returns its own profile type, which is also a Bukkit profile. */
public interface Server {
    String getName();
    String getVersion();
    String getBukkitVersion();
    Collection<? extends Player> getOnlinePlayers();
    int getMaxPlayers();
    Player getPlayer(UUID id);
    Player getPlayer(String name);
    Player getPlayerExact(String name);
    World getWorld(String name);
    World getWorld(UUID uid);
    List<World> getWorlds();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    ServicesManager getServicesManager();
    ScoreboardManager getScoreboardManager();
    ConsoleCommandSender getConsoleSender();
    boolean isPrimaryThread();
    /** The server.properties resource pack URL, empty when none. */
    String getResourcePack();
    Inventory createInventory(InventoryHolder owner, int size, String title);
    ItemFactory getItemFactory();
    PlayerProfile createPlayerProfile(UUID id, String name);
    Spigot spigot();

    /** Spigot's extra server members. This stand-in is plain Spigot: it has no Paper configuration accessor. */
    class Spigot {
        public YamlConfiguration getConfig() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
