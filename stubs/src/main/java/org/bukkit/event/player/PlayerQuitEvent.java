package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * stand-in for Bukkit's PlayerQuitEvent
 */
public class PlayerQuitEvent extends PlayerEvent {
    /**
     * Takes only the player; Bukkit's also takes the quit message.
     */
    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
