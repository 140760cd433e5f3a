// Stand-in for Bukkit's event of a player right-clicking an entity.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Unlike Bukkit's, this event cannot be cancelled and does not say which hand clicked.
 */
public class PlayerInteractEntityEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final Entity clicked;

    public PlayerInteractEntityEvent(Player player, Entity clicked) {
        this.player = player;
        this.clicked = clicked;
    }

    public Player getPlayer() {
        return player;
    }

    public Entity getRightClicked() {
        return clicked;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
