/*
 * Drives the AnimalPlague plugin end to end. Each test writes a config.yml into a temporary server
 * root, loads the plugin onto a new Server, then spawns animals, advances ticks, right-clicks or
 * kills them, and checks metadata flags, potion effects, drops and console text. Every Server
 * built by load writes to the one console buffer, so text from an earlier run in the same test
 * stays searchable. A test that restarts calls server.stop() before start again, because stop also
 * unregisters every listener.
 */
package com.selbeza.animalplague;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/**
 * Each job of part 001 on the stand-in server, loaded as the start command loads it.
 */
class AnimalPlagueTest {

	@TempDir
	Path dir;

	/**
	 * Collects what the Server, its loggers and the plugin print. Tests search it with contains,
	 * so each assertion matches a substring, not a whole line.
	 */
	ByteArrayOutputStream console = new ByteArrayOutputStream();

	Server server;

	/** Writes the bundled config.yml with these keys changed (null removes one), then enables the part. */
	void start(Object... settings) throws Exception {
		// Starts from the bundled defaults as a map, so a test overrides only the keys it names
		// and keeps every other default.
		Map<String, Object> config = new Yaml().load(AnimalPlague.class.getResourceAsStream("/config.yml"));
		// Settings come in key and value pairs. An odd count throws ArrayIndexOutOfBoundsException
		// on the last key, and a key that is not a String fails the cast.
		for (int i = 0; i < settings.length; i += 2) {
			// The key is removed first so that a null value leaves it out of the file altogether,
			// rather than writing it as a YAML null.
			config.remove(settings[i]);
			if (settings[i + 1] != null)
				config.put((String) settings[i], settings[i + 1]);
		}
		// Server.load hands the plugin plugins/NAME under the root as its folder. The file must be
		// there before loading so the plugin reads it at enable.
		Path file = dir.resolve("plugins/AnimalPlague/config.yml");
		Files.createDirectories(file.getParent());
		Files.writeString(file, new Yaml().dump(config));
		load();
	}

	void load() throws Exception {
		// Each load builds a new Server, so entity ids restart from 1 while the console buffer
		// carries on. The PrintStream flushes on every println.
		server = new Server(dir.toFile(), new PrintStream(console, true));
		server.load(AnimalPlague.class.getClassLoader());
	}

	/**
	 * This also runs after a test has stopped the server itself; the second stop finds no plug-ins
	 * left and only clears listeners again.
	 */
	@AfterEach
	void stop() {
		server.stop();
	}

	/** Spawns count animals at one spot of the world and returns the last. */
	LivingEntity spawn(EntityType type, int count, String world) {
		LivingEntity last = null;
		// All animals share one spot, so each one has every earlier one beside it, whatever the
		// radius. The returned animal has count minus one neighbours.
		for (int i = 0; i < count; i++)
			last = server.spawn(type, world, 0, 0, 0);
		return last;
	}

	static boolean flag(LivingEntity entity, String key) {
		// Gives true only if some value under AnimalPlague.key is true. A missing key and a false
		// value both give false, which is why tests that need no metadata at all check isEmpty.
		return entity.getMetadata("AnimalPlague." + key).stream().anyMatch(value -> value.asBoolean());
	}

	static boolean has(LivingEntity entity, PotionEffectType type) {
		return entity.getActivePotionEffects().containsKey(type);
	}

	@Test
	void enableWritesTheConfigAndShowsTheBanner() throws Exception {
		// No start call here, so no config file exists yet and the plugin must copy the bundled
		// config.yml byte for byte. The banner carries the white colour code.
		load();
		assertEquals(new String(AnimalPlague.class.getResourceAsStream("/config.yml").readAllBytes()),
				Files.readString(dir.resolve("plugins/AnimalPlague/config.yml")));
		assertTrue(console.toString().contains("[AnimalPlague] \u00a7f Version: 1.2"));
	}

	@Test
	void configKeepsDefaultWorldsAndUpperCasesAnimalNames() throws Exception {
		// EnabledWorlds is removed and the animal name is in lower case, yet the fifth wolf in
		// world, with four beside it, must still be infected.
		start("EnabledWorlds", null, "PlagueAnimals", List.of("wolf"), "AnimalAmount", 3, "CatchPlagueChance", 100);
		assertTrue(flag(spawn(EntityType.WOLF, 5, "world"), "plague"));
	}

	@Test
	void disableShowsTheBanner() throws Exception {
		load();
		server.stop();
		assertTrue(console.toString().contains("Plugin has been disabled"));
	}

