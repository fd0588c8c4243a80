package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * stand-in for Bukkit's PlayerItemHeldEvent
 */
public class PlayerItemHeldEvent extends PlayerEvent {
    /**
     * Takes only the player; Bukkit's also takes the previous and the new hotbar slot.
     */
    public PlayerItemHeldEvent(Player player) {
        super(player);
    }
}
