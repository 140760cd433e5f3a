// Stand-in for Bukkit's item materials.
package org.bukkit;

public enum Material {
    AIR, BUCKET, LAVA_BUCKET, MILK_BUCKET, ROTTEN_FLESH, WATER_BUCKET, WHEAT
}
