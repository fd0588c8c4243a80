package com.comphenix.protocol;

import org.bukkit.Bukkit;

/**
 * stand-in for ProtocolLib's ProtocolLibrary: the running stand-in server's protocol manager
 */
public final class ProtocolLibrary {
    private ProtocolLibrary() {
    }

    public static ProtocolManager getProtocolManager() {
        return Bukkit.getServer().getProtocolManager();
    }
}
