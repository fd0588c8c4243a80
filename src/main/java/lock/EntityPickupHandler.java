/*
 * Pickup-event callback that cancels the event by invoking its setCancelled(boolean) reflectively,
 * because the event class is only known by name. LockEventExecutor calls it only for locked
 * players, and any failure is ignored.
 */
package lock;

import org.bukkit.entity.Player;

final class EntityPickupHandler
implements MapLockManager.EventCallback {
    final MapLockManager manager;

    EntityPickupHandler(MapLockManager manager) {
        this.manager = manager;
    }

    @Override
    public void handle(Player player, Object object) throws Exception {
        try {
            object.getClass().getMethod("setCancelled", Boolean.TYPE).invoke(object, true);
        }
        catch (Throwable throwable) {
        }
    }
}
