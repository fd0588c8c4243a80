package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/**
 * stand-in for Bukkit's MetadataValue
 */
public interface MetadataValue {
    Object value();

    Plugin getOwningPlugin();
}
