// Stand-in for the 9000INC website's Minecraft bridge (sync, appearance, Discord exchange, pack downloads), for the 9000MCAuth console and tests.
package standin.website;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.website.Website.Fail;
import standin.website.Website.Reply;

/** The website's bridge state and answers; every method runs under Website.lock. */
final class Bridge {
    private static final Pattern MENTION = Pattern.compile("<(@[!&]?|#)([0-9]{1,24})>");
    private static final Set<String> GAME_EVENTS = Set.of("join", "leave", "chat", "server_start", "server_stop");

    /** One connection the server reported; pending until the console verifies it. */
    private static final class Session {
        final String id, uuid, name;
        boolean online = true, verified;
        String account = ""; // key of data.accounts
        Session(String id, String uuid, String name) { this.id = id; this.uuid = uuid; this.name = name; }
    }

    private record Version(String revision, long version) {}
    private record Claim(String claimId, String rewardId, String account, String material, int amount, JsonObject customItem) {}

    private final Website site;
    private final long started = System.currentTimeMillis();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, Version> versions = new HashMap<>();
    private final List<Claim> claims = new ArrayList<>();
    private final Map<String, JsonObject> receipts = new LinkedHashMap<>();
    private final Map<String, JsonObject> gameEvents = new LinkedHashMap<>();
    private final Map<String, JsonObject> discordQueue = new LinkedHashMap<>();
    private JsonObject modules = new JsonObject();
    private JsonElement relayState = JsonNull.INSTANCE, sethome = JsonNull.INSTANCE, stats = JsonNull.INSTANCE;
    private String runtime = "";
    private int discordSerial, rewardSerial;

    Bridge(Website site) { this.site = site; }

    // ---------------------------------------------------------------- sync

    JsonObject sync(JsonObject request) {
        checkServer(request, true);
        runtime = text(request, "runtime_instance_id");
        if (request.has("modules") && request.get("modules").isJsonObject()) modules = request.getAsJsonObject("modules").deepCopy();
        relayState = request.has("discord") ? request.get("discord").deepCopy() : JsonNull.INSTANCE;
        JsonElement receipt = request.has("sethome_migration") ? request.get("sethome_migration") : JsonNull.INSTANCE;
        if (!receipt.equals(sethome)) site.out("SetHome receipt " + Website.GSON.toJson(receipt));
        sethome = receipt.deepCopy();
        for (JsonElement element : array(request, "reward_receipts")) {
            JsonObject row = element.getAsJsonObject();
            String claim = text(row, "claim_id"), status = text(row, "status");
            if (receipts.putIfAbsent(claim + "|" + status, row.deepCopy()) == null) {
                site.out("reward receipt " + claim + " " + status + ": " + text(row, "message"));
            }
            claims.removeIf(pending -> pending.claimId().equals(claim));
        }
        List<Session> present = new ArrayList<>();
        for (JsonElement element : array(request, "players")) {
            JsonObject row = element.getAsJsonObject();
            String id = text(row, "session_id"), uuid = text(row, "uuid"), name = text(row, "username");
            if (id.isBlank() || uuid.isBlank() || name.isBlank()) throw new Fail(422, "Each player needs uuid, username and session_id.");
            Session session = sessions.get(id);
            if (session == null || !session.uuid.equals(uuid) || !session.name.equals(name)) {
                session = new Session(id, uuid, name);
                sessions.put(id, session);
                site.out("pending connection " + name + " (" + uuid + "); confirm with: verify " + name);
            }
            session.online = true;
            present.add(session);
        }
        for (Session session : sessions.values()) {
            if (session.online && !present.contains(session)) {
                session.online = false;
                site.out("connection ended " + session.name);
            }
        }
        long now = now();
        JsonObject answer = new JsonObject();
        JsonObject tab = tabPolicy(now), packs = packPolicy(now);
        answer.add("tab", tab);
        answer.add("homes", homesPolicy(now));
        answer.add("resource_packs", packs);
        JsonArray rows = new JsonArray();
        for (Session session : present) {
            JsonObject row = new JsonObject();
            row.addProperty("session_id", session.id);
            row.addProperty("uuid", session.uuid);
            row.addProperty("status", session.verified ? "verified" : "pending");
            JsonObject account = session.verified ? account(session) : null;
            if (account == null) {
                row.addProperty("message", "Verify this connection at " + site.baseUrl() + "/minecraft/verify as " + session.name + ".");
                row.addProperty("account_id", 0);
                row.add("rewards", new JsonArray());
                rows.add(row);
                continue;
            }
            row.addProperty("message", "Verified as " + text(account, "display_name") + ".");
            row.addProperty("account_id", accountId(account));
            JsonObject tabIdentity = identity(session, account, now, tab);
            tabIdentity.addProperty("minecraft_username", session.name);
            tabIdentity.addProperty("display_name", text(account, "display_name"));
            tabIdentity.addProperty("theme_color", color(account));
            tabIdentity.addProperty("team9000", flag(account, "team9000", false));
            row.add("tab", tabIdentity);
            JsonObject packIdentity = identity(session, account, now, packs);
            Set<String> offered = new LinkedHashSet<>();
            for (JsonElement pack : packs.getAsJsonArray("packs")) offered.add(text(pack.getAsJsonObject(), "collection"));
            JsonArray eligible = new JsonArray();
            for (JsonElement collection : array(account, "pack_collections")) {
                if (offered.contains(collection.getAsString())) eligible.add(collection.getAsString());
            }
            packIdentity.add("eligible_collections", eligible);
            row.add("resource_packs", packIdentity);
            JsonObject permissions = identity(session, account, now, null);
            permissions.add("nodes", array(account, "permissions").deepCopy());
            row.add("permissions", permissions);
            JsonArray rewards = new JsonArray();
            for (Claim claim : claims) {
                if (!claim.account().equals(session.account)) continue;
                JsonObject reward = new JsonObject();
                reward.addProperty("claim_id", claim.claimId());
                reward.addProperty("reward_id", claim.rewardId());
                reward.addProperty("material", claim.material());
                reward.addProperty("amount", claim.amount());
                if (claim.customItem() != null) reward.add("custom_item", claim.customItem().deepCopy());
                rewards.add(reward);
            }
            row.add("rewards", rewards);
            rows.add(row);
        }
        answer.add("sessions", rows);
        return answer;
    }

