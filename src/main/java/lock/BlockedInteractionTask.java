/*
 * Runs on the main thread after a blocked client packet. If the player is still online and locked,
 * it sends the throttled warning and pushes the locked hotbar slot back to the client.
 */
package lock;

import org.bukkit.entity.Player;

final class BlockedInteractionTask
implements Runnable {
    final Player player;
    final MapLockManager manager;

    BlockedInteractionTask(MapLockManager manager, Player player) {
        this.manager = manager;
        this.player = player;
    }

    @Override
    public void run() {
        if (this.player.isOnline() && this.manager.lockStates.containsKey(this.player.getUniqueId())) {
            this.manager.warnPlayer(this.player);
            this.manager.resyncHeldSlot(this.player);
        }
    }
}
