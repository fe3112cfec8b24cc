/*
 * Lets each verified player pick a skin and applies it on this server, using website data that is
 * checked against this server's key and environment. A command or menu click becomes selection
 * JSON that request() posts through Host. The reply is handled in a fixed order: applyPolicy
 * installs the server-wide settings, authorize refreshes the player's State, and resolve starts
 * lookup, whose result goes to apply. Slow provider calls run on a small thread pool and come back
 * to the main thread through main(). A fresh intent UUID per State makes callbacks from superseded
 * work stop before touching the player. runtimeSnapshot reports desired versus applied revisions,
 * and close() ends all further work.
 */
package com.evlelio.minecraftaccess;

import com.evlelio.minecraftaccess.lib.gson.JsonArray;
import com.evlelio.minecraftaccess.lib.gson.JsonElement;
import com.evlelio.minecraftaccess.lib.gson.JsonObject;
import com.evlelio.minecraftaccess.lib.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/**
 * Also registered as a Bukkit listener so it can intercept skin commands and lock the menu
 * inventory against item movement.
 */
final class SkinModule implements ServerModule, Listener {
    private static final String ENDPOINT = "/api/minecraft/appearance";
    /**
     * Bare command names that nativeCommand cancels and answers with a pointer to /skin instead of
     * letting another plugin handle them.
     */
    private static final Set<String> LEGACY_COMMANDS = Set.of("sr", "skinsrestorer");
    private final EvleLioAccessPlugin plugin;
    private final Host host;
    private final String server;
    private final String environment;
    private final SkinProvider provider;
    private final JavaSkinApplyEngine engine;
    private final ThreadPoolExecutor executor;
    /**
     * One State per player UUID. It is concurrent because the lookup cancel check in resolve reads
     * it from executor threads.
     */
    private final Map<UUID, State> states = new ConcurrentHashMap<>();
    /**
     * Holds the id of the single website request in flight per player. A reply is used only if
     * remove(uuid, requestId) still matches, so a newer request or a quit makes older replies
     * ignored.
     */
    private final Map<UUID, UUID> requests = new LinkedHashMap<>();
    /**
     * Holds at most one queued request per player, sent from request()'s finally block once the
     * in-flight reply has been confirmed.
     */
    private final Map<UUID, PendingRequest> pendingRequests = new LinkedHashMap<>();
    /**
     * Access-ordered (third argument true), so the iterator's first key is the least recently read
     * entry, which preview evicts once the map exceeds 128 entries.
     */
    private final Map<String, Cached> previews =
            new LinkedHashMap<>(32, 0.75F, true);
    /**
     * Maps a cache key to the millisecond time before which a failed preview is not retried. It is
     * insertion-ordered, so trimming drops the oldest failure.
     */
    private final Map<String, Long> previewFailures = new LinkedHashMap<>();
    /**
     * Keys of preview lookups currently running. add() returning false stops a second lookup for
     * the same source.
     */
    private final Set<String> previewPending = ConcurrentHashMap.newKeySet();
    /**
     * Replaced as a whole and never mutated, so readers copy it into a local once and test that
     * copy.
     */
    private volatile Policy policy;
    private volatile boolean closed;
    private final SkinTexture steve = DefaultSkinProfiles.STEVE;
    private long generation;

