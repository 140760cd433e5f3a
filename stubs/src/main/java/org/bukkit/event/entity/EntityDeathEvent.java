// Stand-in for Bukkit's entity death event; its drops can be changed by the listeners.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Bukkit's, this event carries only the item drops and no dropped experience.
 */
public class EntityDeathEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final LivingEntity entity;
    private final List<ItemStack> drops;

    public EntityDeathEvent(LivingEntity entity, List<ItemStack> drops) {
        this.entity = entity;
        this.drops = drops;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public List<ItemStack> getDrops() {
        return drops;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
