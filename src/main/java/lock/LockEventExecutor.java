/*
 * Bukkit event executor for event classes registered by name through reflection. It ignores events
 * that are not instances of the class it was built for. It resolves the player through getPlayer
 * or getEntity and calls the callback only when that player is locked. Callback errors are
 * swallowed so they never propagate from the executor.
 */
package lock;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;

final class LockEventExecutor
implements EventExecutor {
    final Class eventClass;
    final MapLockManager.EventCallback callback;
    final MapLockManager manager;

    LockEventExecutor(MapLockManager manager, Class eventClass, MapLockManager.EventCallback callback) {
        this.manager = manager;
        this.eventClass = eventClass;
        this.callback = callback;
    }

    public void execute(Listener listener, Event event) {
        if (!this.eventClass.isInstance(event)) {
            return;
        }
        Player player = MapLockManager.extractPlayer(event);
        if (player == null || !this.manager.lockStates.containsKey(player.getUniqueId())) {
            return;
        }
        try {
            this.callback.handle(player, event);
        }
        catch (Throwable throwable) {
        }
    }
}
