/*
 * Main-thread follow-up after a locked player's drop, dig or window click is blocked. If the
 * player is still online and locked, it cancels the lock and returns the item.
 */
package lock;

import org.bukkit.entity.Player;

final class DropItemTask
implements Runnable {
    final Player player;
    final MapLockManager manager;

    DropItemTask(MapLockManager manager, Player player) {
        this.manager = manager;
        this.player = player;
    }

    @Override
    public void run() {
        if (this.player.isOnline() && this.manager.lockStates.containsKey(this.player.getUniqueId())) {
            this.manager.cancelLock(this.player);
        }
    }
}
