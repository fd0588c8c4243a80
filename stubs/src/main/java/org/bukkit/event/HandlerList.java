package org.bukkit.event;

import org.bukkit.Bukkit;

/**
 * stand-in for Bukkit's HandlerList: removes a listener's handlers from the plugin manager
 */
public final class HandlerList {
    private HandlerList() {
    }

    public static void unregisterAll(Listener listener) {
        Bukkit.getPluginManager().unregisterAll(listener);
    }
}
