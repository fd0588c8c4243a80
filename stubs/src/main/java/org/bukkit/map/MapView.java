package org.bukkit.map;

/**
 * stand-in for Bukkit's MapView: a map with an id
 */
public class MapView {
    private final int id;

    public MapView(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }
}