    private JsonObject tabPolicy(long now) {
        JsonObject content = new JsonObject();
        content.add("tab", object(site.data, "tab").deepCopy());
        return envelope("tab", content, now);
    }

    private JsonObject homesPolicy(long now) {
        JsonObject content = new JsonObject();
        content.add("homes", object(site.data, "homes").deepCopy());
        return envelope("homes", content, now);
    }

    private JsonObject skinPolicy(long now) {
        JsonObject content = new JsonObject();
        content.add("skins", object(site.data, "skins").deepCopy());
        return envelope("skins", content, now);
    }

    /** The resource-pack policy: data.resource_packs with each variant's download URL added. */
    private JsonObject packPolicy(long now) {
        JsonObject settings = object(site.data, "resource_packs"), content = new JsonObject();
        content.add("enabled", settings.get("enabled"));
        content.add("prompt", settings.get("prompt"));
        content.addProperty("force", false);
        JsonArray packs = new JsonArray();
        for (JsonElement element : array(settings, "packs")) {
            JsonObject pack = element.getAsJsonObject().deepCopy();
            pack.addProperty("url", site.baseUrl() + "/api/minecraft/resource-pack/download?sha256=" + text(pack, "sha256"));
            packs.add(pack);
        }
        content.add("packs", packs);
        return envelope("resource_packs", content, now);
    }

    /** Content plus scope, lease, revision (SHA-256 of the content) and a version that rises when the content changes. */
    private JsonObject envelope(String key, JsonObject content, long now) {
        String revision = Website.sha256(Website.GSON.toJson(content));
        JsonObject envelope = scope(now);
        envelope.addProperty("revision", revision);
        envelope.addProperty("version", version(key, revision));
        for (Map.Entry<String, JsonElement> field : content.entrySet()) envelope.add(field.getKey(), field.getValue());
        return envelope;
    }

    /**
     * The first version of each key is the site's start time in epoch seconds, so versions keep
     * rising across a restart of the site while the server stays up; then +1 per content change.
     */
    private long version(String key, String revision) {
        Version current = versions.get(key);
        if (current == null || !current.revision().equals(revision)) {
            current = new Version(revision, current == null ? started / 1000L : current.version() + 1L);
            versions.put(key, current);
        }
        return current.version();
    }

    private JsonObject scope(long now) {
        JsonObject scope = new JsonObject();
        scope.addProperty("server_key", site.data.get("server_key").getAsString());
        scope.addProperty("environment", site.data.get("environment").getAsString());
        scope.addProperty("issued_at", now);
        scope.addProperty("expires_at", now + 60L);
        return scope;
    }

