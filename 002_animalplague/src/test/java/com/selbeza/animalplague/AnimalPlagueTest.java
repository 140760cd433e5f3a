/*
 * Drives the AnimalPlague plugin through config migration, outbreak, spread, death and cure. Each
 * test writes config.yml into a temporary server root, loads the plugin onto a new Server, then
 * spawns animals, runs ticks, right-clicks or kills them. It then checks metadata, potion effects,
 * drops, console text and the config file on disk. Every Server writes to the one console buffer.
 * A test that restarts stops the server first, so the earlier plugin's listeners are dropped
 * before the next load.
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
import org.bukkit.configuration.Configuration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/**
 * Each job of part 002 on the stand-in server, loaded as the start command loads it.
 */
class AnimalPlagueTest {

	@TempDir
	Path dir;

	ByteArrayOutputStream console = new ByteArrayOutputStream();

	Server server;

	/**
	 * Server.load gives the plugin plugins/NAME under the root, so this is where the plugin reads,
	 * writes and migrates its config.
	 */
	Path configFile() {
		return dir.resolve("plugins/AnimalPlague/config.yml");
	}

	/** Writes the bundled config.yml with these keys changed, then enables the part. */
	void start(Object... settings) throws Exception {
		// Starts from the bundled defaults, so a test changes only the keys it names.
		Map<String, Object> config = new Yaml().load(AnimalPlague.class.getResourceAsStream("/config.yml"));
		// Settings come in key and value pairs; an odd count throws on the last key. A null value
		// is written as a YAML null rather than removing the key.
		for (int i = 0; i < settings.length; i += 2)
			config.put((String) settings[i], settings[i + 1]);
		Files.createDirectories(configFile().getParent());
		Files.writeString(configFile(), new Yaml().dump(config));
		load();
	}

	void load() throws Exception {
		// Each load builds a new Server, so entity ids restart from 1 while console text
		// accumulates.
		server = new Server(dir.toFile(), new PrintStream(console, true));
		server.load(AnimalPlague.class.getClassLoader());
	}

	/**
	 * This also runs after a test has already stopped the server; the second stop only clears
	 * listeners again.
	 */
	@AfterEach
	void stop() {
		server.stop();
	}

	/** Spawns count animals at one spot of the world and returns the last. */
	LivingEntity spawn(EntityType type, int count) {
		LivingEntity last = null;
		// All animals share one spot, so the returned last one has count minus one neighbours at
		// any radius.
		for (int i = 0; i < count; i++)
			last = server.spawn(type, "world", 0, 0, 0);
		return last;
	}

	static boolean flag(LivingEntity entity, String key) {
		// A missing key and a false value both give false, so tests that need no metadata at all
		// check isEmpty instead.
		return entity.getMetadata("AnimalPlague." + key).stream().anyMatch(value -> value.asBoolean());
	}

	static boolean has(LivingEntity entity, PotionEffectType type) {
		return entity.getActivePotionEffects().containsKey(type);
	}

	@Test
	void enableWritesTheConfigAndLogs() throws Exception {
		// No config file exists yet, so the plugin must copy the bundled one byte for byte.
		load();
		assertEquals(new String(AnimalPlague.class.getResourceAsStream("/config.yml").readAllBytes()),
				Files.readString(configFile()));
		assertTrue(console.toString().contains("[AnimalPlague]  -- Animal Plague Outbreak Identified. No Cure! -- "));
	}

	@Test
	void disableLogs() throws Exception {
		load();
		server.stop();
		assertTrue(console.toString().contains(" -- Curing Animal Plague... -- "));
	}

	@Test
	void oldConfigIsMigratedWithItsValuesOnDiskAndInThePlugin() throws Exception {
		Files.createDirectories(configFile().getParent());
		// This older file has no ConfigVersion, has CureItem MILK, and lacks the ExtraEffectID and
		// InfectionImmunity keys.
		Files.writeString(configFile(), "PlagueAnimals: [COW, SHEEP]\nCureItem: MILK\nFleshDecay: false\nDebug: false\n"
				+ "AnimalAmount: 3\nRadius: 7\nCatchPlagueChance: 100\nImmunity: true\nPlagueStartTime: 1200\n"
				+ "InfectionChance: 5\nPlagueKillDelay: 9\n");
		load();
		// Loading must rewrite the file. The version becomes 1.2 and MILK becomes MILK_BUCKET.
		// Radius 7, AnimalAmount 3 and CatchPlagueChance 100 are kept, and ExtraEffectID 133 and
		// InfectionImmunity true are added.
		Configuration onDisk = Configuration.load(configFile().toFile());
		assertEquals(1.2, onDisk.getDouble("ConfigVersion"));
		assertEquals("MILK_BUCKET", onDisk.getString("CureItem"));
		assertEquals(7, onDisk.getInt("Radius"));
		assertEquals(3, onDisk.getInt("AnimalAmount"));
		assertEquals(100, onDisk.getInt("CatchPlagueChance"));
		assertEquals(133, onDisk.getInt("ExtraEffectID"));
		assertTrue(onDisk.getBoolean("InfectionImmunity"));
		// The migrated values must also be in use: with AnimalAmount 3 and a chance of 100, the
		// fifth cow is infected.
		assertTrue(flag(spawn(EntityType.COW, 5), "plague"));
		server.stop();
		// A second load reads the rewritten file and must behave the same.
		load();
		assertTrue(flag(spawn(EntityType.COW, 5), "plague"));
	}

