/*
 * Sends JSON bodies by POST to one website base URL with a bearer token and returns the answer as
 * a JSON object, turning any failure into an IOException. It also supplies the SHA-256 hex digest
 * that modules use to compare session ids. The single HttpClient is shared by every call. Each
 * request gets its own total timeout, separate from the connect timeout.
 */
package com.evlelio.minecraftaccess;

import com.evlelio.minecraftaccess.lib.gson.JsonObject;
import com.evlelio.minecraftaccess.lib.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;

/** JSON client for the configured website, authenticated with the server's bearer token. */
final class BridgeClient {
    /**
     * The 10-second limit covers only opening the connection; the whole exchange is bounded
     * separately by the millis passed to postWithin.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final String website;
    private final String token;

    BridgeClient(String website, String token) {
        // Trailing slashes are removed so every path joins with a single '/'.
        this.website = website.replaceAll("/+$", "");
        this.token = token;
    }

    JsonObject post(String path, JsonObject body) throws IOException, InterruptedException {
        // Default total limit of 20 seconds for one request and its answer.
        return postWithin(path, body, 20_000L);
    }

    /**
     * A non-2xx answer throws IOException("9000INC bridge HTTP <code>: <body>"), the form the
     * modules parse for the website's error text.
     */
    JsonObject postWithin(String path, JsonObject body, long millis) throws IOException, InterruptedException {
        // The path is appended verbatim, so callers pass it with a leading slash:
        // "/api/minecraft/sync" becomes "<website>/api/minecraft/sync".
        HttpRequest request = HttpRequest.newBuilder(URI.create(website + path))
                .timeout(Duration.ofMillis(millis))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Integer division keeps the hundreds digit, so 200 and 204 pass while 302, 404 and 500
        // throw. This client is built without a redirect policy, so it follows no redirects and a
        // 3xx also throws.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("9000INC bridge HTTP " + response.statusCode() + ": " + response.body());
        }
        try {
            // An answer that is valid JSON but not an object, such as an array, or text that is
            // not JSON at all, makes Gson throw a RuntimeException, which is rewrapped so callers
            // handle only IOException.
            return JsonParser.parseString(response.body()).getAsJsonObject();
        } catch (RuntimeException invalid) {
            throw new IOException("9000INC bridge answer is not a JSON object.", invalid);
        }
    }

    /** Lowercase hex SHA-256 of the UTF-8 text. */
    static String sha256(String text) {
        try {
            // HexFormat.of() prints lowercase digits with no separator, so the 32-byte digest
            // becomes 64 characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException missing) {
            // SHA-256 is required on every Java platform, so this branch is not expected to run.
            throw new IllegalStateException(missing);
        }
    }
}
