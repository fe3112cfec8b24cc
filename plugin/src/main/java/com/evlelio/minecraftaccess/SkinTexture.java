package com.evlelio.minecraftaccess;

import com.evlelio.minecraftaccess.lib.gson.JsonObject;
import com.evlelio.minecraftaccess.lib.gson.JsonParser;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** A skin "textures" property: the base64 JSON value and its signature ("" when unsigned). */
record SkinTexture(String value, String signature) {
    /** The skin image inside the value, textures.SKIN.url. */
    URI textureUrl() {
        return URI.create(skin().get("url").getAsString());
    }

    /** True when the skin's model metadata says slim. */
    boolean slim() {
        JsonObject skin = skin();
        return skin.has("metadata") && "slim".equals(skin.getAsJsonObject("metadata").get("model").getAsString());
    }

    private JsonObject skin() {
        String json = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
        return JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("textures").getAsJsonObject("SKIN");
    }
}
