package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

/**
 * stand-in for Bukkit's scheduler: a task waits for the tick it is due, at least the next one,
 * and runs on the main thread when the server ticks. Any thread may queue
 */
public final class BukkitScheduler {
    private final Map<Long, List<Runnable>> due = new HashMap<Long, List<Runnable>>();
    private long currentTick;

    public void runTask(Plugin plugin, Runnable task) {
        this.runTaskLater(plugin, task, 1L);
    }

    public synchronized void runTaskLater(Plugin plugin, Runnable task, long delay) {
        Long tick = this.currentTick + Math.max(1L, delay);
        if (!this.due.containsKey(tick)) {
            this.due.put(tick, new ArrayList<Runnable>());
        }
        this.due.get(tick).add(task);
    }

    public void tick() {
        List<Runnable> tasks;
        synchronized (this) {
            this.currentTick++;
            tasks = this.due.remove(this.currentTick);
        }
        if (tasks != null) {
            for (Runnable task : tasks) {
                task.run();
            }
        }
    }
}
