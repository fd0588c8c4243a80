package org.bukkit;

import com.comphenix.protocol.ProtocolManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * stand-in for a Minecraft server, which can't be had here: a folder, a version string, worlds,
 * maps, the players online, a plugin manager, a scheduler and ProtocolLib's protocol manager. The
 * thread that makes it is its main thread
 */
public final class Server {
    final String version;
    final File folder;
    final Thread mainThread = Thread.currentThread();
    final Map<String, World> worlds = new HashMap<String, World>();
    final Map<Integer, MapView> maps = new HashMap<Integer, MapView>();
    final Map<UUID, Player> players = new LinkedHashMap<UUID, Player>();
    /** the last Player object of each UUID that left, so a rejoin finds its inventory and place */
    final Map<UUID, Player> left = new HashMap<UUID, Player>();
    final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
    final PluginManager pluginManager = new PluginManager();
    final BukkitScheduler scheduler = new BukkitScheduler();
    final ProtocolManager protocolManager = new ProtocolManager();

    public Server(File folder, String version) {
        this.folder = folder;
        this.version = version;
        this.worlds.put("world", new World("world"));
        Bukkit.server = this;
    }

    public ProtocolManager getProtocolManager() {
        return this.protocolManager;
    }

    public JavaPlugin loadPlugin(File source) throws Exception {
        JavaPlugin plugin = JavaPlugin.load(source, new File(this.folder, "plugins"));
        plugin.getLogger().info("Enabling " + plugin.getName());
        this.plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    /** disables the plugins; players stay online */
    public void stop() {
        for (JavaPlugin plugin : this.plugins) {
            plugin.getLogger().info("Disabling " + plugin.getName());
            plugin.onDisable();
        }
        this.plugins.clear();
    }

    public Player join(String name) {
        // Each join starts at 0.5, 64, 0.5 in world, and only the object left by an earlier visit
        // in this run restores place and items, unlike a real server, which loads saved player
        // data from disk.
        Player player = new Player(name, new Location(this.worlds.get("world"), 0.5, 64.0, 0.5, 0.0f, 0.0f));
        Player last = this.left.remove(player.getUniqueId());
        if (last != null) {
            player.teleport(last.getLocation());
            ItemStack[] contents = last.getInventory().getContents();
            for (int i = 0; i < contents.length; i++) {
                player.getInventory().setItem(i, contents[i]);
            }
        }
        this.players.put(player.getUniqueId(), player);
        this.pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        this.pluginManager.callEvent(new PlayerQuitEvent(player));
        this.players.remove(player.getUniqueId());
        this.left.put(player.getUniqueId(), player);
    }

    /**
     * Drops the world at once, unlike Bukkit's unloadWorld, which also takes a save flag and
     * refuses the main world or one with players in it.
     */
    public void unloadWorld(String name) {
        this.worlds.remove(name);
    }

    public MapView createMap() {
        MapView map = new MapView(this.maps.size());
        this.maps.put(map.getId(), map);
        return map;
    }

    /**
     * Time passes only through this call, unlike a real server, which ticks on its own about
     * twenty times a second.
     */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            this.scheduler.tick();
        }
    }

    /** a line that starts with / is a command: preprocessed, then run by the plugin that has it */
    public void chat(Player player, String message) {
        if (!message.startsWith("/")) {
            for (Player other : this.players.values()) {
                other.sendMessage("<" + player.getName() + "> " + message);
            }
            return;
        }
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
        this.pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        Logger.getLogger("Server").info(player.getName() + " issued server command: " + event.getMessage());
        String[] words = event.getMessage().substring(1).split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        for (JavaPlugin plugin : this.plugins) {
            Command command = plugin.getCommand(label);
            if (command != null) {
                plugin.onCommand(player, command, label, Arrays.copyOfRange(words, 1, words.length));
                return;
            }
        }
        player.sendMessage("Unknown command. Type \"/help\" for help.");
    }
}
