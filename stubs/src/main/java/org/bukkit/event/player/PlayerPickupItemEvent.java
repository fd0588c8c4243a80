package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * stand-in for Bukkit's PlayerPickupItemEvent
 */
public class PlayerPickupItemEvent extends PlayerEvent {
    /**
     * Takes only the player; Bukkit's also takes the Item entity and the count left on the ground.
     */
    public PlayerPickupItemEvent(Player player) {
        super(player);
    }
}
