package com.selbeza.animalplague;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * One instance per infected animal. It listens for that animal's death and cure, and runs a
 * repeating task that poisons, spreads and finally kills.
 */
public class Plague  implements Listener, Runnable {
	
	//Variables to the class
	private JavaPlugin plugin;
	private LivingEntity animal;
	private int taskNumber;
	private int count;
	private int extraEffect = 133;
	private boolean firstStage = true;
	private boolean secondStage = false;
	private boolean thirdStage = false;
	private boolean debug = false;
	private boolean fleshDecay = false;
	private boolean infectionImmunity = true;
	private boolean addExtraEffect = true;
	private boolean cureSound = true;

	//Delay in ticks before the plague starts
	private long startTime = 1200;
	
	//Percent chance it will spread
	private int infectionChance = 5;
	
	//How many second stages? Each second stage lasts 5 seconds. 5*9 = 45 seconds
	private int plagueKillDelay = 9;
	
	//Potential plague animals for infection
	public List<String> plagueAnimals;
	
	//The name of the item used to cure the disease.
	private String cureItem = "MILK_BUCKET";
	
	public Location location;
	
	/**
	 * Config values override the field defaults. Keys missing from the config give 0, false or
	 * null instead.
	 */
	@SuppressWarnings("deprecation")
	public Plague(JavaPlugin p, LivingEntity infectedAnimal) {
		//Store variables
		plugin = p;
		animal = infectedAnimal;
		
		//Read settings from the config
		debug = plugin.getConfig().getBoolean("Debug");
		fleshDecay = plugin.getConfig().getBoolean("FleshDecay");
		// The start delay is in ticks. At 20 ticks per second, 1200 waits 60 seconds before the
		// first run.
		startTime = plugin.getConfig().getLong("PlagueStartTime");
		infectionChance = plugin.getConfig().getInt("InfectionChance");
		plagueKillDelay = plugin.getConfig().getInt("PlagueKillDelay");
		plagueAnimals = plugin.getConfig().getStringList("PlagueAnimals");
		cureItem = plugin.getConfig().getString("CureItem");
		
		infectionImmunity = plugin.getConfig().getBoolean("InfectionImmunity");
		addExtraEffect = plugin.getConfig().getBoolean("AddExtraEffect");
		extraEffect = plugin.getConfig().getInt("ExtraEffectID");
		cureSound = plugin.getConfig().getBoolean("CureSound");
		
		if (debug) {
			plugin.getServer().getLogger().info("Plague initiated: Commence killing");
		}
		
		//Register the event
		plugin.getServer().getPluginManager().registerEvents(this, p);
				
		//Start the repeating task after the start delay.
		//To run every 5 seconds: 100L. 
		taskNumber = plugin.getServer().getScheduler().scheduleSyncRepeatingTask(p, this, startTime, 100L);
		
		//Set our metadata for the animal
		setPlague(animal, true);
		
		//Reset
		count = 0;
	}
	
	//If the animal dies when the event is going on, plague should disappear due to we have a new animal instance.
	//When the animal dies, if FleshDecay is enabled, drop rotten flesh
	@EventHandler
	public void onDeath (EntityDeathEvent event) {
		//If the event's entity matches our variable
		if(animal == event.getEntity()) {
			//If fleshDecay is on
			if (fleshDecay) {
				// With FleshDecay on, all normal drops are replaced by exactly one rotten flesh.
				ItemStack rottenflesh = new ItemStack(Material.ROTTEN_FLESH, 1);
				
				//Stop the animal from dropping anything else and add the flesh
				event.getDrops().clear();
				event.getDrops().add(rottenflesh);
			}
			
			//Unregister the death and interact listeners
			EntityDeathEvent.getHandlerList().unregister(this);
			PlayerInteractEntityEvent.getHandlerList().unregister(this);
			
			//Stop the task
			plugin.getServer().getScheduler().cancelTask(taskNumber);
		}
	}

