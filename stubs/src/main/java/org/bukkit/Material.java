package org.bukkit;

/**
 * stand-in for Bukkit's Material: the types the plugin and its tests use
 */
public enum Material {
    AIR,
    STONE,
    DIAMOND,
    MAP,
    FILLED_MAP
}
