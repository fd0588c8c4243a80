package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/**
 * stand-in for Bukkit's EntityDamageEvent
 */
public class EntityDamageEvent extends EntityEvent {
    /**
     * Unlike Bukkit's, it carries no damage amount or cause.
     */
    public EntityDamageEvent(Entity entity) {
        super(entity);
    }
}
