package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * stand-in for Bukkit's PlayerFishEvent
 */
public class PlayerFishEvent extends PlayerEvent {
    /**
     * Takes only the player; Bukkit's also takes the caught entity, the hook and the fishing
     * state.
     */
    public PlayerFishEvent(Player player) {
        super(player);
    }
}
