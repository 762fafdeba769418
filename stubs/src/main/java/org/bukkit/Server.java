// Stand-in for a Minecraft server running Bukkit plug-ins, not the real one: it loads the jars named on
// its command line, enables them, then takes console and player lines from standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * org.bukkit.Server is an interface in Bukkit; this stub is a class the tests construct, with its
 * own run loop and main.
 */
public class Server {
	private final PluginManager pluginManager = new PluginManager();
	private final File pluginsFolder;
	private final PrintStream out;
	private final Logger log = (Logger) LogManager.getRootLogger();

	private class Sender implements CommandSender {
		private final String name;

		Sender(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void sendMessage(String message) {
			// Colour codes are stripped and the sender's name is printed in front, whereas Bukkit
			// sends the coloured text to the player's client.
			out.println(name + ": " + message.replaceAll("\u00a7.", ""));
		}
	}

	private class OnlinePlayer extends Sender implements Player {
		OnlinePlayer(String name) {
			super(name);
		}
	}

	/** Plug-ins keep their data in pluginsFolder; messages to senders and log records go to out. */
	public Server(File pluginsFolder, PrintStream out) {
		this.pluginsFolder = pluginsFolder;
		this.out = out;
		AbstractAppender appender = new AbstractAppender("console", null, null) {
			public void append(LogEvent event) {
				out.println(event.getLevel() + ": " + event.getMessage().getFormattedMessage());
			}
		};
		appender.start();
		log.addAppender(appender);
		java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
		for (Handler handler : root.getHandlers()) {
			root.removeHandler(handler);
		}
		root.addHandler(new Handler() {
			public void publish(LogRecord record) {
				out.println(record.getLevel() + ": " + record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public JavaPlugin load(File file) throws Exception {
		JavaPlugin plugin = JavaPlugin.load(this, file, pluginsFolder);
		pluginManager.addPlugin(plugin);
		return plugin;
	}

	/** Enables the plug-ins, runs the lines until "stop" or the end of input, then disables them. */
	public void run(BufferedReader in) throws Exception {
		pluginManager.enablePlugins();
		CommandSender console = new Sender("CONSOLE");
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
			String[] words = line.trim().split("\\s+");
			try {
				if (words.length > 1 && words[1].startsWith("/")) {
					String command = line.substring(line.indexOf('/'));
					log.info(words[0] + " issued server command: " + command);
					pluginManager.dispatchCommand(new OnlinePlayer(words[0]), command.substring(1));
				} else if (words[0].equals("burn") && words.length == 5) {
					Block block = new Block(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
							Integer.parseInt(words[3]), Material.valueOf(words[4].toUpperCase()));
					pluginManager.callEvent(new BlockBurnEvent(block));
				} else if (!words[0].isEmpty()) {
					pluginManager.dispatchCommand(console, line);
				}
			} catch (RuntimeException e) {
				out.println("Could not run '" + line + "': " + e);
			}
		}
		pluginManager.disablePlugins();
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("plugins"), System.out);
		for (String jar : args) {
			server.load(new File(jar));
		}
		server.run(new BufferedReader(new InputStreamReader(System.in)));
	}
}
