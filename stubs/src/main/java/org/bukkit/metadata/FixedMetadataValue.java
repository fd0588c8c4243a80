package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/**
 * stand-in for Bukkit's FixedMetadataValue: a value and the plugin that owns it
 */
public class FixedMetadataValue implements MetadataValue {
    private final Plugin owner;
    private final Object value;

    public FixedMetadataValue(Plugin owner, Object value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    public Object value() {
        return this.value;
    }

    @Override
    public Plugin getOwningPlugin() {
        return this.owner;
    }
}
