package org.bukkit.plugin;

/**
 * stand-in for Bukkit's Plugin: what tasks, metadata and listeners are owned by
 */
public interface Plugin {
}
