package com.comphenix.protocol.wrappers;

/**
 * stand-in for ProtocolLib's EnumWrappers: the actions of a client command packet
 */
public final class EnumWrappers {
    private EnumWrappers() {
    }

    /**
     * stand-in for ProtocolLib's EnumWrappers.ClientCommand
     */
    public enum ClientCommand {
        REQUEST_STATS,
        OPEN_INVENTORY_ACHIEVEMENT
    }
}
