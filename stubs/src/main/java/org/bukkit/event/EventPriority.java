package org.bukkit.event;

/**
 * stand-in for Bukkit's EventPriority: the priorities used, in the order their handlers run
 */
public enum EventPriority {
    NORMAL,
    HIGHEST
}
