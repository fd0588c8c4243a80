/*
 * Packets go to every added listener that lists their type, in the order they were added; an
 * uncancelled server packet only changes fields of the test player.
 */
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * stand-in for ProtocolLib's ProtocolManager. A client packet runs the receiving listeners of its
 * type; a server packet runs the sending ones and then, unless cancelled, changes what the
 * player's client shows
 */
public final class ProtocolManager {
    private final List<PacketAdapter> listeners = new CopyOnWriteArrayList<PacketAdapter>();

    public void addPacketListener(PacketAdapter listener) {
        this.listeners.add(listener);
    }

    public void removePacketListener(PacketAdapter listener) {
        this.listeners.remove(listener);
    }

    public PacketContainer createPacket(PacketType type) {
        return new PacketContainer(type);
    }

    /** true when a listener cancelled the packet */
    public boolean receiveClientPacket(Player player, PacketContainer packet) {
        // Returns whether a listener cancelled the packet; ProtocolLib's receiveClientPacket
        // returns nothing.
        return this.dispatch(player, packet);
    }

    public void sendServerPacket(Player player, PacketContainer packet) {
        if (this.dispatch(player, packet)) {
            return;
        }
        PacketType type = packet.getType();
        if (type == PacketType.Play.Server.HELD_ITEM_SLOT) {
            player.shownHeldSlot = packet.getIntegers().read(0);
        } else if (type == PacketType.Play.Server.SET_SLOT && packet.getIntegers().read(0) == 0) {
            player.shownSlots[packet.getIntegers().read(1)] = packet.getItemModifier().read(0);
        } else if (type == PacketType.Play.Server.WINDOW_ITEMS && packet.getIntegers().read(0) == 0) {
            packet.getItemListModifier().read(0).toArray(player.shownSlots);
        } else if (type == PacketType.Play.Server.POSITION) {
            player.shownLocation = new Location(player.getWorld(), packet.getDoubles().read(0), packet.getDoubles().read(1),
                    packet.getDoubles().read(2), packet.getFloat().read(0), packet.getFloat().read(1));
        }
    }

    private boolean dispatch(Player player, PacketContainer packet) {
        PacketEvent event = new PacketEvent(player, packet);
        for (PacketAdapter listener : this.listeners) {
            if (!listener.getTypes().contains(packet.getType())) {
                continue;
            }
            if (packet.getType().isClient()) {
                listener.onPacketReceiving(event);
            } else {
                listener.onPacketSending(event);
            }
        }
        return event.isCancelled();
    }
}
