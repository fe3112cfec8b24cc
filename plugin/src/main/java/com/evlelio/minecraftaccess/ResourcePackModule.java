/*
 * Runs optional, per-player resource-pack offers driven by two kinds of website JSON, each tied to
 * this server's environment and server key. applyPolicy stores the website-wide pack variants,
 * grouped by collection. authorize records which collections one connected player may use and
 * builds one Delivery per collection. A one-second tick reconciles every Delivery against the
 * policy, the live session and the client's detected version, but nothing is sent until the player
 * approves a pack in the /packs menu: choose queues the approval, deliverConsented offers one
 * approved pack per player at a time, and client status events move the Delivery through its
 * states. All maps are changed on the main thread; off-thread callers re-post through onMain, and
 * updateSnapshot publishes a JSON summary that runtimeSnapshot copies.
 */
package com.evlelio.minecraftaccess;

import com.evlelio.minecraftaccess.lib.gson.JsonArray;
import com.evlelio.minecraftaccess.lib.gson.JsonElement;
import com.evlelio.minecraftaccess.lib.gson.JsonObject;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Implements Listener so the constructor can register onStatus and onQuit with the plugin manager;
 * close unregisters both.
 */
final class ResourcePackModule implements ServerModule, Listener {
    /**
     * Caps both the distinct collections in one policy and the eligible collections in one
     * authorization; one more than this rejects the whole document.
     */
    private static final int MAX_COLLECTIONS = 32;
    /**
     * 180 seconds in nanoseconds; offer puts deadlineNanos this far past System.nanoTime, and tick
     * or status mark the delivery no_response once that moment passes without a loaded
     * confirmation.
     */
    private static final long RESPONSE_NANOS = 180_000_000_000L;
    /**
     * 32 MiB; one pack declaring more bytes than this makes applyPolicy reject the entire policy.
     */
    private static final long MAX_PACK_BYTES = 32L * 1024L * 1024L;

    /**
     * Live authentication answers; authorize, tick, fresh and currentPlayer compare stored
     * identities against these on every check, so a changed session or account stops deliveries
     * without waiting for a new authorization.
     */
    interface Host {
        String authenticatedSession(UUID uuid);
        long accountId(UUID uuid);
        boolean isCurrentSession(UUID uuid, String session);
    }

    /**
     * One downloadable variant of a collection; variants of one collection differ only by the
     * versions and protocols they serve, and applyPolicy enforces that no version, protocol or
     * content hash repeats within a collection.
     */
    private record Pack(
            UUID id, String collection, String name, int priority, String url, String sha1,
            String sha256, long bytes, int packFormat, List<String> minecraftVersions, List<Integer> protocolVersions) {
    }
    /**
     * Website-wide settings; version and revision order successive policies, and issuedAt and
     * expiresAt form a lease that lease() limits to 90 seconds.
     */
    private record Policy(
            boolean enabled, String prompt, List<Pack> packs, String revision, long version,
            long issuedAt, long expiresAt) {
    }
    /**
     * One player's authorization; fresh only accepts it while policyVersion and policyRevision
     * equal the current policy's, so each new policy needs a matching new authorization per
     * player.
     */
    private record Identity(
            String session, String sessionHash, long account, String policyRevision, long policyVersion,
            long issuedAt, long expiresAt, Set<String> eligibleCollections) {
    }
    /**
     * protocol is set only when a ViaVersion API answered; otherwise nativeVersion holds the
     * server's own version; a non-empty problem means no variant may be offered and the text is
     * shown to the player.
     */
    private record Client(Integer protocol, String nativeVersion, String problem) {}
    /**
     * known is false when the proxy setup could not be read; client() then reports every player as
     * unsupported.
     */
    private record Proxy(boolean known, boolean enabled) {}
    private final EvleLioAccessPlugin plugin;
    private final Host host;
    private final String serverKey;
    private final String environment;
    private final URI website;
    private final String downloadPath;
    private final Proxy proxy;
    /**
     * Random per module instance and mixed into every offer name, so two module instances never
     * produce the same offer id for the same pack.
     */
    private final UUID instance = UUID.randomUUID();
    /**
     * Player UUID to collection to Delivery; authorize replaces the inner map as a whole and
     * revoke removes it, while tick copies the key set because revoke may run during iteration.
     */
    private final Map<UUID, Map<String, Delivery>> deliveries = new LinkedHashMap<>();
    private final Map<UUID, Identity> identities = new LinkedHashMap<>();
    /**
     * The exact Player object each identity was issued for, compared by reference, so a rejoin
     * under the same UUID counts as a different connection.
     */
    private final Map<UUID, Player> identityPlayers = new LinkedHashMap<>();
    /**
     * Keyed by Player identity rather than UUID, so a player's declines last for one connection
     * only; quit drops the entry.
     */
    private final Map<Player, Set<String>> declinedConnections =
            new IdentityHashMap<>();
    /**
     * Players already announced to or who opened /packs on this connection; tick announces and
     * auto-opens the menu at most once per connection.
     */
    private final Set<Player> announcedConnections =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * One-second reconciliation timer started in the constructor; deliveryTask exists only while
     * at least one approval is queued.
     */
    private final BukkitTask task;
    private BukkitTask deliveryTask;
    private final ResourcePackMenu menu;
    private Policy policy;
    /**
     * Newest accepted policy version and revision; both applyPolicy and authorize ignore older
     * versions and same-version documents with another revision, and a later parse failure clears
     * policy but keeps these, so a retry must carry an equal or higher version.
     */
    private long highestVersion;
    /**
     * Incremented for every offer so offer ids stay unique even when the same pack is offered
     * twice to the same session.
     */
    private long offerSerial;
    /**
     * Global counter stamped on each approval; deliverConsented sends a player's queued packs in
     * the order they were approved.
     */
    private long approvalSerial;
    private String highestRevision = "";
    /**
     * Volatile because onMain reads it when posting from other threads; once true every entry
     * point returns early.
     */
    private volatile boolean closed;
    /**
     * Set to false after a pack API call throws; while false, tick leaves the failure message in
     * place instead of the normal enabled message.
     */
    private boolean available = true;
    private String message = "Waiting for website resource-pack settings.";
    /**
     * Replaced as a whole by updateSnapshot and never edited afterwards; runtimeSnapshot hands out
     * deep copies.
     */
    private volatile JsonObject snapshot = new JsonObject();

    /**
     * State of one collection for one player connection; offerId with a non-zero deadlineNanos
     * means an offer is outstanding, and a non-empty approvedKey means the player approved it and
     * it waits in the delivery queue.
     */
    private static final class Delivery {
        final Player player;
        final String collection;
        /**
         * Random per Delivery and part of every choice key, so a key from another connection's or
         * collection's menu never matches this one.
         */
        final UUID choiceNonce = UUID.randomUUID();
        /**
         * Two seconds after creation; tick does not announce packs or auto-open the menu before
         * this, giving authorization and client detection time to settle.
         */
        final long firstMenuNanos = System.nanoTime() + 2_000_000_000L;
        Identity identity;
        Pack pack;
        Client client;
        UUID offerId;
        /**
         * Monotonic deadline of the outstanding offer; zero means none, and both tick and
         * deliverConsented wait while any delivery of the player has one.
         */
        long deadlineNanos;
        long nextClientCheckNanos;
        long lastManualNanos;
        /**
         * Copy of the global approvalSerial at approval time; zero when nothing is queued.
         */
        long approvalSerial;
        /**
         * sha256 of the variant tick last matched; when the matching variant changes, tick cancels
         * the approval and clears a decline, so consent never carries over to different contents.
         */
        String choiceHash = "";
        /**
         * approvedHash and approvedKey are rechecked in deliverConsented and offer against the
         * currently matching variant, so a change after approval cancels the delivery instead of
         * sending it.
         */
        String approvedHash = "";
        String approvedKey = "";
        String status = "waiting";
        String message = "Waiting for current website settings.";

        Delivery(Player player, Identity identity, String collection) {
            this.player = player;
            this.identity = identity;
            this.collection = collection;
        }
    }

