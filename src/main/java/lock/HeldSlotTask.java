/*
 * Main-thread task queued when a locked client tries to change its held slot; it forces the locked
 * slot and its map item back onto the client.
 */
package lock;

import org.bukkit.entity.Player;

final class HeldSlotTask
implements Runnable {
    final Player player;
    final MapLockManager manager;

    HeldSlotTask(MapLockManager manager, Player player) {
        this.manager = manager;
        this.player = player;
    }

    @Override
    public void run() {
        this.manager.resyncHeldSlot(this.player);
    }
}
