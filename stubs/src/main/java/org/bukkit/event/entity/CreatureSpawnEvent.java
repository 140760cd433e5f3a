// Stand-in for Bukkit's creature spawn event.
package org.bukkit.event.entity;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.HandlerList;

/**
 * Unlike Bukkit's, this event cannot be cancelled and has no spawn reason.
 */
public class CreatureSpawnEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final LivingEntity entity;

    public CreatureSpawnEvent(LivingEntity entity) {
        this.entity = entity;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public EntityType getEntityType() {
        return entity.getType();
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