	@Test
	void listedAnimalAmongEnoughOthersCatchesThePlague() throws Exception {
		// With the other defaults, thirty cows share one spot. The cow at index 20, with 20 beside
		// it, stays clear, and every cow from index 21 on is infected.
		start("CatchPlagueChance", 100);
		List<LivingEntity> cows = new ArrayList<>();
		for (int i = 0; i < 30; i++)
			cows.add(server.spawn(EntityType.COW, "world", 0, 0, 0));
		assertFalse(flag(cows.get(20), "plague"));
		assertTrue(cows.subList(21, 30).stream().allMatch(cow -> flag(cow, "plague")));
	}

	@Test
	void outbreakNeedsAnEnabledWorldAListedTypeAndEnoughListedNeighbours() throws Exception {
		start("CatchPlagueChance", 100, "AnimalAmount", 3);
		// world_nether is not enabled by default, and wolves are not in the default animal list,
		// so neither group is infected.
		assertFalse(flag(spawn(EntityType.COW, 5, "world_nether"), "plague"));
		assertFalse(flag(spawn(EntityType.WOLF, 5, "world"), "plague"));
		// The 5 wolves make the total large enough, but only 1 cow is listed beside the new one.
		server.spawn(EntityType.COW, "world", 0, 0, 0);
		assertFalse(flag(server.spawn(EntityType.COW, "world", 0, 0, 0), "plague"));
		server.stop();
		// With AnimalAmount 0, a lone unlisted wolf still stays clear.
		start("CatchPlagueChance", 100, "AnimalAmount", 0);
		assertFalse(flag(server.spawn(EntityType.WOLF, "world", 0, 0, 0), "plague"));
	}

	@Test
	void failedRollMakesImmuneOnlyWithImmunity() throws Exception {
		// A chance of 0 makes every roll fail, so the fifth cow is flagged immune and not plagued.
		// With Immunity false it gets no immunity metadata at all.
		start("CatchPlagueChance", 0, "AnimalAmount", 3);
		LivingEntity cow = spawn(EntityType.COW, 5, "world");
		assertTrue(flag(cow, "immunity"));
		assertFalse(flag(cow, "plague"));
		server.stop();
		start("CatchPlagueChance", 0, "AnimalAmount", 3, "Immunity", false);
		assertTrue(spawn(EntityType.COW, 5, "world").getMetadata("AnimalPlague.immunity").isEmpty());
	}

	@Test
	void plaguePoisonsInfectsOneNeighbourThenHarms() throws Exception {
		start("CatchPlagueChance", 100, "AnimalAmount", 3, "PlagueStartTime", 20, "InfectionChance", 100,
				"PlagueKillDelay", 2, "Debug", true);
		LivingEntity cow = spawn(EntityType.COW, 5, "world");
		// Tick 20 starts the plague: poison, plus the debug console lines, including the effect
		// line with data 133.
		server.tick(20);
		assertTrue(has(cow, PotionEffectType.POISON));
		assertTrue(console.toString().contains("STEP_SOUND data 133"));
		assertTrue(console.toString().contains("First Stage Active"));
		// By tick 120 exactly one neighbour has been infected, so two entities carry the flag,
		// even though InfectionChance is 100.
		server.tick(100);
		assertEquals(2, server.getEntities().stream().filter(e -> flag((LivingEntity) e, "plague")).count());
		server.tick(100);
		// No harm at tick 220; it first shows by tick 320.
		assertFalse(has(cow, PotionEffectType.HARM));
		server.tick(100);
		assertTrue(has(cow, PotionEffectType.HARM));
	}

	@Test
	void plagueKillsAWolfThatDropsRottenFleshWithFleshDecay() throws Exception {
		start("CatchPlagueChance", 100, "AnimalAmount", 3, "PlagueAnimals", List.of("WOLF"), "PlagueStartTime", 1,
				"PlagueKillDelay", 1, "FleshDecay", true, "InfectionChance", 0);
		LivingEntity wolf = spawn(EntityType.WOLF, 5, "world");
		// With a start time of 1 and a kill delay of 1, the fifth wolf (id 5) must be dead by tick
		// 201. The line Server.kill prints must show its drops as one rotten flesh.
		server.tick(201);
		assertTrue(wolf.isDead());
		assertTrue(console.toString().contains("WOLF 5 died, drops: [1 ROTTEN_FLESH]"));
	}

