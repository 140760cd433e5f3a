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
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * One instance per infected animal. It listens to every death and interact event on the server and
 * acts only on its own animal, compared by identity.
 */
public class Plague implements Listener, Runnable {

	private AnimalPlague plugin;
	private ConfigManager cm;

	private LivingEntity animal;
	
	private int taskNumber;

	private boolean firstStage = true, secondStage = false, thirdStage = false;

	private int count = 0;

	private boolean debug = false;

	public Plague(AnimalPlague plugin, ConfigManager cm, LivingEntity animal) {
		this.plugin = plugin;
		this.cm = cm;
		this.animal = animal;

		this.debug = cm.isDebug();

		plugin.getServer().getPluginManager().registerEvents(this, plugin);

		// First run after PlagueStartTime ticks (1200 is 60 s at 20 ticks/s), then every 100 ticks
		// (5 s).
		this.taskNumber = plugin.getServer().getScheduler()
				.scheduleSyncRepeatingTask(plugin, this, cm.getPlagueStartTime(), 100L);
		
		// This metadata is what other instances check before infecting the animal again.
		this.setPlague(animal, true);

		if (this.debug)
			plugin.getServer()
					.getLogger()
					.info("Plague initiated on " + animal.getType()
							+ " at Location "
							+ animal.getLocation().toString());
	}

	/**
	 * When the infected animal dies, its drops are replaced by a single rotten
	 * flesh if flesh decay is enabled, and the plague task is stopped.
	 */
	@EventHandler
	public void onDeath(EntityDeathEvent event) {
		if (this.animal == event.getEntity()) {

			if (this.cm.isFleshDecay()) {
				ItemStack rottenflesh = new ItemStack(Material.ROTTEN_FLESH, 1);

				event.getDrops().clear();
				event.getDrops().add(rottenflesh);
			}

			// Removes this listener from death and interact events.
			EntityDeathEvent.getHandlerList().unregister(this);
			PlayerInteractEntityEvent.getHandlerList().unregister(this);
			this.plugin.getServer().getScheduler().cancelTask(this.taskNumber);
		}

	}

