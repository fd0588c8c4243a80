package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

/**
 * stand-in for Bukkit's World: a name, and the items dropped in it
 */
public class World {
    private final String name;
    public final List<ItemStack> drops = new ArrayList<ItemStack>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        this.drops.add(item);
    }
}
