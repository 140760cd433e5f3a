// Stand-in for Bukkit's entity types.
package org.bukkit.entity;

public enum EntityType {
    CHICKEN, COW, OCELOT, PIG, PLAYER, RABBIT, SHEEP, WOLF
}
