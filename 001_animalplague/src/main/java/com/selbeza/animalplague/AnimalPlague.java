/*
 * Bukkit plugin entry point: on enable it writes the bundled default config if absent, prints a
 * banner to the console, then builds the settings holder and the spawn listener that starts
 * plagues. On disable it prints a closing banner.
 */
package com.selbeza.animalplague;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class AnimalPlague extends JavaPlugin {

	ConfigManager cm;

	@Override
	public void onEnable() {
		// Save the config if it isn't there yet.
		saveDefaultConfig();

		Server server = getServer();

		ConsoleCommandSender console = server.getConsoleSender();

		console.sendMessage(ChatColor.DARK_PURPLE + "[" + getName() + "] "
				+ ChatColor.WHITE + " ---------------------------------");

		console.sendMessage(ChatColor.DARK_PURPLE + "[" + getName() + "] "
				+ ChatColor.WHITE + " Plugin has been enabled");

		console.sendMessage(ChatColor.DARK_PURPLE + "[" + getName() + "] "
				+ ChatColor.WHITE + " ---------------------------------");

		console.sendMessage(ChatColor.DARK_PURPLE + "[" + getName() + "] "
				+ ChatColor.WHITE + " Version: "
				+ getDescription().getVersion());

		console.sendMessage(ChatColor.DARK_PURPLE + "[" + getName() + "] "
				+ ChatColor.WHITE + " ---------------------------------");

		// Created after saveDefaultConfig so getConfig has a file to read; PlagueStarter takes
		// this object, so these two lines must stay in this order.
		cm = new ConfigManager(this);

		// The constructor registers the listener itself, so no reference is kept.
		new PlagueStarter(this, cm);

	}

	@Override
	public void onDisable() {

		Server server = getServer();

		ConsoleCommandSender console = server.getConsoleSender();

		console.sendMessage(ChatColor.DARK_PURPLE + "[" + getName() + "] "
				+ ChatColor.WHITE + " ---------------------------------");

		console.sendMessage(ChatColor.DARK_PURPLE + "[" + getName() + "] "
				+ ChatColor.WHITE + " Plugin has been disabled");

		console.sendMessage(ChatColor.DARK_PURPLE + "[" + getName() + "] "
				+ ChatColor.WHITE + " ---------------------------------");

	}

}