	/**
	 * Cure Code: right click the animal with the cure item to stop the plague,
	 * make the animal immune and let it regenerate.
	 * 
	 * Cancels the current task.
	 */
	@EventHandler
	public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
		if (event.getRightClicked() == this.animal) {
			if (this.debug)
				this.plugin
						.getServer()
						.getLogger()
						.info("The animal clicked matches the infected animal: "
								+ this.taskNumber);

			// Material name compared ignoring case, so "milk_bucket" matches MILK_BUCKET. Animals
			// not marked infected are ignored.
			if (event
					.getPlayer()
					.getInventory()
					.getItemInMainHand()
					.getType()
					.name()
					.equalsIgnoreCase(cm.getCureItem())
					&& this.hasPlague(this.animal)) {

				// Cancel both listeners and the task in this class.
				PlayerInteractEntityEvent.getHandlerList().unregister(this);
				EntityDeathEvent.getHandlerList().unregister(this);
				this.plugin.getServer().getScheduler()
						.cancelTask(this.taskNumber);

				this.setPlague(this.animal, false);
				this.setImmunity(this.animal, true);

				event.getPlayer().sendMessage(
						ChatColor.DARK_GREEN + "Animal cured!");
				if (cm.isCureSound()) {
					event.getPlayer().playEffect(
							event.getRightClicked().getLocation(),
							Effect.VILLAGER_PLANT_GROW, 10);
					event.getPlayer()
							.playSound(
									event.getRightClicked().getLocation(),
									Sound.ENTITY_PLAYER_LEVELUP, 3.0f, 3.0f);
				}
				if (this.debug)
					this.plugin
							.getServer()
							.getLogger()
							.info("The plague has been canceled: Number: "
									+ this.taskNumber);

				// Take the correct item away from the player.
				if (event.getPlayer().getInventory().getItemInMainHand()
						.getType() == Material.MILK_BUCKET
						|| event.getPlayer().getInventory().getItemInMainHand()
								.getType() == Material.WATER_BUCKET
						|| event.getPlayer().getInventory().getItemInMainHand()
								.getType() == Material.LAVA_BUCKET) {
					event.getPlayer().getInventory()
							.setItemInMainHand(new ItemStack(Material.BUCKET));
				} else {
					event.getPlayer()
							.getInventory()
							.setItemInMainHand(
									new ItemStack(event.getPlayer()
											.getInventory().getItemInMainHand()
											.getType(), event.getPlayer()
											.getInventory().getItemInMainHand()
											.getAmount() - 1));
				}

				// Make the cure give the animal health back.
				this.animal.removePotionEffect(PotionEffectType.POISON);

				// 5 ticks of Regeneration at amplifier 5.
				PotionEffect pot = new PotionEffect(PotionEffectType.REGENERATION, 5, 5);
				this.animal.addPotionEffect(pot);
			}
		}
	}

	public boolean hasPlague(Entity entity) {
		return this.getPlague(entity);
	}

	/**
	 * Repeating task body that advances the plague through its stages.
	 */
	@Override
	public void run() {
		if (this.debug)
			this.plugin.getServer().getLogger()
					.info("Running Plague number: " + this.taskNumber);

		// If the animal is dead, stop running the plague and listening for it.
		if (this.animal.isDead()) {
			EntityDeathEvent.getHandlerList().unregister(this);
			PlayerInteractEntityEvent.getHandlerList().unregister(this);
			this.plugin.getServer().getScheduler().cancelTask(this.taskNumber);
			return;
		}

		// If add extra effect is enabled it will add the animal effect on every
		// loop.
		if (this.cm.isAddExtraEffect()) {
			// Replays on every run, i.e. every 100 ticks, using the configured effect id as data.
			Location location = this.animal.getLocation();
			this.animal.getWorld().playEffect(location, Effect.STEP_SOUND,
					this.cm.getExtraEffect(), 20);
		}

		// Check which stage it is in.
		if (this.firstStage) {
			if (this.debug)
				this.plugin.getServer().getLogger().info("First Stage Active");
			this.runFirstStage();
		} else if (this.secondStage) {
			if (this.debug)
				this.plugin
						.getServer()
						.getLogger()
						.info("Second Stage Active: count = "
								+ this.count);
			this.runSecondStage();
		} else if (this.thirdStage) {
			if (this.debug)
				this.plugin.getServer().getLogger().info("Third stage active");
			this.runThirdStage();
		}
	}

	/**
	 * The first stage poisons the infected animal.
	 */
	private void runFirstStage() {
		// Integer.MAX_VALUE duration keeps the poison on until the cure removes it.
		this.animal.addPotionEffect(new PotionEffect(PotionEffectType.POISON,
				Integer.MAX_VALUE, 0, true));
		this.firstStage = false;
		this.secondStage = true;
	}

	/**
	 * The second stage checks nearby animals of the same type and may infect
	 * them; those not infected may become immune instead.
	 */
	private void runSecondStage() {
		// Box of 2 blocks each way around the infected animal.
		List<Entity> victims = this.animal.getNearbyEntities(2, 2, 2);

		// Find animals close and loop through to "infect"
		for (Entity victim : victims) {
			if (victim.getType().equals(this.animal.getType())) {

				// 0 to 99, so InfectionChance 5 gives a 5% chance per eligible victim per run.
				int chance = (int) (Math.random() * 100);
				
				if (this.debug)
					this.plugin
							.getServer()
							.getLogger()
							.info("Victim Already Infected: "
									+ this.hasPlague(victim)
									+ " | Infection Chance: " + chance
									+ " | Victim Immune: " + this.hasImmunity(victim));

				if (!this.hasPlague(victim)
						&& !this.hasImmunity(victim)
						&& chance < this.cm.getInfectionChance()) {
					new Plague(this.plugin, this.cm, (LivingEntity) victim);
					// At most one new infection per run.
					break;
				} else if (!this.hasPlague(victim)
						&& this.cm.isInfectionImmunity())
					this.setImmunity(victim, true);
			}
		}

		this.count++;

		// Set the next stage
		if (this.count >= this.cm.getPlagueKillDelay()) {
			this.secondStage = false;
			this.thirdStage = true;
		}
	}

	/**
	 * The third stage is when the plague will finally kill the animal.
	 */
	private void runThirdStage() {
		// Instant Harming at amplifier 1.
		this.animal.addPotionEffect(new PotionEffect(PotionEffectType.HARM, 20,
				1));

		// Wolves and ocelots also take direct damage.
		if (this.animal.getType() == EntityType.WOLF
				|| this.animal.getType() == EntityType.OCELOT)
			this.animal.damage(20.0);

		// Stop repeating after all stages are over
		this.thirdStage = false;
		// No further runs after this. Both event handlers stay registered.
		this.plugin.getServer().getScheduler().cancelTask(this.taskNumber);
	}

	/**
	 * Only a value owned by a plugin with this plugin's name counts; an unset value reads false.
	 */
	private boolean getPlague(Entity entity) {
		List<MetadataValue> values = entity.getMetadata("AnimalPlague.plague");
		for (MetadataValue value : values) {
			if (value.getOwningPlugin().getDescription().getName()
					.equals(this.plugin.getDescription().getName()))
				return value.asBoolean();
		}
		return false;
	}

	private void setPlague(Entity entity, boolean hasplague) {
		entity.setMetadata("AnimalPlague.plague", new FixedMetadataValue(
				this.plugin, hasplague));
	}

	public boolean hasImmunity(Entity entity) {
		return this.getImmunity(entity);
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
