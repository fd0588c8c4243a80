package org.bukkit.inventory;

import java.io.Serializable;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;

/**
 * stand-in for Bukkit's ItemStack: a type, a durability and a meta; serializable, so the Bukkit
 * object streams can carry it
 */
public class ItemStack implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;
    private final Material type;
    private short durability;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return this.type;
    }

    public short getDurability() {
        return this.durability;
    }

    public void setDurability(short durability) {
        this.durability = durability;
    }

    /** a copy, as on a real server; filled maps carry a MapMeta */
    public ItemMeta getItemMeta() {
        if (this.type == Material.AIR) {
            return null;
        }
        if (this.meta != null) {
            return this.meta.clone();
        }
        return this.type == Material.FILLED_MAP ? new MapMeta() : new ItemMeta();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(this.type);
        copy.durability = this.durability;
        copy.setItemMeta(this.meta);
        return copy;
    }
}
