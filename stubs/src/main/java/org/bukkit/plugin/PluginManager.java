package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * stand-in for Bukkit's plugin manager: handlers are kept by event class and priority, and an
 * event runs those of its class and its superclasses
 */
public final class PluginManager {
    private final List<Registration> registrations = new ArrayList<Registration>();

    public void registerEvents(Listener listener, Plugin plugin) {
        for (final Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterTypes().length == 1) {
                // The annotation's ignoreCancelled is not passed on; Bukkit skips such handlers
                // for cancelled events.
                this.registerEvent(method.getParameterTypes()[0].asSubclass(Event.class), listener, handler.priority(), new EventExecutor() {
                    @Override
                    public void execute(Listener target, Event event) throws Exception {
                        method.invoke(target, event);
                    }
                }, plugin);
            }
        }
    }

    /**
     * The plugin is neither stored nor checked; Bukkit refuses to register for a plugin that is
     * not enabled.
     */
    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {
        int at = 0;
        while (at < this.registrations.size() && this.registrations.get(at).priority.compareTo(priority) <= 0) {
            at++;
        }
        this.registrations.add(at, new Registration(type, listener, priority, executor));
    }

    public void unregisterAll(Listener listener) {
        Iterator<Registration> it = this.registrations.iterator();
        while (it.hasNext()) {
            if (it.next().listener == listener) {
                it.remove();
            }
        }
    }

    /** a handler that throws is logged, as on a real server, and the others still run */
    public void callEvent(Event event) {
        for (Registration registration : new ArrayList<Registration>(this.registrations)) {
            if (!registration.type.isInstance(event)) {
                continue;
            }
            try {
                registration.executor.execute(registration.listener, event);
            } catch (Exception e) {
                Logger.getLogger("Server").log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), e);
            }
        }
    }

    private static final class Registration {
        final Class<? extends Event> type;
        final Listener listener;
        final EventPriority priority;
        final EventExecutor executor;

        Registration(Class<? extends Event> type, Listener listener, EventPriority priority, EventExecutor executor) {
            this.type = type;
            this.listener = listener;
            this.priority = priority;
            this.executor = executor;
        }
    }
}
