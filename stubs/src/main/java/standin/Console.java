// Start of the stand-in server: loads one plug-in jar, enables it and takes console commands until stop.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;

public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        URL jar = new File(args[0]).toURI().toURL();
        server.load(new URLClassLoader(new URL[] {jar}, Console.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (!line.isBlank()) {
                try {
                    run(server, line.trim().split("\\s+"));
                } catch (RuntimeException e) {
                    System.out.println("Error: " + e);
                }
            }
        }
        server.stop();
    }

    private static void run(Server server, String[] words) {
        switch (words[0]) {
            case "spawn" -> {
                EntityType type = EntityType.valueOf(words[1].toUpperCase());
                int count = words.length > 2 ? Integer.parseInt(words[2]) : 1;
                String world = words.length > 3 ? words[3] : "world";
                double[] at = new double[3];
                for (int i = 0; i < 3 && words.length > 6; i++) {
                    at[i] = Double.parseDouble(words[4 + i]);
                }
                for (int i = 0; i < count; i++) {
                    System.out.println("Spawned " + type + " " + server.spawn(type, world, at[0], at[1], at[2]).getEntityId());
                }
            }
            case "tick" -> server.tick(Long.parseLong(words[1]));
            case "use" -> {
                Material material = Material.valueOf(words[2].toUpperCase());
                int amount = words.length > 3 ? Integer.parseInt(words[3]) : 1;
                ItemStack hand = server.use(entity(server, words[1]), new ItemStack(material, amount)).getInventory().getItemInMainHand();
                System.out.println("Player holds " + hand);
            }
            case "kill" -> {
                List<ItemStack> drops = new ArrayList<>();
                for (int i = 2; i < words.length; i++) {
                    drops.add(new ItemStack(Material.valueOf(words[i].toUpperCase())));
                }
                server.kill(entity(server, words[1]), drops);
            }
            case "info" -> {
                LivingEntity entity = entity(server, words[1]);
                StringJoiner metadata = new StringJoiner(" ");
                for (Map.Entry<String, List<MetadataValue>> entry : entity.getAllMetadata().entrySet()) {
                    for (MetadataValue value : entry.getValue()) {
                        metadata.add(entry.getKey() + "=" + value.value());
                    }
                }
                System.out.println(entity.getEntityId() + " " + entity.getType() + " at " + entity.getLocation()
                        + " health " + entity.getHealth() + (entity.isDead() ? " dead" : " alive")
                        + " effects " + entity.getActivePotionEffects().keySet() + " " + metadata);
            }
            default -> System.out.println("Error: unknown command " + words[0]);
        }
    }

    private static LivingEntity entity(Server server, String id) {
        return server.getEntity(Integer.parseInt(id));
    }
}
