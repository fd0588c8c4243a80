package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * stand-in for Bukkit's PlayerLaunchProjectileEvent
 */
public class PlayerLaunchProjectileEvent extends PlayerEvent {
    public PlayerLaunchProjectileEvent(Player player) {
        super(player);
    }
}
