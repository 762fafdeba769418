// Stand-in for the Bukkit API, not the real one: only what the plug-ins here call.
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

/** A command declared in a plugin.yml, with the plug-in that runs it. */
public class Command {
	private final String name, usage;
	private final JavaPlugin owner;

	public Command(String name, String usage, JavaPlugin owner) {
		this.name = name;
		this.usage = usage;
		this.owner = owner;
	}

	public String getName() { return name; }
	public String getUsage() { return usage; }
	public JavaPlugin getPlugin() { return owner; }
}
