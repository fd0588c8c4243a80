package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/**
 * stand-in for Bukkit's FoodLevelChangeEvent
 */
public class FoodLevelChangeEvent extends EntityEvent {
    /**
     * Takes only the entity; Bukkit's constructor also takes the new food level, which handlers
     * can read and set.
     */
    public FoodLevelChangeEvent(Entity entity) {
        super(entity);
    }
}
