// Stand-in for the Bukkit API's org.bukkit.scoreboard.Scoreboard, for the 9000MCAuth tests and console.
package org.bukkit.scoreboard;

import java.util.Set;

/** A scoreboard's teams. */
public interface Scoreboard {
    /** Throws IllegalArgumentException when the name is taken. */
    Team registerNewTeam(String name);
    Team getTeam(String teamName);
    Set<Team> getTeams();
    Team getEntryTeam(String entry);
}
