package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/**
 * stand-in for Bukkit's EntityDamageByEntityEvent: the entity hurt and the one that hurt it
 */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity entity) {
        super(entity);
        this.damager = damager;
    }

    public Entity getDamager() {
        return this.damager;
    }
}