    /** A session-bound payload: scope, lease, uuid, account, session hash and, with a policy, its version and revision. */
    private JsonObject identity(Session session, JsonObject account, long now, JsonObject policy) {
        JsonObject identity = scope(now);
        identity.addProperty("uuid", session.uuid);
        identity.addProperty("account_id", accountId(account));
        identity.addProperty("session_hash", Website.sha256(session.id));
        if (policy != null) {
            identity.addProperty("policy_version", policy.get("version").getAsLong());
            identity.addProperty("policy_revision", policy.get("revision").getAsString());
        }
        return identity;
    }

    // ---------------------------------------------------------------- appearance

    JsonObject appearance(JsonObject request) {
        checkServer(request, false);
        Session session = sessions.get(text(request, "session_id"));
        JsonObject account = session == null || !session.online || !session.verified
                || !session.uuid.equals(text(request, "uuid")) ? null : account(session);
        if (account == null) throw new Fail(403, "Verify this connection first.");
        long now = now();
        JsonObject policy = skinPolicy(now);
        String action = text(request, "action");
        if (action.equals("skin")) {
            if (!text(request, "expected_revision").equals(text(choice(account), "revision"))) {
                throw new Fail(409, "Your skin preference changed elsewhere. Open /skin again.");
            }
            JsonObject choice = newChoice(request);
            choice.addProperty("saved_at", System.currentTimeMillis());
            account.add("skin", choice);
            site.out("skin choice of " + session.name + ": " + Website.GSON.toJson(choice(account)));
        } else if (!action.equals("status")) {
            throw new Fail(422, "Unknown appearance action.");
        }
        JsonObject identity = identity(session, account, now, policy);
        identity.addProperty("minecraft_username", session.name);
        identity.add("skin", choice(account));
        JsonObject appearance = new JsonObject(), answer = new JsonObject();
        appearance.add("policy", policy);
        appearance.add("identity", identity);
        answer.add("appearance", appearance);
        return answer;
    }

    /** The account's stored skin choice with its revision (SHA-256 of the stored choice) and version. */
    private JsonObject choice(JsonObject account) {
        JsonObject stored = account.has("skin") && account.get("skin").isJsonObject() ? account.getAsJsonObject("skin") : new JsonObject();
        if (!stored.has("mode")) stored.addProperty("mode", "auto");
        String revision = Website.sha256(Website.GSON.toJson(stored));
        JsonObject choice = new JsonObject();
        for (String field : List.of("mode", "player_name", "url", "preset_id")) if (stored.has(field)) choice.add(field, stored.get(field));
        choice.addProperty("revision", revision);
        choice.addProperty("version", version("skin:" + accountId(account), revision));
        return choice;
    }

    private JsonObject newChoice(JsonObject request) {
        JsonObject skins = object(site.data, "skins"), choice = new JsonObject();
        String mode = text(request, "mode");
        choice.addProperty("mode", mode);
        if (!mode.equals("auto") && !mode.equals("default") && !flag(skins, "enabled", false)) throw new Fail(422, "Custom skins are disabled on this server.");
        switch (mode) {
            case "auto", "default" -> { }
            case "player" -> {
                String name = text(request, "player_name");
                if (!name.matches("[A-Za-z0-9_]{3,16}")) throw new Fail(422, "That is not a valid Minecraft username.");
                choice.addProperty("player_name", name);
            }
            case "url" -> {
                String url = text(request, "url");
                if (!flag(skins, "allow_urls", false)) throw new Fail(422, "Skin links are disabled on this server.");
                if (!url.startsWith("https://") || url.length() > 2048) throw new Fail(422, "Use a public HTTPS skin link.");
                choice.addProperty("url", url);
            }
            case "preset" -> {
                String id = text(request, "preset_id");
                boolean known = false;
                for (JsonElement preset : array(skins, "presets")) known |= id.equals(text(preset.getAsJsonObject(), "id"));
                if (!known) throw new Fail(422, "That preset is no longer available.");
                choice.addProperty("preset_id", id);
            }
            default -> throw new Fail(422, "Unknown skin mode.");
        }
        return choice;
    }

    // ---------------------------------------------------------------- Discord

