// Stand-in for the Bukkit API, not the real one: only what the plug-ins here call.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Keeps the loaded plug-ins, their commands and event handlers, and runs them while enabled. */
public class PluginManager {
	private record Handler(Listener listener, Method method, JavaPlugin plugin) {
	}

	private final List<JavaPlugin> plugins = new ArrayList<>();
	private final Set<JavaPlugin> enabled = new LinkedHashSet<>();
	private final Map<String, Command> commands = new HashMap<>();
	private final List<Handler> handlers = new ArrayList<>();

	public void addPlugin(JavaPlugin plugin) {
		plugins.add(plugin);
		Object declared = plugin.getDescription().get("commands");
		if (declared instanceof Map) {
			for (Object name : ((Map<?, ?>) declared).keySet()) {
				String usage = plugin.getDescription().getString("commands." + name + ".usage");
				commands.put(name.toString().toLowerCase(), new Command(name.toString(), usage, plugin));
			}
		}
	}

	public void enablePlugins() {
		for (JavaPlugin plugin : plugins) {
			enabled.add(plugin);
			plugin.onEnable();
		}
	}

	public void disablePlugins() {
		for (JavaPlugin plugin : plugins) {
			disablePlugin(plugin);
		}
	}

	public void disablePlugin(JavaPlugin plugin) {
		if (enabled.remove(plugin)) {
			plugin.onDisable();
		}
	}

	/**
	 * The EventHandler priority is ignored, so callEvent runs handlers in registration order,
	 * whereas Bukkit calls them by priority.
	 */
	public void registerEvents(Listener listener, JavaPlugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
				handlers.add(new Handler(listener, method, plugin));
			}
		}
	}

	public void callEvent(Object event) throws ReflectiveOperationException {
		for (Handler handler : handlers) {
			if (enabled.contains(handler.plugin()) && handler.method().getParameterTypes()[0].isInstance(event)) {
				handler.method().invoke(handler.listener(), event);
			}
		}
	}

	/** Runs a command line (without its slash) as the sender, who gets the usage when onCommand is false. */
	public void dispatchCommand(CommandSender sender, String line) {
		String[] words = line.trim().split("\\s+");
		Command command = commands.get(words[0].toLowerCase());
		// A disabled plug-in's command answers Unknown command, whereas in Bukkit it stays
		// registered and fails because the plug-in is disabled.
		if (command == null || !enabled.contains(command.getPlugin())) {
			sender.sendMessage("Unknown command");
		} else if (!command.getPlugin().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
			sender.sendMessage(command.getUsage());
		}
	}
}