    /**
     * Rejects any website other than plain HTTPS with a host and no user info, query or fragment,
     * because validateUrl later requires every pack URL to match this host, port and derived path.
     */
    ResourcePackModule(EvleLioAccessPlugin plugin, Host host, String website, String serverKey, String environment) {
        this.plugin = plugin;
        this.host = host;
        this.serverKey = serverKey;
        this.environment = environment;
        this.website = URI.create(website);
        if (!"https".equalsIgnoreCase(this.website.getScheme())
                || this.website.getHost() == null
                || this.website.getUserInfo() != null
                || this.website.getQuery() != null
                || this.website.getFragment() != null) {
            throw new IllegalArgumentException("Resource packs require the configured HTTPS website.");
        }
        String basePath = this.website.getRawPath() == null ? "" : this.website.getRawPath();
        // Trailing slashes are stripped before appending, so a website path of "/base/" gives
        // "/base/api/minecraft/resource-pack/download" and an empty path gives
        // "/api/minecraft/resource-pack/download".
        this.downloadPath = basePath.replaceAll("/+$", "") + "/api/minecraft/resource-pack/download";
        this.proxy = proxyConfigured();
        // The menu only reads entries through menuEntries and reports clicks through choose, so
        // all checks stay in this class.
        this.menu = new ResourcePackMenu(plugin, new ResourcePackMenu.Host() {
            @Override
            public List<ResourcePackMenu.Entry> entries(Player player) {
                return menuEntries(player);
            }
            @Override
            public void select(Player player, String collection, String key, ResourcePackMenu.Action action) {
                choose(player, collection, key, action);
            }
        });
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // First tick one second after construction, then every 20 server ticks.
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
        updateSnapshot();
    }

    @Override
    public String id() {
        return "resource_pack";
    }

    /**
     * Accepts a policy only after every field validates; any RuntimeException clears policy, which
     * makes fresh false for every delivery until a valid policy arrives. Stale documents return
     * early and leave the current policy untouched: with highest version 5 and revision A stored,
     * version 4 or version 5 with revision B is ignored, version 5 with revision A is reparsed,
     * and version 6 replaces it.
     */
    void applyPolicy(JsonObject source) {
        if (!Bukkit.isPrimaryThread()) {
            // Deep copy before re-posting so later changes by the caller cannot alter what the
            // main thread parses.
            JsonObject copy = source == null ? null : source.deepCopy();
            onMain(() -> applyPolicy(copy));
            return;
        }
        if (closed) {
            return;
        }
        try {
            if (!binding(source)) {
                throw new IllegalArgumentException("pack policy scope");
            }
            long version = positive(source, "version");
            String revision = hash(source, "revision", 64);
            if (version < highestVersion
                    || (version == highestVersion && !revision.equals(highestRevision))) {
                return;
            }
            long issuedAt = integer(source, "issued_at");
            long expiresAt = integer(source, "expires_at");
            lease(issuedAt, expiresAt);
            // Within one version, a document issued earlier than the stored one is ignored, so
            // delayed duplicates cannot roll back a lease.
            if (policy != null && version == policy.version() && issuedAt < policy.issuedAt()) {
                return;
            }
            // A policy asking to force packs is treated as invalid, which clears the current
            // policy as well.
            if (bool(source, "force")) {
                throw new IllegalArgumentException("resource packs must remain optional");
            }
            boolean enabled = bool(source, "enabled");
            JsonArray values = source.getAsJsonArray("packs");
            // Up to 256 variants; an enabled policy must list at least one, a disabled one may
            // list none.
            if (values == null || values.size() > 256 || (enabled && values.isEmpty())) {
                throw new IllegalArgumentException("pack variants");
            }
            List<Pack> parsed = new ArrayList<>();
            Set<String> protocols = new HashSet<>();
            Set<String> versions = new HashSet<>();
            Set<String> collections = new HashSet<>();
            Set<String> contents = new HashSet<>();
            Set<UUID> ids = new HashSet<>();
            Map<String, String> collectionNames = new LinkedHashMap<>();
            Map<String, Integer> collectionPriorities = new LinkedHashMap<>();
            for (JsonElement value : values) {
                JsonObject pack = value.getAsJsonObject();
                String collection = collection(string(pack, "collection"));
                collections.add(collection);
                // Checked after adding, so the 33rd distinct collection fails while further
                // variants of known collections do not count.
                if (collections.size() > MAX_COLLECTIONS) {
                    throw new IllegalArgumentException("collection limit");
                }
                String collectionName = literal(string(pack, "name"), 64);
                if (collectionName.isBlank()) {
                    throw new IllegalArgumentException("collection name");
                }
                long rawPriority = integer(pack, "priority");
                // integer() only accepts digits, so priority lies between 0 and 10,000 and the int
                // cast cannot lose information.
                if (rawPriority > 10_000L) {
                    throw new IllegalArgumentException("collection priority");
                }
                int priority = (int) rawPriority;
                // The first variant of a collection fixes its name and priority, and every later
                // variant must repeat them exactly; the Integer from the map is unboxed for the
                // comparison.
                if ((collectionNames.putIfAbsent(collection, collectionName) != null
                                && !collectionName.equals(collectionNames.get(collection)))
                        || (collectionPriorities.putIfAbsent(collection, priority) != null
                                && collectionPriorities.get(collection) != priority)) {
                    throw new IllegalArgumentException("inconsistent collection metadata");
                }
                String identity = string(pack, "id");
                UUID id = UUID.fromString(identity);
                // Round-tripping through UUID.toString only accepts the lowercase hyphenated form,
                // so an uppercase id fails even though fromString parses it; ids must also be
                // unique across the whole policy.
                if (!id.toString().equals(identity) || !ids.add(id)) {
                    throw new IllegalArgumentException("pack identity");
                }
                String sha1 = hash(pack, "sha1", 40);
                String sha256 = hash(pack, "sha256", 64);
                // Keys are prefixed by collection, so the same content may appear in different
                // collections but not twice in one.
                if (!contents.add(collection + ":" + sha256)) {
                    throw new IllegalArgumentException("ambiguous collection content");
                }
                long bytes = positive(pack, "bytes");
                long packFormat = positive(pack, "pack_format");
                if (bytes > MAX_PACK_BYTES || packFormat > 1_000L) {
                    throw new IllegalArgumentException("pack bounds");
                }
                String url = string(pack, "url");
                validateUrl(url, sha256);
                JsonArray versionNames = pack.getAsJsonArray("minecraft_versions");
                JsonArray protocolIds = pack.getAsJsonArray("protocol_versions");
                if (versionNames == null || versionNames.isEmpty() || versionNames.size() > 64
                        || protocolIds == null || protocolIds.isEmpty() || protocolIds.size() > 64) {
                    throw new IllegalArgumentException("pack compatibility");
                }
                List<String> nativeVersions = new ArrayList<>();
                List<Integer> clientProtocols = new ArrayList<>();
                for (JsonElement candidate : versionNames) {
                    if (!candidate.isJsonPrimitive() || !candidate.getAsJsonPrimitive().isString()) {
                        throw new IllegalArgumentException("pack version");
                    }
                    String nativeVersion = candidate.getAsString();
                    // Accepts two or three dot-separated groups of up to three digits, such as
                    // "1.20" or "1.20.4"; as with protocols, a version may belong to only one
                    // variant per collection, so select finds at most one match.
                    if (!nativeVersion.matches("[0-9]{1,3}\\.[0-9]{1,3}(?:\\.[0-9]{1,3})?")
                            || !versions.add(collection + ":" + nativeVersion)) {
                        throw new IllegalArgumentException("ambiguous collection version");
                    }
                    nativeVersions.add(nativeVersion);
                }
                for (JsonElement candidate : protocolIds) {
                    long rawProtocol = strictInteger(candidate);
                    if (rawProtocol < 1L || rawProtocol > 100_000L
                            || !protocols.add(collection + ":" + rawProtocol)) {
                        throw new IllegalArgumentException("ambiguous collection protocol");
                    }
                    clientProtocols.add((int) rawProtocol);
                }
                parsed.add(new Pack(
                        id, collection, collectionName, priority, url, sha1, sha256,
                        bytes, (int) packFormat, List.copyOf(nativeVersions), List.copyOf(clientProtocols)));
            }
            // Lowest priority first, then collection id; select walks packs in this order and
            // ordered() sorts deliveries the same way.
            parsed.sort(Comparator.comparingInt(Pack::priority).thenComparing(Pack::collection));
            policy = new Policy(
                    enabled, literal(string(source, "prompt"), 200),
                    List.copyOf(parsed), revision, version, issuedAt, expiresAt);
            highestVersion = version;
            highestRevision = revision;
            // Disabling withdraws every outstanding offer and forgets approvals and matched
            // hashes, so re-enabling requires fresh consent for each pack.
            if (!enabled) {
                for (Delivery delivery : allDeliveries()) {
                    removeOwned(delivery);
                    cancelApproval(delivery);
                    delivery.pack = null;
                    delivery.choiceHash = "";
                    state(delivery, "disabled", "Optional server resource packs are disabled.");
                }
            }
            // Reconciles deliveries against the new policy at once instead of waiting up to a
            // second.
            tick();
        } catch (RuntimeException ignored) {
            policy = null;
            message = "Waiting for valid, fresh website resource-pack settings.";
            updateSnapshot();
        }
    }

