/*
 * Lets unlockOrder move onto the main thread: called from another thread, it schedules this task,
 * which repeats the same call there.
 */
package lock;

final class UnlockOrderTask
implements Runnable {
    final String orderId;
    final boolean giveItem;
    final MapLockManager manager;

    UnlockOrderTask(MapLockManager manager, String orderId, boolean giveItem) {
        this.manager = manager;
        this.orderId = orderId;
        this.giveItem = giveItem;
    }

    @Override
    public void run() {
        this.manager.unlockOrder(this.orderId, this.giveItem);
    }
}
