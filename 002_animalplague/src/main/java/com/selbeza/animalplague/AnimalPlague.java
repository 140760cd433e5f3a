package com.selbeza.animalplague;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point. When a creature of a configured type spawns among enough others, it may
 * start a Plague on that creature.
 */
public class AnimalPlague extends JavaPlugin implements Listener {
	//Initalize variables for the scanner
	private int radius = 20;
	private int animalCount = 20;
	private int plagueChance = 80;
	private boolean immunity = true;
	private boolean debug = false;
	public List<String> plagueAnimals;
	
	//On start up
	@Override
	public void onEnable() {
		//Create the config if it doesn't exist
		saveDefaultConfig();
		
		//Migrate an old config before the settings are read
		new ConfigManager(this);
		
		//Initalize variables for scanner
		radius = getConfig().getInt("Radius");
		animalCount = getConfig().getInt("AnimalAmount");
		debug = getConfig().getBoolean("Debug");
		plagueAnimals = getConfig().getStringList("PlagueAnimals");
		plagueChance = getConfig().getInt("CatchPlagueChance");
		immunity = getConfig().getBoolean("Immunity");
		
		//Send message to console
		getLogger().info(" -- Animal Plague Outbreak Identified. No Cure! -- ");
		
		//Register the event
		getServer().getPluginManager().registerEvents(this, this);
	}

	//On shutdown
	@Override
	public void onDisable() {
		//Send message to console
		getLogger().info(" -- Curing Animal Plague... -- ");
	}
	
	//Catch the spawning of creatures.
	@EventHandler
	public void onCreatureSpawn (CreatureSpawnEvent event) {
		//Look through the arraylist, check if the entity's name matches the current animal plague enabled
		for(int i = 0; i < plagueAnimals.size(); i++) {
			// ecount restarts for each configured type, so only the entry whose name matches the
			// spawned type can count neighbours.
			int ecount = 0;
			
			if(event.getEntityType().name().equalsIgnoreCase(plagueAnimals.get(i))) {
				// getNearbyEntities takes half-extents, so a radius of 20 searches a 40-block box
				// centred on the spawn.
				List<Entity> nearbyEntities = event.getEntity().getNearbyEntities(radius, radius, radius);
				// Neighbours are counted only when all nearby entities, of any type, exceed
				// animalCount. Otherwise ecount stays 0.
				if(nearbyEntities.size() > animalCount) {
					for (int j = 0; j < nearbyEntities.size(); j++)
					{
						for(int k = 0; k < plagueAnimals.size(); k++)
						{
							// A neighbour is counted once per matching entry, so a type listed
							// twice counts double.
							if(nearbyEntities.get(j).getType().name().equalsIgnoreCase(plagueAnimals.get(k)))
							{
								ecount++;
							}
						}
					}
				}
				if(debug){
					getServer().getLogger().info("ecount: "+ ecount);
				}
			}
			
			// Only the entry whose name matches the spawned type gets a roll.
			if(event.getEntityType().name().equalsIgnoreCase(plagueAnimals.get(i)) && ecount >= animalCount) {
				//Here we roll dice to see if we initiate the plague
				int random = (int)(Math.random()*100);
				if(debug) {
					getServer().getLogger().info("calculating plague chance: " + random);
				}
				//If the number matches, the animal has the plague
				if (random < plagueChance && !getImmunity(event.getEntity())) {
					if(debug)
					{
						getServer().getLogger().info("Plague created");
					}
					//Create a new instance of plague
					new Plague(this, event.getEntity());
				} else if (immunity) {
					//Set the animal immune to the disease (if this feature is enabled)
					if(debug) {
						getServer().getLogger().info("Animal Immune!");
					}
					setImmunity(event.getEntity(), true);
				}
			}
		}
	}
	/** immunity
	 * An animal is said to be immune to the disease
	 * this boolean determine whether or not they are immune/can obtain the disease
	 */
	public boolean hasImmunity(Entity entity) {
		return getImmunity(entity);
	}
	
	/** getImmunity
	 * Immunity is checked with this private method. 
	 * This is TRUE if the animal is immune to the disease; and FALSE otherwise.
	 */
	@SuppressWarnings("deprecation")
	private boolean getImmunity(Entity entity) {
		List<MetadataValue> values = entity.getMetadata("AnimalPlague.immunity");
		for (MetadataValue value : values) {
			// Only values stored by a plugin with this plugin's name count. With none, the
			// creature is not immune.
			if (value.getOwningPlugin().getDescription().getName().equals(this.getDescription().getName())) {
				return value.asBoolean();
			}
		}
		return false;
	}
	
	/** setImmunity
	 * Adds the animal to our metadata. If immune is true, the animal is immune
	 * it is not immune otherwise
	 */
	@SuppressWarnings("deprecation")
	private void setImmunity(Entity entity, boolean immune) {
		entity.setMetadata("AnimalPlague.immunity", new FixedMetadataValue(this, immune));
	}
}
