package com.selbeza.animalplague;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.Configuration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Migrates config.yml when its ConfigVersion differs from configVersion. It reads the current
 * values, recreates the default file and writes those values back.
 */
public class ConfigManager {
	//The version of this config manager
	double configVersion = 1.2;
	
	//Initiate our plugin
	private JavaPlugin plugin;
	
	//Variables for configuration
	private double version;
	private List<String> plagueAnimals;
	private String cureItem;
	private boolean fleshDecay;
	private boolean debug;
	private int animalAmount;
	private int radius;
	private int catchPlagueChance;
	private boolean immunity;
	private int plagueStartTime;
	private int infectionChance;
	private int plagueKillDelay;
	
	Configuration config;
	
	public ConfigManager(JavaPlugin plugin) {
		plugin.getLogger().info("Inside ConfigManager");
		
		//Initate our plugin
		this.plugin = plugin;
		
		//Set config
		config = plugin.getConfig();
		
		//Load force configurations
		version = config.getDouble("ConfigVersion");
		// Every value is read before configCheck so it survives the file being replaced.
		plagueAnimals = config.getStringList("PlagueAnimals");
		cureItem = config.getString("CureItem");
		fleshDecay = config.getBoolean("FleshDecay");
		debug = config.getBoolean("Debug");
		animalAmount = config.getInt("AnimalAmount");
		radius = config.getInt("Radius");
		catchPlagueChance = config.getInt("CatchPlagueChance");
		immunity = config.getBoolean("Immunity");
		plagueStartTime = config.getInt("PlagueStartTime");
		infectionChance = config.getInt("InfectionChance");
		plagueKillDelay = config.getInt("PlagueKillDelay");
		
		configCheck();
	}
	

	private void configCheck() {
		//Check if this exists inside of config. Reset it if it doesn't (Possibly messed up the config)
		if(!config.isSet("ConfigVersion")) {
			plugin.getLogger().info("Resetting config version");
			// A missing ConfigVersion becomes 0.0, which never equals 1.2, so migration always
			// runs.
			version = 0.0;
		}
		
		//If the version if different from the default value
		if(version != configVersion) {
			plugin.getLogger().info("Inside version check");
		
			//Variables to change
			File configFile = new File(plugin.getDataFolder(), "config.yml");
			// The file is deleted first because saveDefaultConfig leaves an existing file
			// untouched.
			configFile.delete();
			plugin.saveDefaultConfig();
			plugin.reloadConfig();
			config = plugin.getConfig();
			
			//Write usable variables to config
			config.set("PlagueAnimals", plagueAnimals);
			config.set("CureItem", cureItem);
			// A CureItem of MILK is rewritten to MILK_BUCKET, the material name Plague compares
			// with the held item.
			if("MILK".equals(cureItem)) {
				config.set("CureItem", "MILK_BUCKET");
			}
			config.set("FleshDecay", fleshDecay);
			config.set("Debug", debug);
			config.set("AnimalAmount", animalAmount);
			config.set("Radius", radius);
			config.set("CatchPlagueChance", catchPlagueChance);
			config.set("Immunity", immunity);
			config.set("PlagueStartTime", plagueStartTime);
			config.set("InfectionChance", infectionChance);
			config.set("PlagueKillDelay", plagueKillDelay);
			
			//Change version value (Force to this config)
			config.set("ConfigVersion", configVersion);
			plugin.saveConfig();
		}
	}
}