    JsonObject exchange(JsonObject request) {
        checkServer(request, false);
        runtime = text(request, "runtime_instance_id");
        stats = request.has("stats") ? request.get("stats").deepCopy() : JsonNull.INSTANCE;
        JsonObject discord = object(site.data, "discord");
        JsonArray accepted = new JsonArray(), rejected = new JsonArray(), acknowledged = new JsonArray();
        for (JsonElement element : array(request, "events")) {
            JsonObject event = element.getAsJsonObject();
            String id = text(event, "id"), type = text(event, "type");
            if (id.isBlank()) continue;
            if (gameEvents.containsKey(id)) { accepted.add(id); continue; }
            Session session = sessions.get(text(event, "session_id"));
            boolean valid = GAME_EVENTS.contains(type) && (type.startsWith("server_") || session != null && session.verified)
                    && (!type.equals("chat") || !text(event, "message").isBlank());
            if (!valid) {
                rejected.add(id);
                site.out("Discord event rejected " + id + " (" + type + ")");
                continue;
            }
            JsonObject row = event.deepCopy();
            row.addProperty("received_at", now());
            if (session != null) row.addProperty("player", session.name);
            gameEvents.put(id, row);
            accepted.add(id);
            site.out("Discord <- " + type + (session == null ? "" : " " + session.name)
                    + (type.equals("chat") ? ": " + text(event, "message") : "") + " [" + id + "]");
        }
        for (JsonElement element : array(request, "ack_ids")) {
            String id = element.getAsString();
            if (discordQueue.remove(id) != null) site.out("Discord message " + id + " delivered");
            acknowledged.add(id);
        }
        boolean enabled = flag(discord, "enabled", false);
        JsonArray events = new JsonArray();
        if (enabled) for (JsonObject message : discordQueue.values()) if (events.size() < 100) events.add(message.deepCopy());
        JsonArray identities = new JsonArray();
        for (JsonElement element : array(request, "players")) {
            Session session = sessions.get(text(element.getAsJsonObject(), "session_id"));
            JsonObject account = session == null || !session.verified ? null : account(session);
            if (account == null) continue;
            JsonObject identity = new JsonObject();
            identity.addProperty("session_id", session.id);
            identity.addProperty("display_name", text(account, "display_name"));
            identity.addProperty("minecraft_username", session.name);
            identity.addProperty("team9000", flag(account, "team9000", false));
            identity.addProperty("theme_color", color(account));
            identities.add(identity);
        }
        JsonObject settings = new JsonObject();
        settings.addProperty("minecraft_to_discord", flag(discord, "minecraft_to_discord", true));
        settings.addProperty("discord_to_minecraft", flag(discord, "discord_to_minecraft", true));
        settings.addProperty("team_styling", flag(discord, "team_styling", true));
        settings.addProperty("poll_interval_seconds", discord.has("poll_interval_seconds") ? discord.get("poll_interval_seconds").getAsInt() : 2);
        JsonObject answer = new JsonObject();
        answer.addProperty("enabled", enabled);
        answer.addProperty("ready", flag(discord, "ready", true));
        answer.add("settings", settings);
        answer.add("accepted_event_ids", accepted);
        answer.add("rejected_event_ids", rejected);
        answer.add("acknowledged_ids", acknowledged);
        answer.add("events", events);
        answer.add("identities", identities);
        return answer;
    }

    /** Queues a Discord chat message until the plug-in acknowledges its id. */
    void queueDiscord(String author, String text) {
        JsonObject message = new JsonObject(), account = accountNamed(author, true);
        String id = "discord-" + started + "-" + (++discordSerial);
        message.addProperty("id", id);
        message.addProperty("type", "chat");
        message.addProperty("display_name", author);
        message.addProperty("text", text);
        message.addProperty("team9000", account != null && flag(account, "team9000", false));
        message.addProperty("theme_color", account != null ? color(account) : text(object(site.data, "discord"), "author_color"));
        JsonObject names = object(object(site.data, "discord"), "names");
        JsonArray mentions = new JsonArray();
        Set<String> seen = new LinkedHashSet<>();
        Matcher matcher = MENTION.matcher(text);
        while (matcher.find()) {
            String type = matcher.group(1).equals("#") ? "channel" : matcher.group(1).equals("@&") ? "role" : "user";
            String mentioned = matcher.group(2);
            if (!seen.add(type + ":" + mentioned)) continue;
            String name = names.has(mentioned) ? names.get(mentioned).getAsString() : type + "-" + mentioned.substring(Math.max(0, mentioned.length() - 4));
            JsonObject mention = new JsonObject();
            mention.addProperty("id", mentioned);
            mention.addProperty("type", type);
            mention.addProperty("name", name);
            JsonObject named = type.equals("user") ? accountNamed(name, true) : null;
            if (named != null) mention.addProperty("color", color(named));
            mentions.add(mention);
        }
        message.add("mentions", mentions);
        discordQueue.put(id, message);
        site.out("queued Discord message " + id + " from " + author + ": " + text);
    }

