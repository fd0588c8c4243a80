package org.bukkit.inventory.meta;

import java.io.Serializable;

/**
 * stand-in for Bukkit's ItemMeta; only map items carry data here (MapMeta)
 */
public class ItemMeta implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public ItemMeta clone() {
        try {
            return (ItemMeta) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