	@Test
	void infectedAnimalDiesWithItsDropsReplacedOnlyWithFleshDecay() throws Exception {
		start("CatchPlagueChance", 100, "AnimalAmount", 3, "FleshDecay", true);
		LivingEntity cow = spawn(EntityType.COW, 5, "world");
		// The drops go in a mutable ArrayList because listeners change that list in place; a
		// List.of list would throw UnsupportedOperationException.
		List<ItemStack> drops = server.kill(cow, new ArrayList<>(List.of(new ItemStack(Material.WHEAT))));
		assertEquals("[1 ROTTEN_FLESH]", drops.toString());
		// A milk click on the dead cow leaves the bucket untouched, so a dead animal is not cured.
		assertEquals("1 MILK_BUCKET", server.use(cow, new ItemStack(Material.MILK_BUCKET)).getItemInHand().toString());
		server.stop();
		start("CatchPlagueChance", 100, "AnimalAmount", 3);
		drops = server.kill(spawn(EntityType.COW, 5, "world"), new ArrayList<>(List.of(new ItemStack(Material.WHEAT))));
		assertEquals("[1 WHEAT]", drops.toString());
	}

	@Test
	void neighboursThatEscapeBecomeImmuneOnlyWithInfectionImmunity() throws Exception {
		// InfectionChance 0 makes every neighbour escape. The pig is id 1 and the cows are ids 2
		// to 5, with cow 5 infected at spawn.
		start("CatchPlagueChance", 100, "AnimalAmount", 3, "PlagueStartTime", 1, "InfectionChance", 0);
		LivingEntity pig = server.spawn(EntityType.PIG, "world", 0, 0, 0);
		LivingEntity cow = spawn(EntityType.COW, 4, "world");
		// By tick 101 cow 2 has escaped and become immune. The unlisted pig and the infected cow
		// itself get no immunity metadata.
		server.tick(101);
		assertTrue(flag(server.getEntity(2), "immunity"));
		assertTrue(pig.getMetadata("AnimalPlague.immunity").isEmpty());
		assertTrue(cow.getMetadata("AnimalPlague.immunity").isEmpty());
		server.stop();
		start("CatchPlagueChance", 100, "AnimalAmount", 3, "PlagueStartTime", 1, "InfectionChance", 0,
				"InfectionImmunity", false);
		spawn(EntityType.COW, 5, "world");
		server.tick(101);
		assertTrue(server.getEntity(2).getMetadata("AnimalPlague.immunity").isEmpty());
	}

	@Test
	void cureWithMilkLeavesABucketAndStopsThePlague() throws Exception {
		start("CatchPlagueChance", 100, "AnimalAmount", 3, "PlagueStartTime", 1, "FleshDecay", true);
		LivingEntity cow = spawn(EntityType.COW, 5, "world");
		// One tick starts the plague, so the cure has poison to remove.
		server.tick(1);
		assertEquals(Material.BUCKET, server.use(cow, new ItemStack(Material.MILK_BUCKET)).getInventory().getItemInMainHand().getType());
		assertTrue(console.toString().contains("Animal cured!"));
		assertTrue(console.toString().contains("ENTITY_PLAYER_LEVELUP"));
		assertFalse(has(cow, PotionEffectType.POISON));
		assertTrue(has(cow, PotionEffectType.REGENERATION));
		assertFalse(flag(cow, "plague"));
		assertTrue(flag(cow, "immunity"));
		// After 2000 more ticks no poison or harm has come back. A later death keeps its wheat
		// despite FleshDecay, because the cow is no longer infected.
		server.tick(2000);
		assertFalse(has(cow, PotionEffectType.POISON) || has(cow, PotionEffectType.HARM));
		assertEquals("[1 WHEAT]", server.kill(cow, new ArrayList<>(List.of(new ItemStack(Material.WHEAT)))).toString());
	}

	@Test
	void wrongItemAndSecondClickDoNothingAndAStackLosesOne() throws Exception {
		// The cure item is given in lower case and must still match WHEAT.
		start("CatchPlagueChance", 100, "AnimalAmount", 3, "CureItem", "wheat");
		LivingEntity cow = spawn(EntityType.COW, 5, "world");
		// Each use call builds a new player, so every click starts from the stack passed in.
		assertEquals("1 MILK_BUCKET", server.use(cow, new ItemStack(Material.MILK_BUCKET)).getItemInHand().toString());
		assertTrue(flag(cow, "plague"));
		// A stack of three cures the cow and keeps two. The second click, on the now-cured cow,
		// keeps all three.
		assertEquals("2 WHEAT", server.use(cow, new ItemStack(Material.WHEAT, 3)).getItemInHand().toString());
		assertFalse(flag(cow, "plague"));
		assertEquals("3 WHEAT", server.use(cow, new ItemStack(Material.WHEAT, 3)).getItemInHand().toString());
	}
}
