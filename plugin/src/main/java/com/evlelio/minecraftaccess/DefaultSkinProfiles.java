/*
 * Builds the two default skin textures once at class load, each as a Base64-encoded textures JSON
 * that points at the texture server and carries an empty signature.
 */
package com.evlelio.minecraftaccess;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Minecraft's default skins as unsigned textures. */
final class DefaultSkinProfiles {
    static final SkinTexture STEVE = unsigned("1a4af718455d4aab528e7a61f86fa25e6a369d1768dcb13f7df319a713eb810b", false);
    static final SkinTexture ALEX = unsigned("3b60a1f6d562f52aaebbf1434f1de147933a3affe0e764fa49ea057536623cd3", true);

    private DefaultSkinProfiles() {
    }

    private static SkinTexture unsigned(String hash, boolean slim) {
        // The slim flag adds the model metadata that selects the thinner-armed player model.
        String json = "{\"textures\":{\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/" + hash + "\""
                + (slim ? ",\"metadata\":{\"model\":\"slim\"}" : "") + "}}}";
        return new SkinTexture(Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)), "");
    }
}
