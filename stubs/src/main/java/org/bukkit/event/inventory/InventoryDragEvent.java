package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;

/**
 * stand-in for Bukkit's InventoryDragEvent
 */
public class InventoryDragEvent extends InventoryInteractEvent {
    /**
     * Takes only the clicker; Bukkit's takes the view, both cursor items, the button and the
     * dragged slots.
     */
    public InventoryDragEvent(Entity whoClicked) {
        super(whoClicked);
    }
}
