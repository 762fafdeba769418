// Stand-in for the Bukkit API, not the real one: only what the plug-ins here call.
package org.bukkit.plugin;

import java.io.InputStream;

import org.bukkit.configuration.file.FileConfiguration;

/** What a plug-in's plugin.yml says: name, main class, version and commands. */
public class PluginDescriptionFile extends FileConfiguration {
	public PluginDescriptionFile(InputStream in) {
		super(in);
	}

	public String getName() { return getString("name"); }
	public String getMain() { return getString("main"); }
}
