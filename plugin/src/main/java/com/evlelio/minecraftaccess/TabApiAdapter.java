/*
 * Renders player-list names, header and footer, plus name-tag team styling, through the server
 * API, and backs off from any value another owner changes. Each online player gets a PlayerLease
 * holding the values first seen and last written. Each scoreboard in use gets per-player TeamLease
 * records for the teams this class registers. refresh runs first to sync the viewer scoreboards
 * and drop stale players; beginPaint resets the conflict flag, show writes each player, and
 * problem reports the outcome. clear, clearAll and close put back only values that still match
 * what was written.
 */
package com.evlelio.minecraftaccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

final class TabApiAdapter implements TabEngine {
   /**
    * Written as each registered team's display name; the constructor unregisters only teams that
    * carry this marker and also have a matching name.
    */
   private static final String TEAM_OWNER = "9000INC native presentation v1";
   private static final ChatColor[] COLORS = {
      ChatColor.BLACK, ChatColor.DARK_BLUE, ChatColor.DARK_GREEN, ChatColor.DARK_AQUA, ChatColor.DARK_RED, ChatColor.DARK_PURPLE,
      ChatColor.GOLD, ChatColor.GRAY, ChatColor.DARK_GRAY, ChatColor.BLUE, ChatColor.GREEN, ChatColor.AQUA, ChatColor.RED,
      ChatColor.LIGHT_PURPLE, ChatColor.YELLOW, ChatColor.WHITE
   };
   /**
    * Same order as COLORS, so index i holds the RGB value of COLORS[i]; nearest relies on this
    * pairing.
    */
   private static final int[] RGB = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA, 0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};
   private final Map<UUID, PlayerLease> players = new HashMap<>();
   /**
    * Keyed by identity, so each distinct scoreboard object keeps its own team leases per player
    * UUID.
    */
   private final Map<Scoreboard, Map<UUID, TeamLease>> teams = new IdentityHashMap<>();
   /**
    * Scoreboards of the online viewers, rebuilt by refresh; show writes a team into each of them.
    */
   private final Set<Scoreboard> boards = Collections.newSetFromMap(new IdentityHashMap<>());
   /**
    * Three lowercase hex characters put into every team name, so names from separate adapter
    * instances differ and still fit the constructor's pattern.
    */
   private final String instance = UUID.randomUUID().toString().replace("-", "").substring(0, 3);
   /**
    * Advances on every name attempt and is reduced modulo 1296, so two base-36 digits can hold it.
    */
   private int teamSerial;
   private boolean closed;
   /**
    * Set when any player or team value was left to another owner since the last beginPaint or
    * clearAll; read by problem.
    */
   private boolean conflict;

   private static final class PlayerLease {
      final Player player;
      final String originalName, originalHeader, originalFooter;
      String name, header, footer;
      /**
       * A Written flag means the field has been set here at least once. A Yielded flag, once true,
       * stops all further writes to that field for this lease.
       */
      boolean nameWritten, headerWritten, footerWritten, nameYielded, headerYielded, footerYielded;
      PlayerLease(Player player) {
         this.player = player;
         // Values captured when the lease is created are what restorePlayer puts back.
         originalName = player.getPlayerListName();
		 originalHeader = player.getPlayerListHeader();
         originalFooter = player.getPlayerListFooter();
      }
   }

   private static final class TeamLease {
      final Team team;
      final String teamName, entry;
      final boolean staff;
      /**
       * These mirror what the team held when last checked or written, so writeTeam can spot
       * outside edits.
       */
      String prefix = "", suffix = "";
      ChatColor color = ChatColor.RESET;
      /**
       * Once true, the team is never written again; only replacing the lease clears it.
       */
      boolean yielded;
      TeamLease(Team team, String entry, boolean staff) {
         this.team = team;
         teamName = team.getName();
         this.entry = entry;
         this.staff = staff;
      }
   }

   TabApiAdapter() {
      // Throwing here lets TabEngine.open fall back to an inert engine.
      if (Bukkit.getScoreboardManager() == null) throw new IllegalStateException("Scoreboards unavailable");
      Scoreboard main = Bukkit.getScoreboardManager().getMainScoreboard();
      // Drop teams left behind by an earlier instance of this adapter
      for (Team team : new ArrayList<>(main.getTeams())) {
         // Needs both the name pattern produced by teamName and the marker display name, so
         // unrelated teams are kept.
         if (team.getName().matches("9k[01][a-z0-9_]{1,6}_[a-f0-9]{3}[a-z0-9]{2}") && TEAM_OWNER.equals(team.getDisplayName())) team.unregister();
      }
   }

   @Override public boolean nativeReady() { return !closed && Bukkit.getScoreboardManager() != null; }

   @Override public boolean refresh() {
      // With no native support, or with the legacy plugin loaded, every written value is handed
      // back and the caller is told not to paint.
      if (!nativeReady() || legacyPresent()) {
         clearAll();
         return false;
      }
      Set<Scoreboard> current = Collections.newSetFromMap(new IdentityHashMap<>());
      for (Player viewer : Bukkit.getOnlinePlayers()) current.add(viewer.getScoreboard());
      // Teams on scoreboards that no online viewer uses are released before the board set is
      // replaced.
      for (Scoreboard board : new ArrayList<>(teams.keySet())) if (!current.contains(board)) releaseBoard(board);
      boards.clear();
      boards.addAll(current);
      for (Map.Entry<UUID, PlayerLease> item : new ArrayList<>(players.entrySet())) {
         Player actual = Bukkit.getPlayer(item.getKey());
         // A different Player object for the same UUID means a rejoin, so the old lease is cleared
         // rather than reused.
         if (actual != item.getValue().player || actual == null || !actual.isOnline()) clear(item.getKey());
      }
      return true;
   }

   /**
    * Call before a round of show calls, so problem reports only conflicts from that round.
    */
   @Override public void beginPaint() { conflict = false; }

   @Override public boolean show(UUID uuid, String header, String footer, String prefix, String name, String suffix, boolean team9000, String nameColor) {
      if (!nativeReady() || legacyPresent()) return false;
      Player player = Bukkit.getPlayer(uuid);
      if (player == null || !player.isOnline()) {
         clear(uuid);
         return false;
      }
      PlayerLease lease = players.get(uuid);
      if (lease != null && lease.player != player) {
         clear(uuid);
         lease = null;
      }
      if (lease == null) {
         lease = new PlayerLease(player);
         players.put(uuid, lease);
      }
      // The list name is prefix, name and suffix joined before '&' codes are translated.
      writePlayer(lease, format(prefix + name + suffix), format(header), format(footer));
      // The team prefix ends with the hex name color, while the team color itself gets the nearest
      // of the 16 legacy colors.
      String tagPrefix = format(prefix) + net.md_5.bungee.api.ChatColor.of(nameColor);
      for (Scoreboard board : boards) writeTeam(board, uuid, player.getName(), tagPrefix, team9000, nearest(nameColor));
      // Team conflicts set the shared flag but do not change this result; only a yielded list
      // name, header or footer makes it false.
      return !lease.nameYielded && !lease.headerYielded && !lease.footerYielded;
   }

   private void writePlayer(PlayerLease lease, String name, String header, String footer) {
      Player player = lease.player;
      // A value changed by someone else since our last write is left to its new owner
      if (lease.nameWritten && !Objects.equals(player.getPlayerListName(), lease.name)) lease.nameYielded = true;
      if (lease.headerWritten && !same(player.getPlayerListHeader(), lease.header)) lease.headerYielded = true;
      if (lease.footerWritten && !same(player.getPlayerListFooter(), lease.footer)) lease.footerYielded = true;
      conflict |= lease.nameYielded || lease.headerYielded || lease.footerYielded;
      // A field is written only when it is not yielded and was either never written or has
      // changed, so identical values are not resent each paint.
      if (!lease.nameYielded && (!lease.nameWritten || !name.equals(lease.name))) {
         lease.name = name;
         lease.nameWritten = true;
         player.setPlayerListName(name);
      }
      if (!lease.headerYielded && (!lease.headerWritten || !header.equals(lease.header))) {
         lease.header = header;
         lease.headerWritten = true;
		 player.setPlayerListHeader(header);
      }
      if (!lease.footerYielded && (!lease.footerWritten || !footer.equals(lease.footer))) {
         lease.footer = footer;
         lease.footerWritten = true;
         player.setPlayerListFooter(footer);
      }
   }

   private void writeTeam(Scoreboard board, UUID uuid, String entry, String prefix, boolean staff, ChatColor color) {
      // The per-board map is created on first use and stays even after it is emptied.
      Map<UUID, TeamLease> owned = teams.computeIfAbsent(board, ignored -> new HashMap<>());
      TeamLease lease = owned.get(uuid);
      Team current = board.getEntryTeam(entry);
      // A lease whose team was unregistered, or no longer holds the entry, is dropped; releaseTeam
      // does nothing unless that team is still registered under its name.
      if (lease != null && (!lease.team.equals(board.getTeam(lease.teamName)) || !lease.team.equals(current))) {
         releaseTeam(board, lease);
         owned.remove(uuid);
         lease = null;
      }
      // The entry already sits in a team not owned here, so that team is left untouched and only a
      // conflict is recorded.
      if (lease == null && current != null) {
         conflict = true;
         return;
      }
      // The staff flag is encoded in the team name, so a change needs a fresh team under a new
      // name.
      if (lease != null && lease.staff != staff) {
         releaseTeam(board, lease);
         owned.remove(uuid);
         lease = null;
      }
      if (lease == null) {
         Team team = board.registerNewTeam(teamName(board, entry, staff));
         lease = new TeamLease(team, entry, staff);
         owned.put(uuid, lease);
         team.setDisplayName(TEAM_OWNER);
         // Baselines come from the new team itself, so the check below passes on the first write.
         lease.color = team.getColor();
         lease.prefix = team.getPrefix();
         lease.suffix = team.getSuffix();
         team.addEntry(entry);
      }
      // Any outside change to prefix, suffix or color, or any extra entry in the team, makes the
      // lease yield for good. The suffix is never written here, so it only guards against outside
      // edits.
      if (!lease.prefix.equals(lease.team.getPrefix()) || !lease.suffix.equals(lease.team.getSuffix()) || lease.color != lease.team.getColor() || lease.team.getEntries().size() != 1) lease.yielded = true;
      if (lease.yielded) {
         conflict = true;
         return;
      }
      if (!prefix.equals(lease.prefix)) {
         lease.prefix = prefix;
         lease.team.setPrefix(prefix);
      }
      if (lease.color != color) {
         lease.color = color;
         lease.team.setColor(color);
      }
   }

   private String teamName(Scoreboard board, String entry, boolean staff) {
      // Example: entry "Steve" with serial 0 gives key "steve" and serial "0" padded to "00". The
      // name is then 9k1steve_ plus the three instance characters plus 00, which the constructor
      // pattern matches. Other characters become underscores, and the key keeps at most six.
      String key = entry.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
      key = key.substring(0, Math.min(6, key.length()));
      // Each of the 1296 attempts uses the next serial, so one full cycle tries every serial once
      // before it gives up with an exception.
      for (int attempt = 0; attempt < 36 * 36; attempt++) {
         String serial = Integer.toString(Math.floorMod(teamSerial++, 36 * 36), 36);
         String name = "9k" + (staff ? "0" : "1") + key + "_" + instance + (serial.length() == 1 ? "0" : "") + serial;
         if (board.getTeam(name) == null) return name;
      }
      throw new IllegalStateException("No free native player-list team name");
   }

   @Override public void clear(UUID uuid) {
      // Removing the lease first means a repeat call for the same UUID finds nothing to restore.
      PlayerLease lease = players.remove(uuid);
      if (lease != null) restorePlayer(lease);
      for (Map.Entry<Scoreboard, Map<UUID, TeamLease>> board : teams.entrySet()) {
         TeamLease team = board.getValue().remove(uuid);
         if (team != null) releaseTeam(board.getKey(), team);
	  }
   }

   private void restorePlayer(PlayerLease lease) {
	  Player player = lease.player;
	  // An offline or replaced player object is not written to; its saved values are simply
	  // dropped.
	  if (!player.isOnline() || Bukkit.getPlayer(player.getUniqueId()) != player) return;
      // Each field is put back only if it still holds the value written here; a value someone else
      // set is kept.
      if (lease.nameWritten && Objects.equals(player.getPlayerListName(), lease.name)) player.setPlayerListName(lease.originalName);
	  if (lease.headerWritten && same(player.getPlayerListHeader(), lease.header)) player.setPlayerListHeader(lease.originalHeader);
	  if (lease.footerWritten && same(player.getPlayerListFooter(), lease.footer)) player.setPlayerListFooter(lease.originalFooter);
   }

   private void releaseTeam(Scoreboard board, TeamLease lease) {
      Team registered = board.getTeam(lease.teamName);
      // If the name now belongs to a different team or to none, that team is not ours and is left
      // alone.
      if (!lease.team.equals(registered)) return;
      if (lease.team.equals(board.getEntryTeam(lease.entry))) lease.team.removeEntry(lease.entry);
      // The team is unregistered only when it is empty, so entries added by others keep it alive.
      if (lease.team.getEntries().isEmpty()) lease.team.unregister();
   }

   private void releaseBoard(Scoreboard board) {
      Map<UUID, TeamLease> owned = teams.remove(board);
      if (owned != null) for (TeamLease lease : owned.values()) releaseTeam(board, lease);
   }

   @Override public void clearAll() {
      // Iterates a copy so restoring is independent of the map being cleared afterward.
      for (PlayerLease lease : new ArrayList<>(players.values())) restorePlayer(lease);
      players.clear();
      for (Scoreboard board : new ArrayList<>(teams.keySet())) releaseBoard(board);
      boards.clear();
      conflict = false;
   }

   @Override public int count() { return players.size(); }

   @Override public String problem() {
      if (!nativeReady()) return "The native player-list renderer is unavailable. Restart Minecraft.";
      if (legacyPresent()) return "The native player list is ready. Repair/update plugins will retire TAB and restart Minecraft.";
      // Returns empty when everything is fine; the conflict message still means styling is being
      // applied.
      return conflict ? "Player-list styling is active; another scoreboard or presentation owner is preserved where it conflicts." : "";
   }

   @Override public void close() { clearAll(); closed = true; }
   /**
    * Treats null and empty strings as equal when comparing header and footer.
    */
   private static boolean same(String a, String b) { return Objects.equals(a == null ? "" : a, b == null ? "" : b); }
   /**
    * Turns '&' color codes into the section-sign codes the client reads.
    */
   private static String format(String text) { return ChatColor.translateAlternateColorCodes('&', text); }
   private static ChatColor nearest(String hex) {
      // Expects "#RRGGBB": the first character is skipped and the rest is parsed as hex. Starts
      // from index 15 (WHITE) and picks the palette entry with the smallest squared RGB distance;
      // the first entry wins ties. Example: "#FF0000" is 7225 from DARK_RED and 14450 from RED, so
      // DARK_RED is returned.
      int value = Integer.parseInt(hex.substring(1), 16), best = Integer.MAX_VALUE, choice = 15;
      for (int index = 0; index < RGB.length; index++) {
         int red = (value >> 16 & 0xff) - (RGB[index] >> 16 & 0xff), green = (value >> 8 & 0xff) - (RGB[index] >> 8 & 0xff), blue = (value & 0xff) - (RGB[index] & 0xff);
         int distance = red * red + green * green + blue * blue;
         if (distance < best) {
            best = distance;
            choice = index;
         }
      }
      return COLORS[choice];
   }
}
