// Stand-in for the Bukkit API's org.bukkit.scoreboard.ScoreboardManager, for the 9000MCAuth tests and console.
package org.bukkit.scoreboard;

/** Access to the server's scoreboards. */
public interface ScoreboardManager {
    Scoreboard getMainScoreboard();
}
