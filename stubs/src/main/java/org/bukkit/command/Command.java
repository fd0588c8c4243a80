package org.bukkit.command;

/**
 * stand-in for Bukkit's Command: one command that plugin.yml declares, under its name and aliases
 */
public class Command {
}