    // ---------------------------------------------------------------- console

    void verify(String name) {
        int confirmed = 0;
        for (Session session : sessions.values()) {
            if (!session.online || session.verified || !session.name.equalsIgnoreCase(name)) continue;
            JsonObject account = accountNamed(session.name, false);
            if (account == null) account = newAccount(session.name);
            session.account = accountKey(account);
            session.verified = true;
            confirmed++;
            site.out("verified " + session.name + " (" + session.uuid + ") as account " + accountId(account)
                    + " \"" + text(account, "display_name") + "\"; the next sync reports it");
        }
        if (confirmed == 0) site.out("no pending connection for " + name);
    }

    void reward(String name, String material, int amount, boolean custom) {
        JsonObject account = accountNamed(name, false);
        if (account == null) throw new IllegalArgumentException("no account for " + name + " (verify it first)");
        String item = material.toUpperCase(Locale.ROOT);
        if (!item.matches("[A-Z][A-Z0-9_]{0,63}")) throw new IllegalArgumentException("bad material " + material);
        if (amount < 1 || amount > 2304) throw new IllegalArgumentException("amount must be 1 to 2304");
        JsonObject customItem = null;
        if (custom) {
            customItem = new JsonObject();
            String id = "reward_" + item.toLowerCase(Locale.ROOT);
            String label = "9000 " + item.charAt(0) + item.substring(1).toLowerCase(Locale.ROOT).replace('_', ' ');
            customItem.addProperty("id", id);
            customItem.addProperty("definition_revision", Website.sha256(id + "|1|1001|" + label + "|" + item));
            customItem.addProperty("schema", 1);
            customItem.addProperty("model", 1001);
            customItem.addProperty("name", label);
        }
        Claim claim = new Claim(UUID.randomUUID().toString(), "reward-" + started + "-" + (++rewardSerial),
                accountKey(account), item, amount, customItem);
        claims.add(claim);
        site.out("queued reward " + claim.claimId() + " for " + accountKey(account) + ": " + amount + " " + item
                + (custom ? " (custom " + customItem.get("id").getAsString() + ")" : ""));
    }

    void show() {
        site.out("runtime " + (runtime.isBlank() ? "(none yet)" : runtime) + "; relay " + Website.GSON.toJson(relayState)
                + "; Discord stats " + Website.GSON.toJson(stats));
        for (Session session : sessions.values()) {
            if (session.online) site.out("connection " + session.name + " " + session.uuid + " " + (session.verified ? "verified as " + session.account : "pending"));
        }
        for (JsonObject event : gameEvents.values()) site.out("Discord event " + Website.GSON.toJson(event));
        for (JsonObject message : discordQueue.values()) site.out("Discord message waiting " + Website.GSON.toJson(message));
        for (JsonObject receipt : receipts.values()) site.out("reward receipt " + Website.GSON.toJson(receipt));
        for (Claim claim : claims) site.out("reward pending " + claim.claimId() + " for " + claim.account() + ": " + claim.amount() + " " + claim.material());
        site.out("SetHome receipt " + Website.GSON.toJson(sethome));
        for (Map.Entry<String, JsonElement> module : modules.entrySet()) {
            site.out("module " + module.getKey() + " " + Website.GSON.toJson(module.getValue()));
        }
    }

    // ---------------------------------------------------------------- resource-pack downloads

    /** Serves the pack whose generated archive has the asked SHA-256; 404 otherwise. */
    Reply download(String query) {
        String wanted = query != null && query.startsWith("sha256=") ? query.substring(7) : "";
        for (JsonElement element : array(object(site.data, "resource_packs"), "packs")) {
            byte[] archive = packArchive(element.getAsJsonObject());
            if (!wanted.isEmpty() && Website.sha256(archive).equals(wanted)) return new Reply(200, "application/zip", archive);
        }
        return Website.error(404, "No resource pack has that content hash.");
    }