    SkinModule(EvleLioAccessPlugin plugin, Host host, String website, String server,
               String environment) {
        this.plugin = plugin; this.host = host;
        this.server = server; this.environment = environment;
        // An absent key yields an empty string, which is passed to the provider as is.
        String key = plugin.getConfig().getString("skins.mineskin-api-key", "");
        provider = new SkinProvider(key);
        engine = new JavaSkinApplyEngine(plugin);
        // Two fixed threads and a 48-slot queue. With AbortPolicy, a 51st pending lookup (2
        // running plus 48 queued) throws RejectedExecutionException, which lookup turns into a
        // Steve fallback. The threads are daemons so they cannot keep the JVM alive.
        executor = new ThreadPoolExecutor(
                2, 2, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(48),
                r -> {
                    Thread thread = new Thread(r, "9000INC-skin-lookup");
                    thread.setDaemon(true); return thread;
                },
                new ThreadPoolExecutor.AbortPolicy());
        // Events start arriving as soon as construction finishes, and close() unregisters them.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @Override public String id() { return "skins"; }

    /**
     * Installs the website's skin policy after validating every field. Any RuntimeException while
     * parsing does not keep the old settings live; it expires them through invalidatePolicy.
     * Version ordering: with v5/revision A installed, v4 is ignored, v5/B is ignored, v5/A is
     * reinstalled with a new expiry, and v6/B replaces it.
     */
    void applyPolicy(JsonObject value) {
        if (closed) return;
        try {
            verifyScope(value); long expires = expiration(value);
            String revision = text(value, "revision");
            if (!revision.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Invalid policy revision.");
            long version = number(value, "version"); Policy previous = policy;
            if (version < 1L) throw new IllegalArgumentException("Invalid policy version.");
            if (previous != null && (version < previous.version || version == previous.version
                    && !revision.equals(previous.revision))) return;
            JsonObject skin = object(value, "skins");
            List<Preset> presets = new ArrayList<>();
            JsonArray array = skin.getAsJsonArray("presets");
            // At most 18 presets, because menu lays them out from slot 9 of a 27-slot inventory: 9
            // + 18 = 27 fills slots 9 to 26 exactly.
            if (array == null || array.size() > 18) throw new IllegalArgumentException("Invalid preset list.");
            for (JsonElement element : array) {
                JsonObject row = element.getAsJsonObject();
                // Labels are stripped of colour and control characters and cut to 40 characters
                // before reaching menu items.
                String id = text(row, "id"), label = plain(text(row, "label"), 40);
                String type = text(row, "type");
                // The value is validated before the type check below. An unknown type is therefore
                // checked as a player name first, and either check that fails throws.
                String input = type.equals("url") ? publicUrl(text(row, "value"))
                        : playerName(text(row, "value"));
                if (!id.matches("[A-Za-z0-9_-]{1,64}") || (!type.equals("url") && !type.equals("player"))) {
                    throw new IllegalArgumentException("Invalid preset.");
                }
                presets.add(new Preset(id, label, new Source(type, input, label)));
            }
            // List.copyOf makes the stored preset list unmodifiable, so menus and selectedSource
            // can read it without copying.
            policy = new Policy(revision, version, expires, bool(skin, "enabled"),
                    bool(skin, "allow_urls"), List.copyOf(presets));
            // A new revision discards queued lookups and in-progress previews and gives every
            // State a fresh intent, so late results are dropped. Open menus are closed because
            // their slot actions point at the old presets. Each State also stops being current
            // until authorize brings its policy revision up to date.
            if (previous != null && !previous.revision.equals(revision)) {
                executor.getQueue().clear(); previewPending.clear();
                for (State state : states.values()) state.intent = UUID.randomUUID();
                for (Player player : Bukkit.getOnlinePlayers()) if (player.getOpenInventory().getTopInventory().getHolder() instanceof SkinMenu) player.closeInventory();
            }
        } catch (RuntimeException ignored) { invalidatePolicy(); }
    }

    /**
     * Leaves the preset data in place but sets its expiry to 0, so current() fails for every State
     * until a valid policy arrives. Each State is also expired, given a new intent and cleared of
     * workInFlight. That lets the next authorize see it as lapsed and idle, and start resolve
     * again.
     */
    private void invalidatePolicy() {
        Policy previous = policy;
        if (previous != null) {
            policy = new Policy(previous.revision, previous.version, 0L,
                    previous.enabled, previous.allowUrls, previous.presets);
        }
        executor.getQueue().clear(); previewPending.clear();
        for (State state : states.values()) {
            state.expiresAt = 0L; state.intent = UUID.randomUUID();
            state.workInFlight = false;
        }
    }

    /**
     * Accepts one player's identity record from the website. It is silently ignored unless the
     * session is still current, the account id matches Host, and the record names the installed
     * policy revision and version, this UUID, this account and the SHA-256 of this session.
     * applyPolicy must therefore run first. Parsing failures are swallowed and leave any existing
     * State unchanged.
     */
    void authorize(UUID uuid, String session, long accountId, JsonObject identity) {
        if (closed || !host.isCurrentSession(uuid, session)
                || accountId <= 0L || host.accountId(uuid) != accountId) return;
        try {
            verifyScope(identity);
            Policy currentPolicy = policy;
            if (currentPolicy == null
                    || !text(identity, "policy_revision").equals(currentPolicy.revision)
                    || number(identity, "policy_version") != currentPolicy.version
                    || !text(identity, "uuid").equalsIgnoreCase(uuid.toString())
                    || number(identity, "account_id") != accountId
                    || !text(identity, "session_hash").equals(BridgeClient.sha256(session))) return;
            long expires = expiration(identity);
            String minecraftName = playerName(text(identity, "minecraft_username"));
            // Stored as a deep copy, so later changes to the reply object cannot alter the saved
            // choice.
            JsonObject choice = object(identity, "skin").deepCopy();
            String revision = text(choice, "revision");
            if (!revision.matches("[a-f0-9]{64}")) return;
            long version = number(choice, "version");
            State existing = states.get(uuid);
            // Only the same session and account update a State in place. Anything else builds a
            // new State that replaces the old one in the map, so callbacks holding the old object
            // fail their states.get(uuid) == state checks.
            if (existing != null && existing.session.equals(session)
                    && existing.accountId == accountId) {
                // Same ordering rule as the policy: an older choice version, or the same version
                // with another revision, is ignored.
                if (version < existing.desiredVersion || version == existing.desiredVersion
                        && !revision.equals(existing.desiredRevision)) return;
                // A state whose expiry has passed was not current. Refreshing it must restart work
                // it left pending, unless a lookup is still running.
                boolean lapsed = existing.expiresAt <= System.currentTimeMillis();
                // The username counts as a change because "auto" mode looks up the account's
                // Minecraft name.
                boolean changed = !existing.desiredRevision.equals(revision)
                        || !existing.policyRevision.equals(currentPolicy.revision)
                        || !existing.minecraftName.equals(minecraftName);
                // The State never outlives the policy. For example, an identity valid until T+60s
                // under a policy valid until T+30s yields T+30s.
                existing.expiresAt = Math.min(expires, currentPolicy.expiresAt);
                existing.choice = choice; existing.minecraftName = minecraftName;
                existing.policyRevision = currentPolicy.revision;
                existing.policyVersion = currentPolicy.version;
                existing.desiredRevision = revision; existing.desiredVersion = version;
                // An unchanged choice that is live or already finished only gets its expiry
                // refreshed and is not re-applied.
                if (changed || lapsed && !existing.workInFlight && existing.status.equals("pending")) resolve(existing, false);
            } else {
                State state = new State(uuid, session, accountId, ++generation);
                state.expiresAt = Math.min(expires, currentPolicy.expiresAt);
                state.choice = choice;
                state.minecraftName = minecraftName;
                state.policyRevision = currentPolicy.revision;
                state.policyVersion = currentPolicy.version;
                state.desiredRevision = revision; state.desiredVersion = version;
                // The State is registered before resolve, since resolve's current() check requires
                // states to hold this exact object.
                states.put(uuid, state); resolve(state, false);
            }
        } catch (Exception ignored) { }
    }

    void onAuthenticated(Player player) {
        State state = states.get(player.getUniqueId());
        // A missing or stale state triggers a status-only request to fetch a fresh identity, once
        // the engine can apply it.
        if (engineReady() && (state == null || !current(state))) request(player, null, false, false);
    }

    /**
     * The new intent makes any running lookup or engine callback for this State stop. Only that
     * assignment is guarded by the if. Removing the requests entry is unconditional and makes a
     * late website reply fail its remove(uuid, requestId) check.
     */
    void onQuit(UUID uuid) {
        State state = states.remove(uuid);
        if (state != null) state.intent = UUID.randomUUID(); requests.remove(uuid);
        pendingRequests.remove(uuid);
    }

    /**
     * Checks run in this order: module open, engine ready, session authenticated, then arguments.
     */
    void command(Player player, String[] args) {
        if (closed) return;
        if (!engineReady()) {
            // An engine that is ready while the legacy skin plugin is still loaded gets a
            // deployment message. Every other not-ready case shows the engine's own message.
            tell(player, engine.available() && legacyPresent()
                    ? "The server is finishing the skin engine update. Try again after deployment completes."
                    : engine.message());
            return;
        }
        if (host.authenticatedSession(player.getUniqueId()) == null) {
            tell(player, "Verify this connection before changing skins.");
            return;
        }
        // With no arguments or "menu", a current State opens the menu at once. Otherwise a status
        // request with showMenu set opens it once the reply refreshes the State.
        if (args.length == 0 || args.length == 1 && args[0].equalsIgnoreCase("menu")) {
            State state = states.get(player.getUniqueId());
            if (state != null && current(state)) menu(player, state);
            else request(player, null, true, false);
            return;
        }
        if (args.length != 1) {
            tell(player, "Use /skin, /skin <Minecraft name or HTTPS skin link>, /skin reset, or /skin retry.");
            return;
        }
        // Retry sends a status request whose reply calls resolve with retry true, which makes the
        // provider refresh instead of reusing cached results.
        if (args[0].equalsIgnoreCase("retry")) { request(player, null, false, true); return; }
        JsonObject selection = new JsonObject();
        try {
            if (args[0].equalsIgnoreCase("reset") || args[0].equalsIgnoreCase("auto"))
                selection.addProperty("mode", "auto");
            else if (args[0].equalsIgnoreCase("default") || args[0].equalsIgnoreCase("steve"))
                selection.addProperty("mode", "default");
            else if (args[0].startsWith("https://")) {
                selection.addProperty("mode", "url");
                selection.addProperty("url", publicUrl(args[0]));
            } else { selection.addProperty("mode", "player");
                selection.addProperty("player_name", playerName(args[0])); }
            request(player, selection, false, false);
        } catch (IllegalArgumentException invalid) { tell(player, "Use a valid Minecraft username or a public HTTPS skin link."); }
    }

    /**
     * Posts either a status query (selection null) or a new skin choice, keeping only one website
     * call per player in flight. While one is running, a status call is queued only if nothing
     * else is (putIfAbsent), but a selection replaces any queued call. For example, clicking Steve
     * and then Alex quickly sends Steve, queues Alex, and sends Alex once Steve's reply is
     * confirmed.
     */
    private void request(Player player, JsonObject selection, boolean showMenu, boolean retry) {
        UUID uuid = player.getUniqueId(); String session = host.authenticatedSession(uuid);
        if (session == null || session.isEmpty() || host.accountId(uuid) <= 0L) { tell(player, "Verify this connection first."); return; }
        State state = states.get(uuid);
        if (requests.containsKey(uuid)) {
            PendingRequest next = new PendingRequest(session,
                    selection == null ? null : selection.deepCopy(), showMenu, retry);
            if (selection == null) pendingRequests.putIfAbsent(uuid, next);
            else {
                pendingRequests.put(uuid, next);
                // Marking the State pending with a new intent discards any lookup still running
                // for the previous choice.
                if (state != null && state.session.equals(session)) { state.intent = UUID.randomUUID(); state.workInFlight = false; state.status = "pending"; state.message = "Saving your latest skin choice…"; }
            }
            return;
        }
        // A selection needs a current State for expected_revision. Otherwise it is queued behind a
        // status request whose confirmed reply then sends it.
        if (selection != null && (state == null || !current(state))) {
            pendingRequests.put(uuid, new PendingRequest(session, selection.deepCopy(),
                    showMenu, retry));
            request(player, null, false, false);
            return;
        }
        JsonObject body = new JsonObject(); body.addProperty("server_key", server);
        body.addProperty("uuid", uuid.toString()); body.addProperty("session_id", session);
        body.addProperty("action", selection == null ? "status" : "skin");
        if (selection != null) {
            for (Map.Entry<String, JsonElement> field : selection.entrySet()) body.add(field.getKey(), field.getValue());
            // The State is non-null and current here because of the check above.
            body.addProperty("expected_revision", state.desiredRevision);
            // The new intent cancels any running resolve, so the old skin is not applied over the
            // choice being saved.
            state.intent = UUID.randomUUID(); state.workInFlight = false;
            state.status = "pending"; state.message = "Saving your skin choice…";
        }
        UUID requestId = UUID.randomUUID(); requests.put(uuid, requestId);
        // The reply is handled on the main thread through main(), which drops it if the module has
        // closed or the plugin is disabled.
        host.request(ENDPOINT, body).whenComplete((response, error) -> main(() -> {
            if (!requests.remove(uuid, requestId) || !host.isCurrentSession(uuid, session)) return;
            Player live = Bukkit.getPlayer(uuid); if (live == null || !live.isOnline()) return;
            boolean confirmed = false;
            try {
                if (error != null) {
                    // A choice refused as stale (409) or unavailable (422) lapses the state, so the next /skin refreshes it.
                    State stale = states.get(uuid); String reason = String.valueOf(error.getMessage());
                    if (stale != null && (reason.contains("HTTP 409:") || reason.contains("HTTP 422:"))) stale.expiresAt = 0L;
                    tell(live, requestError(error)); return;
                }
                JsonObject appearance = object(response, "appearance");
                // The policy goes in before the identity, because authorize rejects an identity
                // whose policy revision and version differ from the installed policy.
                applyPolicy(object(appearance, "policy"));
                authorize(uuid, session, host.accountId(uuid), object(appearance, "identity"));
                State current = states.get(uuid);
                // When authorize silently rejected the identity, the State is missing or not
                // current. Throwing here lands in the catch and leaves confirmed false.
                if (current == null || !current(current)) throw new IllegalStateException("Appearance reply expired.");
                confirmed = true;
                // A queued request takes precedence: resolving or opening the menu now would act
                // on a choice the queued call is about to replace. The finally block sends it.
                if (pendingRequests.containsKey(uuid)) return;
                // authorize may already have started resolve, which sets workInFlight, so a
                // non-retry call resolves only a pending State with nothing running.
                if (retry) resolve(current, true);
                else if (current.status.equals("pending")
                        && !current.workInFlight) resolve(current, false);
                if (showMenu) menu(live, current);
                else if (selection != null) tell(live, "Skin preference saved. " + current.message);
            } catch (RuntimeException invalidResponse) {
                tell(live, "The website could not confirm your current skin settings. Try /skin again.");
            } finally {
                // Send the queued request once confirmed; otherwise resume a still-pending skin with the known state.
                PendingRequest queued = pendingRequests.remove(uuid);
                if (confirmed && queued != null && queued.session.equals(session)
                        && host.isCurrentSession(uuid, session)) {
                    request(live, queued.selection, queued.showMenu, queued.retry);
                } else if (!confirmed) {
                    // When the reply was not confirmed, the queued request was removed above and
                    // is not sent.
                    State retained = states.get(uuid);
                    if (retained != null && current(retained) && retained.status.equals("pending")
                            && !retained.workInFlight) resolve(retained, false);
                }
            }
        }));
    }

    /**
     * Starts turning a State's choice into an applied skin. Nothing happens if the State is not
     * current or a request is queued, since that request will bring a newer identity. A retry
     * during running work only informs the player. The applied fields are reset so runtimeSnapshot
     * reports nothing applied until apply succeeds.
     */
    private void resolve(State state, boolean retry) {
        if (!current(state)) return;
        if (pendingRequests.containsKey(state.uuid)) return;
        if (retry && state.workInFlight) {
            tellLive(state, "Your skin change is still running. You can choose a different skin meanwhile.");
            return;
        }
        UUID intent = UUID.randomUUID(); state.intent = intent;
        state.status = "pending"; state.message = "Loading skin…";
        state.appliedRevision = ""; state.appliedVersion = -1L; state.appliedPolicyRevision = ""; state.appliedPolicyVersion = 0L;
        state.workInFlight = true;
        // If selectedSource throws (skins disabled, links disabled, preset removed, invalid stored
        // value), Steve is used and the reason is remembered for the message.
        boolean forcedFallback = false; Source selected;
        try { selected = selectedSource(state); }
        catch (IllegalArgumentException unavailable) { selected = new Source("default", "Steve", "Steve"); forcedFallback = true; }
        boolean fallback = forcedFallback;
        Source source = selected;
        lookup(source, retry,
                () -> !closed && states.get(state.uuid) == state && state.intent == intent
                        && state.expiresAt > System.currentTimeMillis(), result -> {
            // A new intent means a later resolve or request took over. The result is dropped
            // without clearing workInFlight, which the newer work owns.
            if (state.intent != intent) return;
            state.workInFlight = false;
            if (!current(state)) return;
            SkinTexture property = result.property; boolean usingFallback = fallback || result.fallback;
            // A null texture marks the State failed instead of calling apply.
            if (property == null) { state.status = "failed"; state.message = "Skin provider unavailable; Steve could not be applied. Try /skin retry shortly."; state.appliedRevision = ""; tellLive(state, state.message); return; }
            // The message depends on the path: a forced fallback reports skins disabled, a
            // provider fallback relays the lookup's message, and a normal result names the source
            // label.
            apply(state, intent, property, usingFallback, usingFallback
                    ? (fallback ? "Custom skins are disabled for this selection; using Steve." : result.message) : "Skin changed to " + source.label + ".");
        });
    }

    /**
     * Maps the stored choice mode to a Source. The stored name or URL is re-validated with
     * playerName and publicUrl. Any IllegalArgumentException thrown here makes resolve fall back
     * to Steve. "auto" uses type "account", which builtin never short-circuits, so an account
     * literally named Steve is still looked up.
     */
    private Source selectedSource(State state) {
        Policy currentPolicy = policy; if (currentPolicy == null || !currentPolicy.enabled) throw new IllegalArgumentException("Skins disabled.");
        JsonObject choice = state.choice; String mode = text(choice, "mode");
        return switch (mode) {
            case "auto" -> new Source("account", state.minecraftName, "your Minecraft account");
            case "default" -> new Source("default", "Steve", "Steve");
            case "player" -> new Source("player", playerName(text(choice, "player_name")), playerName(text(choice, "player_name")));
            case "url" -> {
                if (!currentPolicy.allowUrls) throw new IllegalArgumentException("Skin links disabled.");
                yield new Source("url", publicUrl(text(choice, "url")), "your selected skin");
            }
            case "preset" -> {
                String id = text(choice, "preset_id");
                Source source = currentPolicy.presets.stream()
                        .filter(preset -> preset.id.equals(id)).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("Preset removed.")).source;
                if (source.type.equals("url") && !currentPolicy.allowUrls) throw new IllegalArgumentException("Skin links disabled.");
                yield source;
            }
            default -> throw new IllegalArgumentException("Unknown skin selection.");
        };
    }

    /**
     * Used for menu previews: no forced refresh, cancelled only when the module closes.
     */
    private void lookup(Source source, Consumer<Resolved> callback) {
        lookup(source, false, () -> !closed, callback);
    }

    /**
     * Built-in sources answer synchronously on the calling thread. Others run the provider on the
     * executor, and the callback is always scheduled on the main thread. A provider exception
     * becomes a Steve fallback with a message. A CancellationException instead completes the
     * future exceptionally and reaches the timeout branch, where callers' own intent checks drop
     * it.
     */
    private void lookup(Source source, boolean refresh, BooleanSupplier current,
                        Consumer<Resolved> callback) {
        SkinTexture builtin = builtin(source);
        if (builtin != null) { callback.accept(new Resolved(builtin, false, "")); return; }
        try {
            CompletableFuture.supplyAsync(() -> {
                        if (!current.getAsBoolean()) throw new CancellationException();
                        try {
                            SkinTexture property = switch (source.type) {
                                case "player", "account" -> provider.player(source.input, refresh, current);
                                default -> provider.url(source.input, refresh, current);
                            };
                            return new Resolved(property, false, "");
                        } catch (CancellationException cancelled) {
                            throw cancelled;
                        } catch (Exception error) {
                            return new Resolved(steve, true, providerError(error));
                        }
                    }, executor)
                    .orTimeout(75L, TimeUnit.SECONDS)
                    .whenComplete((result, error) -> main(() -> {
                        if (error != null) {
                            callback.accept(new Resolved(steve, true,
                                    "Skin lookup timed out; using Steve. You can choose another skin or use /skin retry."));
                        } else {
                            callback.accept(result);
                        }
                    }));
        } catch (RejectedExecutionException full) {
            callback.accept(new Resolved(steve, true,
                    "Skin requests are busy; using Steve. You can retry or choose another skin."));
        }
    }

    /**
     * Only "default" and the player names Steve or Alex, compared case-insensitively, resolve
     * without a network lookup.
     */
    private SkinTexture builtin(Source source) {
        if (source.type.equals("default")) return steve; if (source.type.equals("player") && source.input.equalsIgnoreCase("Steve")) return steve;
        if (source.type.equals("player") && source.input.equalsIgnoreCase("Alex")) return DefaultSkinProfiles.ALEX; return null;
    }

    /**
     * Hands the texture to the engine and records the outcome. workInFlight is set again because
     * resolve's callback cleared it. The engine gets a predicate that turns false once the State,
     * intent or player object changes. A fallback sets status "fallback" with applied revision ""
     * and version -1, so the snapshot shows the desired choice as not applied even though Steve is
     * worn.
     */
    private void apply(State state, UUID intent, SkinTexture property, boolean fallback, String message) {
        if (!current(state) || state.intent != intent) return;
        Player player = Bukkit.getPlayer(state.uuid);
        if (player == null || !player.isOnline()) return;
        state.workInFlight = true;
        try {
            engine.apply(player, property,
                    () -> current(state) && state.intent == intent
                            && Bukkit.getPlayer(state.uuid) == player && player.isOnline(),
                    result -> main(() -> {
                        // The State must still be registered and hold this intent before
                        // workInFlight is touched. Otherwise newer work owns the flag.
                        if (states.get(state.uuid) != state || state.intent != intent) return;
                        state.workInFlight = false;
                        if (!current(state) || Bukkit.getPlayer(state.uuid) != player) return;
                        if (result.applied()) {
                            state.property = property; state.status = fallback ? "fallback" : "applied";
                            state.appliedRevision = fallback ? "" : state.desiredRevision;
                            state.appliedVersion = fallback ? -1L : state.desiredVersion;
                            state.appliedPolicyRevision = state.policyRevision;
                            state.appliedPolicyVersion = state.policyVersion;
                            state.message = message; tellLive(state, message);
                        } else {
                            state.status = "failed"; state.appliedRevision = "";
                            // The engine's message is cleaned and cut to 180 characters before
                            // being shown and stored.
                            state.message = plain(result.message(), 180); tellLive(state, state.message);
                        }
                    }));
        } catch (RuntimeException | LinkageError error) {
            state.workInFlight = false;
            state.status = "failed"; state.appliedRevision = "";
            state.message = "The server could not apply this skin. Choose another skin or use /skin retry.";
            tellLive(state, state.message);
        }
    }

    /**
     * Builds a 27-slot menu: slot 0 auto, 1 Steve, 2 Alex, 4 current skin, 7 and 8 chat hints,
     * presets from 9. The SkinMenu remembers session, account and policy revision, so click
     * rejects a menu opened under an older session or policy. current(state) guarantees policy is
     * non-null here. With skins disabled, no slot has an action, and only slots 7 and 8 respond
     * with hints.
     */
    private void menu(Player player, State state) {
        if (!current(state)) return;
        SkinMenu menu = new SkinMenu(state.uuid, state.session, state.accountId, state.policyRevision);
        Inventory inventory = Bukkit.createInventory(menu, 27, "9000 \u00b7 Skins"); menu.inventory = inventory;
        menu.actions.put(0, selection("auto", null)); menu.actions.put(1, selection("default", null));
        JsonObject alex = selection("player", null); alex.addProperty("player_name", "Alex"); menu.actions.put(2, alex);
        if (!policy.enabled) menu.actions.clear();
        inventory.setItem(0, icon(Material.COMPASS, "Use my Minecraft skin", "Find the skin of your linked Minecraft account."));
        inventory.setItem(1, previewIcon(new Source("default", "Steve", "Steve"), "Use Steve", "Choose the standard Steve skin."));
        inventory.setItem(2, previewIcon(new Source("player", "Alex", "Alex"), "Use Alex", "Choose the standard Alex skin."));
        inventory.setItem(4, state.property == null
                ? icon(Material.PLAYER_HEAD, "Current skin", state.message)
                : head(state.property, "Current skin", state.message));
        inventory.setItem(7, icon(Material.NAME_TAG, "Choose by player name", "Use /skin <Minecraft username> in chat."));
        inventory.setItem(8, icon(Material.PAPER, "Choose from a skin link", policy.allowUrls ? "Use /skin <HTTPS skin link> in chat." : "Skin links are disabled by an administrator."));
        int slot = 9; for (Preset preset : policy.presets) {
            boolean enabled = policy.enabled && (!preset.source.type.equals("url") || policy.allowUrls);
            if (enabled) menu.actions.put(slot, selection("preset", preset.id));
            inventory.setItem(slot, previewIcon(preset.source, preset.label,
                    enabled ? "Click to use this skin." : "Disabled by an administrator."));
            // Enabled presets start an async preview that may later replace the plain head with a
            // textured one.
            if (enabled) preview(preset.source, player, menu, slot, preset.label);
            slot++;
        }
        player.openInventory(inventory);
    }

    /**
     * Fetches a preset's texture in the background to decorate an open menu slot. It skips the
     * lookup if a fresh cache entry exists (previewIcon already used it), a failure cooldown is
     * active, or a lookup is running. Successes are cached for 15 × 60 × 1000 = 900000 ms and
     * failures block retries for 120000 ms, each map capped at 128 entries.
     */
    private void preview(Source source, Player player, SkinMenu menu, int slot, String label) {
        String cacheKey = source.type + ":" + source.input;
        Cached cached = previews.get(cacheKey);
        if (cached != null && cached.expiresAt > System.currentTimeMillis()) return;
        if (previewFailures.getOrDefault(cacheKey, 0L) > System.currentTimeMillis()) return;
        if (!previewPending.add(cacheKey)) return;
        lookup(source, result -> {
            previewPending.remove(cacheKey);
            if (result.property != null && !result.fallback) {
                previewFailures.remove(cacheKey);
                previews.put(cacheKey, new Cached(result.property,
                        System.currentTimeMillis() + 15L * 60L * 1000L));
                while (previews.size() > 128) {
                    previews.remove(previews.keySet().iterator().next());
                }
                State live = states.get(player.getUniqueId());
                // The slot is updated only if the same menu is still the player's open top
                // inventory and still matches a current State.
                if (live != null && current(live) && menu.matches(live)
                        && player.getOpenInventory().getTopInventory().getHolder() == menu) {
                    menu.inventory.setItem(slot, head(
                            result.property, label, "Click to use this skin."));
                }
            } else {
                previewFailures.put(cacheKey, System.currentTimeMillis() + 120_000L);
                while (previewFailures.size() > 128) {
                    previewFailures.remove(previewFailures.keySet().iterator().next());
                }
            }
        });
    }

    /**
     * A built-in texture is used first, replaced by an unexpired cached preview for the same
     * type:input key. With neither, a plain head is shown.
     */
    private ItemStack previewIcon(Source source, String label, String description) {
        SkinTexture property = builtin(source);
        Cached cached = previews.get(source.type + ":" + source.input);
        if (cached != null && cached.expiresAt > System.currentTimeMillis()) property = cached.property;
        return property == null ? icon(Material.PLAYER_HEAD, label, description)
                : head(property, label, description);
    }

    /**
     * Puts the texture on a throwaway profile with a random UUID and sets the slim or classic
     * model. Any failure, such as a bad URL, falls back to the plain head icon.
     */
    private ItemStack head(SkinTexture property, String label, String description) {
        try {
            ItemStack item = icon(Material.PLAYER_HEAD, label, description);
            SkullMeta meta = (SkullMeta) item.getItemMeta();
            PlayerProfile profile = Bukkit.createPlayerProfile(UUID.randomUUID(), "SkinPreview");
            PlayerTextures textures = profile.getTextures();
            textures.setSkin(property.textureUrl().toURL(), property.slim()
                    ? PlayerTextures.SkinModel.SLIM : PlayerTextures.SkinModel.CLASSIC);
            profile.setTextures(textures); meta.setOwnerProfile(profile); item.setItemMeta(meta); return item;
        } catch (Exception error) { return icon(Material.PLAYER_HEAD, label, description); }
    }

    /**
     * The label gets gold colour and 60 characters at most; the description becomes a single gray
     * lore line of at most 120 characters.
     */
    private static ItemStack icon(Material material, String label, String description) {
        ItemStack item = new ItemStack(material); ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + plain(label, 60));
        meta.setLore(List.of(ChatColor.GRAY + plain(description, 120))); item.setItemMeta(meta); return item;
    }

