// Stand-in for a Bukkit living entity: health, death by damage, and potion effects recorded by type.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LivingEntity extends Entity {
    private double health = 10;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();

    public LivingEntity(int id, EntityType type, Location location) {
        super(id, type, location);
    }

    public double getMaxHealth() {
        return 10;
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        this.health = health;
    }

    /** At 0 health the entity dies and the server fires its death with no drops. */
    public void damage(double amount) {
        health = Math.max(0, health - amount);
        if (health == 0 && !dead) {
            getWorld().getServer().kill(this, new ArrayList<>());
        }
    }

    public void die() {
        health = 0;
        dead = true;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public Map<PotionEffectType, PotionEffect> getActivePotionEffects() {
        return effects;
    }
}
