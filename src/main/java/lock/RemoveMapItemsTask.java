/*
 * Next-tick removal pass after an unlock that takes the map away. It clears every inventory stack
 * matching the unlocked map id, provided the player is still online.
 */
package lock;

import org.bukkit.entity.Player;

final class RemoveMapItemsTask
implements Runnable {
    final Player player;
    final int mapId;
    final MapLockManager manager;

    RemoveMapItemsTask(MapLockManager manager, Player player, int mapId) {
        this.manager = manager;
        this.player = player;
        this.mapId = mapId;
    }

    @Override
    public void run() {
        if (this.player.isOnline()) {
            MapLockManager.removeMapItems(this.player, this.mapId);
        }
    }
}
