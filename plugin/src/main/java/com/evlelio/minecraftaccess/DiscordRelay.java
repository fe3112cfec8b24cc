/*
 * Relays chat, joins, leaves and server start and stop between this Minecraft server and a remote
 * bridge endpoint, and shows chat coming back from Discord in game. A repeating sync task runs
 * tick every 5 server ticks. Each tick refreshes the stand-down flags, prunes expired state, turns
 * queued local chats into outgoing events and announces pending joins. When an exchange is due,
 * tick builds an Exchange snapshot, posts it on an async task, and hands the response back to
 * completeExchange on the server thread. completeExchange applies settings, clears confirmed
 * events and acknowledgements, stores identities and renders incoming Discord chat.
 */
package com.evlelio.minecraftaccess;

import com.evlelio.minecraftaccess.lib.gson.JsonArray;
import com.evlelio.minecraftaccess.lib.gson.JsonObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;

/**
 * The LinkedHashMap and LinkedHashSet fields keep insertion order, so the oldest events and
 * acknowledgements go out first when a request is capped.
 */
final class DiscordRelay {
    /**
     * Caps the outgoing map. enqueue drops new events once it is reached, and completeExchange
     * only queues server_start while the map is below it.
     */
    private static final int MAX_QUEUE = 256;
    /**
     * When seen reaches this size, completeExchange stops reading incoming events for that
     * response. The unacknowledged rest can come back in a later response.
     */
    private static final int MAX_SEEN = 4096;
    /**
     * Outgoing events older than this are pruned in tick. offerChat also refuses chat when the
     * last successful exchange is older than this.
     */
    private static final long MESSAGE_TTL_MS = 120_000L;
    /**
     * Identities older than 30 s are pruned in tick, and chatDisplayName and identity ignore them.
     */
    private static final long IDENTITY_TTL_MS = 30_000L;
    /**
     * Incoming event ids are remembered for 11 minutes. A repeat delivery of the same id in that
     * window is only acknowledged again, not shown twice.
     */
    private static final long DEDUPE_TTL_MS = 11 * 60_000L;

    /**
     * The session id is the key for the joined and identities maps and the player entries in the
     * request.
     */
    record Connection(UUID uuid, String username, String sessionId) {}

    /**
     * A chat accepted by offerChat and waiting for tick. recipients is copied when it is offered.
     */
    private record LocalChat(
        UUID uuid,
        String sessionId,
        String message,
        Set<UUID> recipients,
        long createdAt
    ) {}

    /**
     * id is runtimeInstanceId plus ":" and either a random UUID or "server_start". createdAt
     * drives both the TTL and the sent_at seconds.
     */
    private record Outgoing(
        String id,
        String type,
        String sessionId,
        String message,
        long createdAt
    ) {}

    /**
     * color is either "#RRGGBB" or empty, as produced by themeColor. checkedAt is compared against
     * IDENTITY_TTL_MS.
     */
    private record Identity(
        String displayName,
        String minecraftUsername,
        boolean team9000,
        String color,
        long checkedAt
    ) {}

    /**
     * Resolved Discord mention, stored in appendDiscordMessage under the key type + ":" + id.
     */
    private record Mention(
        String label,
        String type,
        String color
    ) {}

    /**
     * Matches http or https up to whitespace, an angle or square bracket, or a double quote.
     * Trailing punctuation is trimmed later in appendMessage.
     */
    private static final Pattern URL = Pattern.compile(
        "(?i)https?://[^\\s<>\\[\\]\\\"]+"
    );
    /**
     * Group 1 is "@", "@!", "@&" or "#", and group 2 is the numeric id. For example, "<@&42>"
     * gives group 1 "@&" (role) and group 2 "42".
     */
    private static final Pattern RAW_MENTION = Pattern.compile(
        "<(@[!&]?|#)([0-9]{1,24})>"
    );

    /**
     * deadline is the authentication time plus 5 s, after which the join is announced even without
     * an identity.
     */
    private record Joined(Connection connection, long deadline) {}

    /**
     * Records exactly which event ids, acknowledgement ids and players went into one request, so
     * completion only clears or refreshes those.
     */
    private record Exchange(
        JsonObject payload,
        List<String> outgoingIds,
        List<String> ackIds,
        List<Connection> players
    ) {}

    private final EvleLioAccessPlugin plugin;
    private final BridgeClient client;
    private final String serverKey;
    private final String runtimeInstanceId;
    private final long serverStartedAtMillis;
    private final long runtimeStartedAtMillis;
    private final boolean configured;
    private final int configuredPollSeconds;
    /**
     * Bounded at 128, so offerChat returns false when it is full. tick drains at most 64 per call.
     */
    private final ArrayBlockingQueue<LocalChat> localChats =
        new ArrayBlockingQueue<>(128);
    private final Map<String, Outgoing> outgoing = new LinkedHashMap<>();
    private final Map<String, Identity> identities =
        new ConcurrentHashMap<>();
    private final Map<String, Joined> joined = new LinkedHashMap<>();
    /**
     * Incoming Discord event id mapped to the time it was first shown. It is pruned after
     * DEDUPE_TTL_MS.
     */
    private final Map<String, Long> seen = new LinkedHashMap<>();
    /**
     * Incoming ids still to be acknowledged. acknowledge caps it at 256, up to 100 are sent per
     * request, and an id stays until the bridge confirms it.
     */
    private final Set<String> acknowledgements = new LinkedHashSet<>();

