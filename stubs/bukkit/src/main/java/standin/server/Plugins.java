// Stand-in server part (not Bukkit API): plug-in loading, the event bus and command dispatch, for the 9000MCAuth tests and console.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.stream.Stream;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads every jar in plugins/, enables them in dependency order and dispatches events and commands. */
final class Plugins implements PluginManager, org.bukkit.event.HandlerList.Unregistering {
    private record Handler(Listener listener, Plugin plugin, Method method, EventPriority priority, boolean ignoreCancelled, long order) {}

    private static final Comparator<Handler> ORDER = Comparator.comparingInt((Handler h) -> h.priority().getSlot()).thenComparingLong(Handler::order);
    private final StandinServer server;
    private final Map<String, PluginSetup> setups = new LinkedHashMap<>();
    private final List<Plugin> enabledOrder = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Handler>> handlers = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, PermissionDefault> permissionDefaults = new ConcurrentHashMap<>();
    private final AtomicLong registrations = new AtomicLong();
    private URLClassLoader loader;

    Plugins(StandinServer server) {
        this.server = server;
    }

    Iterable<PluginSetup> setups() {
        synchronized (setups) {
            return new ArrayList<>(setups.values());
        }
    }

    /** Reads every plugin.yml, orders the plug-ins by depend/softdepend, constructs them and calls onLoad. */
    void load(Path folder) throws IOException {
        Files.createDirectories(folder);
        Map<String, PluginDescriptionFile> found = new LinkedHashMap<>();
        Map<String, File> jars = new LinkedHashMap<>();
        List<Path> files;
        try (Stream<Path> list = Files.list(folder)) {
            files = list.filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar") && Files.isRegularFile(path)).sorted().toList();
        }
        for (Path path : files) {
            try (JarFile jar = new JarFile(path.toFile())) {
                JarEntry entry = jar.getJarEntry("plugin.yml");
                if (entry == null) throw new InvalidDescriptionException("Jar does not contain plugin.yml");
                PluginDescriptionFile description;
                try (InputStream in = jar.getInputStream(entry)) {
                    description = new PluginDescriptionFile(in);
                }
                if (found.containsKey(description.getName())) {
                    server.log().severe("Ambiguous plugin name '" + description.getName() + "' for files '" + path + "' and '" + jars.get(description.getName()) + "'");
                    continue;
                }
                found.put(description.getName(), description);
                jars.put(description.getName(), path.toAbsolutePath().normalize().toFile());
            } catch (IOException | InvalidDescriptionException error) {
                server.log().log(Level.SEVERE, "Could not load '" + path + "' in folder '" + folder + "'", error);
            }
        }
        List<String> order = order(found);
        List<URL> urls = new ArrayList<>();
        for (String name : order) urls.add(jars.get(name).toURI().toURL());
        List<String> ownPackages = new ArrayList<>();
        for (String name : order) {
            String main = found.get(name).getMain();
            if (main.lastIndexOf('.') > 0) ownPackages.add(main.substring(0, main.lastIndexOf('.') + 1));
        }
        loader = new PluginClassLoader(urls.toArray(URL[]::new), ownPackages);
        for (String name : order) {
            PluginDescriptionFile description = found.get(name);
            File dataFolder = folder.resolve(name).toAbsolutePath().normalize().toFile();
            PluginSetup setup = new PluginSetup(server, description, jars.get(name), dataFolder);
            try {
                Class<?> main = Class.forName(description.getMain(), true, loader);
                if (!JavaPlugin.class.isAssignableFrom(main)) throw new InvalidDescriptionException("main class `" + description.getMain() + "' does not extend JavaPlugin");
                setup.prepare();
                main.getDeclaredConstructor().newInstance();
            } catch (Throwable error) {
                server.log().log(Level.SEVERE, "Could not load '" + jars.get(name) + "' in folder '" + folder + "'", error instanceof InvocationTargetException wrapped ? wrapped.getCause() : error);
                continue;
            } finally {
                PluginSetup.clearPending();
            }
            if (setup.plugin == null) continue;
            synchronized (setups) {
                setups.put(name, setup);
            }
            for (Permission permission : description.getPermissions()) permissionDefaults.putIfAbsent(permission.getName().toLowerCase(Locale.ROOT), permission.getDefault());
            registerCommands(setup);
            try {
                setup.plugin.onLoad();
            } catch (Throwable error) {
                server.log().log(Level.SEVERE, "Error occurred while loading " + description.getFullName() + " (Is it up to date?)", error);
            }
        }
    }