	@Test
	void currentConfigIsLeftAlone() throws Exception {
		start("CureItem", "MILK", "Radius", 7);
		// This is read after the first enable, so the test checks that a second enable leaves the
		// file byte for byte as it was.
		String before = Files.readString(configFile());
		server.stop();
		load();
		assertEquals(before, Files.readString(configFile()));
	}

	@Test
	void listedAnimalAmongEnoughOthersCatchesThePlagueInAnyWorld() throws Exception {
		// The animals are in world_nether and the name is in lower case. The cow at index 20, with
		// 20 beside it, stays clear, and every cow from index 21 on is infected.
		start("CatchPlagueChance", 100, "PlagueAnimals", List.of("cow"));
		List<LivingEntity> cows = new ArrayList<>();
		for (int i = 0; i < 30; i++)
			cows.add(server.spawn(EntityType.COW, "world_nether", 0, 0, 0));
		assertFalse(flag(cows.get(20), "plague"));
		assertTrue(cows.subList(21, 30).stream().allMatch(cow -> flag(cow, "plague")));
	}

	@Test
	void outbreakNeedsAListedTypeAndEnoughListedNeighbours() throws Exception {
		start("CatchPlagueChance", 100, "AnimalAmount", 3);
		// Wolves are not in the default list, so five of them stay clear.
		assertFalse(flag(spawn(EntityType.WOLF, 5), "plague"));
		// The five wolves raise the total, but only one cow is listed beside the new cow, so it
		// stays clear.
		server.spawn(EntityType.COW, "world", 0, 0, 0);
		assertFalse(flag(server.spawn(EntityType.COW, "world", 0, 0, 0), "plague"));
		server.stop();
		// With AnimalAmount 0, a lone unlisted wolf still stays clear.
		start("CatchPlagueChance", 100, "AnimalAmount", 0);
		assertFalse(flag(server.spawn(EntityType.WOLF, "world", 0, 0, 0), "plague"));
	}

	@Test
	void failedRollMakesImmune() throws Exception {
		// A chance of 0 makes the roll fail, so the fifth cow is flagged immune and not plagued.
		start("CatchPlagueChance", 0, "AnimalAmount", 3);
		LivingEntity cow = spawn(EntityType.COW, 5);
		assertTrue(flag(cow, "immunity"));
		assertFalse(flag(cow, "plague"));
	}

	@Test
	void firstRunPoisonsAndInfectsEveryListedNeighbourThenHarms() throws Exception {
		start("CatchPlagueChance", 100, "AnimalAmount", 3, "PlagueStartTime", 20, "InfectionChance", 100,
				"PlagueKillDelay", 2, "Debug", true);
		// The sheep is id 1, the wolf id 2 and the cows ids 3 to 6, with cow 6 infected at spawn.
		LivingEntity sheep = server.spawn(EntityType.SHEEP, "world", 0, 0, 0);
		LivingEntity wolf = server.spawn(EntityType.WOLF, "world", 0, 0, 0);
		LivingEntity cow = spawn(EntityType.COW, 4);
		// At tick 20 every listed neighbour is infected at once, the sheep and cow 3 included,
		// while the unlisted wolf is not. No harm is applied yet.
		server.tick(20);
		assertTrue(has(cow, PotionEffectType.POISON));
		assertTrue(flag(sheep, "plague"));
		assertTrue(flag(server.getEntity(3), "plague"));
		assertFalse(flag(wolf, "plague"));
		assertTrue(console.toString().contains("STEP_SOUND data 133"));
		assertTrue(console.toString().contains("Plague Spread"));
		assertFalse(has(cow, PotionEffectType.HARM));
		// Harm must appear by tick 120.
		server.tick(100);
		assertTrue(has(cow, PotionEffectType.HARM));
	}

