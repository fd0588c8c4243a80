package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/**
 * stand-in for Bukkit's InventoryOpenEvent
 */
public class InventoryOpenEvent extends Event {
    private final Entity player;

    /**
     * Holds the player itself as an Entity; Bukkit's takes an InventoryView and gets a HumanEntity
     * from it.
     */
    public InventoryOpenEvent(Entity player) {
        this.player = player;
    }

    public Entity getPlayer() {
        return this.player;
    }
}
