// Stand-in for the Bukkit API's org.bukkit.plugin.java.JavaPlugin, for the 9000MCAuth tests and console.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.server.PluginSetup;

/**
 * Base class of a plug-in's main class. It may only be constructed by the stand-in server's loader,
 * which hands it its description, jar and data folder.
 */
public abstract class JavaPlugin implements Plugin {
    private final PluginSetup setup;
    private final File configFile;
    private volatile boolean enabled;
    private FileConfiguration newConfig;

    public JavaPlugin() {
        setup = PluginSetup.claim(this, this::setEnabled);
        configFile = new File(setup.dataFolder(), "config.yml");
    }

    @Override public final File getDataFolder() { return setup.dataFolder(); }
    @Override public final PluginDescriptionFile getDescription() { return setup.description(); }
    @Override public final Server getServer() { return setup.server(); }
    @Override public final Logger getLogger() { return setup.logger(); }
    @Override public final String getName() { return setup.description().getName(); }
    @Override public final boolean isEnabled() { return enabled; }

    /** The jar this plug-in was loaded from. */
    protected File getFile() { return setup.jar(); }

    protected final ClassLoader getClassLoader() { return getClass().getClassLoader(); }

    protected final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) onEnable();
            else onDisable();
        }
    }

    @Override public void onLoad() {}
    @Override public void onEnable() {}
    @Override public void onDisable() {}

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    /** This plug-in's command from its plugin.yml, by name or alias; null when it declares none. */
    public PluginCommand getCommand(String name) {
        return setup.command(name);
    }

    @Override
    public FileConfiguration getConfig() {
        if (newConfig == null) reloadConfig();
        return newConfig;
    }

    /** Reads config.yml from the data folder, with the jar's config.yml as defaults. */
    @Override
    public void reloadConfig() {
        YamlConfiguration config = new YamlConfiguration();
        if (configFile.isFile()) {
            try {
                config.load(configFile);
            } catch (Exception error) {
                getLogger().log(Level.SEVERE, "Cannot load " + configFile, error);
            }
        }
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            try (InputStreamReader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
                config.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException error) {
                getLogger().log(Level.SEVERE, "Cannot read the default config.yml", error);
            }
        }
        newConfig = config;
    }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException error) {
            getLogger().log(Level.SEVERE, "Could not save config to " + configFile, error);
        }
    }

    @Override
    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + setup.jar());
        File out = new File(getDataFolder(), resourcePath);
        try (in) {
            Files.createDirectories(out.getParentFile().toPath());
            if (!out.exists() || replace) Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            else getLogger().log(Level.WARNING, "Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
        } catch (IOException error) {
            getLogger().log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, error);
        }
    }

    /** A file from this plug-in's own jar, or null. */
    @Override
    public InputStream getResource(String filename) {
        // A null filename is not rejected here, unlike Bukkit, which throws
        // IllegalArgumentException; it is looked up as an entry named null.
        try {
            URL url = new URL("jar:" + setup.jar().toURI().toURL() + "!/" + filename);
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException missing) {
            return null;
        }
    }

    /** The running instance of a plug-in main class. */
    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        return clazz.cast(PluginSetup.instanceOf(clazz));
    }

    @Override
    public String toString() {
        return getDescription().getFullName();
    }
}
