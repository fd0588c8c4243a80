package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/**
 * stand-in for Bukkit's EventExecutor: runs one handler for an event
 */
public interface EventExecutor {
    void execute(Listener listener, Event event) throws Exception;
}
