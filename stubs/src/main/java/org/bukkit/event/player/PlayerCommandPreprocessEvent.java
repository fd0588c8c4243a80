package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * stand-in for Bukkit's PlayerCommandPreprocessEvent: a command line before it runs
 */
public class PlayerCommandPreprocessEvent extends PlayerEvent {
    private final String message;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }
}