    /** A stored (uncompressed, fixed-time) zip holding pack.mcmeta, so its hashes depend only on the pack's data. */
    static byte[] packArchive(JsonObject pack) {
        JsonObject meta = new JsonObject(), inner = new JsonObject();
        inner.addProperty("pack_format", pack.get("pack_format").getAsInt());
        inner.addProperty("description", text(pack, "name"));
        meta.add("pack", inner);
        byte[] content = Website.GSON.toJson(meta).getBytes(StandardCharsets.UTF_8);
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry("pack.mcmeta");
            CRC32 crc = new CRC32();
            crc.update(content);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(content.length);
            entry.setCompressedSize(content.length);
            entry.setCrc(crc.getValue());
            entry.setTime(315532800000L + 86_400_000L); // 1980-01-02, inside the DOS date range
            zip.putNextEntry(entry);
            zip.write(content);
            zip.closeEntry();
            zip.finish();
            return bytes.toByteArray();
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Warns about packs whose listed sha1, sha256 or bytes differ from their generated archive, printing the right values. */
    void checkPacks() throws Exception {
        for (JsonElement element : array(object(site.data, "resource_packs"), "packs")) {
            JsonObject pack = element.getAsJsonObject();
            byte[] archive = packArchive(pack);
            String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(archive)), sha256 = Website.sha256(archive);
            if (!sha1.equals(text(pack, "sha1")) || !sha256.equals(text(pack, "sha256")) || !String.valueOf(archive.length).equals(text(pack, "bytes"))) {
                site.out("warning: pack " + text(pack, "id") + " lists other hashes than its archive: sha1 " + sha1 + " sha256 " + sha256 + " bytes " + archive.length);
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    private void checkServer(JsonObject request, boolean withEnvironment) {
        if (!site.data.get("server_key").getAsString().equals(text(request, "server_key"))) throw new Fail(403, "Unknown server key.");
        if (withEnvironment && !site.data.get("environment").getAsString().equals(text(request, "environment"))) {
            throw new Fail(403, "This server key belongs to another environment.");
        }
    }

    private JsonObject account(Session session) {
        JsonObject accounts = object(site.data, "accounts");
        return accounts.has(session.account) && accounts.get(session.account).isJsonObject() ? accounts.getAsJsonObject(session.account) : null;
    }

    /** The account linked to a Minecraft name (any case), or, with displayToo, bearing that display name. */
    private JsonObject accountNamed(String name, boolean displayToo) {
        for (Map.Entry<String, JsonElement> entry : object(site.data, "accounts").entrySet()) {
            if (!entry.getValue().isJsonObject()) continue;
            if (entry.getKey().equalsIgnoreCase(name)
                    || displayToo && text(entry.getValue().getAsJsonObject(), "display_name").equalsIgnoreCase(name)) {
                return entry.getValue().getAsJsonObject();
            }
        }
        return null;
    }

    private String accountKey(JsonObject account) {
        for (Map.Entry<String, JsonElement> entry : object(site.data, "accounts").entrySet()) if (entry.getValue() == account) return entry.getKey();
        throw new IllegalStateException("account not in data");
    }

    private JsonObject newAccount(String name) {
        JsonObject accounts = object(site.data, "accounts");
        long next = 1000L;
        for (JsonElement account : accounts.asMap().values()) if (account.isJsonObject()) next = Math.max(next, accountId(account.getAsJsonObject()));
        JsonObject account = new JsonObject();
        account.addProperty("account_id", next + 1L);
        account.addProperty("display_name", name);
        account.addProperty("theme_color", "#FFFFFF");
        account.addProperty("team9000", false);
        account.add("permissions", new JsonArray());
        account.add("pack_collections", new JsonArray());
        JsonObject skin = new JsonObject();
        skin.addProperty("mode", "auto");
        account.add("skin", skin);
        accounts.add(name, account);
        site.out("new account " + (next + 1L) + " for " + name);
        return account;
    }

    private static long accountId(JsonObject account) {
        return account.has("account_id") ? account.get("account_id").getAsLong() : 0L;
    }

    private static String color(JsonObject account) {
        String color = text(account, "theme_color");
        return color.matches("#[0-9A-Fa-f]{6}") ? color : "#FFFFFF";
    }

    private static long now() { return System.currentTimeMillis() / 1000L; }

    static String text(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    private static boolean flag(JsonObject object, String key, boolean fallback) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() ? value.getAsBoolean() : fallback;
    }

    private static JsonObject object(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    private static JsonArray array(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }
}
