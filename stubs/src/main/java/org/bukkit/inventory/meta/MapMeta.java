package org.bukkit.inventory.meta;

import org.bukkit.Bukkit;
import org.bukkit.map.MapView;

/**
 * stand-in for Bukkit's MapMeta: the map is kept by id, so it survives serialization
 */
public class MapMeta extends ItemMeta {
    private static final long serialVersionUID = 1L;
    private int mapId = -1;

    public MapView getMapView() {
        return Bukkit.getMap(this.mapId);
    }

    public void setMapView(MapView map) {
        this.mapId = map.getId();
    }

    public int getMapId() {
        return this.mapId;
    }

    public void setMapId(int mapId) {
        this.mapId = mapId;
    }
}
