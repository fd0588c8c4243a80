package org.bukkit.entity;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.map.MapView;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.potion.PotionEffectType;

/**
 * stand-in for Bukkit's Player. The shown* fields are what this player's client shows, changed
 * only by the server packets that reach it; messages, sounds and mapsSent keep what it was sent
 */
public class Player extends Entity implements CommandSender {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Map<String, List<MetadataValue>> metadata = new HashMap<String, List<MetadataValue>>();
    private final Set<PotionEffectType> effects = EnumSet.noneOf(PotionEffectType.class);
    private Location location;
    public int shownHeldSlot;
    public final ItemStack[] shownSlots = new ItemStack[46];
    public Location shownLocation;
    public final List<String> messages = new ArrayList<String>();
    public final List<String> sounds = new ArrayList<String>();
    public final List<MapView> mapsSent = new ArrayList<MapView>();

    public Player(String name, Location location) {
        // Always the offline-mode UUID made from the name, unlike an online-mode server, which
        // uses the account's UUID.
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
        this.location = location;
    }

    public String getName() {
        return this.name;
    }

    public boolean isOnline() {
        return Bukkit.getPlayer(this.getUniqueId()) == this;
    }

    public PlayerInventory getInventory() {
        return this.inventory;
    }

    public Location getLocation() {
        return this.location.clone();
    }

    public World getWorld() {
        return this.location.getWorld();
    }

    /**
     * Moves at once and fires no PlayerTeleportEvent, unlike Bukkit, whose teleport fires one
     * first and lets it be cancelled.
     */
    public void teleport(Location location) {
        this.location = location.clone();
        PacketContainer packet = new PacketContainer(PacketType.Play.Server.POSITION);
        packet.getDoubles().write(0, location.getX()).write(1, location.getY()).write(2, location.getZ());
        packet.getFloat().write(0, location.getYaw()).write(1, location.getPitch());
        ProtocolLibrary.getProtocolManager().sendServerPacket(this, packet);
    }

    /** sends the whole of window 0: hotbar slot i at 36 + i, the other 27 slots at their own index */
    public void updateInventory() {
        ItemStack[] window = new ItemStack[46];
        ItemStack[] contents = this.inventory.getContents();
        for (int i = 0; i < contents.length; i++) {
            window[PlayerInventory.toWindowSlot(i)] = contents[i];
        }
        PacketContainer packet = new PacketContainer(PacketType.Play.Server.WINDOW_ITEMS);
        packet.getItemListModifier().write(0, new ArrayList<ItemStack>(Arrays.asList(window)));
        ProtocolLibrary.getProtocolManager().sendServerPacket(this, packet);
    }

    public void closeInventory() {
        // the stand-in opens no windows, so there is none to close
    }

    public boolean hasMetadata(String key) {
        return !this.getMetadata(key).isEmpty();
    }

    public List<MetadataValue> getMetadata(String key) {
        List<MetadataValue> values = this.metadata.get(key);
        return values == null ? new ArrayList<MetadataValue>() : new ArrayList<MetadataValue>(values);
    }

    /** one value per owning plugin, as on a real server */
    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> values = this.metadata.get(key);
        if (values == null) {
            values = new ArrayList<MetadataValue>();
            this.metadata.put(key, values);
        }
        for (int i = values.size() - 1; i >= 0; i--) {
            if (values.get(i).getOwningPlugin() == value.getOwningPlugin()) {
                values.remove(i);
            }
        }
        values.add(value);
    }

    /**
     * Only the type is kept and it never wears off, unlike Bukkit, which takes a PotionEffect with
     * a duration and level.
     */
    public void addPotionEffect(PotionEffectType type) {
        this.effects.add(type);
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return this.effects.contains(type);
    }

    public void removePotionEffect(PotionEffectType type) {
        this.effects.remove(type);
    }

    @Override
    public void sendMessage(String message) {
        this.messages.add(message);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        this.sounds.add(sound.name() + " " + pitch);
    }

    public void sendMap(MapView map) {
        this.mapsSent.add(map);
    }

    public void chat(String message) {
        Bukkit.getServer().chat(this, message);
    }
}