    /** Dependencies first; a plug-in with a missing hard dependency is left out. */
    private List<String> order(Map<String, PluginDescriptionFile> found) {
        Map<String, PluginDescriptionFile> waiting = new LinkedHashMap<>(found);
        boolean dropped = true;
        while (dropped) {
            dropped = false;
            for (PluginDescriptionFile description : new ArrayList<>(waiting.values())) {
                for (String dependency : description.getDepend()) {
                    if (!waiting.containsKey(dependency)) {
                        server.log().severe("Could not load '" + description.getName() + "': Unknown/missing dependency plugins: [" + dependency + "]");
                        waiting.remove(description.getName());
                        dropped = true;
                        break;
                    }
                }
            }
        }
        List<String> order = new ArrayList<>();
        while (!waiting.isEmpty()) {
            String next = null;
            for (boolean soft : new boolean[] {true, false}) {
                for (PluginDescriptionFile description : waiting.values()) {
                    List<String> needs = new ArrayList<>(description.getDepend());
                    if (soft) needs.addAll(description.getSoftDepend());
                    if (needs.stream().noneMatch(waiting::containsKey)) {
                        next = description.getName();
                        break;
                    }
                }
                if (next != null) break;
            }
            if (next == null) {
                server.log().severe("Circular dependency between plugins " + waiting.keySet() + "; they are not loaded");
                break;
            }
            order.add(next);
            waiting.remove(next);
        }
        return order;
    }

    private void registerCommands(PluginSetup setup) {
        for (Map.Entry<String, Map<String, Object>> entry : setup.description().getCommands().entrySet()) {
            Map<String, Object> settings = entry.getValue();
            List<String> aliases = new ArrayList<>();
            if (settings.get("aliases") instanceof List<?> list) for (Object alias : list) aliases.add(String.valueOf(alias));
            else if (settings.get("aliases") != null) aliases.add(settings.get("aliases").toString());
            PluginCommand command = new PluginCommand(entry.getKey(), setup.plugin, str(settings.get("description")), str(settings.get("usage")), aliases);
            String prefix = setup.description().getName().toLowerCase(Locale.ROOT) + ":";
            for (String label : Stream.concat(Stream.of(entry.getKey()), aliases.stream()).toList()) {
                String key = label.toLowerCase(Locale.ROOT);
                commands.putIfAbsent(key, command);
                commands.putIfAbsent(prefix + key, command);
            }
        }
    }

    private static String str(Object value) {
        return value == null ? null : value.toString();
    }

    PluginCommand command(Plugin owner, String name) {
        PluginCommand command = commands.get(name.toLowerCase(Locale.ROOT));
        if (command == null || command.getPlugin() != owner) command = commands.get(owner.getName().toLowerCase(Locale.ROOT) + ":" + name.toLowerCase(Locale.ROOT));
        return command != null && command.getPlugin() == owner ? command : null;
    }

