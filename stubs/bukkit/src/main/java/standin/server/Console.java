// Stand-in server part (not Bukkit API): the console that plays the players' and host's part, for the 9000MCAuth tests and console.
package standin.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.destroystokyo.paper.profile.ProfileProperty;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scoreboard.Team;

/**
 * The server console. Commands, one a line: join, quit, chat, cmd, move, damage, click, close, pack,
 * show, wait, stop (see {@link #execute}). Every output line goes to {@link #output()} and to
 * standard output. Usable in a test JVM: construct it on a server folder, execute lines, await
 * output, close it; a new Console may then be made in the same JVM.
 */
public final class Console implements AutoCloseable {
    private static final Map<String, String> USAGES = new LinkedHashMap<>();

    static {
        for (String usage : List.of("join <name>", "quit <name>", "chat <name> <text>", "cmd <name> /<command>", "move <name> <x> <y> <z>",
                "damage <name>", "click <name> <raw-slot> [left|right]", "close <name>", "pack <name> <offer-uuid> <STATUS>", "show <name>",
                "wait <seconds>", "stop")) {
            USAGES.put(usage.split(" ")[0], usage);
        }
    }
    private final List<String> lines = new ArrayList<>();
    private final AtomicInteger chatThreads = new AtomicInteger();
    private final StandinServer server;
    private int cursor;
    private volatile boolean closed;

    /** Starts a server on the folder: loads and enables every plug-in in serverFolder/plugins and starts ticking. */
    public Console(Path serverFolder) throws Exception {
        server = new StandinServer(serverFolder, this::record);
        try {
            server.start();
        } catch (Exception error) {
            server.shutdown();
            throw error;
        }
        record("[server] Done (" + server.getPluginManager().getPlugins().length + " plug-ins).");
    }

    private void record(String line) {
        synchronized (lines) {
            lines.add(line);
            System.out.println(line);
            lines.notifyAll();
        }
    }