    private volatile boolean closed;
    /**
     * Set in both tick and completeExchange. The tick version also requires a successful exchange
     * within the last 30 s.
     */
    private volatile boolean operational;
    private volatile boolean discordSrvPresent;
    private volatile boolean enabled;
    private boolean ready;
    private volatile boolean minecraftToDiscord;
    private boolean discordToMinecraft;
    private volatile boolean teamStyling;
    /**
     * Replaced as a whole and never mutated, so a reader always sees a complete set. It holds the
     * UUIDs of the relay connections from the last tick.
     */
    private volatile Set<UUID> publicRecipients = Set.of();
    /**
     * True from scheduling a post until completeExchange runs. It stops a second exchange from
     * starting while one is pending.
     */
    private boolean inFlight;
    /**
     * True while this run's server_start event sits in outgoing. It is cleared when that event
     * expires or the relay is disabled, so the event can be queued again.
     */
    private boolean startQueued;
    /**
     * Scheduler task id. -1 means no task is scheduled.
     */
    private int task = -1;
    private int pollSeconds;
    /**
     * Consecutive failed exchanges, capped at 5. It is the exponent of the backoff.
     */
    private int failures;
    /**
     * Rotation start for the player list sent in each request.
     */
    private int playerOffset;
    /**
     * Zero means exchange on the next tick. authenticated and a newly queued server_start use this
     * to skip the wait.
     */
    private long nextExchangeAt;
    /**
     * Starts at 0, so offerChat refuses chat until the first successful exchange.
     */
    private volatile long lastSuccessAt;
    private long lastWarningAt;
    private long lastQueueWarningAt;

    DiscordRelay(
        EvleLioAccessPlugin plugin,
        BridgeClient client,
        String serverKey,
        String runtimeInstanceId,
        long serverStartedAtMillis,
        long runtimeStartedAtMillis,
        boolean configured,
        int pollSeconds
    ) {
        this.plugin = plugin;
        this.client = client;
        this.serverKey = serverKey;
        this.runtimeInstanceId = runtimeInstanceId;
        this.serverStartedAtMillis = serverStartedAtMillis;
        this.runtimeStartedAtMillis = runtimeStartedAtMillis;
        this.configured = configured;
        // Clamps the configured interval to 2..15 seconds. For example, 1 becomes 2 and 30 becomes
        // 15.
        configuredPollSeconds = Math.max(2, Math.min(15, pollSeconds));
        this.pollSeconds = configuredPollSeconds;
        discordSrvPresent = legacyRelayPresent();
    }

    /**
     * Runs tick on the server thread after a 1-tick delay, then every 5 ticks. Bukkit returns -1
     * when it cannot schedule the task.
     */
    void start() {
        task = Bukkit
            .getScheduler()
            .scheduleSyncRepeatingTask(plugin, this::tick, 1L, 5L);
        if (task < 0) {
            throw new IllegalStateException(
                "Could not schedule the Discord relay."
            );
        }
    }

    /**
     * After closed is set, tick and completeExchange return at once. A post already in flight also
     * skips handing its result back.
     */
    void close() {
        closed = true;
        operational = false;
        if (task >= 0) {
            Bukkit.getScheduler().cancelTask(task);
        }
        task = -1;
        localChats.clear();
        outgoing.clear();
        identities.clear();
        joined.clear();
        acknowledgements.clear();
        seen.clear();
        publicRecipients = Set.of();
    }