	@Test
	void listedNeighboursThatEscapeBecomeImmuneOnlyWithInfectionImmunity() throws Exception {
		start("CatchPlagueChance", 100, "AnimalAmount", 3, "PlagueStartTime", 1, "InfectionChance", 0);
		// The wolf is id 1 and the cows are ids 2 to 5. After the first tick cow 2 has escaped and
		// is immune, while the unlisted wolf has no metadata.
		LivingEntity wolf = server.spawn(EntityType.WOLF, "world", 0, 0, 0);
		spawn(EntityType.COW, 4);
		server.tick(1);
		assertTrue(flag(server.getEntity(2), "immunity"));
		assertTrue(wolf.getMetadata("AnimalPlague.immunity").isEmpty());
		server.stop();
		start("CatchPlagueChance", 100, "AnimalAmount", 3, "PlagueStartTime", 1, "InfectionChance", 0,
				"InfectionImmunity", false);
		spawn(EntityType.COW, 5);
		server.tick(1);
		// With InfectionImmunity false, the escaped cow 2 gets no immunity metadata.
		assertTrue(server.getEntity(2).getMetadata("AnimalPlague.immunity").isEmpty());
	}

	@Test
	void infectedAnimalDiesWithItsDropsReplacedOnlyWithFleshDecay() throws Exception {
		start("CatchPlagueChance", 100, "AnimalAmount", 3, "FleshDecay", true);
		LivingEntity cow = spawn(EntityType.COW, 5);
		// The drops go in a mutable ArrayList because listeners change that list in place.
		List<ItemStack> drops = server.kill(cow, new ArrayList<>(List.of(new ItemStack(Material.WHEAT))));
		assertEquals("[1 ROTTEN_FLESH]", drops.toString());
		// A milk click on the dead cow leaves the bucket untouched.
		assertEquals("1 MILK_BUCKET", server.use(cow, new ItemStack(Material.MILK_BUCKET)).getItemInHand().toString());
		server.stop();
		start("CatchPlagueChance", 100, "AnimalAmount", 3);
		drops = server.kill(spawn(EntityType.COW, 5), new ArrayList<>(List.of(new ItemStack(Material.WHEAT))));
		assertEquals("[1 WHEAT]", drops.toString());
	}

	@Test
	void cureTakesOneItemAndHealsToFull() throws Exception {
		start("CatchPlagueChance", 100, "AnimalAmount", 3, "PlagueStartTime", 1, "FleshDecay", true);
		LivingEntity cow = spawn(EntityType.COW, 5);
		server.tick(1);
		// Health is lowered so the test can see the cure restore it to full.
		cow.setHealth(3);
		// The single milk bucket is used up, leaving AIR in the hand.
		assertEquals(Material.AIR, server.use(cow, new ItemStack(Material.MILK_BUCKET)).getItemInHand().getType());
		assertTrue(console.toString().contains("Animal cured!"));
		assertTrue(console.toString().contains("LEVEL_UP"));
		assertEquals(cow.getMaxHealth(), cow.getHealth());
		assertFalse(has(cow, PotionEffectType.POISON));
		assertFalse(flag(cow, "plague"));
		assertTrue(flag(cow, "immunity"));
		// After 2000 more ticks no poison or harm has come back, and a later death keeps its wheat
		// despite FleshDecay.
		server.tick(2000);
		assertFalse(has(cow, PotionEffectType.POISON) || has(cow, PotionEffectType.HARM));
		assertEquals("[1 WHEAT]", server.kill(cow, new ArrayList<>(List.of(new ItemStack(Material.WHEAT)))).toString());
	}

	@Test
	void wrongItemAndSecondClickDoNothing() throws Exception {
		// The cure item is in lower case and must still match WHEAT.
		start("CatchPlagueChance", 100, "AnimalAmount", 3, "CureItem", "wheat");
		LivingEntity cow = spawn(EntityType.COW, 5);
		// Each use call builds a new player, so every click starts from the stack passed in.
		assertEquals("1 MILK_BUCKET", server.use(cow, new ItemStack(Material.MILK_BUCKET)).getItemInHand().toString());
		assertTrue(flag(cow, "plague"));
		// A stack of three cures the cow and keeps two. The second click, on the cured cow, keeps
		// all three.
		assertEquals("2 WHEAT", server.use(cow, new ItemStack(Material.WHEAT, 3)).getItemInHand().toString());
		assertEquals("3 WHEAT", server.use(cow, new ItemStack(Material.WHEAT, 3)).getItemInHand().toString());
	}
}
