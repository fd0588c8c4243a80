package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import org.bukkit.entity.Player;

/**
 * stand-in for ProtocolLib's PacketEvent: one packet on its way to or from a player
 */
public class PacketEvent {
    private final Player player;
    private final PacketContainer packet;
    private boolean cancelled;

    public PacketEvent(Player player, PacketContainer packet) {
        this.player = player;
        this.packet = packet;
    }

    public Player getPlayer() {
        return this.player;
    }

    public PacketContainer getPacket() {
        return this.packet;
    }

    public PacketType getPacketType() {
        return this.packet.getType();
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * No read-only check is made here, unlike ProtocolLib, whose setCancelled throws on a
     * read-only event.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
