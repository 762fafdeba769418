// Stand-in for the Bukkit API, not the real one: only what the plug-ins here call.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {
	// Handed over by load() to the constructor, which runs before the plug-in's field initialisers.
	private static Server loadingServer;
	private static URLClassLoader loadingLoader;
	private static PluginDescriptionFile loadingDescription;
	private static File loadingFolder;

	private final Server server = loadingServer;
	private final URLClassLoader loader = loadingLoader;
	private final PluginDescriptionFile description = loadingDescription;
	private final File dataFolder = loadingFolder;
	/**
	 * Bukkit's plug-in logger puts "[name] " before each message; this plain java.util.logging
	 * logger adds nothing.
	 */
	private final Logger logger = Logger.getLogger(description.getName());
	private FileConfiguration config;

	/** Loads a plug-in jar (or classes folder) in its own class loader and creates its main class. */
	public static synchronized JavaPlugin load(Server server, File file, File pluginsFolder) throws Exception {
		loadingServer = server;
		loadingLoader = new URLClassLoader(new URL[] {file.toURI().toURL()}, JavaPlugin.class.getClassLoader());
		try (InputStream in = loadingLoader.findResource("plugin.yml").openStream()) {
			loadingDescription = new PluginDescriptionFile(in);
		}
		loadingFolder = new File(pluginsFolder, loadingDescription.getName());
		return (JavaPlugin) loadingLoader.loadClass(loadingDescription.getMain()).getDeclaredConstructor().newInstance();
	}

	public Server getServer() { return server; }
	public PluginDescriptionFile getDescription() { return description; }
	public Logger getLogger() { return logger; }

	public void saveDefaultConfig() {
		File file = new File(dataFolder, "config.yml");
		if (file.exists()) {
			return;
		}
		dataFolder.mkdirs();
		try (InputStream in = loader.findResource("config.yml").openStream()) {
			Files.copy(in, file.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * A missing config.yml throws UncheckedIOException here, whereas Bukkit returns a
	 * configuration that falls back on the jar's default config.yml.
	 */
	public FileConfiguration getConfig() {
		if (config == null) {
			try (InputStream in = new FileInputStream(new File(dataFolder, "config.yml"))) {
				config = new FileConfiguration(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return config;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}
}
