package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * stand-in for Bukkit's PlayerInteractEntityEvent
 */
public class PlayerInteractEntityEvent extends PlayerEvent {
    /**
     * Takes only the player; Bukkit's also takes the clicked entity.
     */
    public PlayerInteractEntityEvent(Player player) {
        super(player);
    }
}
