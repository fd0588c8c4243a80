package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * stand-in for Bukkit's PlayerSwapHandItemsEvent
 */
public class PlayerSwapHandItemsEvent extends PlayerEvent {
    /**
     * Takes only the player; Bukkit's also takes the main-hand and off-hand items.
     */
    public PlayerSwapHandItemsEvent(Player player) {
        super(player);
    }
}
