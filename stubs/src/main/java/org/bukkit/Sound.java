// Stand-in for Bukkit's sounds, old and new names.
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_LEVELUP, LEVEL_UP
}
