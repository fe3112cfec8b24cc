// Stand-in server part (not Bukkit API): game profiles (Paper's and Bukkit's views), for the 9000MCAuth tests and console.
package standin.server;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import org.bukkit.profile.PlayerTextures;

/**
 * A profile: id, name and properties by name. setTextures rewrites the "textures" property as an
 * unsigned base64 JSON document, as the server does.
 */
final class Profile implements PlayerProfile {
    private final UUID id;
    private final String name;
    private final Map<String, ProfileProperty> properties = new LinkedHashMap<>();
    private final Textures textures = new Textures();

    Profile(UUID id, String name) {
        if (id == null && (name == null || name.isBlank())) throw new IllegalArgumentException("Name and ID cannot both be blank");
        this.id = id;
        this.name = name;
    }

    static Profile copyOf(org.bukkit.profile.PlayerProfile source) {
        if (source instanceof Profile profile) return profile.clone();
        Profile copy = new Profile(source.getUniqueId(), source.getName());
        copy.setTextures(source.getTextures());
        return copy;
    }

    @Override public UUID getId() { return id; }
    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean isComplete() { return id != null && name != null && !name.isBlank(); }
    @Override public synchronized Set<ProfileProperty> getProperties() { return new LinkedHashSet<>(properties.values()); }
    @Override public synchronized boolean hasProperty(String property) { return properties.containsKey(property); }
    @Override public synchronized void setProperty(ProfileProperty property) { properties.put(property.getName(), property); }
    @Override public synchronized boolean removeProperty(String property) { return properties.remove(property) != null; }
    @Override public synchronized void clearProperties() { properties.clear(); }

    @Override
    public synchronized void setProperties(Collection<ProfileProperty> values) {
        for (ProfileProperty property : values) setProperty(property);
    }

    @Override public PlayerTextures getTextures() { return textures; }

    @Override
    public synchronized void setTextures(PlayerTextures source) {
        // Only the skin URL and its model are taken from the source here, so a cape on the source
        // is dropped; the server's profile copies the cape along with the skin.
        textures.skin = source == null ? null : source.getSkin();
        textures.model = source == null ? PlayerTextures.SkinModel.CLASSIC : source.getSkinModel();
        if (textures.isEmpty()) {
            properties.remove("textures");
            return;
        }
        StringBuilder json = new StringBuilder("{\"timestamp\":").append(System.currentTimeMillis());
        if (id != null) json.append(",\"profileId\":\"").append(id.toString().replace("-", "")).append('"');
        if (name != null) json.append(",\"profileName\":").append(quote(name));
        json.append(",\"textures\":{");
        json.append("\"SKIN\":{\"url\":").append(quote(textures.skin.toString()));
        if (textures.model == PlayerTextures.SkinModel.SLIM) json.append(",\"metadata\":{\"model\":\"slim\"}");
        json.append('}');
        json.append("}}");
        properties.put("textures", new ProfileProperty("textures", Base64.getEncoder().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8))));
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    @Override
    public synchronized Profile clone() {
        Profile copy = new Profile(id, name);
        copy.properties.putAll(properties);
        copy.textures.skin = textures.skin;
        copy.textures.model = textures.model;
        return copy;
    }

    @Override
    public synchronized boolean equals(Object object) {
        return object instanceof Profile other && Objects.equals(id, other.id) && Objects.equals(name, other.name) && properties.equals(other.properties);
    }

    @Override public int hashCode() { return Objects.hash(id, name); }

    /** A skin location, applied to a profile by setTextures. */
    static final class Textures implements PlayerTextures {
        URL skin;
        SkinModel model = SkinModel.CLASSIC;

        @Override public boolean isEmpty() { return skin == null; }
        @Override public void clear() { skin = null; model = SkinModel.CLASSIC; }
        @Override public URL getSkin() { return skin; }
        @Override public void setSkin(URL skinUrl) { setSkin(skinUrl, SkinModel.CLASSIC); }
        @Override public SkinModel getSkinModel() { return model; }

        @Override
        public void setSkin(URL skinUrl, SkinModel skinModel) {
            skin = skinUrl;
            model = skinUrl == null || skinModel == null ? SkinModel.CLASSIC : skinModel;
        }
    }
}
