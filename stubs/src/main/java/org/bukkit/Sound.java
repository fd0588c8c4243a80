package org.bukkit;

/**
 * stand-in for Bukkit's Sound, with the note block bass under its newest name only
 */
public enum Sound {
    BLOCK_NOTE_BLOCK_BASS
}
