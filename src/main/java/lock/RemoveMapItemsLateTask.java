/*
 * Second delayed removal pass, run two ticks after an unlock that takes the map away. It clears
 * any stack with the unlocked map id while the player is online.
 */
package lock;

import org.bukkit.entity.Player;

final class RemoveMapItemsLateTask
implements Runnable {
    final Player player;
    final int mapId;
    final MapLockManager manager;

    RemoveMapItemsLateTask(MapLockManager manager, Player player, int mapId) {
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
