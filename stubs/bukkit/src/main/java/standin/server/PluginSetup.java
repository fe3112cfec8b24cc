// Stand-in server part (not Bukkit API): hands a JavaPlugin its description, jar and data folder, for the 9000MCAuth tests and console.
package standin.server;

import java.io.File;
import java.util.function.Consumer;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/** What the loader prepared for the one plug-in main class it is about to construct on this thread. */
public final class PluginSetup {
    private static final ThreadLocal<PluginSetup> PENDING = new ThreadLocal<>();
    private final StandinServer server;
    private final PluginDescriptionFile description;
    private final File jar;
    private final File dataFolder;
    private final Logger logger;
    JavaPlugin plugin;
    Consumer<Boolean> enabler;

    PluginSetup(StandinServer server, PluginDescriptionFile description, File jar, File dataFolder) {
        this.server = server;
        this.description = description;
        this.jar = jar;
        this.dataFolder = dataFolder;
        this.logger = new ServerLog(description.getName(), server::print);
    }

    void prepare() {
        PENDING.set(this);
    }

    static void clearPending() {
        PENDING.remove();
    }

    /** Called by the JavaPlugin constructor; enabler switches the plug-in on or off. */
    public static PluginSetup claim(JavaPlugin plugin, Consumer<Boolean> enabler) {
        PluginSetup setup = PENDING.get();
        if (setup == null) throw new IllegalStateException("JavaPlugin requires the stand-in server's plug-in loader");
        PENDING.remove();
        setup.plugin = plugin;
        setup.enabler = enabler;
        return setup;
    }

    /** The running plug-in whose main class is exactly clazz. */
    public static JavaPlugin instanceOf(Class<?> clazz) {
        StandinServer server = StandinServer.current();
        if (server != null) {
            for (PluginSetup setup : server.plugins().setups()) if (setup.plugin != null && setup.plugin.getClass() == clazz) return setup.plugin;
        }
        throw new IllegalArgumentException(clazz + " is not provided by a loaded plug-in");
    }

    public PluginDescriptionFile description() { return description; }
    public File jar() { return jar; }
    public File dataFolder() { return dataFolder; }
    public Logger logger() { return logger; }
    public Server server() { return server; }

    public PluginCommand command(String name) {
        return server.plugins().command(plugin, name);
    }
}
