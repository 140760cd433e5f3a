// Stand-in for Bukkit's plug-in manager: it registers listeners' @EventHandler methods.
package org.bukkit.plugin;

import java.lang.reflect.Method;

import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    /** Adds each @EventHandler method to the HandlerList of the event type it takes. */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                try {
                    HandlerList list = (HandlerList) method.getParameterTypes()[0].getMethod("getHandlerList").invoke(null);
                    list.register(listener, method);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("No handler list for " + method, e);
                }
            }
        }
    }
}
