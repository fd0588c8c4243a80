package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/**
 * stand-in for Bukkit's InventoryInteractEvent: something done in an inventory by one entity
 */
public abstract class InventoryInteractEvent extends Event {
    private final Entity whoClicked;

    protected InventoryInteractEvent(Entity whoClicked) {
        this.whoClicked = whoClicked;
    }

    public Entity getWhoClicked() {
        return this.whoClicked;
    }
}
