/*
 * Resends the map data 20 ticks after a lock is applied, in case earlier sends were missed. It
 * does nothing once the player is offline or unlocked, and the retry-20t tag labels any warning.
 */
package lock;

import org.bukkit.entity.Player;

final class RetryMapLateTask
implements Runnable {
    final Player player;
    final int mapId;
    final MapLockManager manager;

    RetryMapLateTask(MapLockManager manager, Player player, int mapId) {
        this.manager = manager;
        this.player = player;
        this.mapId = mapId;
    }

    @Override
    public void run() {
        if (this.player.isOnline() && this.manager.lockStates.containsKey(this.player.getUniqueId())) {
            this.manager.sendMapData(this.player, this.mapId, "retry-20t");
        }
    }
}
