/*
 * Runs one plague on one living animal. The constructor reads its settings from the plugin config,
 * flags the animal with AnimalPlague.plague metadata, registers for death and interact events, and
 * schedules run() to repeat every 100 ticks after PlagueStartTime ticks. run() moves through three
 * stages held in boolean flags: poison is applied once, then each run may infect nearby listed
 * animals with new Plague instances or mark them immune, and after PlagueKillDelay runs the animal
 * is harmed and the task stops. A right-click with the cure item clears the flag and stops
 * everything, and the animal's death also unregisters and cancels.
 */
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
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Plague implements Listener, Runnable{
    private JavaPlugin plugin;
    private LivingEntity animal;
    /**
     * Scheduler id returned in the constructor. Every stop path cancels by this id, and the debug
     * logs use it to tell plagues apart.
     */
    private int taskNumber;
    /**
     * Number of second-stage runs so far, compared against plagueKillDelay.
     */
    private int count;
    /**
     * Passed as the data value of the STEP_SOUND effect on each run, and replaced by ExtraEffectID
     * from config.
     */
    private int extraEffect = 133;
    
    /**
     * run() switches the first stage off and the second on within the same call, so poisoning and
     * the first spreading roll happen together.
     */
    private boolean firstStage = true;
    private boolean secondStage = false;
    private boolean thirdStage = false;
    private boolean debug = false;
    private boolean fleshDecay = false;
    private boolean infectionImmunity = true;
    private boolean addExtraEffect = true;
    private boolean cureSound = true;
    
    /**
     * Ticks before the first run, replaced by PlagueStartTime.
     */
    private long startTime = 1200;
    
    private int infectionChance = 5;
    private int plagueKillDelay = 9;
    
    public List<String> plagueAnimals;
    
    private String cureItem = "MILK_BUCKET";
    
    /**
     * Position where the extra effect was last played; it is only updated while AddExtraEffect is
     * on.
     */
    public Location location;
    
//------------------------------------------------------------------------------------------------
//constructor get variables from config, get the plugins task id, call set plague to true when
//plague created
//------------------------------------------------------------------------------------------------

    public Plague(JavaPlugin plugin, LivingEntity animal){
        this.plugin=plugin;
        this.animal=animal;
        
        this.debug = plugin.getConfig().getBoolean("Debug");
        this.fleshDecay = plugin.getConfig().getBoolean("FleshDecay");
        this.startTime = plugin.getConfig().getLong("PlagueStartTime");
        this.infectionChance = plugin.getConfig().getInt("InfectionChance");
        this.plagueKillDelay = plugin.getConfig().getInt("PlagueKillDelay");
        this.plagueAnimals = plugin.getConfig().getStringList("PlagueAnimals");
        this.cureItem = plugin.getConfig().getString("CureItem");
        this.infectionImmunity = plugin.getConfig().getBoolean("InfectionImmunity");
        this.addExtraEffect = plugin.getConfig().getBoolean("AddExtraEffect");
        this.extraEffect = plugin.getConfig().getInt("ExtraEffectID");
        this.cureSound =plugin.getConfig().getBoolean("CureSound");
        
        
        
        if(debug)
        {
            plugin.getServer().getLogger().info("Plague initiated: Commence killing");
        }
        // Each Plague is its own listener, so the unregister calls elsewhere remove only this
        // instance's handlers.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // The first run comes after startTime ticks and then repeats every 100 ticks, which is 5
        // seconds at 20 ticks per second.
        taskNumber=plugin.getServer().getScheduler().scheduleSyncRepeatingTask(plugin, this, startTime, 100L);
        // Setting this flag is what makes other plagues skip this animal when they spread.
        this.setPlague(animal, true );
        this.count = 0;
    }//end constructor
    
    @EventHandler
    public void onDeath(EntityDeathEvent event){
            // Deaths of other entities are ignored; only this plague's animal triggers the
            // cleanup.
            if(animal == event.getEntity()){
                if(fleshDecay){
                    ItemStack rottenflesh = new ItemStack(Material.ROTTEN_FLESH, 1);
                    // With FleshDecay on, all normal drops are replaced by a single rotten flesh.
                    event.getDrops().clear();
                    event.getDrops().add(rottenflesh);
                }
             // Both the death and the interact handler are removed.
             EntityDeathEvent.getHandlerList().unregister(this);
             PlayerInteractEntityEvent.getHandlerList().unregister(this);
             plugin.getServer().getScheduler().cancelTask(taskNumber);
            }
    }
    
   //event when player right clicks on animal, if plagued, check for cure item, 
   //if so then cure the animal.
   //------------------------------------------------------------------------------------
   @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        // Clicks on any other entity are ignored.
        if (event.getRightClicked() == animal) {
            if(debug){
                plugin.getServer().getLogger().info("The animal clicked matches the infected animal: " + taskNumber);
            }

            // Compares the held material's name case-insensitively with CureItem, so a config
            // value such as milk_bucket also matches.
            if(event.getPlayer().getInventory().getItemInMainHand().getType().name().equalsIgnoreCase(cureItem)){
                // If the plague flag was already cleared, the click neither cures the animal nor
                // uses up the item.
                if(this.hasPlague(animal)){
                    // Unregistering and cancelling first means no later run() can poison or spread
                    // once the animal is cured.
                    PlayerInteractEntityEvent.getHandlerList().unregister(this);
                    EntityDeathEvent.getHandlerList().unregister(this);
                    plugin.getServer().getScheduler().cancelTask(taskNumber);
                    setPlague(animal, false);
                    // The cured animal is marked immune, so later spreading rolls and spawn checks
                    // pass it over.
                    setImmunity(animal, true);
                    event.getPlayer().sendMessage(ChatColor.DARK_GREEN+"Animal cured!");
                    if(cureSound){
                        event.getPlayer().playEffect(event.getRightClicked().getLocation(), Effect.VILLAGER_PLANT_GROW, 10);
                        event.getPlayer().playSound(event.getRightClicked().getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 3, 3);
                    }
                    if(debug){
                        plugin.getServer().getLogger().info("The plague has been canceled: Number: " + taskNumber);
                    }

                    // Bucket items are swapped for an empty bucket, while any other cure item
                    // loses one from its stack, so a stack of 3 becomes 2.
                    if(event.getPlayer().getInventory().getItemInMainHand().getType() == Material.MILK_BUCKET || event.getPlayer().getInventory().getItemInMainHand().getType() == Material.WATER_BUCKET|| event.getPlayer().getInventory().getItemInMainHand().getType() == Material.LAVA_BUCKET){
                    event.getPlayer().getInventory().setItemInMainHand(new ItemStack(Material.BUCKET));

                }
                       
                else
                {
                    event.getPlayer().getInventory().setItemInMainHand(new ItemStack(event.getPlayer().getInventory().getItemInMainHand().getType(),event.getPlayer().getInventory().getItemInMainHand().getAmount() - 1));
                }
                    // Removes the lasting first-stage poison and adds a brief regeneration of 5
                    // ticks at amplifier 5.
                    animal.removePotionEffect(PotionEffectType.POISON);
                    PotionEffect pot = new PotionEffect(PotionEffectType.REGENERATION,5,5);
                    animal.addPotionEffect(pot);
                }
            }
        }
    }
        
    public boolean hasPlague(Entity entity) {
        return this.getPlague(entity);
    }

    /**
     * Only values owned by a plugin with the same name count. With none, the animal is treated as
     * free of plague.
     */
    private boolean getPlague(Entity entity) {
        List<MetadataValue> values = entity.getMetadata("AnimalPlague.plague");  

        for(MetadataValue value : values){  
            if(value.getOwningPlugin().getDescription().getName().equals(plugin.getDescription().getName())){  
                return value.asBoolean();  
            }  
        }  
        return false;
    }

    private void setPlague(Entity entity, boolean hasplague) {
        entity.setMetadata("AnimalPlague.plague", new FixedMetadataValue(plugin, hasplague));  
    }
    
    

    public boolean hasImmunity(Entity entity) {
        return this.getImmunity(entity);
    }

    /**
     * Uses the same key and owner rule as AnimalPlague, so immunity set by either class is seen by
     * both.
     */
    private boolean getImmunity(Entity entity) {
        List<MetadataValue> values = entity.getMetadata("AnimalPlague.immunity");  

        for(MetadataValue value : values){  
            if(value.getOwningPlugin().getDescription().getName().equals(plugin.getDescription().getName())){  
                return value.asBoolean();  
            }  
        }  
        return false;
    }

    private void setImmunity(Entity entity, boolean immune) {
        entity.setMetadata("AnimalPlague.immunity", new FixedMetadataValue(plugin, immune));  
    }
   
    @Override
    public void run() {
        
        if(debug){
        plugin.getServer().getLogger().info("Running Plague number: " + taskNumber);
        }
        // A dead animal stops listening and running; it spreads nothing.
        if(animal.isDead()){
            EntityDeathEvent.getHandlerList().unregister(this);
            PlayerInteractEntityEvent.getHandlerList().unregister(this);
            plugin.getServer().getScheduler().cancelTask(taskNumber);
            return;
        }
        if(addExtraEffect){
        location = animal.getLocation();
        // The effect plays at the animal's position for players within 20 blocks.
        animal.getWorld().playEffect(location, Effect.STEP_SOUND, extraEffect, 20);
        }
        
        
//---------------------------------------------------------------------------------------
// The plague. Begins with a poison effect and then spreads until the animal dies.
//---------------------------------------------------------------------------------------
        if(firstStage){
            // The Integer.MAX_VALUE duration keeps the poison on until the cure removes it.
            // Amplifier 0 is the weakest level, and the ambient flag is set.
            animal.addPotionEffect(new PotionEffect(PotionEffectType.POISON,Integer.MAX_VALUE,0, true));
            firstStage = false;
            secondStage = true;
            if(debug)
            {
                plugin.getServer().getLogger().info("First Stage Active");
            }
        }
        if(secondStage){
            // One roll per run is shared by every nearby candidate, so either all eligible
            // neighbours are infected this run or none are. With InfectionChance 5, rolls 0 to 4
            // infect.
            int random = (int)(Math.random() * 100);
            // Only entities within 2 blocks on each axis can be reached.
            List<Entity> victims = animal.getNearbyEntities(2,2,2);
            for(int i = 0; i<victims.size();i++){
                for(int k = 0; k < plagueAnimals.size(); k++){
                    if(victims.get(i).getType().name().equalsIgnoreCase(plagueAnimals.get(k))){
                        if(!this.hasPlague(victims.get(i))&&random<infectionChance && !this.hasImmunity(victims.get(i))){
                            // The cast assumes listed types are living entities. The new plague
                            // flags and schedules itself.
                            new Plague(plugin, (LivingEntity)victims.get(i));
                            if(debug){
                                plugin.getServer().getLogger().info("Plague Spread: Infecting new target.");
                            }
                            // Leaves only the loop over list names for this victim; the outer loop
                            // goes on to the next nearby entity.
                            break;
                        }
                        else{
                            // A failed roll or an existing immunity marks the neighbour immune
                            // when InfectionImmunity is on, after which no plague can infect it.
                            if(!this.hasPlague(victims.get(i))&&infectionImmunity){
                                //animal resists plague
                                this.setImmunity(victims.get(i), true);
                            }
                        }
                    }
                }
            }
            count++;
            
            // With PlagueKillDelay 9, the ninth second-stage run sets the third stage, which then
            // runs later in that same call. With PlagueStartTime 1200, that happens at tick 1200 +
            // 8 × 100 = 2000 after infection.
            if(count>=plagueKillDelay){
                
                secondStage = false;
                thirdStage = true;
            }
            if(debug)
            {
                plugin.getServer().getLogger().info("Second Stage Active");
                plugin.getServer().getLogger().info("count: " + count);
                
            }
            
            
        }
        if (thirdStage){
            // HARM at amplifier 1 deals instant damage, and wolves and ocelots also take 20 direct
            // damage.
            animal.addPotionEffect(new PotionEffect(PotionEffectType.HARM,20,1));
            if(animal.getType() == EntityType.WOLF || animal.getType() == EntityType.OCELOT){
                
                animal.damage(20);
            }
            thirdStage = false;
            if(debug){
                plugin.getServer().getLogger().info("Third stage active");
            }
            // Only the task is cancelled here; the listeners stay registered until the animal dies
            // or is cured.
            plugin.getServer().getScheduler().cancelTask(taskNumber);
            
        }
       
        }
    }
