/*
 * Bukkit plugin entry point that loads tuning values from config and then listens for creature
 * spawns in the worlds listed under EnabledWorlds. A spawned creature can be struck only if its
 * type is in the PlagueAnimals list and enough listed animals are crowded around it. In that case
 * a random roll decides whether to start a Plague on it, and a failed roll or an existing immunity
 * can instead mark it immune. Immunity is stored as entity metadata under AnimalPlague.immunity,
 * owned by this plugin. Plague reads and writes that same key, so both classes share the state.
 */
package com.selbeza.animalplague;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.java.JavaPlugin;

public class AnimalPlague extends JavaPlugin implements Listener{
     
    /**
     * These initializers only hold until onEnable overwrites each of them from config.
     */
    private int radius = 20;
    private int animalCount = 20;
    private int plagueChance = 80;
    private boolean immunity = true;
    private boolean debug = false;
    
    /**
     * Names are matched case-insensitively against EntityType names. The list is filled in
     * onEnable before the listener is registered, so the spawn handler always sees it set.
     */
    public List<String> plagueAnimals;
    public List<String> worlds;

    @Override

     
    //-------------------------------------------------------------------------------------------
    //Animal event, fires when people let animals out, loops throught the plague list
    //makes sure there are enough of the type of animal around
    //checks a plague chance, if plague created otherwise don't
    //created plague looks for new victims
    //-------------------------------------------------------------------------------------------
    
    
    public void onEnable() {
        // Writes the bundled config.yml to the data folder only if none exists there, so the reads
        // below find the keys the plugin ships with.
        this.saveDefaultConfig();
        
        this.radius = this.getConfig().getInt("Radius");
        this.animalCount = this.getConfig().getInt("AnimalAmount");
        this.debug = this.getConfig().getBoolean("Debug");
        this.plagueAnimals = this.getConfig().getStringList("PlagueAnimals");
        this.plagueChance = this.getConfig().getInt("CatchPlagueChance");
        this.immunity = this.getConfig().getBoolean("Immunity");
        
        Server server = getServer();
        ConsoleCommandSender console = server.getConsoleSender();
        console.sendMessage(ChatColor.GREEN + "[" + this.getName() + "] ---------------------------------");
        console.sendMessage(ChatColor.GREEN + "[" + this.getName() + "] Plugin has been enabled");
        console.sendMessage(ChatColor.GREEN + "[" + this.getName() + "] ---------------------------------");
        console.sendMessage(ChatColor.GREEN + "[" + this.getName() + "] " + "Version: " + this.getDescription().getVersion());
        console.sendMessage(ChatColor.GREEN + "[" + this.getName() + "] ---------------------------------");
  
        // Registration comes last so that plagueAnimals and the other settings are loaded before
        // any spawn event reaches onCreatureSpawn.
        getServer().getPluginManager().registerEvents(this, this);
        
        
        
    }//end onEnable
    
    public void onDisable() {
        Server server = getServer();
        ConsoleCommandSender console = server.getConsoleSender();
        console.sendMessage(ChatColor.GREEN + "[" + this.getName() + "] ---------------------------------");
        console.sendMessage(ChatColor.GREEN + "[" + this.getName() + "] Plugin has been disabled");
        console.sendMessage(ChatColor.GREEN + "[" + this.getName() + "] ---------------------------------");
    }//end onDisable
    
    @EventHandler
    public void onCreatureSpawn(CreatureSpawnEvent event){
        // Spawns in worlds outside the EnabledWorlds list are ignored entirely.
        if(!this.rightWorld(event.getEntity())){
            return;
        }
        int ecount;
        // Only an iteration whose list entry matches the spawned type does any work. Because
        // ecount is reset on each pass, a non-matching entry leaves it at 0 and fails the later
        // ecount check.
        for(int i = 0; i < plagueAnimals.size(); i++){
            ecount = 0;
            if (event.getEntityType().name().equalsIgnoreCase(plagueAnimals.get(i))) {
                List<Entity> nearbyEntities = event.getEntity().getNearbyEntities(radius,radius,radius);
                // Entities of every kind are counted first, and the listed animals among them are
                // tallied only if there are more than animalCount in total. With animalCount 20,
                // 21 nearby entities of which 20 are listed animals give ecount 20, which passes
                // the >= check below.
                if(nearbyEntities.size() > animalCount){
                    for(int j = 0; j < nearbyEntities.size(); j++){
                        for(int k = 0; k < plagueAnimals.size(); k++){
                            // An entity is tallied once per list entry it matches, so a name
                            // listed twice counts that entity twice.
                            if(nearbyEntities.get(j).getType().name().equalsIgnoreCase(plagueAnimals.get(k))){
                                ecount++;
                            }
                        }
                    }
                }//end if nearbyEntities.size
                if(this.debug){
                    this.getServer().getLogger().info("ecount: "+ecount);
                }
            }//end if eventgettype name equalsignorecase
            //check if plague created or not

            if(event.getEntityType().name().equalsIgnoreCase(plagueAnimals.get(i)) && ecount >= animalCount) {
                //number between 0-99
                int random = (int)(Math.random() * 100);
                if(this.debug){
                    this.getServer().getLogger().info("calculating plague chance: " + random);
                } 

                // With plagueChance 80, rolls 0 to 79 start a plague, an 80 in 100 chance. An
                // animal already marked immune never starts one, whatever the roll.
                if((random < plagueChance) && (!this.getImmunity(event.getEntity()))) {
                    //plague created 
                    if(this.debug){
                        this.getServer().getLogger().info("Plague created");
                    } 

                    // The new Plague registers and schedules itself, so no reference to it is kept
                    // here.
                    new Plague(this,event.getEntity());
                }             
                else {
                    //immune
                    if(immunity) {
                        if(this.debug){
                            this.getServer().getLogger().info("Animal Immune!");
                        }                            
                        // This branch is reached both on a failed roll and when the animal was
                        // already immune. With the Immunity setting off, nothing is recorded.
                        this.setImmunity(event.getEntity(), true);
                    }
                }
            }
        }//end for
    }//end creaturespawnevent
    
    
    public boolean hasImmunity(Entity entity) {
        return this.getImmunity(entity);
    }

    /**
     * Reads the flag only from metadata owned by a plugin with this plugin's name. An entity with
     * no such value counts as not immune.
     */
    private boolean getImmunity(Entity entity) {
        List<MetadataValue> values = entity.getMetadata("AnimalPlague.immunity");  

        for(MetadataValue value : values){  
            if(value.getOwningPlugin().getDescription().getName().equals(this.getDescription().getName())){  
                return value.asBoolean();  
            }  
        }  
        return false;
    }
    
    private boolean rightWorld(Entity animal){


        // Re-reads EnabledWorlds from config on every spawn and compares world names exactly.
        if(this.getConfig().getList("EnabledWorlds").contains(animal.getWorld().getName())){
            return true;
        }else{
            return false;
        }
    }


    /**
     * Replaces any earlier value this plugin stored on the entity under the same key.
     */
    private void setImmunity(Entity entity, boolean immune) {
        entity.setMetadata("AnimalPlague.immunity", new FixedMetadataValue(this, immune));  
    }
}