	//When the animal is clicked
	@EventHandler
	public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
		//Once only runs upon matching the animal's that the player clicked with the infected animal.
		if (event.getRightClicked() == animal) {
			
			//Debgug if it went past the interact entity testing
			if(debug) {
				plugin.getServer().getLogger().info("The animal clicked matches the infected animal: " + taskNumber);
			}
			
			//Check if hand contains cure item and the animal is currently holding the plague
			if ((event.getPlayer().getItemInHand().getType().name().equalsIgnoreCase(cureItem))  && hasPlague(animal)) {
				//Remove both events from memory
				PlayerInteractEntityEvent.getHandlerList().unregister(this);
				EntityDeathEvent.getHandlerList().unregister(this);
				
				//Stop killing
				plugin.getServer().getScheduler().cancelTask(taskNumber);
				
				//Not on the plague anymore
				setPlague(animal, false);
				
				// Reaching here needs the held item's name to match CureItem, ignoring case, while
				// the plague flag is still true. A second click does nothing. Immunity then keeps
				// spreading plagues from reinfecting this animal.
				setImmunity(animal, true);
				
				//Notify Player
				event.getPlayer().sendMessage(ChatColor.DARK_GREEN + "Animal cured!");
				if(cureSound) {
					event.getPlayer().playSound(event.getPlayer().getLocation(), Sound.LEVEL_UP, 1, 1);
				}
				
				//Debug if plague cured
				if (debug) {
					plugin.getServer().getLogger().info("The plague has been canceled: Number: " + taskNumber);
				}
				
				//Take one cure item from the player
				event.getPlayer().getInventory().removeItem(new ItemStack (event.getPlayer().getItemInHand().getType(), 1));
				
				//Remove the plague effect
				animal.removePotionEffect(PotionEffectType.POISON);
				
				//Set health to full
				animal.setHealth(animal.getMaxHealth());
			}
		}
	}

	/** hasPlague
	 * Check if the animal has the plague
	 */
	public boolean hasPlague(Entity entity) {
		return getPlague(entity);
	}
	
	/** getPlague
	 * Checks the metadata to see it the animal has the disease
	 */
	@SuppressWarnings("deprecation")
	private boolean getPlague(Entity entity) {
		List<MetadataValue> values = entity.getMetadata("AnimalPlague.plague");
		for (MetadataValue value : values) {
			// Only flags stored by a plugin with this plugin's name count. An animal with none is
			// treated as healthy.
			if (value.getOwningPlugin().getDescription().getName().equals(plugin.getDescription().getName())) {
				return value.asBoolean();
			}
		}
		return false;
	}
	
	/** setPlague
	 * Give the animal the plague in our metadata page.
	 */
	@SuppressWarnings("deprecation")
	private void setPlague(Entity entity, boolean hasplague) {
		entity.setMetadata("AnimalPlague.plague", new FixedMetadataValue(this.plugin, hasplague));
	}
	
	/** hasImmunity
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
			if (value.getOwningPlugin().getDescription().getName().equals(plugin.getDescription().getName())) {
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
		entity.setMetadata("AnimalPlague.immunity", new FixedMetadataValue(this.plugin, immune));
	}
	
	//Called every 100 ticks by the scheduler
	@Override
	public void run() {
		if (debug) {
			plugin.getServer().getLogger().info("Running Plague number: " + taskNumber);
		}
		// This section stops the plague if the animal somehow is removed from the game.
		if (animal.isDead()) {
			// Stop listening and running; a dead animal spreads nothing.
			EntityDeathEvent.getHandlerList().unregister(this);
			PlayerInteractEntityEvent.getHandlerList().unregister(this);
			plugin.getServer().getScheduler().cancelTask(taskNumber);
			return;
		}
		
		//Add a plague effect to the animal
		if (addExtraEffect) {
			location = animal.getLocation();
			// extraEffect is passed as the effect's data, shown to players within 20 blocks.
			animal.getWorld().playEffect(location, Effect.STEP_SOUND, extraEffect, 20);
		}
		
		if (firstStage) {
			// Activate FirstStage: Activate poison
		    animal.addPotionEffect(new PotionEffect(PotionEffectType.POISON,Integer.MAX_VALUE, 0, true));
			
			//Go to next stage
		    firstStage = false;
		    // The second stage starts in this same run, so the first spread roll and count
		    // increment happen on the first run.
		    secondStage = true;
		    
		    //Debug
		    if(debug) {
		    	plugin.getServer().getLogger().info("First Stage Active");
		    }
		}
		
		if (secondStage) {
			// One roll per run is shared by every neighbour. If it passes, every eligible
			// neighbour is infected, not just one.
			int random = (int)(Math.random()*100);
			// Only entities within 2 blocks on each axis can be infected.
			List<Entity> victims = animal.getNearbyEntities(2,2,2);
			for(int i = 0; i < victims.size(); i++) {
				for(int k = 0; k < plagueAnimals.size(); k++){
					if(victims.get(i).getType().name().equalsIgnoreCase(plagueAnimals.get(k))) {
						if ((!hasPlague(victims.get(i))) && (random < infectionChance) && (!hasImmunity(victims.get(i)))) {
							//Initiate another class to this entity with its own plague
							new Plague(plugin, (LivingEntity) victims.get(i));
							if(debug) {
								plugin.getServer().getLogger().info("Plague Spread: Infecting new target.");
							}
							// This leaves only the type loop, so a neighbour is infected at most
							// once even if its type is listed twice. Other neighbours are still
							// checked.
							break;
						} else if ((!hasPlague(victims.get(i))) && (infectionImmunity)) {
							// With InfectionImmunity on, a healthy neighbour that escapes one roll
							// becomes immune for good.
							setImmunity(victims.get(i), true);
						}
					}
				}
			}
			
			//Increment count
			count++;
			
			//If plagueKillDelay iterations are completed, move to next
			if(count >= plagueKillDelay) {
				secondStage = false;
				thirdStage = true;
			}
			
			//Debug
			if (debug) {
				plugin.getServer().getLogger().info("Second Stage Active");
				plugin.getServer().getLogger().info("count: " + count);
			}
		}
		
		// Instant damage at amplifier 1 kills most animals. Wolves and ocelots also take 20 direct
		// damage. The task ends after this run.
		if (thirdStage) {
			//Kill the animal
			animal.addPotionEffect(new PotionEffect(PotionEffectType.HARM,20,1));
			
			//Wolves and ocelots also take direct damage
			if (animal.getType() == EntityType.WOLF || animal.getType() == EntityType.OCELOT) {
				animal.damage(20);
			}
			thirdStage = false;
			//Debug
			if (debug) {
				plugin.getServer().getLogger().info("Third stage active");
			}
			
			//Stop the task
			plugin.getServer().getScheduler().cancelTask(taskNumber);
		}

	}

}