    /**
     * A mismatch with the live session, account or current-session check returns silently and
     * leaves earlier state alone; once that passes, any invalid field revokes the player's whole
     * delivery state.
     */
    void authorize(UUID player, String session, long account, JsonObject source) {
        if (!Bukkit.isPrimaryThread()) {
            JsonObject copy = source == null ? null : source.deepCopy();
            onMain(() -> authorize(player, session, account, copy));
            return;
        }
        if (closed || session == null || account <= 0L
                || !session.equals(host.authenticatedSession(player))
                || account != host.accountId(player)
                || !host.isCurrentSession(player, session)) {
            return;
        }
        try {
            if (!binding(source) || integer(source, "account_id") != account
                    || !player.toString().equals(string(source, "uuid"))) {
                throw new IllegalArgumentException("pack identity");
            }
            // The document carries only a hash of the session, so the live session is hashed the
            // same way and compared.
            String sessionHash = BridgeClient.sha256(session);
            if (!sessionHash.equals(hash(source, "session_hash", 64))) {
                throw new IllegalArgumentException("pack session");
            }
            long version = positive(source, "policy_version");
            String revision = hash(source, "policy_revision", 64);
            // Same ordering rule as applyPolicy, against the newest policy seen, so an
            // authorization for an older policy is dropped without revoking.
            if (version < highestVersion
                    || (version == highestVersion && !revision.equals(highestRevision))) {
                return;
            }
            long issuedAt = integer(source, "issued_at");
            long expiresAt = integer(source, "expires_at");
            lease(issuedAt, expiresAt);
            JsonArray values = source.getAsJsonArray("eligible_collections");
            if (values == null || values.size() > MAX_COLLECTIONS) {
                throw new IllegalArgumentException("pack eligibility");
            }
            Set<String> eligible = new LinkedHashSet<>();
            for (JsonElement value : values) {
                if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()
                        || !eligible.add(collection(value.getAsString()))) {
                    throw new IllegalArgumentException("ambiguous pack eligibility");
                }
            }
            // A player who left between the request and this call loses all state instead of
            // getting deliveries bound to no connection.
            Player current = Bukkit.getPlayer(player);
            if (current == null || !current.isOnline()) {
                revoke(player);
                return;
            }
            Identity currentIdentity = identities.get(player);
            // For the same connection, session and account, an authorization older than the stored
            // one (lower policy version, or equal version issued earlier) is ignored as out of
            // order.
            if (currentIdentity != null && identityPlayers.get(player) == current
                    && currentIdentity.session().equals(session)
                    && currentIdentity.account() == account
                    && (version < currentIdentity.policyVersion()
                            || (version == currentIdentity.policyVersion()
                                    && issuedAt < currentIdentity.issuedAt()))) {
                return;
            }
            Map<String, Delivery> group = deliveries.get(player);
            if (group != null && !group.isEmpty()) {
                // Every delivery in a group shares one connection and identity, so the first one
                // stands for the whole group.
                Delivery previous = group.values().iterator().next();
                if (previous.player == current
                        && previous.identity.session().equals(session)
                        && previous.identity.account() == account
                        && (version < previous.identity.policyVersion()
                                || (version == previous.identity.policyVersion()
                                        && issuedAt < previous.identity.issuedAt()))) {
                    return;
                }
                // A different connection, session or account invalidates the whole group: its
                // offers are withdrawn and a new group replaces it, dropping approvals and
                // statuses.
                if (previous.player != current
                        || !previous.identity.session().equals(session)
                        || previous.identity.account() != account) {
                    for (Delivery retired : group.values()) {
                        removeOwned(retired);
                    }
                    group = null;
                }
            }
            Identity identity = new Identity(
                    session, sessionHash, account, revision, version, issuedAt, expiresAt,
                    Set.copyOf(eligible));
            if (group == null) {
                group = new LinkedHashMap<>();
            }
            // Collections no longer eligible lose their delivery and any outstanding offer; kept
            // ones keep their status, offer and approval and only receive the new identity.
            for (String removed : new ArrayList<>(group.keySet())) {
                if (!eligible.contains(removed)) {
                    removeOwned(group.remove(removed));
                }
            }
            for (String collection : eligible) {
                Delivery delivery = group.get(collection);
                if (delivery == null) {
                    group.put(collection, new Delivery(current, identity, collection));
                    continue;
                }
                delivery.identity = identity;
            }
            deliveries.put(player, group);
            identities.put(player, identity);
            identityPlayers.put(player, current);
            tick();
        } catch (Exception ignored) {
            revoke(player);
        }
    }

    /**
     * Drops identity, player binding and every delivery, withdrawing their offers; declines, kept
     * per Player object, stay until quit.
     */
    void revoke(UUID player) {
        if (!Bukkit.isPrimaryThread()) {
            onMain(() -> revoke(player));
            return;
        }
        identities.remove(player);
        identityPlayers.remove(player);
        Map<String, Delivery> group = deliveries.remove(player);
        if (group != null) {
            for (Delivery delivery : group.values()) {
                removeOwned(delivery);
            }
        }
        updateSnapshot();
    }

    private List<Delivery> allDeliveries() {
        List<Delivery> result = new ArrayList<>();
        for (Map<String, Delivery> group : deliveries.values()) {
            result.addAll(group.values());
        }
        return result;
    }

    /**
     * Collections missing from the policy get priority 10,000 and therefore sort last or tie with
     * the highest allowed priority, with the collection id breaking ties.
     */
    private List<Delivery> ordered(Map<String, Delivery> group) {
        List<Delivery> result = new ArrayList<>(group.values());
        result.sort(Comparator
                .comparingInt((Delivery delivery) -> priority(delivery.collection))
                .thenComparing(delivery -> delivery.collection));
        return result;
    }

    private int priority(String collection) {
        if (policy != null) {
            for (Pack candidate : policy.packs()) {
                if (candidate.collection().equals(collection)) {
                    return candidate.priority();
                }
            }
        }
        return 10_000;
    }

    /**
     * Prefers the current policy's name, then the name of the last offered pack, then the raw
     * collection id.
     */
    private String name(Delivery delivery) {
        if (policy != null) {
            for (Pack candidate : policy.packs()) {
                if (candidate.collection().equals(delivery.collection)) {
                    return candidate.name();
                }
            }
        }
        return delivery.pack != null ? delivery.pack.name() : delivery.collection;
    }

    private boolean declined(Delivery delivery) {
        return declinedConnections.getOrDefault(
                delivery.player, Set.of()).contains(delivery.collection);
    }

    /**
     * Creates the player's set even when clearing, so a player with no declines gains an empty
     * entry.
     */
    private void setDeclined(Delivery delivery, boolean value) {
        Set<String> values = declinedConnections.computeIfAbsent(
                delivery.player, ignored -> new HashSet<>());
        if (value) {
            values.add(delivery.collection);
        } else {
            values.remove(delivery.collection);
        }
    }

    /**
     * For each player, walks deliveries in priority order: a connection that no longer matches
     * revokes the player and stops, expired offers become no_response, then fresh, enabled,
     * supported and matching variants decide the status. States that need the player, such as
     * queued, declined, failed, no_response or loaded, are kept rather than overwritten.
     * Afterwards it may announce packs once per connection and refreshes the module message and
     * snapshot.
     */
    private void tick() {
        if (closed) {
            return;
        }
        long now = seconds();
        long monotonicNow = System.nanoTime();
        for (UUID playerId : new ArrayList<>(deliveries.keySet())) {
            Map<String, Delivery> group = deliveries.get(playerId);
            if (group == null || group.isEmpty()) {
                continue;
            }
            for (Delivery delivery : ordered(group)) {
                if (!delivery.player.isOnline() || Bukkit.getPlayer(playerId) != delivery.player
                        || delivery.identity.account() != host.accountId(playerId)
                        || !delivery.identity.session().equals(host.authenticatedSession(playerId))) {
                    revoke(playerId);
                    break;
                }
                // Runs before the freshness check, so an unanswered offer times out even while the
                // policy or identity is stale.
                if (delivery.deadlineNanos != 0L && monotonicNow >= delivery.deadlineNanos) {
                    removeOwned(delivery);
                    state(delivery, "no_response",
                            "Client did not finish loading this optional pack. Use /packs to choose a retry.");
                }
                if (!fresh(delivery, now)) {
                    continue;
                }
                if (!policy.enabled()) {
                    state(delivery, "disabled", "Optional server resource packs are disabled.");
                    continue;
                }
                Client client = client(delivery, monotonicNow);
                if (!client.problem().isEmpty()) {
                    cancelApproval(delivery);
                    state(delivery, "unsupported", client.problem());
                    continue;
                }
                Pack matchingPack = select(client, delivery.collection);
                if (matchingPack == null) {
                    cancelApproval(delivery);
                    state(delivery, "unsupported",
                            "No exact variant of this collection matches your client version.");
                    continue;
                }
                // A different matching variant than last seen cancels the approval and clears the
                // decline; the status only switches to awaiting_choice when no offer is
                // outstanding, so an in-flight offer keeps reporting its progress.
                if (!matchingPack.sha256().equals(delivery.choiceHash)) {
                    delivery.choiceHash = matchingPack.sha256();
                    cancelApproval(delivery);
                    setDeclined(delivery, false);
                    if (delivery.deadlineNanos == 0L) {
                        state(delivery, "awaiting_choice",
                                "Choose this version in /packs. Nothing will download without your confirmation.");
                    }
                }
                if (delivery.deadlineNanos != 0L) {
                    continue;
                }
                if (!delivery.approvedKey.isEmpty()) {
                    state(delivery, "queued",
                            "You approved this pack; waiting for your current pack to finish.");
                    continue;
                }
                if (delivery.offerId != null && delivery.pack != null
                        && matchingPack.sha256().equals(delivery.pack.sha256())
                        && "loaded".equals(delivery.status)) {
                    continue;
                }
                if (declined(delivery)) {
                    state(delivery, "declined",
                            "This download was skipped. Use /packs if you change your mind.");
                    continue;
                }
                // Failures stay visible until the player retries from /packs; tick never resets
                // them to a new choice.
                if (Set.of("failed", "no_response").contains(delivery.status)) {
                    continue;
                }
                state(delivery, "awaiting_choice", delivery.offerId != null
                        ? "An earlier selected version remains visible. Choose the new version in /packs; it will not download automatically."
                        : "Choose this version in /packs. Nothing will download without your confirmation.");
            }
            // Skips the announcement when revoke replaced or removed this player's group during
            // the loop.
            if (deliveries.get(playerId) != group
                    || policy == null || !policy.enabled() || group.isEmpty()) {
                continue;
            }
            Delivery first = group.values().iterator().next();
            // The announcement waits for a fresh first delivery, the two-second delay from its
            // creation, and no earlier announcement on this connection.
            if (!fresh(first, now) || monotonicNow < first.firstMenuNanos
                    || announcedConnections.contains(first.player)) {
                continue;
            }
            boolean anySupported = menuEntries(first.player).stream()
                    .anyMatch(ResourcePackMenu.Entry::supported);
            if (anySupported) {
                announcedConnections.add(first.player);
                List<String> names = new ArrayList<>();
                for (Delivery candidate : ordered(group)) {
                    names.add(name(candidate));
                }
                tell(first.player, "Available resource packs: " + String.join(", ", names)
                        + ". Confirm each pack separately in /packs; skipping keeps your current visuals.");
                // Only open the menu when the player has no other inventory open.
                if (first.player.getOpenInventory().getTopInventory().getType()
                        == InventoryType.CRAFTING) {
                    menu.open(first.player);
                }
            }
        }
        // While available is false and the policy is enabled and current, no branch matches, so
        // the failure message set by offer or removeOwned stays.
        if (policy == null || policy.expiresAt() <= now) {
            message = "Waiting for fresh website resource-pack settings.";
        } else if (!policy.enabled()) {
            message = "Optional server resource packs are disabled.";
        } else if (available) {
            message = "Each eligible pack waits for explicit player confirmation in /packs. Verification never starts a download.";
        }
        updateSnapshot();
    }

    /**
     * Returns the first variant of the collection, in priority order, whose protocol list contains
     * the client protocol when one was detected, otherwise whose version list contains the native
     * version; for a client on protocol 100, a variant listing [100] matches and one listing only
     * [99] does not.
     */
    private Pack select(Client client, String collection) {
        if (policy == null || client == null) {
            return null;
        }
        for (Pack candidate : policy.packs()) {
            if (!candidate.collection().equals(collection)) {
                continue;
            }
            boolean compatible = client.protocol() != null
                    ? candidate.protocolVersions().contains(client.protocol())
                    : candidate.minecraftVersions().contains(client.nativeVersion());
            if (compatible) {
                return candidate;
            }
        }
        return null;
    }

    // Binds a consent to this connection, session, account, collection and exact pack contents.
    private String choiceKey(Delivery delivery, Pack pack) {
        try {
            // Any change of connection nonce, session, account, collection, content hash or
            // display name yields a different key, which makes choose and deliverConsented reject
            // an older approval.
            return BridgeClient.sha256(delivery.choiceNonce + "|"
                    + delivery.identity.sessionHash() + "|"
                    + delivery.identity.account() + "|"
                    + delivery.collection + "|"
                    + pack.sha256() + "|" + pack.name());
        } catch (Exception error) {
            throw new IllegalStateException("Resource-pack consent identity could not be prepared.", error);
        }
    }
    /**
     * Empties the queued state; deliverConsented treats an empty approvedKey as nothing to send.
     */
    private static void cancelApproval(Delivery delivery) {
        delivery.approvedKey = "";
        delivery.approvedHash = "";
        delivery.approvalSerial = 0L;
    }

    /**
     * Starts one delivery timer, first run after one tick and then every 10 ticks, only if none is
     * running; deliverConsented stops it once the queue is empty.
     */
    private void scheduleConsentedDeliveries() {
        if (deliveryTask == null && !closed) {
            deliveryTask = Bukkit.getScheduler().runTaskTimer(
                    plugin, this::deliverConsented, 1L, 10L);
        }
    }

    /**
     * For each player with no outstanding offer, picks the earliest approval, rechecks that it
     * still matches the freshly selected variant and its choice key, and offers it; at most one
     * offer per player is sent per run. A failed recheck cancels that approval and asks the player
     * to confirm again.
     */
    private void deliverConsented() {
        if (closed) {
            return;
        }
        for (Map<String, Delivery> group : deliveries.values()) {
            if (group.values().stream().anyMatch(delivery -> delivery.deadlineNanos != 0L)) {
                continue;
            }
            Delivery next = group.values().stream()
                    .filter(delivery -> !delivery.approvedKey.isEmpty())
                    .min(Comparator.comparingLong(delivery -> delivery.approvalSerial))
                    .orElse(null);
            if (next == null) {
                continue;
            }
            Pack current = select(client(next, System.nanoTime()), next.collection);
            if (!fresh(next, seconds()) || !policy.enabled() || current == null
                    || !next.approvedHash.equals(current.sha256())
                    || !next.approvedKey.equals(choiceKey(next, current))) {
                cancelApproval(next);
                state(next, "awaiting_choice",
                        "Pack access or contents changed. Reopen /packs to confirm the current version.");
                continue;
            }
            offer(next, current);
        }
        // The timer stops itself when no delivery anywhere has a pending approval, and approving
        // again restarts it.
        if (allDeliveries().stream().allMatch(delivery -> delivery.approvedKey.isEmpty())) {
            if (deliveryTask != null) {
                deliveryTask.cancel();
            }
            deliveryTask = null;
        }
        updateSnapshot();
    }
    /**
     * Repeats the consent checks because it is the last step before the client is contacted; on
     * success the approval is used up and any earlier offer of this collection is withdrawn first.
     */
    private void offer(Delivery delivery, Pack pack) {
        if (!fresh(delivery, seconds()) || !policy.enabled()
                || !delivery.approvedHash.equals(pack.sha256())
                || !delivery.approvedKey.equals(choiceKey(delivery, pack))) {
            return;
        }
        cancelApproval(delivery);
        removeOwned(delivery);
        delivery.pack = pack;
        // Name-based UUID over instance, website, environment, server key, collection, pack id,
        // session hash, content hash and a fresh serial, so every offer gets an id this module can
        // later match in status events.
        String offerName = instance + "|" + website + "|" + environment + "|" + serverKey
                + "|" + delivery.collection + "|" + delivery.pack.id()
                + "|" + delivery.identity.sessionHash() + "|"
                + delivery.pack.sha256() + "|" + ++offerSerial;
        delivery.offerId = UUID.nameUUIDFromBytes(offerName.getBytes(StandardCharsets.UTF_8));
        delivery.deadlineNanos = System.nanoTime() + RESPONSE_NANOS;
        state(delivery, "offered", "You approved " + delivery.pack.name()
                + "; waiting for the client's response.");
        try {
            // The sha1 is converted from hex to raw bytes for the client's integrity check, and
            // the final false leaves the pack optional for the client.
            delivery.player.addResourcePack(
                    delivery.offerId, delivery.pack.url(), HexFormat.of().parseHex(delivery.pack.sha1()),
                    literal(delivery.pack.name() + " — " + policy.prompt(), 200), false);
        } catch (RuntimeException | LinkageError failure) {
            removeOwned(delivery);
            available = false;
            message = "Resource-pack delivery API needs attention; players can continue with vanilla visuals.";
            state(delivery, "failed",
                    "Could not offer this pack. No automatic retry; use /packs if you want to try again.");
        }
        menu.refresh(delivery.player);
    }

    /**
     * Accepts no argument or one of menu, list or status; anything else only prints usage.
     */
    void command(Player player, String[] args) {
        if (args.length > 0 && !Set.of("menu", "list", "status")
                .contains(args[0].toLowerCase(Locale.ROOT))) {
            tell(player, "Use /packs to enable, disable or retry your eligible packs.");
            return;
        }
        if (!currentPlayer(player)) {
            tell(player, "Verify your connection and wait for current resource-pack settings.");
            return;
        }
        if (policy == null || !policy.enabled()) {
            tell(player, "Optional server resource packs are disabled or waiting for fresh settings.");
            return;
        }
        if (menuEntries(player).isEmpty()) {
            tell(player, "No free or unlocked resource-pack collections are currently available for this account.");
            return;
        }
        // Marks the connection as announced so tick does not open the menu again on its own.
        announcedConnections.add(player);
        menu.open(player);
    }

    /**
     * True only while the module is open, this exact Player object is the online one for its UUID,
     * and the host reports an authenticated, current session with a positive account.
     */
    private boolean currentPlayer(Player player) {
        String session = host.authenticatedSession(player.getUniqueId());
        return !closed && player.isOnline()
                && Bukkit.getPlayer(player.getUniqueId()) == player
                && session != null && host.accountId(player.getUniqueId()) > 0L
                && host.isCurrentSession(player.getUniqueId(), session);
    }

    /**
     * Lists one entry per fresh delivery of this connection; an entry is supported only when
     * detection found no problem and a variant matches, and its choice key is computed for the
     * matching variant or, if none, for the pack last offered so the menu can still disable it.
     */
    private List<ResourcePackMenu.Entry> menuEntries(Player player) {
        List<ResourcePackMenu.Entry> entries = new ArrayList<>();
        Map<String, Delivery> group = deliveries.get(player.getUniqueId());
        if (!currentPlayer(player) || group == null || policy == null || !policy.enabled()) {
            return entries;
        }
        for (Delivery delivery : ordered(group)) {
            if (delivery.player != player || !fresh(delivery, seconds())) {
                continue;
            }
            Client client = client(delivery, System.nanoTime());
            Pack selected = select(client, delivery.collection);
            boolean supported = client.problem().isEmpty() && selected != null;
            Pack target = selected != null ? selected : delivery.pack;
            entries.add(new ResourcePackMenu.Entry(
                    delivery.collection, name(delivery), delivery.status,
                    supported ? delivery.message : client.problem().isEmpty()
                            ? "No exact variant for your Minecraft version." : client.problem(),
                    delivery.offerId != null, supported,
                    target == null ? "" : choiceKey(delivery, target)));
        }
        return entries;
    }

    /**
     * Acts on a menu click only if the key the menu showed still equals a freshly computed one, so
     * a click on a stale menu is refused; DISABLE passes even when the client is now unsupported,
     * while ENABLE and SKIP need a matching variant. ENABLE is limited to one request per two
     * seconds per delivery.
     */
    private void choose(
            Player player, String collection, String choiceKey, ResourcePackMenu.Action action) {
        Map<String, Delivery> group = deliveries.get(player.getUniqueId());
        Delivery delivery = group == null ? null : group.get(collection);
        if (delivery == null || delivery.player != player || !fresh(delivery, seconds())
                || !policy.enabled()) {
            tell(player, "Your pack access changed. Reopen /packs after verification refreshes.");
            return;
        }
        long now = System.nanoTime();
        Client client = client(delivery, now);
        Pack currentPack = select(client, collection);
        Pack target = currentPack != null ? currentPack : delivery.pack;
        if (target == null || !choiceKey(delivery, target).equals(choiceKey)
                || (action != ResourcePackMenu.Action.DISABLE
                        && (!client.problem().isEmpty() || currentPack == null))) {
            tell(player, "This pack or your connection changed. Reopen /packs to review its current version.");
            return;
        }
        if (action == ResourcePackMenu.Action.ENABLE) {
            if (now - delivery.lastManualNanos < 2_000_000_000L) {
                tell(player, "Please wait a moment before requesting this pack again.");
                return;
            }
            delivery.lastManualNanos = now;
        }
        if (currentPack != null) {
            delivery.choiceHash = currentPack.sha256();
        }
        // DISABLE withdraws the pack already sent, while SKIP only declines and cancels the
        // approval, leaving an outstanding or loaded pack in place and keeping its status.
        if (action == ResourcePackMenu.Action.DISABLE) {
            setDeclined(delivery, true);
            cancelApproval(delivery);
            removeOwned(delivery);
            state(delivery, "declined",
                    "Disabled by the player for this connection. Use /packs to choose it again.");
            tell(player, name(delivery) + " disabled.");
        } else if (action == ResourcePackMenu.Action.SKIP) {
            setDeclined(delivery, true);
            cancelApproval(delivery);
            if (delivery.offerId == null) {
                state(delivery, "declined", "Download skipped. Nothing was sent to your client.");
            }
            tell(player, name(delivery) + " download skipped; your current visuals were kept.");
        } else if (action == ResourcePackMenu.Action.ENABLE) {
            // An offer of the same contents that is in progress or loaded counts as already
            // selected, so no second offer is queued.
            if (delivery.pack != null && currentPack.sha256().equals(delivery.pack.sha256())
                    && delivery.offerId != null
                    && Set.of("loaded", "offered", "accepted", "downloaded")
                            .contains(delivery.status)) {
                tell(player, name(delivery) + " is already selected.");
                return;
            }
            if (!delivery.approvedKey.isEmpty() && delivery.approvedKey.equals(choiceKey)) {
                tell(player, name(delivery) + " is already queued.");
                return;
            }
            // The approval serial places this pack behind earlier approvals of the same player;
            // the status changes to queued only when no offer is outstanding.
            setDeclined(delivery, false);
            delivery.approvedHash = currentPack.sha256();
            delivery.approvedKey = choiceKey;
            delivery.approvalSerial = ++approvalSerial;
            if (delivery.deadlineNanos == 0L) {
                state(delivery, "queued",
                        "You approved this pack; waiting for your current pack to finish.");
            }
            tell(player, name(delivery)
                    + " approved. Only this pack was selected; other packs keep their own choices.");
            scheduleConsentedDeliveries();
        }
        updateSnapshot();
        menu.refresh(player);
    }

    private static void tell(Player player, String text) {
        player.sendMessage(ChatColor.DARK_PURPLE + "[9K Packs] " + ChatColor.GRAY + text);
    }

    /**
     * MONITOR priority observes the final status without influencing other listeners; player, id
     * and status are captured first so a re-posted call does not read the event later.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onStatus(PlayerResourcePackStatusEvent event) {
        Player player = event.getPlayer();
        UUID offer = event.getID();
        String result = event.getStatus().name();
        if (!Bukkit.isPrimaryThread()) {
            onMain(() -> status(player, offer, result));
            return;
        }
        status(player, offer, result);
    }

    /**
     * Matches the event to a delivery by offer id; events for unknown or withdrawn offers are
     * ignored. A decline and a passed deadline are handled even when the delivery is no longer
     * fresh; other statuses need a fresh delivery and only move forward from offered to accepted,
     * downloaded and loaded.
     */
    private void status(Player player, UUID offer, String result) {
        if (closed || offer == null || Bukkit.getPlayer(player.getUniqueId()) != player
                || !player.isOnline()) {
            return;
        }
        Map<String, Delivery> group = deliveries.get(player.getUniqueId());
        if (group == null) {
            return;
        }
        Delivery delivery = null;
        for (Delivery candidate : group.values()) {
            if (candidate.player == player && offer.equals(candidate.offerId)) {
                delivery = candidate;
                break;
            }
        }
        if (delivery == null) {
            return;
        }
        if ("DECLINED".equals(result)) {
            setDeclined(delivery, true);
            cancelApproval(delivery);
            removeOwned(delivery);
            state(delivery, "declined",
                    "Player declined this optional collection. Other packs remain available.");
            updateSnapshot();
            menu.refresh(player);
            return;
        }
        if (delivery.deadlineNanos != 0L && System.nanoTime() >= delivery.deadlineNanos) {
            removeOwned(delivery);
            state(delivery, "no_response", "Client did not finish loading this pack. Use /packs to retry.");
            updateSnapshot();
            menu.refresh(player);
            return;
        }
        if (!fresh(delivery, seconds())) {
            return;
        }
        switch (result) {
            case "ACCEPTED" -> {
                if ("offered".equals(delivery.status)) {
                    state(delivery, "accepted", "Client accepted this pack; loading is not confirmed yet.");
                }
            }
            case "DOWNLOADED" -> {
                if (Set.of("offered", "accepted").contains(delivery.status)) {
                    state(delivery, "downloaded", "Client downloaded this pack; waiting for successful loading.");
                }
            }
            case "SUCCESSFULLY_LOADED" -> {
                // Clearing only the deadline keeps offerId, so the loaded pack can still be
                // removed later, while deliverConsented may now send the player's next queued
                // pack.
                delivery.deadlineNanos = 0L;
                state(delivery, "loaded", "Client confirmed this resource pack loaded.");
            }
            case "FAILED_DOWNLOAD" -> {
                removeOwned(delivery);
                state(delivery, "failed",
                        "Download failed. Nothing will retry automatically; choose Retry in /packs if wanted.");
            }
            case "INVALID_URL", "FAILED_RELOAD", "DISCARDED" -> {
                removeOwned(delivery);
                state(delivery, "failed",
                        "Client could not apply this pack. Vanilla visuals remain available; choose a retry in /packs.");
            }
            // Other statuses leave the delivery unchanged.
            default -> {
            }
        }
        updateSnapshot();
        menu.refresh(player);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        if (!Bukkit.isPrimaryThread()) {
            onMain(() -> quit(player));
            return;
        }
        quit(player);
    }

    /**
     * Revokes only when the stored identity belongs to this Player object, so a quit event from an
     * old connection after a rejoin leaves the new connection's deliveries alone.
     */
    private void quit(Player player) {
        declinedConnections.remove(player);
        announcedConnections.remove(player);
        Map<String, Delivery> group = deliveries.get(player.getUniqueId());
        if (group != null && identityPlayers.get(player.getUniqueId()) == player) {
            revoke(player.getUniqueId());
        }
        updateSnapshot();
    }

    /**
     * True only while the module is open, the policy lease has not expired, the identity lease has
     * not expired and still lists this collection, the identity was issued for the current policy
     * version and revision, and this exact player is online with the same account and a current
     * authenticated session.
     */
    private boolean fresh(Delivery delivery, long now) {
        Identity identity = delivery.identity;
        return !closed && policy != null && policy.expiresAt() > now
                && identity.expiresAt() > now
                && identity.eligibleCollections().contains(delivery.collection)
                && identity.policyVersion() == policy.version()
                && identity.policyRevision().equals(policy.revision())
                && delivery.player.isOnline()
                && Bukkit.getPlayer(delivery.player.getUniqueId()) == delivery.player
                && identity.account() == host.accountId(delivery.player.getUniqueId())
                && identity.session().equals(host.authenticatedSession(delivery.player.getUniqueId()))
                && host.isCurrentSession(delivery.player.getUniqueId(), identity.session());
    }

    /**
     * Clears offerId and deadline before calling the server, so repeated calls are harmless and
     * the delivery counts as having no offer even if removal throws; nothing is sent to a player
     * who is offline.
     */
    private void removeOwned(Delivery delivery) {
        UUID owned = delivery.offerId;
        delivery.offerId = null;
        delivery.deadlineNanos = 0L;
        if (owned == null || !delivery.player.isOnline()) {
            return;
        }
        try {
            delivery.player.removeResourcePack(owned);
        } catch (RuntimeException | LinkageError failure) {
            available = false;
            message = "Resource-pack removal API needs attention; unrelated packs were preserved.";
        }
    }

    /**
     * Checks run in order: each present Geyser or Floodgate plugin must be enabled and report a
     * Java player; the proxy setup must be known, and behind a proxy one of those checks must have
     * passed; a present ViaVersion plugin with API major 4 or 5 supplies the client protocol.
     * Without it and without a proxy, the server's own version is used. Any reflection or linkage
     * failure becomes an unsupported result.
     */
    private Client client(Player player) {
        try {
            boolean bedrockVerifiedForProxy = false;
            for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
                String name = plugin.getName();
                boolean floodgate = name.equalsIgnoreCase("floodgate");
                boolean geyser = name.equalsIgnoreCase("Geyser-Spigot")
                        || name.equalsIgnoreCase("Geyser")
                        || name.equalsIgnoreCase("GeyserSpigot");
                if (!floodgate && !geyser) {
                    continue;
                }
                if (!plugin.isEnabled()) {
                    return unsupported("Bedrock detection is unavailable. Using vanilla visuals.");
                }
                Class<?> apiClass = Class.forName(
                        floodgate
                                ? "org.geysermc.floodgate.api.FloodgateApi"
                                : "org.geysermc.geyser.api.GeyserApi",
                        true,
                        plugin.getClass().getClassLoader());
                Object api = apiClass.getMethod(floodgate ? "getInstance" : "api").invoke(null);
                if (api == null) {
                    return unsupported("Bedrock detection is not ready. Using vanilla visuals.");
                }
                Object result = apiClass.getMethod(
                        floodgate ? "isFloodgatePlayer" : "isBedrockPlayer",
                        UUID.class).invoke(api, player.getUniqueId());
                if (!(result instanceof Boolean)) {
                    return unsupported("Client edition is unknown. Using vanilla visuals.");
                }
                if (Boolean.TRUE.equals(result)) {
                    return unsupported(
                            "Bedrock clients use vanilla visuals; this optional pack is for Java Edition.");
                }
                bedrockVerifiedForProxy = true;
            }
            if (!proxy.known()) {
                return unsupported("Proxy configuration cannot be determined safely. Using vanilla visuals.");
            }
            if (proxy.enabled() && !bedrockVerifiedForProxy) {
                return unsupported("Proxy client edition is unknown without a backend Geyser/Floodgate API. Using vanilla visuals.");
            }
            Plugin viaPlugin = null;
            for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
                if (plugin.getName().equalsIgnoreCase("ViaVersion")) {
                    viaPlugin = plugin;
                }
            }
            if (viaPlugin != null) {
                if (!viaPlugin.isEnabled()) {
                    return unsupported("Client protocol detection is unavailable. Using vanilla visuals.");
                }
                ClassLoader loader = viaPlugin.getClass().getClassLoader();
                Class<?> viaClass = Class.forName(
                        "com.viaversion.viaversion.api.Via", true, loader);
                Class<?> apiClass = Class.forName(
                        "com.viaversion.viaversion.api.ViaAPI", true, loader);
                Object api = viaClass.getMethod("getAPI").invoke(null);
                Object major = apiClass.getMethod("majorVersion").invoke(api);
                if (!(major instanceof Number majorNumber)
                        || (majorNumber.intValue() != 4 && majorNumber.intValue() != 5)) {
                    return unsupported("Unsupported ViaVersion API. Using vanilla visuals.");
                }
                Object protocol = apiClass.getMethod(
                        "getPlayerVersion", UUID.class)
                        .invoke(api, player.getUniqueId());
                if (!(protocol instanceof Number protocolNumber) || protocolNumber.intValue() < 1) {
                    return unsupported("Client protocol is not available yet. Using vanilla visuals.");
                }
                return new Client(protocolNumber.intValue(), "", "");
            }
            if (proxy.enabled()) {
                return unsupported("Proxy client protocol is unknown without a backend ViaVersion API. Using vanilla visuals.");
            }
            // The part before the first hyphen of the server version, so "1.20.4-R0.1-SNAPSHOT"
            // gives "1.20.4".
            String nativeVersion = Bukkit.getBukkitVersion().split("-", 2)[0];
            if (!nativeVersion.matches("[0-9]{1,3}\\.[0-9]{1,3}(?:\\.[0-9]{1,3})?")) {
                return unsupported("Native Minecraft version is unknown. Using vanilla visuals.");
            }
            return new Client(null, nativeVersion, "");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            return unsupported("Optional client compatibility API needs attention. Using vanilla visuals.");
        }
    }

    /**
     * Detection involves plugin scans and reflection, so the result is cached on the delivery for
     * 30 seconds; a new Delivery detects on first use.
     */
    private Client client(Delivery delivery, long now) {
        if (delivery.client == null || now >= delivery.nextClientCheckNanos) {
            delivery.client = client(delivery.player);
            delivery.nextClientCheckNanos = now + 30_000_000_000L;
        }
        return delivery.client;
    }

    private static Client unsupported(String reason) {
        return new Client(null, "", reason);
    }
    /**
     * Reads the Spigot bungeecord setting first, then the Paper configuration through reflection,
     * trying the newer velocity key before the older one; a configuration without either key, or
     * one that cannot be read, yields an unknown result.
     */
    private static Proxy proxyConfigured() {
        try {
            Server.Spigot spigot = Bukkit.getServer().spigot();
            if (spigot.getConfig().getBoolean("settings.bungeecord", false)) {
                return new Proxy(true, true);
            }
            Object config = Server.Spigot.class.getMethod("getPaperConfig").invoke(spigot);
            if (!(config instanceof ConfigurationSection section)) {
                return new Proxy(false, false);
            }
            if (section.isBoolean("proxies.velocity.enabled")) {
                return new Proxy(true, section.getBoolean("proxies.velocity.enabled"));
            }
            if (section.isBoolean("settings.velocity-support.enabled")) {
                return new Proxy(true, section.getBoolean("settings.velocity-support.enabled"));
            }
            return new Proxy(false, false);
        } catch (NoSuchMethodException paperAbsent) {
            // Without the Paper config accessor, a missing Paper event class confirms plain Spigot.
            try {
                Class.forName(
                        "com.destroystokyo.paper.event.server.ServerTickEndEvent",
                        false,
                        Bukkit.class.getClassLoader());
                // The Paper class exists while its configuration accessor does not, so the proxy
                // setup cannot be read and stays unknown.
                return new Proxy(false, false);
            } catch (ClassNotFoundException spigotConfirmed) {
                // Plain Spigot has no Velocity support, and bungeecord was already found to be
                // false, so no proxy is known to be in use.
                return new Proxy(true, false);
            } catch (LinkageError inconclusive) {
                return new Proxy(false, false);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unknown) {
            return new Proxy(false, false);
        }
    }

    @Override
    public JsonObject runtimeSnapshot() {
        // Only the main thread may read the maps, so other threads receive the most recently
        // published snapshot.
        if (Bukkit.isPrimaryThread()) {
            updateSnapshot();
        }
        return snapshot.deepCopy();
    }

    /**
     * Builds a JSON report of module state and each player's deliveries, stopping before it would
     * exceed 1,000 players or 1,000 packs in total. A pack's hash is reported only while that
     * exact pack is still in the current policy for its collection, and a progress state for a
     * pack the policy no longer lists is reported as awaiting_choice.
     */
    private void updateSnapshot() {
        JsonObject result = new JsonObject();
        result.addProperty("available", available && !closed);
        boolean currentPolicy = !closed && policy != null && policy.expiresAt() > seconds();
        result.addProperty("policy_revision", currentPolicy ? policy.revision() : "");
        result.addProperty("policy_version", currentPolicy ? policy.version() : 0);
        result.addProperty("delivery_mode", "explicit_per_pack_consent");
        String summary = message;
        try {
            // Only adds a note about a pack set in the server's own properties; this module never
            // changes it.
            if (!Bukkit.getServer().getResourcePack().isBlank()) {
                summary += " A separate server.properties pack is also configured; it has not been changed.";
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        result.addProperty("message", summary);
        JsonArray players = new JsonArray();
        long now = seconds();
        int reportedPacks = 0;
        for (Map<String, Delivery> group : deliveries.values()) {
            if (group.isEmpty()) {
                continue;
            }
            // A player whose packs would push the total past 1,000 ends the report, so later
            // players are left out even when they have fewer packs.
            if (players.size() >= 1_000 || reportedPacks + group.size() > 1_000) {
                break;
            }
            Delivery first = group.values().iterator().next();
            Identity identity = first.identity;
            JsonObject player = new JsonObject();
            player.addProperty("uuid", first.player.getUniqueId().toString());
            player.addProperty("account_id", identity.account());
            player.addProperty("session_hash", identity.sessionHash());
            player.addProperty("policy_revision", identity.policyRevision());
            player.addProperty("policy_version", identity.policyVersion());
            JsonArray packs = new JsonArray();
            int loadedCount = 0;
            int declinedCount = 0;
            int failedCount = 0;
            int activeCount = 0;
            int unsupportedCount = 0;
            int choiceCount = 0;
            for (Delivery delivery : ordered(group)) {
                boolean usable = fresh(delivery, now);
                String status = usable ? delivery.status : "waiting";
                String hash = "";
                if (delivery.pack != null && policy != null
                        && policy.packs().stream().anyMatch(candidate ->
                                candidate.collection().equals(delivery.collection)
                                        && candidate.sha256().equals(delivery.pack.sha256()))) {
                    hash = delivery.pack.sha256();
                }
                String packMessage = usable ? delivery.message
                        : "Waiting for fresh verification and resource-pack settings; existing cosmetics may remain visible.";
                if (hash.isEmpty() && Set.of("offered", "accepted", "downloaded",
                        "loaded", "failed", "no_response").contains(status)) {
                    status = "awaiting_choice";
                    packMessage = "An earlier selected version may remain visible. Choose the current pack in /packs; it is not installed automatically.";
                }
                // Statuses without an installed pack never report a hash, even when an earlier
                // pack is still on the client.
                if (Set.of("awaiting_choice", "unsupported", "declined",
                        "disabled", "waiting", "queued").contains(status)) {
                    hash = "";
                }
                JsonObject pack = new JsonObject();
                pack.addProperty("collection", delivery.collection);
                pack.addProperty("name", name(delivery));
                pack.addProperty("pack_sha256", hash);
                pack.addProperty("status", status);
                pack.addProperty("message", literal(packMessage, 200));
                packs.add(pack);
                if (status.equals("loaded")) {
                    loadedCount++;
                } else if (status.equals("declined")) {
                    declinedCount++;
                } else if (Set.of("failed", "no_response").contains(status)) {
                    failedCount++;
                } else if (status.equals("unsupported")) {
                    unsupportedCount++;
                } else if (status.equals("awaiting_choice")) {
                    choiceCount++;
                } else if (Set.of("offered", "accepted", "downloaded",
                        "waiting", "queued").contains(status)) {
                    activeCount++;
                }
            }
            // First match wins: all loaded, all declined, any in progress, any failed, all
            // unsupported, any awaiting choice, else waiting; for two packs, one loaded and one
            // declined, no test matches and the player reports waiting.
            String lifecycle = loadedCount == packs.size() ? "loaded"
                    : declinedCount == packs.size() ? "declined"
                    : activeCount > 0 ? "offered"
                    : failedCount > 0 ? "failed"
                    : unsupportedCount == packs.size() ? "unsupported"
                    : choiceCount > 0 ? "awaiting_choice" : "waiting";
            if (!fresh(first, now)) {
                lifecycle = "waiting";
            }
            player.addProperty("status", lifecycle);
            // The player level never names a single pack; hashes appear only per pack.
            player.addProperty("pack_sha256", "");
            player.addProperty("message", loadedCount + "/" + packs.size()
                    + " packs loaded; " + declinedCount + " declined; "
                    + failedCount + " failed. Manage each collection with /packs.");
            player.add("packs", packs);
            players.add(player);
            reportedPacks += packs.size();
        }
        result.add("players", players);
        result.addProperty("reported_packs", reportedPacks);
        snapshot = result;
    }

    /**
     * Sets closed first so pending onMain tasks and timers stop acting, then stops both timers,
     * the menu and the event listener, withdraws every outstanding offer while the players are
     * still bound to it, and clears all state.
     */
    @Override
    public void close() {
        if (!Bukkit.isPrimaryThread()) {
            onMain(this::close);
            return;
        }
        if (closed) {
            return;
        }
        closed = true;
        task.cancel();
        if (deliveryTask != null) {
            deliveryTask.cancel();
        }
        deliveryTask = null;
        menu.close();
        HandlerList.unregisterAll(this);
        for (Delivery delivery : allDeliveries()) {
            removeOwned(delivery);
        }
        deliveries.clear();
        identities.clear();
        identityPlayers.clear();
        declinedConnections.clear();
        announcedConnections.clear();
        message = "Resource-pack module stopped.";
        updateSnapshot();
    }

    /**
     * Collection ids are 1 to 64 characters of lowercase letters, digits, underscore or hyphen,
     * starting with a letter or digit; "base_v2" passes and "Base" throws.
     */
    private static String collection(String value) {
        if (!value.matches("[a-z0-9][a-z0-9_-]{0,63}")) {
            throw new IllegalArgumentException("collection");
        }
        return value;
    }

    /**
     * Drops the action when the module or plugin is already stopped, and checks closed again when
     * it runs, because close may happen in between.
     */
    private void onMain(Runnable action) {
        if (!closed && plugin.isEnabled()) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!closed) {
                    action.run();
                }
            });
        }
    }

    /**
     * Documents for another environment or server key fail this check, and both callers then treat
     * them as invalid.
     */
    private boolean binding(JsonObject source) {
        return source != null && environment.equals(string(source, "environment"))
                && serverKey.equals(string(source, "server_key"));
    }

    /**
     * A pack URL must already be in ASCII form, use HTTPS on the website's host and effective
     * port, carry no user info or fragment, use exactly the derived download path, and have a
     * query of exactly sha256 followed by the pack's own content hash.
     */
    private void validateUrl(String value, String sha256) {
        URI uri = URI.create(value);
        if (!value.equals(uri.toASCIIString()) || !"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null || !website.getHost().equalsIgnoreCase(uri.getHost())
                || port(uri) != port(website) || uri.getUserInfo() != null
                || uri.getFragment() != null || !downloadPath.equals(uri.getRawPath())
                || !("sha256=" + sha256).equals(uri.getRawQuery())) {
            throw new IllegalArgumentException("pack download must be the immutable website asset endpoint");
        }
    }

    /**
     * A URI without an explicit port uses 443, so a URL with ":443" and one without compare equal.
     */
    private static int port(URI uri) {
        return uri.getPort() == -1 ? 443 : uri.getPort();
    }

    /**
     * Wall-clock seconds, used for the website leases; offer deadlines and rate limits use
     * System.nanoTime instead.
     */
    private static long seconds() {
        return System.currentTimeMillis() / 1_000L;
    }

    private static void state(Delivery delivery, String status, String message) {
        delivery.status = status;
        delivery.message = message;
    }

    /**
     * issuedAt may lie up to 90 seconds in the past or 5 seconds in the future, and expiresAt must
     * be after both now and issuedAt but at most 90 seconds after issuedAt; issued at now minus 10
     * with expiry at now plus 80 passes, and expiry at now plus 81 throws.
     */
    private static void lease(long issuedAt, long expiresAt) {
        long now = seconds();
        if (issuedAt < now - 90L || issuedAt > now + 5L
                || expiresAt <= now || expiresAt <= issuedAt || expiresAt > issuedAt + 90L) {
            throw new IllegalArgumentException("pack lease");
        }
    }

    /**
     * Replaces control characters and the section sign, which starts chat formatting codes, with
     * spaces, keeps at most max code points and trims, so the result may be shorter than max.
     */
    private static String literal(String value, int max) {
        return value.replaceAll("[\\p{Cntrl}§]", " ").codePoints().limit(max)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint,
                        StringBuilder::append).toString().trim();
    }

    /**
     * Only a JSON string is accepted; a missing key, null, number or nested value throws with the
     * key name.
     */
    private static String string(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException(key);
        }
        return value.getAsString();
    }

    /**
     * Only a JSON boolean is accepted; strings like "true" or numbers throw.
     */
    private static boolean bool(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException(key);
        }
        return value.getAsBoolean();
    }

    /**
     * Only lowercase hexadecimal of exactly the given length passes; uppercase digits are
     * rejected.
     */
    private static String hash(JsonObject source, String key, int length) {
        String value = string(source, key);
        if (!value.matches("[a-f0-9]{" + length + "}")) {
            throw new IllegalArgumentException(key);
        }
        return value;
    }

    /**
     * Same as integer, but also rejects zero.
     */
    private static long positive(JsonObject source, String key) {
        long value = integer(source, key);
        if (value < 1L) {
            throw new IllegalArgumentException(key);
        }
        return value;
    }

    private static long integer(JsonObject source, String key) {
        return strictInteger(source == null ? null : source.get(key));
    }

    /**
     * The element must be a JSON number whose text is 1 to 16 plain digits, which rules out signs,
     * decimals and exponents, and the parsed value must not exceed the bound below;
     * 9999999999999999 passes the digit check but fails the range check.
     */
    private static long strictInteger(JsonElement value) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
                || !value.getAsString().matches("[0-9]{1,16}")) {
            throw new IllegalArgumentException("integer");
        }
        long result = Long.parseLong(value.getAsString());
        if (result > 9_007_199_254_740_991L) {
            throw new IllegalArgumentException("integer range");
        }
        return result;
    }
}
