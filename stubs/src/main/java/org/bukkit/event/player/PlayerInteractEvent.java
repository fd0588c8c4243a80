package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * stand-in for Bukkit's PlayerInteractEvent
 */
public class PlayerInteractEvent extends PlayerEvent {
    /**
     * Takes only the player; Bukkit's also takes the action, the item, the clicked block and its
     * face.
     */
    public PlayerInteractEvent(Player player) {
        super(player);
    }
}
