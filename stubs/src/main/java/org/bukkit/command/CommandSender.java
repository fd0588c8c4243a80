package org.bukkit.command;

/**
 * stand-in for Bukkit's CommandSender
 */
public interface CommandSender {
    void sendMessage(String message);
}
