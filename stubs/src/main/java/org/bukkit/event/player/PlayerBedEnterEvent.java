package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * stand-in for Bukkit's PlayerBedEnterEvent
 */
public class PlayerBedEnterEvent extends PlayerEvent {
    /**
     * Takes only the player; Bukkit's also takes the bed block and the outcome of entering it.
     */
    public PlayerBedEnterEvent(Player player) {
        super(player);
    }
}
