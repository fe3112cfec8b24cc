// Stand-in for the Bukkit API's org.bukkit.Material, for the 9000MCAuth tests and console.
package org.bukkit;

import java.util.Locale;

/**
 * The materials 9000MCAuth, its tests and the console name (a small part of Minecraft's list), with
 * their real stack sizes and solidity.
 */
public enum Material {
    AIR(64, false, false, true), VOID_AIR(64, false, false, true), STONE(64, true, true, true),
    DIRT(64, true, true, true), GRASS_BLOCK(64, true, true, true), COBBLESTONE(64, true, true, true),
    OAK_LOG(64, true, true, true), OAK_PLANKS(64, true, true, true), GLASS(64, true, true, true),
    WATER(64, false, false, true), LAVA(64, false, false, true), FIRE(64, false, false, true),
    SOUL_FIRE(64, false, false, true), MAGMA_BLOCK(64, true, true, true), CACTUS(64, true, true, true),
    CAMPFIRE(64, true, true, true), SOUL_CAMPFIRE(64, true, true, true), POWDER_SNOW(64, false, false, true),
    SWEET_BERRY_BUSH(64, false, false, true), WITHER_ROSE(64, false, true, true), NETHER_PORTAL(64, false, false, true),
    END_PORTAL(64, false, false, true), CHEST(64, true, true, true), TORCH(64, false, true, true),
    DIAMOND(64, false, true, false), EMERALD(64, false, true, false), GOLD_INGOT(64, false, true, false),
    IRON_INGOT(64, false, true, false), NETHERITE_INGOT(64, false, true, false), COAL(64, false, true, false),
    REDSTONE(64, false, true, false), APPLE(64, false, true, false), GOLDEN_APPLE(64, false, true, false),
    BREAD(64, false, true, false), COOKED_BEEF(64, false, true, false), ENDER_PEARL(16, false, true, false),
    SNOWBALL(16, false, true, false), EXPERIENCE_BOTTLE(64, false, true, false), PAPER(64, false, true, false),
    BOOK(64, false, true, false), MAP(64, false, true, false), COMPASS(64, false, true, false),
    NAME_TAG(64, false, true, false), LIME_DYE(64, false, true, false), GRAY_DYE(64, false, true, false),
    BARRIER(64, true, true, true), PLAYER_HEAD(64, false, true, true), DIAMOND_SWORD(1, false, true, false),
    DIAMOND_PICKAXE(1, false, true, false), ELYTRA(1, false, true, false), TOTEM_OF_UNDYING(1, false, true, false);

    private final int maxStackSize;
    private final boolean solid;
    private final boolean item;
    private final boolean block;

    Material(int maxStackSize, boolean solid, boolean item, boolean block) {
        this.maxStackSize = maxStackSize;
        this.solid = solid;
        this.item = item;
        this.block = block;
    }

    public int getMaxStackSize() { return maxStackSize; }
    public boolean isSolid() { return solid; }
    public boolean isItem() { return item; }
    public boolean isBlock() { return block; }
    public boolean isAir() { return this == AIR || this == VOID_AIR; }

    /** The namespaced id, e.g. minecraft:diamond. */
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /** Exact constant name, or null. */
    public static Material getMaterial(String name) {
        try {
            return name == null ? null : valueOf(name);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    /** Case-insensitive lookup that also accepts a "minecraft:" prefix and spaces; null when unknown. */
    public static Material matchMaterial(String name) {
        // A null name returns null in this stub, while Bukkit rejects it with
        // IllegalArgumentException.
        if (name == null) return null;
        String filtered = name.startsWith("minecraft:") ? name.substring(10) : name;
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        return getMaterial(filtered);
    }
}
