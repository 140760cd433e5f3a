// Stand-in for a player's inventory, of which only the main hand is kept; an empty hand holds AIR.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory {
    private ItemStack mainHand = new ItemStack(Material.AIR, 0);

    public ItemStack getItemInMainHand() {
        return mainHand;
    }

    public void setItemInMainHand(ItemStack item) {
        mainHand = item == null || item.getAmount() <= 0 ? new ItemStack(Material.AIR, 0) : item;
    }

    /** Takes the given amounts of those materials from the hand. */
    public void removeItem(ItemStack... items) {
        for (ItemStack item : items) {
            if (item.getType() == mainHand.getType()) {
                setItemInMainHand(new ItemStack(mainHand.getType(), mainHand.getAmount() - item.getAmount()));
            }
        }
    }
}