    /** Every output line so far. */
    public List<String> output() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    /**
     * The first output line after the previous match that contains a match of the regex; moves past
     * it. Throws AssertionError, listing recent output, when none arrives within the time.
     */
    public String await(String regex, long millis) {
        Pattern pattern = Pattern.compile(regex);
        long deadline = System.nanoTime() + millis * 1_000_000L;
        synchronized (lines) {
            int index = cursor;
            while (true) {
                for (; index < lines.size(); index++) {
                    if (pattern.matcher(lines.get(index)).find()) {
                        cursor = index + 1;
                        return lines.get(index);
                    }
                }
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    List<String> recent = lines.subList(Math.max(cursor, lines.size() - 60), lines.size());
                    throw new AssertionError("No output line matching /" + regex + "/ within " + millis + " ms. Output since the last match:\n  " + String.join("\n  ", recent));
                }
                try {
                    lines.wait(Math.max(1, left / 1_000_000L));
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new AssertionError("Interrupted while waiting for /" + regex + "/");
                }
            }
        }
    }

    /** Runs one console command as typed; returns after it has run. */
    public void execute(String line) {
        String text = line.strip();
        if (text.isEmpty() || text.startsWith("#")) return;
        String[] words = text.split("\\s+");
        String command = words[0].toLowerCase(Locale.ROOT);
        String usage = USAGES.get(command);
        try {
            if (closed) throw new IllegalArgumentException("The server has stopped.");
            if (usage == null) throw new IllegalArgumentException("Unknown console command: " + words[0] + ". Commands: " + String.join(" | ", USAGES.values()));
            if (words.length < usage.replaceAll("\\[.*]", "").strip().split(" ").length) throw new IllegalArgumentException("Usage: " + usage);
            switch (command) {
                case "wait" -> Thread.sleep(Math.round(Double.parseDouble(words[1]) * 1000));
                case "stop" -> close();
                case "chat" -> chat(player(words[1]), rest(text, 2));
                default -> server.onPrimary(() -> {
                    run(command, words, text);
                    return null;
                });
            }
        } catch (IllegalArgumentException error) {
            record("[server] " + error.getMessage());
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (Exception error) {
            server.log().log(Level.SEVERE, "Console command failed: " + text, error);
        }
    }

    /** A command that runs on the primary thread. */
    private void run(String command, String[] words, String text) {
        if (command.equals("join")) {
            join(words[1]);
            return;
        }
        Human player = player(words[1]);
        switch (command) {
            case "quit" -> quit(player);
            case "cmd" -> {
                if (!rest(text, 2).startsWith("/")) throw new IllegalArgumentException("Usage: " + USAGES.get("cmd"));
                command(player, rest(text, 2));
            }
            case "move" -> move(player, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
            // Only the event fires: getHealth in Human is fixed at 20, so the damage never lowers
            // health as it would on a real server.
            case "damage" -> server.getPluginManager().callEvent(new EntityDamageEvent(player, EntityDamageEvent.DamageCause.CUSTOM, 1.0));
            case "click" -> player.click(Integer.parseInt(words[2]), words.length > 3 && words[3].equalsIgnoreCase("right"));
            case "close" -> player.closeInventory();
            case "pack" -> pack(player, UUID.fromString(words[2]), PlayerResourcePackStatusEvent.Status.valueOf(words[3].toUpperCase(Locale.ROOT)));
            default -> show(player);
        }
    }

    private static String rest(String text, int skip) {
        Matcher matcher = Pattern.compile("^(\\S+\\s+){" + skip + "}").matcher(text);
        return matcher.find() ? text.substring(matcher.end()) : "";
    }

    private Human player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online.");
        return (Human) player;
    }

    private void join(String name) {
        if (!name.matches("[A-Za-z0-9_]{1,16}")) throw new IllegalArgumentException("Invalid player name: " + name);
        Player old = server.getPlayerExact(name);
        // A second join under an online name sends the old connection a plain chat line and then
        // quits it, rather than the disconnect screen a real server shows the old client.
        if (old != null) {
            old.sendMessage("You logged in from another location");
            quit((Human) old);
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Human player = new Human(server, name, id, server.world().getSpawnLocation());
        server.add(player);
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
    }

    private void quit(Human player) {
        player.closeInventory();
        server.getPluginManager().callEvent(new PlayerQuitEvent(player));
        player.saveData();
        player.online = false;
        server.remove(player);
    }

    /** Fires AsyncPlayerChatEvent on its own thread; unless cancelled, every recipient gets the formatted line. */
    private void chat(Human player, String message) throws InterruptedException {
        // The chat event still fires off the primary thread, as on a real server, but the console
        // thread joins it below. The next console command therefore runs only after every listener
        // and recipient has finished, which a live server does not wait for.
        Thread thread = new Thread(() -> {
            try {
                Set<Player> recipients = new LinkedHashSet<>(server.getOnlinePlayers());
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message, recipients);
                server.getPluginManager().callEvent(event);
                if (event.isCancelled()) return;
                String formatted = String.format(event.getFormat(), player.getDisplayName(), event.getMessage());
                for (Player recipient : event.getRecipients()) recipient.sendMessage(formatted);
            } catch (Throwable error) {
                server.log().log(Level.SEVERE, "Chat from " + player.getName() + " failed", error);
            }
        }, "Async Chat Thread - #" + chatThreads.getAndIncrement());
        thread.start();
        thread.join();
    }

    private void command(Human player, String line) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        // The leading slash is cut off before dispatch, and a command no plug-in handles gets this
        // one fixed reply instead of the server's own unknown-command message.
        if (!server.plugins().dispatch(player, event.getMessage().substring(1))) player.sendMessage("Unknown command.");
    }

    private void move(Human player, double x, double y, double z) {
        Location from = player.getLocation();
        Location to = new Location(from.getWorld(), x, y, z, from.getYaw(), from.getPitch());
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
        server.getPluginManager().callEvent(event);
        // The player jumps straight to the target in one event, with no collision, speed or step
        // checks. A cancelled event simply leaves the stored location unchanged, with no
        // correcting teleport sent back.
        if (!event.isCancelled() && event.getTo() != null) player.moveTo(event.getTo());
    }

    private void pack(Human player, UUID id, PlayerResourcePackStatusEvent.Status status) {
        synchronized (player.packs) {
            String[] pack = player.packs.get(id);
            if (pack != null) pack[1] = status.name();
        }
        server.getPluginManager().callEvent(new PlayerResourcePackStatusEvent(player, id, status));
    }

    /** Prints what the player's client would show, as "[show <name>] ..." lines. */
    private void show(Human player) {
        String prefix = "[show " + player.getName() + "] ";
        Location at = player.getLocation();
        record(prefix + "location " + at.getWorld().getName() + " " + at.getX() + " " + at.getY() + " " + at.getZ() + " yaw " + at.getYaw() + " pitch " + at.getPitch());
        record(prefix + "list name: " + plain(player.getPlayerListName()));
        record(prefix + "header: " + plain(player.getPlayerListHeader()));
        record(prefix + "footer: " + plain(player.getPlayerListFooter()));
        Team team = player.getScoreboard().getEntryTeam(player.getName());
        record(prefix + (team == null ? "team: none" : "team: " + team.getName() + " prefix \"" + plain(team.getPrefix()) + "\" suffix \"" + plain(team.getSuffix()) + "\" color " + team.getColor().name()));
        InventoryView view = player.getOpenInventory();
        if (view.getTopInventory() instanceof Inv top && top.getType() != org.bukkit.event.inventory.InventoryType.CRAFTING) {
            record(prefix + "open inventory: \"" + plain(view.getTitle()) + "\" (" + top.getSize() + " slots)");
            items(prefix + "  slot ", top);
        } else {
            record(prefix + "open inventory: none");
        }
        record(prefix + "inventory:" + (player.getInventory().isEmpty() ? " empty" : ""));
        items(prefix + "  inventory slot ", player.getInventory());
        synchronized (player.packs) {
            if (player.packs.isEmpty()) record(prefix + "packs: none");
            for (Map.Entry<UUID, String[]> pack : player.packs.entrySet()) record(prefix + "pack " + pack.getKey() + " " + pack.getValue()[0] + " " + pack.getValue()[1] + " sha1 " + pack.getValue()[2]);
        }
        ProfileProperty textures = null;
        for (ProfileProperty property : player.profile().getProperties()) if (property.getName().equals("textures")) textures = property;
        record(prefix + "skin textures: " + (textures == null ? "none" : textures.getValue() + (textures.isSigned() ? " signed" : " unsigned")));
        Map<String, Boolean> permissions = player.attachedPermissions();
        if (permissions.isEmpty()) record(prefix + "permissions: none");
        for (Map.Entry<String, Boolean> permission : permissions.entrySet()) record(prefix + "permission " + permission.getKey() + " " + permission.getValue());
    }

    private void items(String prefix, Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            StringBuilder line = new StringBuilder(prefix).append(slot).append(": ").append(item.getType()).append(" x").append(item.getAmount());
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasDisplayName()) line.append(" \"").append(plain(meta.getDisplayName())).append('"');
            if (meta != null && meta.hasLore()) for (String lore : meta.getLore()) line.append(" | ").append(plain(lore));
            if (meta != null && meta.hasCustomModelData()) line.append(" model ").append(meta.getCustomModelData());
            if (meta instanceof Meta data && !data.data.isEmpty()) line.append(" data ").append(data.data);
            record(line.toString());
        }
    }

    private static String plain(String text) {
        return text == null ? "" : ChatColor.stripColor(text).replace("\n", "\\n");
    }

    /** Same as the stop command, but leaves the JVM running; a new Console may be created afterwards. */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        try {
            server.shutdown();
        } catch (Exception error) {
            server.log().log(Level.SEVERE, "Error while stopping the server", error);
        }
        record("[server] Stopped.");
    }

    /** java -jar bukkit-standin-1.0.0-console.jar <server-folder>, then commands on standard input; stop or end of input stops it. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar bukkit-standin-1.0.0-console.jar <server-folder>");
            System.exit(2);
        }
        Console console = new Console(Path.of(args[0]));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !console.closed && (line = input.readLine()) != null; ) console.execute(line);
        console.close();
        System.exit(0);
    }
}
