package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * stand-in for Bukkit's PlayerDropItemEvent
 */
public class PlayerDropItemEvent extends PlayerEvent {
    /**
     * Takes only the player; Bukkit's also takes the dropped Item entity.
     */
    public PlayerDropItemEvent(Player player) {
        super(player);
    }
}
