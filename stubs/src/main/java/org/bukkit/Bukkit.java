package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * stand-in for Bukkit's static facade: every call goes to the stand-in Server made last
 */
public final class Bukkit {
    /**
     * Each new Server replaces this, unlike Bukkit, whose setServer refuses a second server.
     */
    static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return Bukkit.server;
    }

    public static String getBukkitVersion() {
        return Bukkit.server.version;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<Player>(Bukkit.server.players.values());
    }

    public static Player getPlayer(UUID uuid) {
        return Bukkit.server.players.get(uuid);
    }

    public static World getWorld(String name) {
        return Bukkit.server.worlds.get(name);
    }

    public static MapView getMap(int id) {
        return Bukkit.server.maps.get(id);
    }

    public static PluginManager getPluginManager() {
        return Bukkit.server.pluginManager;
    }

    public static BukkitScheduler getScheduler() {
        return Bukkit.server.scheduler;
    }

    public static boolean isPrimaryThread() {
        return Thread.currentThread() == Bukkit.server.mainThread;
    }
}
