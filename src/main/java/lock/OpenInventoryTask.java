/*
 * Main-thread task queued when a locked client sends the open-inventory command. If the player is
 * still online and locked, it cancels the lock and returns the item.
 */
package lock;

import org.bukkit.entity.Player;

final class OpenInventoryTask
implements Runnable {
    final Player player;
    final MapLockManager manager;

    OpenInventoryTask(MapLockManager manager, Player player) {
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