    private static JsonObject selection(String mode, String preset) {
        JsonObject value = new JsonObject(); value.addProperty("mode", mode);
        if (preset != null) value.addProperty("preset_id", preset); return value;
    }

    /**
     * Runs before normal command dispatch. substring(1) drops the slash and only the first word is
     * lowercased. A namespace is cut at the last colon, so "/Foo:Skin reset" gives bare "skin" and
     * args ["reset"]. Legacy names, and anything namespaced to the legacy plugin, are cancelled
     * with a redirect message.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void nativeCommand(PlayerCommandPreprocessEvent event) {
        String[] words = event.getMessage().substring(1).trim().split("\\s+");
        String full = words[0].toLowerCase(Locale.ROOT);
        String bare = full.contains(":") ? full.substring(full.lastIndexOf(':') + 1) : full;
        if (bare.equals("skin") || bare.equals("skins") || bare.equals("9kskin")) {
            event.setCancelled(true);
            String[] args = Arrays.copyOfRange(words, 1, words.length);
            command(event.getPlayer(), args);
        } else if (LEGACY_COMMANDS.contains(bare) || full.startsWith("skinsrestorer:")) {
            event.setCancelled(true);
            tell(event.getPlayer(), "Use /skin for your account's skins. Server skin settings are managed on the website.");
        }
    }

    /**
     * Cancels every click while a SkinMenu is the top inventory, including clicks in the player's
     * own inventory, so no item can move. Raw slots 0 to 26 are the menu's. The menu closes if the
     * State is missing, the engine is not ready, or the menu no longer matches the State.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void click(InventoryClickEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof SkinMenu menu)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        State state = states.get(player.getUniqueId());
        if (state == null || !engineReady() || !menu.matches(state)) { player.closeInventory(); return; }
        JsonObject selection = menu.actions.get(event.getRawSlot());
        if (selection != null) { player.closeInventory(); request(player, selection, false, false); }
        else if (event.getRawSlot() == 7 || event.getRawSlot() == 8) {
            player.closeInventory();
            tell(player, event.getRawSlot() == 7
                    ? "Type /skin <Minecraft username>."
                    : "Type /skin <public HTTPS skin image or supported skin-site link>.");
        }
    }

    /**
     * Drags are cancelled for the same reason, since they bypass the click handler.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void drag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof SkinMenu) {
            event.setCancelled(true);
        }
    }

    private boolean legacyPresent() { return Bukkit.getPluginManager().getPlugin("SkinsRestorer") != null; }

    /**
     * The engine is usable only while the legacy skin plugin is absent, so two plugins never set
     * skins at once.
     */
    private boolean engineReady() {
        return !closed && engine.available() && !legacyPresent();
    }

