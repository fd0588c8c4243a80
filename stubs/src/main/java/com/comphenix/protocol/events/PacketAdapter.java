package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import java.util.Arrays;
import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * stand-in for ProtocolLib's PacketAdapter: a listener for some packet types
 */
public abstract class PacketAdapter {
    private final List<PacketType> types;

    /**
     * Plugin and priority are ignored here, unlike ProtocolLib, which keeps both.
     */
    public PacketAdapter(Plugin plugin, ListenerPriority priority, PacketType... types) {
        this.types = Arrays.asList(types);
    }

    public List<PacketType> getTypes() {
        return this.types;
    }

    public void onPacketReceiving(PacketEvent event) {
    }

    public void onPacketSending(PacketEvent event) {
    }
}
