// Stand-in for the Minecraft server: worlds, entities, the clock, events, and what the console does with them.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    /** Where the console, the loggers and what players are sent print. */
    public final PrintStream out;
    private final File root;
    private final Logger logger;
    private final ConsoleCommandSender console;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();

    /** A server whose plug-ins keep their data in plugins/NAME/ under root. */
    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        this.console = new ConsoleCommandSender(out);
        this.logger = createLogger("Server");
    }

    public Logger createLogger(String name) {
        Logger created = Logger.getAnonymousLogger();
        created.setUseParentHandlers(false);
        created.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return created;
    }

    public Logger getLogger() {
        return logger;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public World getWorld(String name) {
        // An unknown name creates the world on demand here, whereas Bukkit's getWorld returns null
        // when no world has that name.
        return worlds.computeIfAbsent(name, n -> new World(this, n));
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities.values());
    }

    public LivingEntity getEntity(int id) {
        if (!(entities.get(id) instanceof LivingEntity entity)) {
            throw new IllegalArgumentException("no entity " + id);
        }
        return entity;
    }

    /** Loads the plug-in that the loader's plugin.yml names, and enables it. */
    public JavaPlugin load(ClassLoader loader) throws ReflectiveOperationException, IOException {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(root, "plugins/" + description.getName()));
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    /** Disables every plug-in and drops all their listeners. */
    public void stop() {
        for (JavaPlugin plugin : plugins) {
            plugin.onDisable();
        }
        plugins.clear();
        HandlerList.unregisterAll();
    }

    /** Spawns a creature and fires its CreatureSpawnEvent. */
    public LivingEntity spawn(EntityType type, String world, double x, double y, double z) {
        LivingEntity entity = new LivingEntity(entities.size() + 1, type, new Location(getWorld(world), x, y, z));
        entities.put(entity.getEntityId(), entity);
        CreatureSpawnEvent.getHandlerList().call(new CreatureSpawnEvent(entity));
        return entity;
    }

    public void tick(long ticks) {
        scheduler.tick(ticks);
    }

    /** A player at the entity's place, holding the item in the main hand, right-clicks it. */
    public Player use(Entity target, ItemStack hand) {
        Player player = new Player(target.getLocation());
        player.getInventory().setItemInMainHand(hand);
        PlayerInteractEntityEvent.getHandlerList().call(new PlayerInteractEntityEvent(player, target));
        return player;
    }

    /** The entity dies with these drops; returns and prints the drops as the listeners left them. */
    public List<ItemStack> kill(LivingEntity entity, List<ItemStack> drops) {
        entity.die();
        EntityDeathEvent.getHandlerList().call(new EntityDeathEvent(entity, drops));
        out.println(entity.getType() + " " + entity.getEntityId() + " died, drops: " + drops);
        return drops;
    }
}
