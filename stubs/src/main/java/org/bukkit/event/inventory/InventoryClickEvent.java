package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;

/**
 * stand-in for Bukkit's InventoryClickEvent
 */
public class InventoryClickEvent extends InventoryInteractEvent {
    /**
     * Takes only the clicker; Bukkit's takes the view, slot type, slot, click type and action
     * instead.
     */
    public InventoryClickEvent(Entity whoClicked) {
        super(whoClicked);
    }
}
