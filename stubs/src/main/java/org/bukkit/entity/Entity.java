package org.bukkit.entity;

import java.util.UUID;

/**
 * stand-in for Bukkit's Entity: only its UUID
 */
public class Entity {
    private final UUID uuid;

    public Entity(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUniqueId() {
        return this.uuid;
    }
}
