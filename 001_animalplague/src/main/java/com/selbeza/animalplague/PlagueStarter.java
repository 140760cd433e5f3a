/*
 * Decides at spawn time whether a new animal starts a plague. For a spawn in an enabled world
 * whose type is listed, it counts listed animals within the configured radius. Once that count
 * reaches AnimalAmount, a roll below CatchPlagueChance starts a Plague unless the animal is
 * immune; otherwise it may be marked immune. Immunity is entity metadata shared with Plague.
 */
package com.selbeza.animalplague;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;

public class PlagueStarter implements Listener {

	AnimalPlague plugin;
	ConfigManager cm;

	public List<EntityType> plagueAnimals;
	public List<String> worlds;

	public PlagueStarter(AnimalPlague plugin, ConfigManager cm) {
		this.plugin = plugin;
		this.cm = cm;

		this.plagueAnimals = cm.getPlagueAnimals();
		this.worlds = cm.getWorlds();

		plugin.getServer().getPluginManager().registerEvents(this, plugin);
	}

	@EventHandler
	public void onCreatureSpawn(CreatureSpawnEvent event) {
		Entity entity = event.getEntity();
		EntityType type = entity.getType();

		if (!this.rightWorld(event.getEntity()))
			return;

		for (EntityType infectableType : this.plagueAnimals) {

			// Reset for each listed type.
			int ecount = 0;

			if (type.equals(infectableType)) {
				int radius = cm.getRadius();
				List<Entity> nearbyEntities = entity.getNearbyEntities(radius,
						radius, radius);

				// Counting only happens when more than AnimalAmount entities of any kind are
				// nearby; with the default 20, 21 entities are needed, otherwise ecount stays 0
				// and the check below fails.
				if (nearbyEntities.size() > cm.getAnimalAmount()) {
					for (Entity nearby : nearbyEntities) {
						if (this.plagueAnimals.contains(nearby.getType())) {
							ecount++;
						}
					}
				}
			}
			if (type.equals(infectableType) && ecount >= cm.getAnimalAmount()) {
				// Math.random() times 100, truncated, gives 0 to 99, so a chance of 80 succeeds on
				// rolls 0 to 79.
				int random = (int) (Math.random() * 100);

				if (random < cm.getCatchPlagueChance()
						&& !this.getImmunity(event.getEntity()))
					new Plague(this.plugin, this.cm, event.getEntity());
				else if (cm.isImmunity())
					this.setImmunity(event.getEntity(), true);
			}
		}
	}

	private boolean rightWorld(Entity animal) {
		return cm.getWorlds().contains(animal.getWorld().getName());
	}

	private boolean getImmunity(Entity entity) {
		List<MetadataValue> values = entity
				.getMetadata("AnimalPlague.immunity");
		for (MetadataValue value : values) {
			if (value.getOwningPlugin().getDescription().getName()
					.equals(this.plugin.getDescription().getName()))
				return value.asBoolean();
		}
		return false;
	}

	private void setImmunity(Entity entity, boolean immune) {
		entity.setMetadata("AnimalPlague.immunity", new FixedMetadataValue(
				this.plugin, immune));
	}

}
