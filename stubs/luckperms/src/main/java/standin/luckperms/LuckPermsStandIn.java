// Stand-in for the LuckPerms plug-in (not LuckPerms itself): it serves the real net.luckperms.api
// with only what 9000MCAuth calls, namely users' transient permission nodes, which it grants on
// the server through Bukkit permission attachments as LuckPerms does.
package standin.luckperms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.types.PermissionNode;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class LuckPermsStandIn extends JavaPlugin implements Listener {
    /** An answer meaning "not handled here". */
    private static final Object UNHANDLED = new Object();

    private interface Answer { Object answer(Object self, String name, Object[] args); }

    /** Each user's transient nodes, key to value; users of offline players keep theirs. */
    private final Map<UUID, Map<String, Boolean>> nodes = new ConcurrentHashMap<>();
    private final Map<UUID, User> users = new ConcurrentHashMap<>();
    private final Map<UUID, PermissionAttachment> attachments = new ConcurrentHashMap<>();
    private LuckPerms api;

    @Override
    public void onEnable() {
        NodeBuilderRegistry registry = proxy(NodeBuilderRegistry.class, (self, name, args) -> switch (name) {
            case "forKey" -> builder((String) args[0]);
            case "forPermission" -> builder(null);
            default -> UNHANDLED;
        });
        UserManager userManager = proxy(UserManager.class, (self, name, args) ->
                name.equals("getUser") && args[0] instanceof UUID uuid ? user(uuid) : UNHANDLED);
        api = proxy(LuckPerms.class, (self, name, args) -> switch (name) {
            case "getUserManager" -> userManager;
            case "getNodeBuilderRegistry" -> registry;
            default -> UNHANDLED;
        });
        provider("register", api);
        Bukkit.getServicesManager().register(LuckPerms.class, api, this, ServicePriority.Normal);
        Bukkit.getPluginManager().registerEvents(this, this);
        getLogger().info("LuckPerms stand-in enabled.");
    }

    @Override
    public void onDisable() {
        Bukkit.getServicesManager().unregisterAll(this);
        provider("unregister");
        for (PermissionAttachment attachment : attachments.values()) attachment.remove();
        attachments.clear();
        users.clear();
        nodes.clear();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        Map<String, Boolean> held = nodes.get(player.getUniqueId());
        // Transient nodes a player held before quitting are granted again on join here. In
        // LuckPerms, transient data lasts only while the user is loaded, so it is gone after a
        // quit.
        if (held != null) held.forEach((key, value) -> grant(player.getUniqueId(), key, value));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        PermissionAttachment attachment = attachments.remove(event.getPlayer().getUniqueId());
        if (attachment != null) attachment.remove();
    }

    /** The user of an online player, or of anyone who already has one; null otherwise. */
    private User user(UUID uuid) {
        if (!users.containsKey(uuid) && Bukkit.getPlayer(uuid) == null) return null;
        return users.computeIfAbsent(uuid, id -> {
            Map<String, Boolean> held = nodes.computeIfAbsent(id, key -> new ConcurrentHashMap<>());
            NodeMap transientData = proxy(NodeMap.class, (self, name, args) -> {
                if (args.length != 1 || !(args[0] instanceof Node node)) return UNHANDLED;
                if (name.equals("add")) {
                    if (Boolean.valueOf(node.getValue()).equals(held.put(node.getKey(), node.getValue()))) return DataMutateResult.FAIL_ALREADY_HAS;
                    grant(id, node.getKey(), node.getValue());
                    return DataMutateResult.SUCCESS;
                }
                if (name.equals("remove")) {
                    if (!held.remove(node.getKey(), node.getValue())) return DataMutateResult.FAIL_LACKS;
                    PermissionAttachment attachment = attachments.get(id);
                    if (attachment != null) attachment.unsetPermission(node.getKey());
                    return DataMutateResult.SUCCESS;
                }
                return UNHANDLED;
            });
            return proxy(User.class, (self, name, args) -> switch (name) {
                case "getUniqueId" -> id;
                case "transientData" -> transientData;
                default -> UNHANDLED;
            });
        });
    }

    /** Sets the node on the online player's attachment, opening one the first time. */
    private void grant(UUID uuid, String key, boolean value) {
        Player player = Bukkit.getPlayer(uuid);
        if (player == null) return;
        attachments.computeIfAbsent(uuid, id -> player.addAttachment(this)).setPermission(key, value);
    }

    /** A builder of plain permission nodes, with the key given or still to be set. */
    private static PermissionNode.Builder builder(String initialKey) {
        String[] key = {initialKey};
        boolean[] value = {true};
        return proxy(PermissionNode.Builder.class, (self, name, args) -> switch (name) {
            case "permission" -> { key[0] = Objects.requireNonNull((String) args[0], "permission"); yield self; }
            case "value" -> { value[0] = (Boolean) args[0]; yield self; }
            case "build" -> node(Objects.requireNonNull(key[0], "permission"), value[0]);
            default -> UNHANDLED;
        });
    }

    /** A built permission node, equal to any node with the same key and value. */
    private static PermissionNode node(String key, boolean value) {
        return proxy(PermissionNode.class, (self, name, args) -> switch (name) {
            case "getKey", "getPermission" -> key;
            case "getValue" -> value;
            // Equality here compares only key and value. These nodes carry no contexts or expiry,
            // which LuckPerms nodes also hold and compare.
            case "equals" -> args.length == 1 ? args[0] instanceof Node other && key.equals(other.getKey()) && value == other.getValue() : UNHANDLED;
            case "hashCode" -> Objects.hash(key, value);
            case "toString" -> "PermissionNode(" + key + "=" + value + ")";
            default -> UNHANDLED;
        });
    }

    /** Calls LuckPermsProvider's package-private register/unregister, as LuckPerms does. */
    private void provider(String method, Object... args) {
        try {
            Method target = args.length == 0 ? LuckPermsProvider.class.getDeclaredMethod(method)
                    : LuckPermsProvider.class.getDeclaredMethod(method, LuckPerms.class);
            target.setAccessible(true);
            target.invoke(null, args);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("LuckPermsProvider." + method, error);
        }
    }

    /**
     * An object of the API type answering what the answer handles, plus identity equals/hashCode,
     * toString and the interface's default methods; anything else is unsupported.
     */
    private static <T> T proxy(Class<T> type, Answer answer) {
        InvocationHandler handler = (self, method, args) -> {
            Object result = answer.answer(self, method.getName(), args == null ? new Object[0] : args);
            if (result != UNHANDLED) return result;
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> self == args[0];
                    case "hashCode" -> System.identityHashCode(self);
                    default -> type.getSimpleName() + " (LuckPerms stand-in)";
                };
            }
            if (method.isDefault()) return InvocationHandler.invokeDefault(self, method, args);
            throw new UnsupportedOperationException("LuckPerms stand-in: " + type.getSimpleName() + "." + method.getName());
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
