/*
 * Holds the plugin's settings, loaded once when constructed: setDefaults fills every field with
 * built-in values, then setConfigValues overwrites them from the plugin config. Other classes read
 * the settings through plain getters. The two lists are returned as the fields themselves, so
 * callers share them rather than getting copies. No method here reloads the values after
 * construction.
 */
package com.selbeza.animalplague;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.Configuration;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigManager {

	// Plugin
	private double configVersion = 1.2;
	
	private double currentVersion;
	
	private AnimalPlague plugin;

	// General Settings
	private boolean debug;
	private List<String> worlds;

	// Plague Settings
	private List<EntityType> plagueAnimals;
	private String cureItem = "MILK_BUCKET";
	private boolean cureSound;
	private boolean fleshDecay;
	private int animalAmount;
	private int radius;
	private int catchPlagueChance;
	private boolean immunity;
	private int plagueStartTime;
	private boolean hasExtraEffect;
	private int extraEffectID;

	// Infection Settings
	private int infectionChance;
	private boolean infectionImmunity;
	private int plagueKillDelay;

	public ConfigManager(AnimalPlague plugin) {
		this.plugin = plugin;
		// Defaults must come first: setConfigValues calls clear on the two lists that setDefaults
		// creates, which would fail on null lists if the order were swapped.
		this.setDefaults();
		this.setConfigValues();
	}

	private void setDefaults() {
		// Debug
		this.debug = false;

		// General Settings
		this.plagueAnimals = new ArrayList<EntityType>();
		this.plagueAnimals.add(EntityType.COW);
		this.plagueAnimals.add(EntityType.SHEEP);
		this.plagueAnimals.add(EntityType.CHICKEN);
		this.plagueAnimals.add(EntityType.PIG);
		this.plagueAnimals.add(EntityType.RABBIT);

		this.worlds = new ArrayList<String>();
		this.worlds.add("world");

		// Plague Settings
		this.animalAmount = 20;
		this.radius = 20;
		this.catchPlagueChance = 80;
		this.immunity = true;
		this.plagueStartTime = 1200;

		this.extraEffectID = 133;
		this.fleshDecay = false;

		// Infection Settings
		this.infectionImmunity = true;
		this.hasExtraEffect = true;
		this.cureSound = true;
		this.infectionChance = 5;
		this.plagueKillDelay = 9;
		
		// Other
		this.cureItem = "MILK_BUCKET";
	}

	/**
	 * Only EnabledWorlds and PlagueAnimals keep their defaults when the key is absent; every
	 * scalar below is read unconditionally, so whatever the getter returns replaces the value set
	 * in setDefaults.
	 */
	private void setConfigValues() {
		Configuration config = this.plugin.getConfig();
		
		this.currentVersion = config.getDouble("ConfigVersion");
		
		// Worlds
		if (config.contains("EnabledWorlds")) {
			this.worlds.clear();
			// Assigns a new list object, so the cleared default list is discarded.
			this.worlds = config.getStringList("EnabledWorlds");
		}

		// Plague Animals
		if (config.contains("PlagueAnimals")) {
			this.plagueAnimals.clear();
			for (String eName : config.getStringList("PlagueAnimals")) {
				// Names are upper-cased before EntityType.valueOf, so "cow" matches COW; an
				// unknown name makes valueOf throw IllegalArgumentException, which propagates out
				// of the constructor.
				this.plagueAnimals.add(EntityType.valueOf(eName.toUpperCase()));
			}
		}
		
		// Other
		this.cureItem = config.getString("CureItem");
		this.fleshDecay = config.getBoolean("FleshDecay");
		this.debug = config.getBoolean("Debug");
		this.animalAmount = config.getInt("AnimalAmount");
		this.radius = config.getInt("Radius");
		this.catchPlagueChance = config.getInt("CatchPlagueChance");
		this.immunity = config.getBoolean("Immunity");
		this.plagueStartTime = config.getInt("PlagueStartTime");
		this.infectionChance = config.getInt("InfectionChance");
		this.plagueKillDelay = config.getInt("PlagueKillDelay");
		
		this.debug = this.plugin.getConfig().getBoolean("Debug");
		this.infectionImmunity = this.plugin.getConfig().getBoolean("InfectionImmunity");
		this.hasExtraEffect = this.plugin.getConfig().getBoolean("AddExtraEffect");
		// Passed as the data value of the STEP_SOUND effect played on infected animals.
		this.extraEffectID = this.plugin.getConfig().getInt("ExtraEffectID");
		this.cureSound = this.plugin.getConfig().getBoolean("CureSound");
	}

	public double getConfigVersion() {
		return this.configVersion;
	}
	
	public JavaPlugin getPlugin() {
		return this.plugin;
	}
	
	public double getVersion() {
		return this.currentVersion;
	}

	/**
	 * Returns the field itself; PlagueStarter checks each spawn's world name against it.
	 */
	public List<String> getWorlds() {
		return this.worlds;
	}

	public int getAnimalAmount() {
		return this.animalAmount;
	}

	public int getRadius() {
		return this.radius;
	}

	public int getCatchPlagueChance() {
		return this.catchPlagueChance;
	}

	public boolean isImmunity() {
		return this.immunity;
	}

	public int getPlagueStartTime() {
		return this.plagueStartTime;
	}

	public int getExtraEffect() {
		return this.extraEffectID;
	}

	public boolean isDebug() {
		return this.debug;
	}
	
	public boolean isFleshDecay() {
		return this.fleshDecay;
	}

	public boolean isInfectionImmunity() {
		return this.infectionImmunity;
	}

	public boolean isAddExtraEffect() {
		return this.hasExtraEffect;
	}

	public boolean isCureSound() {
		return this.cureSound;
	}

	public int getInfectionChance() {
		return this.infectionChance;
	}

	/**
	 * Number of second-stage runs, 100 ticks apart, before the killing stage.
	 */
	public int getPlagueKillDelay() {
		return this.plagueKillDelay;
	}

	public List<EntityType> getPlagueAnimals() {
		return this.plagueAnimals;
	}
	
	public String getCureItem() {
		return this.cureItem;
	}
	
}
