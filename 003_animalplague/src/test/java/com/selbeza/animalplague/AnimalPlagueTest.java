/*
 * Drives the AnimalPlague plugin through enable, disable, outbreak, spread, death and cure. Each
 * test writes config.yml into a temporary server root, loads the plugin onto a new Server, then
 * spawns animals, runs ticks, right-clicks or kills them and checks metadata, potion effects,
 * drops and console text. start and load return the loaded plugin, so a test can change its live
 * config between spawns. Every Server writes to the one console buffer. A test that restarts stops
 * the server first, so the earlier plugin's listeners are dropped.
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
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/**
 * Each job of part 003 on the stand-in server, loaded as the start command loads it.
 */
class AnimalPlagueTest {

    /**
     * A fresh directory for each test, so a config file never carries over from one test to the
     * next.
     */
    @TempDir
    Path dir;

    ByteArrayOutputStream console = new ByteArrayOutputStream();

    Server server;

    /** Writes the bundled config.yml with these keys changed, then enables the part. */
    JavaPlugin start(Object... settings) throws Exception {
        // Starts from the bundled defaults, so a test overrides only the keys it names.
        Map<String, Object> config = new Yaml().load(AnimalPlague.class.getResourceAsStream("/config.yml"));
        // Settings come in key and value pairs; an odd count throws on the last key, and a null
        // value is written as a YAML null.
        for (int i = 0; i < settings.length; i += 2) {
            config.put((String) settings[i], settings[i + 1]);
        }
        // Server.load gives the plugin plugins/NAME under the root, so the file must sit here
        // before loading for the plugin to read it at enable.
        Path file = dir.resolve("plugins/AnimalPlague/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, new Yaml().dump(config));
        return load();
    }

    JavaPlugin load() throws Exception {
        // Each load builds a new Server, so entity ids restart from 1 while console text
        // accumulates.
        server = new Server(dir.toFile(), new PrintStream(console, true));
        return server.load(AnimalPlague.class.getClassLoader());
    }

    /**
     * This also runs after a test has stopped the server itself; the second stop finds no plug-ins
     * and only clears listeners again.
     */
    @AfterEach
    void stop() {
        server.stop();
    }

    /** Spawns count animals at one spot of the world and returns the last. */
    LivingEntity spawn(EntityType type, int count, String world) {
        LivingEntity last = null;
        // All animals share one spot, so the returned last one has count minus one neighbours at
        // any radius.
        for (int i = 0; i < count; i++) {
            last = server.spawn(type, world, 0, 0, 0);
        }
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
    void enableWritesTheConfigAndShowsTheBanner() throws Exception {
        // No config file exists yet, so the plugin must copy the bundled one byte for byte. The
        // banner starts with the green colour code.
        load();
        assertEquals(new String(AnimalPlague.class.getResourceAsStream("/config.yml").readAllBytes()),
                Files.readString(dir.resolve("plugins/AnimalPlague/config.yml")));
        assertTrue(console.toString().contains("\u00a7a[AnimalPlague] Version: 1.0"));
    }

    @Test
    void disableShowsTheBanner() throws Exception {
        load();
        server.stop();
        assertTrue(console.toString().contains("\u00a7a[AnimalPlague] Plugin has been disabled"));
    }

    @Test
    void listedAnimalAmongEnoughOthersCatchesThePlague() throws Exception {
        // Thirty cows, with the name in lower case. The cow at index 20, with 20 beside it, stays
        // clear, and every cow from index 21 on is infected.
        start("CatchPlagueChance", 100, "PlagueAnimals", List.of("cow"));
        List<LivingEntity> cows = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            cows.add(server.spawn(EntityType.COW, "world", 0, 0, 0));
        }
        assertFalse(flag(cows.get(20), "plague"));
        assertTrue(cows.subList(21, 30).stream().allMatch(cow -> flag(cow, "plague")));
    }

    @Test
    void enabledWorldsAreReadOnEachSpawn() throws Exception {
        JavaPlugin plugin = start("CatchPlagueChance", 100, "AnimalAmount", 3);
        // world_nether is not enabled by default, so these five cows stay clear.
        assertFalse(flag(spawn(EntityType.COW, 5, "world_nether"), "plague"));
        // set changes only the in-memory config, not the file. The sixth nether cow, with five
        // beside it, is then infected only if the world list is read again at this spawn.
        plugin.getConfig().set("EnabledWorlds", List.of("world_nether"));
        assertTrue(flag(server.spawn(EntityType.COW, "world_nether", 0, 0, 0), "plague"));
    }

    @Test
    void outbreakNeedsAListedTypeAndEnoughListedNeighbours() throws Exception {
        start("CatchPlagueChance", 100, "AnimalAmount", 3);
        // Wolves are not in the default list, so five of them stay clear.
        assertFalse(flag(spawn(EntityType.WOLF, 5, "world"), "plague"));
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
        LivingEntity cow = spawn(EntityType.COW, 5, "world");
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
        LivingEntity cow = spawn(EntityType.COW, 4, "world");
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
        // is immune, while the wolf has no metadata.
        LivingEntity wolf = server.spawn(EntityType.WOLF, "world", 0, 0, 0);
        spawn(EntityType.COW, 4, "world");
        server.tick(1);
        assertTrue(flag(server.getEntity(2), "immunity"));
        assertTrue(wolf.getMetadata("AnimalPlague.immunity").isEmpty());
        server.stop();
        start("CatchPlagueChance", 100, "AnimalAmount", 3, "PlagueStartTime", 1, "InfectionChance", 0,
                "InfectionImmunity", false);
        spawn(EntityType.COW, 5, "world");
        server.tick(1);
        // With InfectionImmunity false, the escaped cow 2 gets no immunity metadata.
        assertTrue(server.getEntity(2).getMetadata("AnimalPlague.immunity").isEmpty());
    }

    @Test
    void infectedAnimalDiesWithItsDropsReplacedOnlyWithFleshDecay() throws Exception {
        start("CatchPlagueChance", 100, "AnimalAmount", 3, "FleshDecay", true);
        LivingEntity cow = spawn(EntityType.COW, 5, "world");
        // The drops go in a mutable ArrayList because listeners change that list in place.
        List<ItemStack> drops = server.kill(cow, new ArrayList<>(List.of(new ItemStack(Material.WHEAT))));
        assertEquals("[1 ROTTEN_FLESH]", drops.toString());
        // A milk click on the dead cow leaves the bucket untouched.
        assertEquals("1 MILK_BUCKET", server.use(cow, new ItemStack(Material.MILK_BUCKET)).getItemInHand().toString());
        server.stop();
        start("CatchPlagueChance", 100, "AnimalAmount", 3);
        drops = server.kill(spawn(EntityType.COW, 5, "world"), new ArrayList<>(List.of(new ItemStack(Material.WHEAT))));
        assertEquals("[1 WHEAT]", drops.toString());
    }

    @Test
    void cureWithMilkLeavesABucketAndStopsThePlague() throws Exception {
        start("CatchPlagueChance", 100, "AnimalAmount", 3, "PlagueStartTime", 1, "FleshDecay", true);
        LivingEntity cow = spawn(EntityType.COW, 5, "world");
        // One tick starts the plague, so the cure has poison to remove.
        server.tick(1);
        // The milk bucket must become an empty bucket in the main hand, and the cow gains
        // regeneration.
        assertEquals(Material.BUCKET, server.use(cow, new ItemStack(Material.MILK_BUCKET)).getInventory().getItemInMainHand().getType());
        assertTrue(console.toString().contains("Animal cured!"));
        assertTrue(console.toString().contains("ENTITY_PLAYER_LEVELUP"));
        assertFalse(has(cow, PotionEffectType.POISON));
        assertTrue(has(cow, PotionEffectType.REGENERATION));
        assertFalse(flag(cow, "plague"));
        assertTrue(flag(cow, "immunity"));
        // After 2000 more ticks no poison or harm has come back, and a later death keeps its wheat
        // despite FleshDecay.
        server.tick(2000);
        assertFalse(has(cow, PotionEffectType.POISON) || has(cow, PotionEffectType.HARM));
        assertEquals("[1 WHEAT]", server.kill(cow, new ArrayList<>(List.of(new ItemStack(Material.WHEAT)))).toString());
    }

    @Test
    void wrongItemAndSecondClickDoNothingAndAStackLosesOne() throws Exception {
        // The cure item is in lower case and must still match WHEAT.
        start("CatchPlagueChance", 100, "AnimalAmount", 3, "CureItem", "wheat");
        LivingEntity cow = spawn(EntityType.COW, 5, "world");
        // Each use call builds a new player, so every click starts from the stack passed in.
        assertEquals("1 MILK_BUCKET", server.use(cow, new ItemStack(Material.MILK_BUCKET)).getItemInHand().toString());
        assertTrue(flag(cow, "plague"));
        // A stack of three cures the cow and keeps two. The second click, on the cured cow, keeps
        // all three.
        assertEquals("2 WHEAT", server.use(cow, new ItemStack(Material.WHEAT, 3)).getItemInHand().toString());
        assertEquals("3 WHEAT", server.use(cow, new ItemStack(Material.WHEAT, 3)).getItemInHand().toString());
    }
}
