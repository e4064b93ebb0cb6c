/*
 * Stand-in for the Bukkit server API: a short list of item materials.
 */
package org.bukkit;

import java.util.Locale;

public enum Material {
    DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT, COAL, DIRT;

    /** The material of that name in any case, or null when there is none. */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