    /**
     * The notify decision is taken before close(), because close() sets closed and the check would
     * then always fail; close() also cancels the repeating task, so no regular exchange can race
     * with this final post. Events and acknowledgements still queued are taken before close()
     * clears them and go out with the stop notice.
     */
    void shutdown() {
        boolean notify =
            configured && !closed && !discordSrvPresent && enabled;
        // The pending events and ack ids are captured before close() empties their collections.
        // This call also advances playerOffset, but its player list is not sent.
        var pending = prepareExchange(plugin.relayConnections()).payload();
        close();
        if (!notify) {
            return;
        }

        // A fresh payload is built with an empty player list and 0 online, so the bridge sees the
        // server as stopped.
        var payload = basePayload();
        var stop = new JsonObject();
        stop.addProperty("id", runtimeInstanceId + ":server_stop");
        stop.addProperty("type", "server_stop");
        stop.addProperty("sent_at", System.currentTimeMillis() / 1_000L);
        var events = pending.getAsJsonArray("events");
        events.add(stop);
        payload.add("events", events);
        payload.add("ack_ids", pending.get("ack_ids"));
        payload.add("players", new JsonArray());
        var stats = new JsonObject();
        stats.addProperty("online", 0);
        stats.addProperty("max_players", Bukkit.getMaxPlayers());
        payload.add("stats", stats);
        // The post is bounded to 2_000 ms and runs on the calling thread.
        try {
            var response = client.postWithin(
                "/api/minecraft/discord/exchange",
                payload,
                2_000L
            );
            // The stop counts as delivered only if its own id is listed in accepted_event_ids. A
            // missing or malformed list leaves it unconfirmed.
            boolean confirmed = false;
            if (
                response.has("accepted_event_ids") &&
                response.get("accepted_event_ids").isJsonArray()
            ) {
                for (
                    var item : response.getAsJsonArray("accepted_event_ids")
                ) {
                    if (
                        item.isJsonPrimitive() &&
                        (runtimeInstanceId + ":server_stop").equals(
                            item.getAsString()
                        )
                    ) {
                        confirmed = true;
                    }
                }
            }
            if (!confirmed) {
                plugin
                    .getLogger()
                    .warning(
                        "Discord relay shutdown notice was not confirmed; " +
                            "website status will fall back to its last received " +
                            "update."
                    );
            }
        } catch (Exception error) {
            // Restores the thread's interrupt flag before the warning is logged.
            if (error instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            plugin
                .getLogger()
                .warning(
                    "Discord relay shutdown notice could not be confirmed " +
                        "within its bounded delivery window."
                );
        }
    }

    boolean isOperational() {
        return operational && !closed;
    }

    boolean isDiscordSrvPresent() {
        return discordSrvPresent;
    }

    /**
     * Returns true only when the chat is queued for tick to forward. Any false result means the
     * chat is not relayed.
     */
    boolean offerChat(
        UUID uuid,
        String sessionId,
        String message,
        Set<UUID> recipients
    ) {
        if (
            !configured ||
            !enabled ||
            !minecraftToDiscord ||
            discordSrvPresent ||
            closed ||
            System.currentTimeMillis() - lastSuccessAt > MESSAGE_TTL_MS ||
            !plugin.relaySessionActive(uuid, sessionId)
        ) {
            return false;
        }
        // Read once, so both checks below use the same snapshot of the volatile set.
        var publicPlayers = publicRecipients;
        // Only chat that every relay-connected player receives is forwarded. A message sent to a
        // subset of players, or by a sender outside the set, stays in game.
        if (
            !publicPlayers.contains(uuid) ||
            !recipients.containsAll(publicPlayers)
        ) {
            return false;
        }
        // Cleans the text and cuts it to 1_500 characters. A message that is only formatting codes
        // or control characters becomes blank and is refused.
        var safe = text(message, 1_500);
        if (safe.isBlank()) {
            return false;
        }
        // offer returns false when 128 chats are already waiting.
        return localChats.offer(
            new LocalChat(
                uuid,
                sessionId,
                safe,
                Set.copyOf(recipients),
                System.currentTimeMillis()
            )
        );
    }

    /**
     * Returns null unless team styling is on and a fresh identity exists for this session. With
     * display name "Alex" and username "alex99" the label is "Alex (alex99)". With "Alex" and
     * "alex" only "Alex" is shown, because the comparison ignores case.
     */
    String chatDisplayName(UUID uuid, String sessionId) {
        if (
            !operational ||
            !teamStyling ||
            closed ||
            !plugin.relaySessionActive(uuid, sessionId)
        ) {
            return null;
        }
        var identity = identities.get(sessionId);
        if (
            identity == null ||
            System.currentTimeMillis() - identity.checkedAt() >
                IDENTITY_TTL_MS
        ) {
            return null;
        }
        String label = identity.displayName();
        if (!label.equalsIgnoreCase(identity.minecraftUsername())) {
            label += " (" + identity.minecraftUsername() + ")";
        }
        return (identity.team9000()
            ? ChatColor.GOLD + "[Team 9000] "
            : "") +
            color(identity.color()) +
            label +
            ChatColor.RESET;
    }

    /**
     * The join announcement waits up to 5 s for an identity. Zeroing nextExchangeAt makes the next
     * tick exchange at once, so the identity can arrive quickly; an exchange in flight keeps the zero.
     */
    void authenticated(Connection connection) {
        if (closed || !configured || discordSrvPresent) {
            return;
        }
        // A second authentication for the same session replaces its pending join and restarts the
        // 5 s deadline.
        joined.put(
            connection.sessionId(),
            new Joined(connection, System.currentTimeMillis() + 5_000L)
        );
        enqueue("join", connection.sessionId(), "");
        nextExchangeAt = 0L;
    }

    /**
     * Join and identity state is removed even when the relay is closed or standing down; only the
     * leave event depends on those flags. The connection also leaves the recipients snapshot at
     * once, so chat before the next tick is not held to a recipient that is gone.
     */
    void disconnected(Connection connection) {
        joined.remove(connection.sessionId());
        identities.remove(connection.sessionId());
        // A copy is edited and then swapped in, because the published set is immutable and may be
        // read while this runs.
        var remaining = new LinkedHashSet<>(publicRecipients);
        remaining.remove(connection.uuid());
        publicRecipients = Set.copyOf(remaining);
        if (closed || !configured || discordSrvPresent) {
            return;
        }
        enqueue("leave", connection.sessionId(), "");
    }

    private void tick() {
        // The scheduled task stays alive while the plugin reports the relay unavailable, so work
        // resumes without rescheduling.
        if (closed || !plugin.relayAvailable()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Checked every tick, so the relay stands down as soon as the DiscordSRV plugin is
        // enabled.
        discordSrvPresent = legacyRelayPresent();
        // The 30 s freshness check means a silent bridge turns the relay non-operational even
        // though no response said so.
        operational =
            configured &&
            !discordSrvPresent &&
            enabled &&
            ready &&
            now - lastSuccessAt <= 30_000L;
        // Removing an expired server_start clears startQueued, so the next successful exchange
        // queues it again.
        outgoing
            .values()
            .removeIf(event -> {
                if (now - event.createdAt() <= MESSAGE_TTL_MS) {
                    return false;
                }
                if (event.type().equals("server_start")) {
                    startQueued = false;
                }
                return true;
            });
        seen.entrySet().removeIf(entry ->
            now - entry.getValue() > DEDUPE_TTL_MS
        );
        identities
            .entrySet()
            .removeIf(entry ->
                now - entry.getValue().checkedAt() > IDENTITY_TTL_MS
            );

        // While standing down, every queue is cleared and no exchange is made. enabled is false
        // until a later exchange sets it again.
        if (!configured || discordSrvPresent) {
            enabled = false;
            ready = false;
            localChats.clear();
            outgoing.clear();
            joined.clear();
            identities.clear();
            return;
        }

        // The relay connections become the recipient set that offerChat and renderLocalChats
        // compare against.
        var connections = plugin.relayConnections();
        var publicPlayers = new LinkedHashSet<UUID>();
        for (var connection : connections) {
            publicPlayers.add(connection.uuid());
        }
        publicRecipients = Set.copyOf(publicPlayers);
        // Local chats and joins are rendered before the exchange, so chats queued this tick go out
        // in the same request.
        renderLocalChats(now);
        renderJoins(now);

        if (inFlight || now < nextExchangeAt) {
            return;
        }
        // The snapshot is built on the server thread. The async task only touches its immutable
        // copy.
        var exchange = prepareExchange(connections);
        inFlight = true;
        // The next slot is set before the result arrives. completeExchange may keep a zero set
        // meanwhile, or push the slot back on failure.
        nextExchangeAt = now + pollSeconds * 1_000L;
        try {
            Bukkit
                .getScheduler()
                .runTaskAsynchronously(plugin, () -> {
                    // Any failure of the post leaves response null, which completeExchange treats
                    // as a failed exchange.
                    JsonObject response = null;
                    try {
                        response = client.post(
                            "/api/minecraft/discord/exchange",
                            exchange.payload()
                        );
                    } catch (Exception ignored) {}
                    var result = response;
                    // If the relay closed during the post, the result is dropped without
                    // scheduling a callback.
                    if (closed) {
                        return;
                    }
                    try {
                        // runTask throws IllegalStateException once the plugin is disabled. The
                        // result is then dropped.
                        Bukkit.getScheduler()
                            .runTask(plugin, () ->
                                completeExchange(exchange, result)
                            );
                    } catch (IllegalStateException ignored) {}
                });
        } catch (IllegalStateException ignored) {
            inFlight = false;
        }
    }

    /**
     * Identifies the server and this runtime instance. Both the regular exchange and the shutdown
     * notice use it.
     */
    private JsonObject basePayload() {
        var payload = new JsonObject();
        payload.addProperty("server_key", serverKey);
        payload.addProperty("runtime_instance_id", runtimeInstanceId);
        payload.addProperty("server_started_at_ms", serverStartedAtMillis);
        payload.addProperty("runtime_started_at_ms", runtimeStartedAtMillis);
        return payload;
    }

    /**
     * Takes the oldest events, at most 25, and at most 100 acknowledgements and 100 players. It
     * returns the exact ids chosen so completion clears only those.
     */
    private Exchange prepareExchange(List<Connection> connections) {
        var payload = basePayload();
        var events = new JsonArray();
        var eventIds = new ArrayList<String>();
        for (var event : outgoing.values()) {
            if (eventIds.size() >= 25) {
                break;
            }
            // A player event whose session is not in the current connections is held back. server_
            // events and leave events go out regardless. Held-back events remain queued until they
            // are sent or expire.
            if (
                !event.type().startsWith("server_") &&
                !event.type().equals("leave") &&
                connections
                    .stream()
                    .noneMatch(p -> p.sessionId().equals(event.sessionId()))
            ) {
                continue;
            }
            var row = new JsonObject();
            row.addProperty("id", event.id());
            row.addProperty("type", event.type());
            row.addProperty("session_id", event.sessionId());
            // createdAt is in milliseconds, and sent_at is in whole seconds.
            row.addProperty("sent_at", event.createdAt() / 1_000L);
            if (event.type().equals("chat")) {
                row.addProperty("message", event.message());
            }
            events.add(row);
            eventIds.add(event.id());
        }
        payload.add("events", events);

        var ackIds = new JsonArray();
        var sentAcks = new ArrayList<String>();
        for (var id : acknowledgements) {
            if (sentAcks.size() >= 100) {
                break;
            }
            sentAcks.add(id);
            ackIds.add(id);
        }
        payload.add("ack_ids", ackIds);

        var players = new JsonArray();
        var requested = new ArrayList<Connection>();
        // The player list rotates through the connections. With 250 connections and offset 0,
        // requests cover 0-99, then 100-199, then 200-249 plus 0-49, leaving offset (200 + 100) %
        // 250 = 50. With 100 or fewer connections, every player is sent each time and the offset
        // stays 0.
        int count = Math.min(100, connections.size());
        for (int index = 0; index < count; index++) {
            var connection =
                connections.get((playerOffset + index) % connections.size());
            requested.add(connection);
            var row = new JsonObject();
            row.addProperty("session_id", connection.sessionId());
            players.add(row);
        }
        playerOffset = connections.isEmpty()
            ? 0
            : (playerOffset + count) % connections.size();
        payload.add("players", players);

        var stats = new JsonObject();
        // online counts every online player, not only relay connections.
        stats.addProperty("online", Bukkit.getOnlinePlayers().size());
        stats.addProperty("max_players", Bukkit.getMaxPlayers());
        stats.addProperty(
            "average_ping_ms",
            EvleLioAccessPlugin.averagePlayerPing()
        );
        payload.add("stats", stats);
        return new Exchange(
            payload,
            List.copyOf(eventIds),
            List.copyOf(sentAcks),
            List.copyOf(requested)
        );
    }

    /**
     * inFlight is cleared first, even when the result is then ignored, so exchanges are not
     * blocked.
     */
    private void completeExchange(Exchange exchange, JsonObject response) {
        inFlight = false;
        if (closed || !plugin.relayAvailable()) {
            return;
        }
        long now = System.currentTimeMillis();
        // A response missing any of these fields, or with the wrong JSON type, counts as a failure
        // and changes no other state.
        if (
            response == null ||
            !response.has("enabled") ||
            !response.has("ready") ||
            !response.has("settings") ||
            !response.get("settings").isJsonObject() ||
            !response.has("accepted_event_ids") ||
            !response.get("accepted_event_ids").isJsonArray() ||
            !response.has("rejected_event_ids") ||
            !response.get("rejected_event_ids").isJsonArray() ||
            !response.has("acknowledged_ids") ||
            !response.get("acknowledged_ids").isJsonArray() ||
            !response.has("events") ||
            !response.get("events").isJsonArray() ||
            !response.has("identities") ||
            !response.get("identities").isJsonArray()
        ) {
            // The backoff doubles per failure and stops at 15 s. With pollSeconds 2, the delays
            // are 4 s, 8 s, then 16 s capped to 15 s. A zero set by authenticated during the post
            // is kept, so the retry is immediate.
            failures = Math.min(failures + 1, 5);
            nextExchangeAt = nextExchangeAt == 0L ? 0L :
                now + Math.min(
                    15_000L,
                        pollSeconds * 1_000L * (1L << failures)
                );
            if (now - lastWarningAt > 60_000L) {
                plugin
                    .getLogger()
                    .warning(
                        "Discord relay is temporarily unavailable; local chat " +
                            "and access verification remain available."
                    );
                lastWarningAt = now;
            }
            return;
        }

        // A valid response resets the backoff and refreshes lastSuccessAt, which offerChat and
        // tick check.
        failures = 0;
        lastSuccessAt = now;
        enabled = bool(response, "enabled");
        ready = bool(response, "ready");
        var settings = response.getAsJsonObject("settings");
        minecraftToDiscord = bool(settings, "minecraft_to_discord");
        discordToMinecraft = bool(settings, "discord_to_minecraft");
        teamStyling = bool(settings, "team_styling");
        // The bridge can lengthen the interval but never shorten it below the configured value. A
        // missing value falls back to 2. With configured 5, bridge 3 gives 5 and bridge 10 gives
        // 10.
        pollSeconds = Math.max(
            configuredPollSeconds,
            boundedInt(settings, "poll_interval_seconds", 2, 2, 15)
        );
        nextExchangeAt = nextExchangeAt == 0L ? 0L : now + pollSeconds * 1_000L;
        discordSrvPresent = legacyRelayPresent();
        boolean previouslyOperational = operational;
        operational =
            configured && !discordSrvPresent && enabled && ready;
        // The plugin is told only on the transition from not operational to operational.
        if (operational && !previouslyOperational) {
            plugin.relayBecameOperational();
        }
        // server_start is queued once per run after the relay is enabled, even if it is not yet
        // ready. Its id is fixed for this runtime instance, so it is never duplicated in outgoing.
        if (
            configured &&
            enabled &&
            !discordSrvPresent &&
            !startQueued &&
            outgoing.size() < MAX_QUEUE
        ) {
            String id = runtimeInstanceId + ":server_start";
            outgoing.put(
                id,
                new Outgoing(id, "server_start", "", "", now)
            );
            startQueued = true;
            nextExchangeAt = 0L;
        }

        // Only acknowledgements actually sent in this request are cleared, and at most 100
        // response items are read.
        var sentAcks = Set.copyOf(exchange.ackIds());
        int confirmedAcks = 0;
        for (var item : response.getAsJsonArray("acknowledged_ids")) {
            if (++confirmedAcks > 100) {
                break;
            }
            if (
                item.isJsonPrimitive() &&
                sentAcks.contains(item.getAsString())
            ) {
                acknowledgements.remove(item.getAsString());
            }
        }
        var sentIds = Set.copyOf(exchange.outgoingIds());
        // Accepted and rejected events are both dropped from outgoing, so a rejected event is not
        // retried.
        removeConfirmed(response.getAsJsonArray("accepted_event_ids"), sentIds);
        removeConfirmed(response.getAsJsonArray("rejected_event_ids"), sentIds);
        // When not operational, identities are dropped. If the bridge disabled the relay, the
        // queues are emptied and startQueued is reset so server_start is sent again after
        // re-enabling.
        if (!operational) {
            identities.clear();
            if (!enabled || discordSrvPresent) {
                outgoing.clear();
                localChats.clear();
                startQueued = false;
            }
            return;
        }

        // Each requested player's old identity is removed first, so a player missing from this
        // response ends up with no identity. Sessions that ended during the post are skipped.
        var requested = new LinkedHashMap<String, Connection>();
        for (var connection : exchange.players()) {
            identities.remove(connection.sessionId());
            if (
                plugin.relaySessionActive(
                    connection.uuid(),
                    connection.sessionId()
                )
            ) {
                requested.put(connection.sessionId(), connection);
            }
        }
        int identityCount = 0;
        for (var item : response.getAsJsonArray("identities")) {
            if (++identityCount > 100) {
                break;
            }
            if (!item.isJsonObject()) {
                continue;
            }
            var row = item.getAsJsonObject();
            String sessionId = string(row, "session_id", 200);
            var connection = requested.get(sessionId);
            if (connection == null) {
                continue;
            }
            String name = name(string(row, "display_name", 80));
            String minecraftName = name(
                string(row, "minecraft_username", 16)
            );
            // An identity is stored only if the bridge's Minecraft username matches the
            // connection's username, ignoring case. The local username is kept.
            if (
                name.isBlank() ||
                !minecraftName.equalsIgnoreCase(connection.username())
            ) {
                continue;
            }
            identities.put(
                sessionId,
                new Identity(
                    name,
                    connection.username(),
                    bool(row, "team9000"),
                    themeColor(string(row, "theme_color", 16)),
                    now
                )
            );
        }
        // Runs again so joins that were waiting for an identity are announced as soon as it
        // arrives.
        renderJoins(now);

        if (!discordToMinecraft) {
            return;
        }
        int delivered = 0;
        // At most 100 incoming events are read. Ids must be 1-100 characters from a fixed safe
        // set.
        for (var item : response.getAsJsonArray("events")) {
            if (++delivered > 100) {
                break;
            }
            if (!item.isJsonObject()) {
                continue;
            }
            var row = item.getAsJsonObject();
            String id = string(row, "id", 100);
            if (!id.matches("[A-Za-z0-9._:-]{1,100}")) {
                continue;
            }
            // An id already shown is acknowledged again, because the bridge resent it after not
            // receiving the earlier acknowledgement.
            if (seen.containsKey(id)) {
                acknowledge(id);
                continue;
            }
            // At capacity the loop stops without acknowledging, so the remaining events stay with
            // the bridge for a later response.
            if (
                seen.size() >= MAX_SEEN ||
                acknowledgements.size() >= 256
            ) {
                break;
            }
            // Events of any type other than chat are neither shown nor acknowledged.
            if (!"chat".equals(string(row, "type", 16))) {
                continue;
            }
            String displayName = name(string(row, "display_name", 80));
            String message = text(string(row, "text", 3_500), 3_500);
            if (displayName.isBlank() || message.isBlank()) {
                continue;
            }
            // The username is empty, so appendName adds no "(username)" suffix.
            var identity = new Identity(
                displayName,
                "",
                bool(row, "team9000"),
                themeColor(string(row, "theme_color", 16)),
                now
            );
            var component = new TextComponent("");
            component.addExtra(part("[Discord] ", ChatColor.DARK_PURPLE));
            appendName(component, identity, true);
            component.addExtra(part(": ", ChatColor.GRAY));
            appendDiscordMessage(component, row, message);
            // Sent to every relay connection and echoed as plain text to the console.
            broadcast(component, null);
            seen.put(id, now);
            acknowledge(id);
        }
    }

    /**
     * Reads at most 50 ids. Ids that were not in this request are ignored, so a stale or unknown
     * id cannot remove other queued events.
     */
    private void removeConfirmed(JsonArray ids, Set<String> sentIds) {
        int count = 0;
        for (var element : ids) {
            if (++count > 50) {
                break;
            }
            if (!element.isJsonPrimitive()) {
                continue;
            }
            String id = element.getAsString();
            if (sentIds.contains(id)) {
                outgoing.remove(id);
            }
        }
    }

    /**
     * Once 256 ids are pending, further ids are not recorded. Their events are acknowledged only
     * if they arrive again after room frees up.
     */
    private void acknowledge(String id) {
        if (acknowledgements.size() < 256) {
            acknowledgements.add(id);
        }
    }

    /**
     * A full queue drops the event. The warning is limited to once per 60 s.
     */
    private void enqueue(String type, String sessionId, String message) {
        if (outgoing.size() >= MAX_QUEUE) {
            long now = System.currentTimeMillis();
            if (now - lastQueueWarningAt > 60_000L) {
                plugin
                    .getLogger()
                    .warning(
                        "Discord relay queue is full; additional messages " +
                            "remain local until delivery recovers."
                    );
                lastQueueWarningAt = now;
            }
            return;
        }
        String id = runtimeInstanceId + ":" + UUID.randomUUID();
        outgoing.put(
            id,
            new Outgoing(
                id,
                type,
                sessionId,
                message,
                System.currentTimeMillis()
            )
        );
    }

    /**
     * At most 64 chats per tick, and each is re-checked against this tick's state. A chat older
     * than 5 s is dropped, as is one whose sender is gone or whose recipients no longer cover
     * every relay player.
     */
    private void renderLocalChats(long now) {
        int count = 0;
        LocalChat chat;
        while (count++ < 64 && (chat = localChats.poll()) != null) {
            if (
                now - chat.createdAt() > 5_000L ||
                !plugin.relaySessionActive(chat.uuid(), chat.sessionId()) ||
                !publicRecipients.contains(chat.uuid()) ||
                !chat.recipients().containsAll(publicRecipients) ||
                !enabled ||
                !minecraftToDiscord
            ) {
                continue;
            }
            enqueue("chat", chat.sessionId(), chat.message());
        }
    }

    /**
     * A join is announced once its identity is known or its deadline passes. It is dropped
     * silently if the session ended first.
     */
    private void renderJoins(long now) {
        var iterator = joined.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            var connection = entry.getValue().connection();
            if (
                !plugin.relaySessionActive(
                    connection.uuid(),
                    connection.sessionId()
                )
            ) {
                iterator.remove();
                continue;
            }
            if (
                identities.containsKey(connection.sessionId()) ||
                now >= entry.getValue().deadline()
            ) {
                var component = new TextComponent("");
                appendName(
                    component,
                    identity(
                        connection.sessionId(),
                        connection.username(),
                        now
                    ),
                    false
                );
                component.addExtra(
                    part(" joined the game.", ChatColor.YELLOW)
                );
                broadcast(component, null);
                iterator.remove();
            }
        }
    }

    /**
     * Uses a fresh stored identity only while operational. Otherwise it builds one from the
     * sanitized username with no badge and white color. Both name fields are then equal, so no
     * suffix is shown.
     */
    private Identity identity(String sessionId, String username, long now) {
        var identity = identities.get(sessionId);
        return operational &&
            identity != null &&
            now - identity.checkedAt() <= IDENTITY_TTL_MS
            ? identity
            : new Identity(
                name(username),
                name(username),
                false,
                "",
                now
            );
    }

    /**
     * discord is true for Discord messages. It suppresses the username suffix, which is only added
     * for in-game names that differ from the display name.
     */
    private void appendName(
        TextComponent component,
        Identity identity,
        boolean discord
    ) {
        if (teamStyling && identity.team9000()) {
            var badge = part("[Team 9000] ", ChatColor.GOLD);
            badge.setBold(true);
            component.addExtra(badge);
        }
        component.addExtra(
            part(identity.displayName(), color(identity.color()))
        );
        if (
            !discord &&
            !identity.minecraftUsername().isBlank() &&
            !identity
                .displayName()
                .equalsIgnoreCase(identity.minecraftUsername())
        ) {
            component.addExtra(
                part(
                    " (" + identity.minecraftUsername() + ")",
                    ChatColor.DARK_GRAY
                )
            );
        }
    }

    /**
     * A null recipients set means every relay connection. Only players still online receive the
     * component.
     */
    private void broadcast(TextComponent component, Set<UUID> recipients) {
        for (var connection : plugin.relayConnections()) {
            if (
                recipients != null &&
                !recipients.contains(connection.uuid())
            ) {
                continue;
            }
            var player = Bukkit.getPlayer(connection.uuid());
            if (player != null && player.isOnline()) {
                player.spigot().sendMessage(component);
            }
        }
        Bukkit.getConsoleSender().sendMessage(component.toPlainText());
    }

    /**
     * Bold and underline are set to false explicitly, so a part does not inherit them from a badge
     * or link next to it in the component tree.
     */
    private static TextComponent part(String text, ChatColor color) {
        var component = new TextComponent(text);
        component.setColor(color);
        component.setBold(false);
        component.setUnderlined(false);
        return component;
    }

    private static void appendMessage(
        TextComponent component,
        String message
    ) {
        var matcher = URL.matcher(message);
        int offset = 0;
        while (matcher.find()) {
            component.addExtra(
                part(message.substring(offset, matcher.start()), ChatColor.WHITE)
            );
            // Trailing punctuation is kept as plain text rather than part of the link.
            String candidate = matcher.group();
            while (
                !candidate.isEmpty() &&
                ".,;!?)".indexOf(candidate.charAt(candidate.length() - 1)) >= 0
            ) {
                candidate = candidate.substring(0, candidate.length() - 1);
            }
            var link = part(candidate, ChatColor.WHITE);
            // Only URLs that pass safeUrl become clickable. Others are shown as plain white text.
            if (safeUrl(candidate)) {
                link.setColor(ChatColor.AQUA);
                link.setUnderlined(true);
                link.setClickEvent(
                    new ClickEvent(ClickEvent.Action.OPEN_URL, candidate)
                );
            }
            component.addExtra(link);
            // The punctuation trimmed from the end of the match goes back in as plain text.
            component.addExtra(
                part(matcher.group().substring(candidate.length()), ChatColor.WHITE)
            );
            offset = matcher.end();
        }
        component.addExtra(
            part(message.substring(offset), ChatColor.WHITE)
        );
    }

    /**
     * Requires http or https, a host, and no user-info part, in at most 2_048 characters.
     * URI.create throws IllegalArgumentException on bad syntax, which is treated as unsafe. A port
     * of -1 means none was given.
     */
    private static boolean safeUrl(String value) {
        if (value.length() > 2_048) {
            return false;
        }
        try {
            var uri = URI.create(value);
            return (
                ("http".equalsIgnoreCase(uri.getScheme()) ||
                    "https".equalsIgnoreCase(uri.getScheme())) &&
                uri.getHost() != null &&
                uri.getRawUserInfo() == null &&
                uri.getPort() >= -1 &&
                uri.getPort() <= 65_535
            );
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Builds a lookup of up to 20 mentions from the row, then replaces each raw mention token in
     * the message. Text between tokens still gets link handling.
     */
    private static void appendDiscordMessage(
        TextComponent component,
        JsonObject row,
        String message
    ) {
        var mentions = new LinkedHashMap<String, Mention>();
        if (row.has("mentions") && row.get("mentions").isJsonArray()) {
            int count = 0;
            for (var item : row.getAsJsonArray("mentions")) {
                if (++count > 20) {
                    break;
                }
                if (!item.isJsonObject()) {
                    continue;
                }
                var mention = item.getAsJsonObject();
                String id = string(mention, "id", 24);
                String label = name(string(mention, "name", 80));
                String type = string(mention, "type", 16);
                // A mention without a type is treated as a user. Only user, role and channel with
                // ids of 17-24 digits are kept, and the first entry for a key wins.
                if (type.isBlank()) {
                    type = "user";
                }
                if (
                    id.matches("[0-9]{17,24}") &&
                    !label.isBlank() &&
                    Set.of("user", "role", "channel").contains(type)
                ) {
                    mentions.putIfAbsent(
                        type + ":" + id,
                        new Mention(
                            label,
                            type,
                            themeColor(string(mention, "color", 16))
                        )
                    );
                }
            }
        }

        var matcher = RAW_MENTION.matcher(message);
        int offset = 0;
        while (matcher.find()) {
            appendMessage(
                component,
                message.substring(offset, matcher.start())
            );
            // "@" and "@!" both resolve as user, "@&" as role, and "#" as channel.
            String type =
                matcher.group(1).equals("#")
                    ? "channel"
                    : matcher.group(1).equals("@&")
                        ? "role"
                        : "user";
            var mention = mentions.get(type + ":" + matcher.group(2));
            // A mention with no matching entry shows a gray placeholder instead of the raw id.
            if (mention == null) {
                component.addExtra(
                    part(
                        type.equals("channel")
                                ? "#channel"
                                : "@mention",
                        ChatColor.GRAY
                    )
                );
            } else {
                var mentionColor = type.equals("channel")
                    ? ChatColor.BLUE
                    : ChatColor.AQUA;
                // A blank or "#000000" color keeps the default: blue for channels and aqua
                // otherwise.
                if (
                    !mention.color().isBlank() &&
                    !mention.color().equalsIgnoreCase("#000000")
                ) {
                    mentionColor = color(mention.color());
                }
                var highlighted = part(
                    (type.equals("channel") ? "#" : "@") +
                        mention.label(),
                    mentionColor
                );
                highlighted.setBold(true);
                highlighted.setHoverEvent(new HoverEvent(
                    HoverEvent.Action.SHOW_TEXT,
                    new Text("Discord " + mention.type() + ": " + mention.label())
                ));
                component.addExtra(highlighted);
            }
            offset = matcher.end();
        }
        appendMessage(component, message.substring(offset));
    }

    private static String name(String value) {
        return text(value, 80).replaceAll("[@<>\\[\\]`\\\\]", "").trim();
    }

    /**
     * Returns "" for null. The result is trimmed and at most maximum chars long.
     */
    private static String text(String value, int maximum) {
        if (value == null) {
            return "";
        }
        // Strip legacy formatting codes, then blank out control and invisible
        // format characters except the joiners and tags used by emoji sequences.
        var unformatted = value
            .replaceAll("(?i)§[0-9A-FK-ORX]", "")
            .replace("§", "");
        var visible = new StringBuilder(unformatted.length());
        unformatted
            .codePoints()
            .forEach(point -> {
                // U+200D and the tag range U+E0020-U+E007F are format characters that are kept, so
                // emoji sequences stay intact.
                boolean emojiFormat =
                    point == '\u200D' ||
                    (point >= 0xE0020 && point <= 0xE007F);
                if (
                    Character.isISOControl(point) ||
                    Character.getType(point) == Character.FORMAT &&
                    !emojiFormat
                ) {
                    visible.append(' ');
                } else {
                    visible.appendCodePoint(point);
                }
            });
        var clean = visible.toString().trim();
        if (clean.length() <= maximum) {
            return clean;
        }
        // If the cut would fall just after a high surrogate, one char less is kept so no half
        // surrogate pair is left. For maximum 10 with a high surrogate at index 9, 9 chars remain.
        int end = Character.isHighSurrogate(clean.charAt(maximum - 1))
            ? maximum - 1
            : maximum;
        return clean.substring(0, end);
    }

    /**
     * Accepts only "#" followed by six hex digits. Anything else becomes "", which color renders
     * as white.
     */
    private static String themeColor(String value) {
        return value.matches("#[0-9A-Fa-f]{6}") ? value : "";
    }

    private static ChatColor color(String value) {
        return value.isBlank() ? ChatColor.WHITE : ChatColor.of(value);
    }

    /**
     * Only a JSON boolean true counts. The string "true" or the number 1 gives false.
     */
    private static boolean bool(JsonObject row, String key) {
        return (
            row.has(key) &&
            row.get(key).isJsonPrimitive() &&
            row.getAsJsonPrimitive(key).isBoolean() &&
            row.get(key).getAsBoolean()
        );
    }

    /**
     * A missing key or a non-string value gives "". Longer strings are cut to maximum chars.
     */
    private static String string(JsonObject row, String key, int maximum) {
        if (
            !row.has(key) ||
            !row.get(key).isJsonPrimitive() ||
            !row.getAsJsonPrimitive(key).isString()
        ) {
            return "";
        }
        String value = row.get(key).getAsString();
        return value.length() <= maximum
            ? value
            : value.substring(0, maximum);
    }

    /**
     * Any failure to read a number, including a missing key, gives the fallback. Values outside
     * the range are clamped, so 40 becomes 15 and 0 becomes 2 for the range 2..15.
     */
    private static int boundedInt(
        JsonObject row,
        String key,
        int fallback,
        int minimum,
        int maximum
    ) {
        try {
            return Math.max(
                minimum,
                Math.min(maximum, row.get(key).getAsInt())
            );
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * The relay stands down whenever a plugin named DiscordSRV is loaded and enabled.
     */
    static boolean legacyRelayPresent() {
        var legacy = Bukkit.getPluginManager().getPlugin("DiscordSRV");
        return legacy != null && legacy.isEnabled();
    }
}