    /** Runs a command line (without its slash); false when no plug-in declares the command. */
    boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        if (words.length == 0 || words[0].isEmpty()) return false;
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) return false;
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (CommandException error) {
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
            server.log().log(Level.SEVERE, error.getMessage(), error.getCause() == null ? error : error.getCause());
        }
        return true;
    }

    PermissionDefault permissionDefault(String name) {
        return permissionDefaults.get(name.toLowerCase(Locale.ROOT));
    }

    void enableAll() {
        for (PluginSetup setup : setups()) enablePlugin(setup.plugin);
    }

    /** Disables the enabled plug-ins in reverse order of enabling. */
    void disableAll() {
        List<Plugin> reverse = new ArrayList<>(enabledOrder);
        java.util.Collections.reverse(reverse);
        for (Plugin plugin : reverse) disablePlugin(plugin);
    }

    void closeLoader() {
        try {
            if (loader != null) loader.close();
        } catch (IOException ignored) {
            // The jars stay open until the JVM ends.
        }
    }

    private PluginSetup setup(Plugin plugin) {
        synchronized (setups) {
            PluginSetup setup = setups.get(plugin.getName());
            return setup != null && setup.plugin == plugin ? setup : null;
        }
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        PluginSetup setup = setup(plugin);
        if (setup == null || plugin.isEnabled()) return;
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        enabledOrder.remove(plugin);
        enabledOrder.add(plugin);
        try {
            setup.enabler.accept(true);
        } catch (Throwable error) {
            server.log().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", error);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        PluginSetup setup = setup(plugin);
        if (setup == null || !plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            setup.enabler.accept(false);
        } catch (Throwable error) {
            server.log().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", error);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        unregister(plugin);
        enabledOrder.remove(plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        PluginSetup setup;
        synchronized (setups) {
            setup = setups.get(name.replace(' ', '_'));
        }
        return setup == null ? null : setup.plugin;
    }

    @Override
    public Plugin[] getPlugins() {
        List<Plugin> result = new ArrayList<>();
        for (PluginSetup setup : setups()) result.add(setup.plugin);
        return result.toArray(Plugin[]::new);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && setup(plugin) != null && plugin.isEnabled();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (plugin == null) throw new IllegalArgumentException("Plugin can not be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getDeclaredMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getMethods()));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic() || Modifier.isStatic(method.getModifiers())) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \"" + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            Handler handler = new Handler(listener, plugin, method, annotation.priority(), annotation.ignoreCancelled(), registrations.incrementAndGet());
            handlers.compute(method.getParameterTypes()[0], (type, list) -> {
                List<Handler> updated = new ArrayList<>(list == null ? List.of() : list);
                updated.add(handler);
                updated.sort(ORDER);
                return new CopyOnWriteArrayList<>(updated);
            });
        }
    }

    @Override
    public void unregister(Listener listener) {
        handlers.replaceAll((type, list) -> new CopyOnWriteArrayList<>(list.stream().filter(h -> h.listener() != listener).toList()));
    }

    @Override
    public void unregister(Plugin plugin) {
        handlers.replaceAll((type, list) -> new CopyOnWriteArrayList<>(list.stream().filter(h -> h.plugin() != plugin).toList()));
    }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous()) {
            if (server.isPrimaryThread()) throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        } else if (!server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        List<Handler> list = handlers.get(event.getClass());
        if (list == null) return;
        for (Handler handler : list) {
            if (!handler.plugin().isEnabled()) continue;
            if (handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException error) {
                server.log().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + handler.plugin().getDescription().getFullName(), error.getCause());
            } catch (IllegalAccessException error) {
                server.log().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + handler.plugin().getDescription().getFullName(), error);
            }
        }
    }

    /**
     * One class loader over all plug-in jars, parent: the system class loader. Classes in the
     * package of a plug-in's main class (or below it) are looked up in the jars first, so a
     * plug-in's own classes come from its jar, as on a real server, even when a test's class path
     * also holds them; every other class (APIs plug-ins share) is asked of the parent first.
     */
    private static final class PluginClassLoader extends URLClassLoader {
        private final List<String> ownPackages;

        static {
            registerAsParallelCapable();
        }

        PluginClassLoader(URL[] urls, List<String> ownPackages) {
            super(urls, ClassLoader.getSystemClassLoader());
            this.ownPackages = ownPackages;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (ownPackages.stream().noneMatch(name::startsWith)) return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
                Class<?> type = findLoadedClass(name);
                if (type == null) {
                    try {
                        type = findClass(name);
                    } catch (ClassNotFoundException notInJars) {
                        type = getParent().loadClass(name);
                    }
                }
                if (resolve) resolveClass(type);
                return type;
            }
        }
    }
}