    /**
     * Checks that a State may still drive work: engine ready, same object in the map, same session
     * and account, State and policy unexpired, and policy revision and version both equal to the
     * installed policy. Any failure makes callers stop quietly.
     */
    private boolean current(State state) {
        Policy currentPolicy = policy;
        return engineReady() && states.get(state.uuid) == state
                && host.isCurrentSession(state.uuid, state.session)
                && host.accountId(state.uuid) == state.accountId
                && state.expiresAt > System.currentTimeMillis()
                && currentPolicy != null
                && currentPolicy.expiresAt > System.currentTimeMillis()
                && state.policyRevision.equals(currentPolicy.revision)
                && state.policyVersion == currentPolicy.version;
    }

    /**
     * Guards against data meant for another server key or environment. The exception is handled by
     * each caller's catch.
     */
    private void verifyScope(JsonObject value) {
        if (!text(value, "environment").equals(environment) || !text(value, "server_key").equals(server)) {
            throw new IllegalArgumentException("Wrong appearance scope.");
        }
    }

    /**
     * Times are in seconds. issued_at may be at most 5s ahead of now, expires_at must be in the
     * future, after issued_at, and at most 90s after it. For example, issued 1000, expires 1060,
     * now 1010 returns 1060000 ms, while expires 1100 is rejected as over 1090.
     */
    private static long expiration(JsonObject value) {
        long now = System.currentTimeMillis() / 1000L;
        long issued = number(value, "issued_at"), expires = number(value, "expires_at");
        if (issued > now + 5L || expires <= now || expires > issued + 90L || expires <= issued) {
            throw new IllegalArgumentException("Expired appearance policy.");
        }
        return expires * 1000L;
    }

