// Stand-in server part (not Bukkit API): item metas, their plug-in data and the item factory, for the 9000MCAuth tests and console.
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.profile.PlayerProfile;

/** An item's display name, lore, custom model data and plug-in data. */
class Meta implements ItemMeta {
    String displayName;
    List<String> lore;
    Integer customModelData;
    Data data = new Data();

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public String getDisplayName() { return displayName; }
    @Override public void setDisplayName(String name) { displayName = name == null || name.isEmpty() ? null : name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lore) { this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore); }
    @Override public boolean hasCustomModelData() { return customModelData != null; }
    @Override public void setCustomModelData(Integer data) { customModelData = data; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        return customModelData;
    }

    boolean isEmpty() {
        return displayName == null && lore == null && customModelData == null && data.isEmpty();
    }

    void copyInto(Meta copy) {
        copy.displayName = displayName;
        copy.lore = lore == null ? null : new ArrayList<>(lore);
        copy.customModelData = customModelData;
        copy.data = data.copy();
    }

    @Override
    public Meta clone() {
        Meta copy = new Meta();
        copyInto(copy);
        return copy;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof Meta other && other.getClass() == getClass() && Objects.equals(displayName, other.displayName)
                && Objects.equals(lore, other.lore) && Objects.equals(customModelData, other.customModelData) && data.equals(other.data);
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore, customModelData, data); }

    @Override
    public String toString() {
        return "ItemMeta{name=" + displayName + ", lore=" + lore + ", model=" + customModelData + ", data=" + data + "}";
    }

    /** A player head's meta. */
    static final class Skull extends Meta implements SkullMeta {
        Profile owner;

        @Override public boolean hasOwner() { return owner != null; }
        @Override public PlayerProfile getOwnerProfile() { return owner == null ? null : owner.clone(); }
        @Override public void setOwnerProfile(PlayerProfile profile) { owner = profile == null ? null : Profile.copyOf(profile); }
        @Override boolean isEmpty() { return super.isEmpty() && owner == null; }

        @Override
        public Skull clone() {
            Skull copy = new Skull();
            copyInto(copy);
            copy.owner = owner == null ? null : owner.clone();
            return copy;
        }

        @Override public boolean equals(Object object) { return super.equals(object) && Objects.equals(owner, ((Skull) object).owner); }
        @Override public int hashCode() { return super.hashCode() * 31 + Objects.hashCode(owner); }
    }

    /** Plug-in data: "namespace:key" to a String or Integer. */
    static final class Data implements PersistentDataContainer, PersistentDataAdapterContext {
        final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            Objects.requireNonNull(key, "The NamespacedKey key cannot be null");
            Objects.requireNonNull(value, "The provided value cannot be null");
            P primitive = type.toPrimitive(value, this);
            if (!(primitive instanceof String) && !(primitive instanceof Integer)) throw new IllegalArgumentException("The stand-in stores only STRING and INTEGER data, not " + type.getPrimitiveType());
            values.put(key, primitive);
        }

        @Override
        public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
            return type.getPrimitiveType().isInstance(values.get(key));
        }

        @Override public boolean has(NamespacedKey key) { return values.containsKey(key); }

        @Override
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            Object value = values.get(key);
            if (value == null) return null;
            if (!type.getPrimitiveType().isInstance(value)) throw new IllegalArgumentException("The found tag instance (" + value.getClass().getSimpleName() + ") cannot store " + type.getPrimitiveType().getSimpleName());
            return type.fromPrimitive(type.getPrimitiveType().cast(value), this);
        }

        @Override
        public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
            C value = has(key, type) ? get(key, type) : null;
            return value == null ? defaultValue : value;
        }

        @Override public Set<NamespacedKey> getKeys() { return new LinkedHashSet<>(values.keySet()); }
        @Override public void remove(NamespacedKey key) { values.remove(key); }
        @Override public boolean isEmpty() { return values.isEmpty(); }
        @Override public PersistentDataContainer newPersistentDataContainer() { return new Data(); }

        Data copy() {
            Data copy = new Data();
            copy.values.putAll(values);
            return copy;
        }

        @Override public boolean equals(Object object) { return object instanceof Data other && values.equals(other.values); }
        @Override public int hashCode() { return values.hashCode(); }
        @Override public String toString() { return values.toString(); }
    }

    /** Bukkit's item factory. */
    static final class Factory implements ItemFactory {
        @Override
        public ItemMeta getItemMeta(Material material) {
            if (material.isAir()) return null;
            return material == Material.PLAYER_HEAD ? new Skull() : new Meta();
        }

        @Override
        public boolean isApplicable(ItemMeta meta, Material material) {
            if (meta == null || material.isAir()) return false;
            return !(meta instanceof SkullMeta) || material == Material.PLAYER_HEAD;
        }

        @Override
        public boolean equals(ItemMeta meta1, ItemMeta meta2) {
            boolean empty1 = meta1 == null || ((Meta) meta1).isEmpty(), empty2 = meta2 == null || ((Meta) meta2).isEmpty();
            if (empty1 || empty2) return empty1 && empty2;
            return meta1.equals(meta2);
        }

        /** The meta converted to the kind the material uses (a head gets a SkullMeta). */
        @Override
        public ItemMeta asMetaFor(ItemMeta meta, Material material) {
            if (material == Material.PLAYER_HEAD && !(meta instanceof Skull)) {
                Skull skull = new Skull();
                ((Meta) meta).copyInto(skull);
                return skull;
            }
            if (material != Material.PLAYER_HEAD && meta instanceof Skull) {
                Meta plain = new Meta();
                ((Meta) meta).copyInto(plain);
                return plain;
            }
            return meta.clone();
        }
    }
}
