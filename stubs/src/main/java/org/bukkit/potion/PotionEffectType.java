package org.bukkit.potion;

/**
 * stand-in for Bukkit's PotionEffectType: the one effect the plugin removes
 */
public enum PotionEffectType {
    BLINDNESS
}
