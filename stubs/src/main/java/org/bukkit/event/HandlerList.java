// Stand-in for the handlers of one Bukkit event type, called in the order they were registered.
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class HandlerList {
    private record Handler(Listener listener, Method method) {
    }

    private static final List<HandlerList> ALL = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    public void register(Listener listener, Method method) {
        handlers.add(new Handler(listener, method));
    }

    /** Removes the listener from this event only; safe while the event is being handled. */
    public void unregister(Listener listener) {
        handlers.removeIf(handler -> handler.listener() == listener);
    }

    public void call(Object event) {
        for (Handler handler : new ArrayList<>(handlers)) {
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Empties the handler list of every event type, as when the server stops. */
    public static void unregisterAll() {
        for (HandlerList list : ALL) {
            list.handlers.clear();
        }
    }
}
