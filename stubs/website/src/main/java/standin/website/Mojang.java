// Stand-in for Mojang's profile and session API and MineSkin's generate API, for 9000MCAuth's SkinProvider in the console and tests.
package standin.website;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;

import standin.website.Website.Reply;

/** Profiles come from data.profiles ({name: {id, model}}); textures are computed from the name or link. */
final class Mojang {
    private final Website site;

    Mojang(Website site) { this.site = site; }

    /** GET /mojang/users/profiles/minecraft/<name>: {"id","name"} or 404. */
    Reply profile(String rawName) {
        String name = URLDecoder.decode(rawName, StandardCharsets.UTF_8);
        Map.Entry<String, JsonObject> profile = find(name, null);
        if (profile == null) return notFound("Couldn't find any profile with name " + name);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id(profile.getValue()));
        answer.addProperty("name", profile.getKey());
        return Reply.json(200, answer);
    }

    /** GET /session/session/minecraft/profile/<id>[?unsigned=false]: the textures property, signed only when unsigned=false. */
    Reply session(String rawId, String query) {
        String id = rawId.replace("-", "").toLowerCase();
        Map.Entry<String, JsonObject> profile = find(null, id);
        if (profile == null) return notFound("Not a valid UUID or no profile: " + rawId);
        boolean slim = "slim".equals(Bridge.text(profile.getValue(), "model"));
        JsonObject property = textures(id, profile.getKey(), Website.sha256("profile:" + profile.getKey().toLowerCase()), slim,
                query != null && query.contains("unsigned=false"));
        JsonArray properties = new JsonArray();
        properties.add(property);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        answer.addProperty("name", profile.getKey());
        answer.add("properties", properties);
        return Reply.json(200, answer);
    }

    /** POST /mineskin/v2/generate {"url", "variant"}: a signed textures property computed for the link. */
    Reply generate(JsonObject request) {
        String url = Bridge.text(request, "url"), variant = Bridge.text(request, "variant");
        boolean valid;
        try {
            // Only the link's form is checked and nothing is downloaded, and the texture hash
            // comes from the link text, whereas MineSkin fetches the image at the link and builds
            // the skin from it.
            URI link = URI.create(url);
            valid = ("https".equals(link.getScheme()) || "http".equals(link.getScheme())) && link.getHost() != null;
        } catch (IllegalArgumentException malformed) {
            valid = false;
        }
        if (!valid || !(variant.isEmpty() || variant.equals("classic") || variant.equals("slim"))) {
            JsonObject answer = new JsonObject(), error = new JsonObject();
            error.addProperty("code", "invalid_image");
            error.addProperty("message", "Invalid image url or variant");
            JsonArray errors = new JsonArray();
            errors.add(error);
            answer.addProperty("success", false);
            answer.add("errors", errors);
            return Reply.json(400, answer);
        }
        String hash = Website.sha256("url:" + url);
        JsonObject data = textures(hash.substring(0, 32), "mineskin", hash, variant.equals("slim"), true);
        data.remove("name");
        JsonObject texture = new JsonObject(), skin = new JsonObject(), urls = new JsonObject(), answer = new JsonObject();
        urls.addProperty("skin", "http://textures.minecraft.net/texture/" + hash);
        texture.add("data", data);
        texture.add("url", urls);
        skin.addProperty("uuid", hash.substring(32));
        skin.addProperty("variant", variant.isEmpty() ? "classic" : variant);
        skin.add("texture", texture);
        answer.addProperty("success", true);
        answer.add("skin", skin);
        return Reply.json(200, answer);
    }

    /** The textures property: base64 of the Minecraft textures JSON, with a base64 SHA-256 as its signature. */
    private static JsonObject textures(String profileId, String profileName, String hash, boolean slim, boolean signed) {
        JsonObject value = new JsonObject(), textures = new JsonObject(), skin = new JsonObject();
        value.addProperty("timestamp", System.currentTimeMillis());
        value.addProperty("profileId", profileId);
        value.addProperty("profileName", profileName);
        if (signed) value.addProperty("signatureRequired", true);
        skin.addProperty("url", "http://textures.minecraft.net/texture/" + hash);
        if (slim) {
            JsonObject metadata = new JsonObject();
            metadata.addProperty("model", "slim");
            skin.add("metadata", metadata);
        }
        textures.add("SKIN", skin);
        value.add("textures", textures);
        String encoded = Base64.getEncoder().encodeToString(Website.GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        JsonObject property = new JsonObject();
        property.addProperty("name", "textures");
        property.addProperty("value", encoded);
        // The signature is only the base64 of the SHA-256 of the value, so it does not verify
        // against Mojang's public key; the real session server signs the value with its RSA
        // private key.
        if (signed) property.addProperty("signature", Base64.getEncoder().encodeToString(HexFormat.of().parseHex(Website.sha256(encoded))));
        return property;
    }

    /** A profile by name (any case) or by id. */
    private Map.Entry<String, JsonObject> find(String name, String id) {
        JsonElement profiles = site.data.get("profiles");
        if (profiles == null || !profiles.isJsonObject()) return null;
        for (Map.Entry<String, JsonElement> entry : profiles.getAsJsonObject().entrySet()) {
            if (!entry.getValue().isJsonObject()) continue;
            JsonObject profile = entry.getValue().getAsJsonObject();
            if (name != null ? entry.getKey().equalsIgnoreCase(name) : id(profile).equals(id)) return Map.entry(entry.getKey(), profile);
        }
        return null;
    }

    private static String id(JsonObject profile) {
        return Bridge.text(profile, "id").replace("-", "").toLowerCase();
    }

    private static Reply notFound(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", "NOT_FOUND");
        answer.addProperty("errorMessage", message);
        return Reply.json(404, answer);
    }
}
