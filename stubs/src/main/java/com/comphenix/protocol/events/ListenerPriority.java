package com.comphenix.protocol.events;

/**
 * stand-in for ProtocolLib's ListenerPriority; the stand-in runs listeners in the order added
 */
public enum ListenerPriority {
    HIGHEST
}
