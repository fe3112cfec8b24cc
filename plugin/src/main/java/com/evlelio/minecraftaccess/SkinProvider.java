/*
 * Resolves a skin's signed "textures" property, either for a Minecraft name or for an image link.
 * A name takes two GET requests: the profile endpoint gives the account id, and the session
 * endpoint gives the properties. A link takes one POST to MineSkin's generate endpoint, with a
 * bearer key only when one is configured. Both paths go through cached, which checks the caller's
 * cancellation supplier before and after the lookup and serves entries younger than ten minutes
 * unless a refresh is asked for. It also turns malformed replies into IOException. The three base
 * URLs come from the plugin's config, so the plugin instance must already be loaded when this is
 * built.
 */
package com.evlelio.minecraftaccess;

import com.evlelio.minecraftaccess.lib.gson.JsonElement;
import com.evlelio.minecraftaccess.lib.gson.JsonObject;
import com.evlelio.minecraftaccess.lib.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Looks skins up: Minecraft names through the Mojang profile and session services, image links
 * through MineSkin. Results are cached for ten minutes unless a refresh is asked for.
 */
final class SkinProvider {
    /**
     * 10 × 60,000 = 600,000 ms, the lifetime of each cache entry.
     */
    private static final long CACHE_MILLIS = 10 * 60_000L;

    /**
     * expiresAt is an absolute wall-clock time in milliseconds, compared against
     * System.currentTimeMillis().
     */
    private record Cached(SkinTexture texture, long expiresAt) {}

    /**
     * Like a Supplier, but able to throw the checked exceptions of an HTTP call.
     */
    private interface Lookup {
        SkinTexture get() throws IOException, InterruptedException;
    }

    /**
     * The 10 s limit applies only to connecting; each request also sets its own overall timeout,
     * 20 s for GET and 60 s for generation.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Keys are "player:" plus the lower-cased name, or "url:" plus the link as given. Entries are
     * replaced, never removed, so expired ones stay until the same key is looked up again.
     */
    private final Map<String, Cached> cache = new ConcurrentHashMap<>();
    private final String mineskinApiKey;
    private final String profiles;
    private final String sessions;
    private final String mineskin;

    SkinProvider(String mineskinApiKey) {
        // A null key becomes "" so the isBlank check before sending does not fail; a blank key
        // sends no Authorization header.
        this.mineskinApiKey = mineskinApiKey == null ? "" : mineskinApiKey;
        FileConfiguration config = JavaPlugin.getPlugin(EvleLioAccessPlugin.class).getConfig();
        profiles = base(config.getString("skins.mojang-api-url", "https://api.mojang.com"));
        sessions = base(config.getString("skins.session-server-url", "https://sessionserver.mojang.com"));
        mineskin = base(config.getString("skins.mineskin-api-url", "https://api.mineskin.org"));
    }

    /** The textures of a Minecraft account, by name. */
    SkinTexture player(String name, boolean refresh, BooleanSupplier current) throws IOException, InterruptedException {
        // The key is lower-cased, so "Notch" and "notch" share one entry, while the request sends
        // the name as typed, URL-encoded.
        return cached("player:" + name.toLowerCase(Locale.ROOT), refresh, current, () -> {
            JsonObject profile = get(profiles + "/users/profiles/minecraft/" + URLEncoder.encode(name, StandardCharsets.UTF_8),
                    "That Minecraft username was not found.");
            // Stops a cancelled caller from making the second request; the CancellationException
            // passes through cached unwrapped.
            check(current);
            // unsigned=false asks the session service to include the property signature; the id
            // comes from the first reply.
            JsonObject sessionProfile = get(sessions + "/session/minecraft/profile/" + profile.get("id").getAsString() + "?unsigned=false",
                    "That Minecraft profile could not be loaded.");
            // The first property named "textures" wins. A missing or differently shaped field
            // fails as a runtime exception, which cached reports as unreadable data.
            for (JsonElement property : sessionProfile.getAsJsonArray("properties")) {
                JsonObject row = property.getAsJsonObject();
                if ("textures".equals(row.get("name").getAsString())) {
                    return new SkinTexture(row.get("value").getAsString(), row.has("signature") ? row.get("signature").getAsString() : "");
                }
            }
            // Reached when the properties hold no "textures" entry; like other IOExceptions, this
            // result is not cached.
            throw new IOException("That Minecraft account has no skin.");
        });
    }

    /** Textures MineSkin generates for a public skin image link. */
    SkinTexture url(String link, boolean refresh, BooleanSupplier current) throws IOException, InterruptedException {
        // The link is not normalised, so two spellings of the same address are fetched and cached
        // separately.
        return cached("url:" + link, refresh, current, () -> {
            JsonObject body = new JsonObject();
            body.addProperty("url", link);
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(mineskin + "/v2/generate"))
                    .timeout(Duration.ofSeconds(60)).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
            if (!mineskinApiKey.isBlank()) request.header("Authorization", "Bearer " + mineskinApiKey);
            // The texture sits at skin.texture.data in the reply; its signature is optional and
            // becomes "" when absent.
            JsonObject data = send(request.build(), "That skin image could not be used.")
                    .getAsJsonObject("skin").getAsJsonObject("texture").getAsJsonObject("data");
            return new SkinTexture(data.get("value").getAsString(), data.has("signature") ? data.get("signature").getAsString() : "");
        });
    }

    private SkinTexture cached(String key, boolean refresh, BooleanSupplier current, Lookup lookup)
            throws IOException, InterruptedException {
        // Checked before the cache read, so a cancelled caller gets CancellationException even
        // when a fresh entry exists.
        check(current);
        Cached hit = cache.get(key);
        // The expiry comparison is strict: an entry stored at t expires at t+600,000, so a read at
        // t+599,999 hits and one at t+600,000 fetches again. A refresh skips the read but still
        // stores the new result.
        if (!refresh && hit != null && hit.expiresAt() > System.currentTimeMillis()) return hit.texture();
        SkinTexture texture;
        try {
            texture = lookup.get();
        } catch (CancellationException cancelled) {
            throw cancelled;
        } catch (RuntimeException malformed) {
            throw new IOException("The skin service answered with unreadable data.", malformed);
        }
        // A caller cancelled during the lookup gets neither the result nor a cache entry.
        check(current);
        cache.put(key, new Cached(texture, System.currentTimeMillis() + CACHE_MILLIS));
        return texture;
    }

    private JsonObject get(String url, String notFound) throws IOException, InterruptedException {
        return send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20)).GET().build(), notFound);
    }

    /** 204, 400 and 404 mean the service does not know the name or image. */
    private JsonObject send(HttpRequest request, String notFound) throws IOException, InterruptedException {
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Statuses 204, 400 and 404 give the caller-specific "not found" message. Any other status
        // outside 200–299 reports the code, for example 503 gives "(HTTP 503)". A 2xx body that is
        // not a JSON object fails during parsing and is wrapped by cached.
        if (response.statusCode() == 204 || response.statusCode() == 404 || response.statusCode() == 400) throw new IOException(notFound);
        if (response.statusCode() / 100 != 2) throw new IOException("The skin service is unavailable (HTTP " + response.statusCode() + ").");
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    private static void check(BooleanSupplier current) {
        // Cancellation is signalled by the supplier returning false.
        if (!current.getAsBoolean()) throw new CancellationException();
    }

    private static String base(String url) {
        return url.replaceAll("/+$", "");
    }
}