    /**
     * Accepts 3 to 16 letters, digits or underscores and returns the input unchanged.
     */
    private static String playerName(String input) {
        if (!input.matches("[A-Za-z0-9_]{3,16}")) {
            throw new IllegalArgumentException("Invalid Minecraft username.");
        }
        return input;
    }

    /**
     * Rejects input over 2048 characters or containing whitespace, backslashes or control
     * characters. The URL must then be https with no user info, no explicit port (":443" is
     * rejected too) and no fragment. The host must be a dotted name ending in 2 to 63 letters, so
     * IP literals fail, and listed private-style suffixes are refused. Returns the ASCII form of
     * the URI.
     */
    private static String publicUrl(String input) {
        if (input.length() > 2048 || input.matches(".*[\\s\\\\\\p{Cntrl}].*")) {
            throw new IllegalArgumentException("Invalid skin URL.");
        }
        URI uri = URI.create(input); String hostname = uri.getHost();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || hostname == null
                || uri.getRawUserInfo() != null || uri.getPort() != -1
                || uri.getRawFragment() != null || hostname.length() > 253
                || !hostname.matches("(?i)[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?\\.[a-z]{2,63}")
                || hostname.endsWith(".")
                || hostname.matches("(?i).*(?:\\.localhost|\\.local|\\.internal|\\.test|\\.invalid|\\.example|\\.home|\\.lan)$")) {
            throw new IllegalArgumentException("Use a public HTTPS skin URL.");
        }
        return uri.toASCIIString();
    }

    /**
     * Only an IOException with a non-blank message is shown to the player, cleaned and cut to 150
     * characters. Every other failure gets a generic hint.
     */
    private static String providerError(Exception exception) {
        String message = exception.getMessage();
        if (exception instanceof IOException && message != null
                && !message.isBlank()) {
            return plain(message, 150) + " Using Steve.";
        }
        return "The selected skin could not be loaded; using Steve. Check the username or image link, or choose another skin.";
    }

    /**
     * Walks to the root cause, stopping at a self-referencing cause. For bridge 409 or 422
     * messages, the JSON starting at the first brace is parsed and its "error" text, cut to 180
     * characters, is returned if non-blank. Otherwise a fixed hint is picked by the first status
     * code found in the message text.
     */
    private static String requestError(Throwable error) {
        Throwable cause = error; while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
        String message = String.valueOf(cause.getMessage());
        if (message.startsWith("9000INC bridge HTTP 409:")
                || message.startsWith("9000INC bridge HTTP 422:")) {
            int start = message.indexOf('{');
            if (start >= 0) {
                try {
                    JsonObject response = JsonParser.parseString(message.substring(start)).getAsJsonObject();
                    String detail = plain(text(response, "error"), 180);
                    if (!detail.isBlank()) return detail;
                } catch (RuntimeException ignored) { }
            }
        }
        if (message.contains("409")) return "Your skin preference changed elsewhere. Open /skin again to refresh.";
        if (message.contains("422")) return "That skin choice is unavailable. Open /skin for current choices.";
        if (message.contains("403")) return "Your current account cannot change skins. Verify access or ask an administrator.";
        return "The website could not save your skin preference. Please try again.";
    }

    /**
     * Schedules the action for the main server thread. It is dropped if the module is closed or
     * the plugin is disabled now or when the task runs. A scheduling IllegalStateException drops
     * it silently.
     */
    private void main(Runnable action) {
        if (closed || !plugin.isEnabled()) return;
        try {
            Bukkit.getScheduler().runTask(plugin, () -> { if (!closed) action.run(); });
        } catch (IllegalStateException ignored) {
        }
    }

    private void tell(Player player, String message) {
        player.sendMessage(ChatColor.GOLD + "9000 \u00bb " + ChatColor.WHITE + message);
    }

    /**
     * Messages reach only an online player whose State is still current, so results of superseded
     * work are never announced.
     */
    private void tellLive(State state, String message) {
        Player player = Bukkit.getPlayer(state.uuid);
        if (player != null && player.isOnline() && current(state)) tell(player, message);
    }

    /**
     * Removes colour codes, then any remaining control characters and section signs, then
     * truncates to the limit.
     */
    private static String plain(String value, int limit) {
        String result = ChatColor.stripColor(value).replaceAll("[\\p{Cntrl}\u00a7]", "");
        return result.substring(0, Math.min(limit, result.length()));
    }

    /**
     * A null parent is treated as missing. All these helpers throw IllegalArgumentException, which
     * callers map to rejection.
     */
    private static JsonObject object(JsonObject value, String key) {
        if (value == null || !value.has(key) || !value.get(key).isJsonObject()) {
            throw new IllegalArgumentException("Missing " + key);
        }
        return value.getAsJsonObject(key);
    }

    /**
     * Any JSON primitive is accepted, so a number or boolean comes back as its string form.
     */
    private static String text(JsonObject value, String key) {
        if (!value.has(key) || !value.get(key).isJsonPrimitive()) {
            throw new IllegalArgumentException("Missing " + key);
        }
        return value.get(key).getAsString();
    }

    /**
     * Allows 1 to 15 plain digits, so values are non-negative, fit a long and exclude signs or
     * decimals. For example, "007" parses to 7.
     */
    private static long number(JsonObject value, String key) {
        String result = text(value, key);
        if (!result.matches("[0-9]{1,15}")) {
            throw new IllegalArgumentException("Invalid " + key);
        }
        return Long.parseLong(result);
    }

    /**
     * Requires a real JSON boolean; the string "true" is rejected.
     */
    private static boolean bool(JsonObject value, String key) {
        if (!value.has(key) || !value.get(key).isJsonPrimitive()
                || !value.getAsJsonPrimitive(key).isBoolean()) {
            throw new IllegalArgumentException("Invalid " + key);
        }
        return value.get(key).getAsBoolean();
    }

    /**
     * Builds the status report for the website. The policy revision and version are reported only
     * while the policy is unexpired. The message gives priority to the engine being unavailable,
     * then the legacy plugin, then readiness, then policy freshness. Player rows list at most 1000
     * current States, and a State whose session hash cannot be computed is skipped.
     */
    @Override public JsonObject runtimeSnapshot() {
        JsonObject runtime = new JsonObject(); Policy currentPolicy = policy;
        boolean available = engineReady();
        boolean freshPolicy = currentPolicy != null && currentPolicy.expiresAt > System.currentTimeMillis();
        runtime.addProperty("engine", "9000INC");
        runtime.addProperty("native_ready", !closed && engine.available());
        runtime.addProperty("legacy_present", legacyPresent());
        runtime.addProperty("available", available);
        runtime.addProperty("policy_revision", freshPolicy ? currentPolicy.revision : "");
        runtime.addProperty("policy_version", freshPolicy ? currentPolicy.version : 0L);
        runtime.addProperty("message", !engine.available() ? engine.message()
                : legacyPresent()
                ? "Own skin engine prepared; waiting for deployment to retire the previous plugin."
                : !available ? engine.message()
                : !freshPolicy ? "Waiting for current website appearance settings."
                : "9000INC account skin engine ready.");
        JsonArray players = new JsonArray();
        for (State state : states.values()) {
            if (players.size() >= 1000 || !current(state)) continue;
            JsonObject row = new JsonObject();
            try { row.addProperty("session_hash", BridgeClient.sha256(state.session)); }
            catch (Exception ignored) { continue; }
            row.addProperty("uuid", state.uuid.toString()); row.addProperty("account_id", state.accountId);
            row.addProperty("desired_revision", state.desiredRevision);
            row.addProperty("applied_revision", state.appliedRevision);
            row.addProperty("desired_version", state.desiredVersion);
            row.addProperty("applied_version", state.appliedVersion);
            row.addProperty("desired_policy_revision", state.policyRevision);
            row.addProperty("desired_policy_version", state.policyVersion);
            row.addProperty("applied_policy_revision", state.appliedPolicyRevision);
            row.addProperty("applied_policy_version", state.appliedPolicyVersion);
            row.addProperty("status", state.status); row.addProperty("message", state.message);
            players.add(row);
        }
        runtime.add("players", players);
        return runtime;
    }

    /**
     * Setting closed first makes main(), lookup predicates and entry points drop further work
     * before maps are cleared. shutdownNow interrupts running lookups and discards queued ones,
     * and open menus are closed so no stale holder remains.
     */
    @Override public void close() {
        closed = true; states.clear(); requests.clear(); pendingRequests.clear();
        previews.clear(); previewFailures.clear(); previewPending.clear();
        engine.close();
        executor.shutdownNow(); HandlerList.unregisterAll(this);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof SkinMenu) player.closeInventory();
        }
    }

    /**
     * Supplies session and account checks and the website call. request's future may complete on
     * any thread, since replies are always moved to the main thread.
     */
    interface Host {
        String authenticatedSession(UUID uuid);
        long accountId(UUID uuid);
        boolean isCurrentSession(UUID uuid, String session);
        CompletableFuture<JsonObject> request(String endpoint, JsonObject body);
    }

    /**
     * expiresAt is in milliseconds; invalidatePolicy sets it to 0 to disable the policy while
     * keeping its contents.
     */
    private record Policy(String revision, long version, long expiresAt, boolean enabled,
                          boolean allowUrls, List<Preset> presets) { }
    private record Preset(String id, String label, Source source) { }
    private record Source(String type, String input, String label) { }
    private record Resolved(SkinTexture property, boolean fallback, String message) { }
    private record Cached(SkinTexture property, long expiresAt) { }
    private record PendingRequest(String session, JsonObject selection,
                                  boolean showMenu, boolean retry) { }

    /**
     * Mutable per-player record. intent identifies the latest piece of work, and workInFlight is
     * true while a lookup or engine apply for that intent runs. desired* fields come from
     * authorize, while applied* fields are reset by resolve and set only by a successful
     * non-fallback apply.
     */
    private static final class State {
        final UUID uuid; final String session; final long accountId, generation;
        volatile long expiresAt; volatile UUID intent = UUID.randomUUID();
        volatile String policyRevision = "";
        volatile long policyVersion;
        JsonObject choice; String minecraftName, desiredRevision, appliedRevision = "", status = "pending", message = "Loading skin…";
        long desiredVersion, appliedVersion = -1L, appliedPolicyVersion;
        String appliedPolicyRevision = "";
        boolean workInFlight; SkinTexture property;

        State(UUID uuid, String session, long accountId, long generation) {
            this.uuid = uuid; this.session = session; this.accountId = accountId; this.generation = generation;
        }
    }

    /**
     * Marks inventories as this module's menus. actions maps a raw slot to the selection JSON sent
     * when that slot is clicked.
     */
    private static final class SkinMenu implements InventoryHolder {
        final UUID uuid; final String session, policyRevision; final long accountId;
        final Map<Integer, JsonObject> actions = new LinkedHashMap<>(); Inventory inventory;

        SkinMenu(UUID uuid, String session, long accountId, String policyRevision) {
            this.uuid = uuid; this.session = session; this.accountId = accountId;
            this.policyRevision = policyRevision;
        }

        /**
         * The UUID, session, account and policy revision must all equal the State's, so a menu
         * from a replaced session or an older policy is refused.
         */
        boolean matches(State state) {
            return state.uuid.equals(uuid) && state.session.equals(session)
                    && state.accountId == accountId
                    && state.policyRevision.equals(policyRevision);
        }

        @Override public Inventory getInventory() { return inventory; }
    }
}
