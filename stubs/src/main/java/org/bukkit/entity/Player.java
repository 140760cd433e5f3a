// Stand-in for a Bukkit player: what a plug-in sends to it, plays or shows is printed on the console.
package org.bukkit.entity;

import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player extends LivingEntity {
    private final PlayerInventory inventory = new PlayerInventory();

    public Player(Location location) {
        super(0, EntityType.PLAYER, location);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public ItemStack getItemInHand() {
        return inventory.getItemInMainHand();
    }

    public void sendMessage(String message) {
        getWorld().getServer().out.println("[to player] " + message);
    }

    /**
     * Volume and pitch are ignored here, and the sound is only printed rather than played to the
     * player.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        getWorld().getServer().out.println("[to player] sound " + sound + " at " + location);
    }

    public void playEffect(Location location, Effect effect, int data) {
        getWorld().getServer().out.println("[to player] effect " + effect + " data " + data + " at " + location);
    }
}
