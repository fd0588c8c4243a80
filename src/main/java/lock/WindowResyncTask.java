/*
 * Fallback used when an outgoing window packet can't be rewritten. On the main thread it resends
 * the locked slot's map item as a single slot packet, if the player is still online and locked.
 */
package lock;

import org.bukkit.entity.Player;

final class WindowResyncTask
implements Runnable {
    final Player player;
    final MapLockManager.LockState state;
    final MapLockManager manager;

    WindowResyncTask(MapLockManager manager, Player player, MapLockManager.LockState state) {
        this.manager = manager;
        this.player = player;
        this.state = state;
    }

    @Override
    public void run() {
        if (this.player.isOnline() && this.manager.lockStates.containsKey(this.player.getUniqueId())) {
            this.manager.sendSlotItem(this.player, this.state.slot, this.state.mapItem.clone());
        }
    }
}
