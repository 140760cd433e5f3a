// Stand-in for a Bukkit potion effect: recorded on the entity by its type, not simulated.
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.type = type;
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient) {
        this.type = type;
    }

    public PotionEffectType getType() {
        return type;
    }
}
