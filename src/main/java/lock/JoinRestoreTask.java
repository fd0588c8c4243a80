/*
 * Runs five ticks after a join when the player has a saved lock, and does nothing if the player
 * has left by then. It reloads the state from file: a state marked pending unlock finishes that
 * unlock, and any other state re-applies the lock.
 */
package lock;

import java.util.UUID;

import org.bukkit.entity.Player;

final class JoinRestoreTask
implements Runnable {
    final Player player;
    final UUID uuid;
    final MapLockManager manager;

    JoinRestoreTask(MapLockManager manager, Player player, UUID uuid) {
        this.manager = manager;
        this.player = player;
        this.uuid = uuid;
    }

    @Override
    public void run() {
        if (!this.player.isOnline()) {
            return;
        }
        MapLockManager.LockState state = this.manager.loadState(this.uuid);
        if (state == null) {
            return;
        }
        if (state.pendingUnlock) {
            // unlockPlayer takes the state out of lockStates, so it is put there first;
            // pendingRemoveMap supplies the giveItem flag recorded when the order was unlocked
            // offline.
            this.manager.lockStates.put(this.uuid, state);
            this.manager.unlockPlayer(this.player, state.pendingRemoveMap);
            return;
        }
        this.manager.applyState(this.player, state);
    }
}
