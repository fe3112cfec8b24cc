// Stand-in server part (not Bukkit API): the server behind org.bukkit.Bukkit, for the 9000MCAuth tests and console.
package standin.server;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * One server: a primary thread ticking 20 times a second (running console jobs between ticks), the
 * flat world, the online players, plug-ins, scheduler, services and scoreboard.
 */
final class StandinServer implements Server {
    private static final long TICK_NANOS = 50_000_000L;
    private static volatile StandinServer current;
    private final Consumer<String> sink;
    private final Path folder;
    private final ServerLog log;
    private final Plugins plugins = new Plugins(this);
    private final Scheduler scheduler = new Scheduler();
    private final Services services = new Services();
    private final Board board = new Board();
    private final Meta.Factory items = new Meta.Factory();
    private final FlatWorld world;
    private final Sender console = new Sender();
    private final Map<UUID, Human> online = new LinkedHashMap<>();
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final YamlConfiguration spigotConfig = new YamlConfiguration();
    private final Server.Spigot spigot = new Server.Spigot() {
        @Override public YamlConfiguration getConfig() { return spigotConfig; }
    };
    private final Thread primary;
    private volatile boolean running = true;

    StandinServer(Path folder, Consumer<String> sink) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        this.sink = sink;
        this.log = new ServerLog("server", this::print);
        Files.createDirectories(this.folder.resolve("world").resolve("playerdata"));
        this.world = new FlatWorld(this.folder.resolve("world").toFile());
        Bukkit.setServer(this);
        current = this;
        primary = new Thread(this::loop, "Server thread");
        primary.start();
    }

    static StandinServer current() {
        return current;
    }

    /** Loads and enables the plug-ins in plugins/, on the primary thread. */
    void start() throws Exception {
        onPrimary(() -> {
            plugins.load(folder.resolve("plugins"));
            plugins.enableAll();
            return null;
        });
    }

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            long now = System.nanoTime();
            if (now >= next) {
                scheduler.tick();
                next += TICK_NANOS;
                if (now - next > 1_000_000_000L) next = now + TICK_NANOS;
                continue;
            }
            try {
                Runnable job = jobs.poll(next - now, TimeUnit.NANOSECONDS);
                if (job != null) job.run();
            } catch (InterruptedException ignored) {
                // Only shutdown stops the loop.
            } catch (Throwable error) {
                log.log(Level.SEVERE, "Exception on the server thread", error);
            }
        }
    }

    /** Runs the work on the primary thread and waits for it; runs it at once when already there. */
    <T> T onPrimary(Callable<T> work) throws Exception {
        if (isPrimaryThread()) return work.call();
        if (!running) throw new IllegalStateException("The server has stopped");
        FutureTask<T> task = new FutureTask<>(work);
        jobs.add(task);
        try {
            return task.get();
        } catch (ExecutionException error) {
            if (error.getCause() instanceof Exception cause) throw cause;
            throw error;
        }
    }

    /** Disables the plug-ins in reverse order, saves the players, stops the primary thread. */
    void shutdown() throws Exception {
        if (!running) return;
        try {
            onPrimary(() -> {
                plugins.disableAll();
                for (Human player : players()) {
                    player.saveData();
                    player.online = false;
                }
                synchronized (online) {
                    online.clear();
                }
                return null;
            });
        } finally {
            running = false;
            jobs.add(() -> { });
            if (Thread.currentThread() != primary) primary.join(10_000);
            scheduler.shutdown();
            plugins.closeLoader();
            current = null;
            Bukkit.setServer(null);
        }
    }

    void print(String line) {
        sink.accept(line);
    }

    /** Prints each line of the text with the prefix. */
    void print(String prefix, String text) {
        for (String line : text.split("\n", -1)) sink.accept(prefix + line);
    }

    ServerLog log() { return log; }
    Plugins plugins() { return plugins; }
    FlatWorld world() { return world; }

    List<Human> players() {
        synchronized (online) {
            return new ArrayList<>(online.values());
        }
    }

    void add(Human player) {
        synchronized (online) {
            online.put(player.getUniqueId(), player);
        }
    }

    void remove(Human player) {
        synchronized (online) {
            online.remove(player.getUniqueId(), player);
        }
    }

    @Override public String getName() { return "StandIn"; }
    @Override public String getVersion() { return "1.0.0-standin (MC: 1.21.1)"; }
    @Override public String getBukkitVersion() { return "1.21.1-R0.1-SNAPSHOT"; }
    /**
     * This returns a copy taken at the time of the call. The server returns a live unmodifiable
     * view that follows players as they join and leave.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players()); }
    /**
     * This is a fixed 20. The server reads the limit from its properties, and setMaxPlayers can
     * change it.
     */
    @Override public int getMaxPlayers() { return 20; }
    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ServicesManager getServicesManager() { return services; }
    @Override public ScoreboardManager getScoreboardManager() { return board; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == primary; }
    @Override public String getResourcePack() { return ""; }
    @Override public ItemFactory getItemFactory() { return items; }
    @Override public PlayerProfile createPlayerProfile(UUID id, String name) { return new Profile(id, name); }
    @Override public Server.Spigot spigot() { return spigot; }
    @Override public World getWorld(String name) { return world.getName().equalsIgnoreCase(name) ? world : null; }
    @Override public World getWorld(UUID uid) { return world.getUID().equals(uid) ? world : null; }
    @Override public List<World> getWorlds() { return List.of(world); }

    @Override
    public Player getPlayer(UUID id) {
        synchronized (online) {
            return online.get(id);
        }
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Human player : players()) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    /** An exact name, else the online name with this prefix that is closest in length. */
    @Override
    public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null) return found;
        String lower = name.toLowerCase(Locale.ROOT);
        int delta = Integer.MAX_VALUE;
        for (Human player : players()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(lower) && player.getName().length() - lower.length() < delta) {
                found = player;
                delta = player.getName().length() - lower.length();
            }
        }
        return found;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        return new Inv(owner, InventoryType.CHEST, size, title == null ? InventoryType.CHEST.getDefaultTitle() : title);
    }

    /** The console: an operator holding every permission (attachments change nothing); its messages print as "[server] text". */
    private final class Sender implements ConsoleCommandSender {
        @Override public void sendMessage(String message) { if (message != null) print("[server] ", ChatColor.stripColor(message)); }
        @Override public void sendMessage(String... messages) { for (String message : messages) sendMessage(message); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public Server getServer() { return StandinServer.this; }
        @Override public boolean isOp() { return true; }
        @Override public boolean isPermissionSet(String name) { return true; }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public void recalculatePermissions() { }

        @Override public PermissionAttachment addAttachment(Plugin plugin) { return new PermissionAttachment(plugin, this); }
        @Override public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) { return addAttachment(plugin); }
        @Override public void removeAttachment(PermissionAttachment attachment) { }
    }
}
