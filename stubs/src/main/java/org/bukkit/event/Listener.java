package org.bukkit.event;

/**
 * stand-in for Bukkit's Listener: marks an object that has event handlers
 */
public interface Listener {
}
