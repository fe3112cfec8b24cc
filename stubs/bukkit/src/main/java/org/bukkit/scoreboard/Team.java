// Stand-in for the Bukkit API's org.bukkit.scoreboard.Team, for the 9000MCAuth tests and console.
package org.bukkit.scoreboard;

import java.util.Set;
import org.bukkit.ChatColor;

/** A team on a scoreboard. Every member throws IllegalStateException once the team is unregistered. */
public interface Team {
    String getName();
    String getDisplayName();
    void setDisplayName(String displayName);
    String getPrefix();
    void setPrefix(String prefix);
    String getSuffix();
    void setSuffix(String suffix);
    /** The team colour; RESET when none was set. */
    ChatColor getColor();
    void setColor(ChatColor color);
    /** Adds the entry, taking it out of any other team on the board. */
    void addEntry(String entry);
    boolean removeEntry(String entry);
    Set<String> getEntries();
    void unregister();
}
