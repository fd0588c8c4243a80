package org.bukkit.event;

/**
 * stand-in for Bukkit's Event; the events that can be cancelled keep the flag here
 */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return this.cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
