// Stand-in for a Bukkit world: a name on the stand-in server; effects shown there are printed.
package org.bukkit;

public class World {
    private final Server server;
    private final String name;

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public Server getServer() {
        return server;
    }

    public String getName() {
        return name;
    }

    public void playEffect(Location location, Effect effect, int data, int radius) {
        server.out.println("[world] effect " + effect + " data " + data + " at " + location + " within " + radius);
    }
}
