// Stand-in for the Bukkit API's org.bukkit.potion.PotionEffect, for the 9000MCAuth tests and console.
package org.bukkit.potion;

/** An active potion effect. The stand-in's players never have any, so it carries no members. */
public final class PotionEffect {
    private PotionEffect() {
    }
}
