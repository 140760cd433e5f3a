// Stand-in for Bukkit's listener mark: a class whose @EventHandler methods take events.
package org.bukkit.event;

public interface Listener {
}
