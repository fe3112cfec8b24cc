// Stand-in server part (not Bukkit API): the main scoreboard and its teams, for the 9000MCAuth tests and console.
package standin.server;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.ChatColor;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/** A scoreboard with teams; an entry is in at most one team. */
final class Board implements Scoreboard, ScoreboardManager {
    private final Map<String, BoardTeam> teams = new LinkedHashMap<>();

    @Override public Scoreboard getMainScoreboard() { return this; }

    @Override
    public synchronized Team registerNewTeam(String name) {
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Team name cannot be null or empty");
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        BoardTeam team = new BoardTeam(name);
        teams.put(name, team);
        return team;
    }

    @Override public synchronized Team getTeam(String name) { return teams.get(name); }
    @Override public synchronized Set<Team> getTeams() { return new LinkedHashSet<>(teams.values()); }

    @Override
    public synchronized Team getEntryTeam(String entry) {
        for (BoardTeam team : teams.values()) if (team.entries.contains(entry)) return team;
        return null;
    }

    final class BoardTeam implements Team {
        private final String name;
        private String displayName;
        private String prefix = "";
        private String suffix = "";
        private ChatColor color = ChatColor.RESET;
        private final Set<String> entries = new LinkedHashSet<>();
        private boolean registered = true;

        BoardTeam(String name) {
            this.name = name;
            this.displayName = name;
        }

        private void check() {
            if (!registered) throw new IllegalStateException("Unregistered scoreboard component");
        }

        @Override public String getName() { synchronized (Board.this) { check(); return name; } }
        @Override public String getDisplayName() { synchronized (Board.this) { check(); return displayName; } }
        /**
         * A null display name, prefix or suffix becomes an empty string here, whereas
         * CraftBukkit's team rejects null for these setters with IllegalArgumentException;
         * setPrefix and setSuffix below do the same.
         */
        @Override public void setDisplayName(String value) { synchronized (Board.this) { check(); displayName = value == null ? "" : value; } }
        @Override public String getPrefix() { synchronized (Board.this) { check(); return prefix; } }
        @Override public void setPrefix(String value) { synchronized (Board.this) { check(); prefix = value == null ? "" : value; } }
        @Override public String getSuffix() { synchronized (Board.this) { check(); return suffix; } }
        @Override public void setSuffix(String value) { synchronized (Board.this) { check(); suffix = value == null ? "" : value; } }
        @Override public ChatColor getColor() { synchronized (Board.this) { check(); return color; } }
        @Override public Set<String> getEntries() { synchronized (Board.this) { check(); return new LinkedHashSet<>(entries); } }

        @Override
        public void setColor(ChatColor value) {
            synchronized (Board.this) {
                check();
                if (value == null || value.isFormat()) throw new IllegalArgumentException("Color must be a color, not a format");
                color = value;
            }
        }

        @Override
        public void addEntry(String entry) {
            synchronized (Board.this) {
                check();
                for (BoardTeam other : teams.values()) other.entries.remove(entry);
                entries.add(entry);
            }
        }

        @Override public boolean removeEntry(String entry) { synchronized (Board.this) { check(); return entries.remove(entry); } }

        @Override
        public void unregister() {
            synchronized (Board.this) {
                check();
                teams.remove(name);
                registered = false;
            }
        }

        @Override public String toString() { return "CraftTeam{" + name + "}"; }
    }
}
