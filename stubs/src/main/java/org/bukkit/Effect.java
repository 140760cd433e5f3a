// Stand-in for Bukkit's visual effects.
package org.bukkit;

public enum Effect {
    STEP_SOUND, VILLAGER_PLANT_GROW
}
