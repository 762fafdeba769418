/*
 * Bukkit plugin that registers a block-burn listener when enabled and lets the server console
 * switch burn warnings on or off. The console command "burnfinder enable" or "burnfinder disable"
 * flips the listener's warnEnabled flag. The listener reads that flag on every BlockBurnEvent.
 * Warnings start off disabled after each load.
 */
package nl.syneto.desync.BurnFinder;

import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class BurnFinder extends JavaPlugin {

  public PluginDescriptionFile pdf;
  public static final Logger log = Logger.getLogger("Minecraft");
	/**
	 * Built once with the plugin, so the instance registered in onEnable is the same one whose
	 * flag onCommand changes.
	 */
	private final BurnListener burnListener = new BurnListener(this);
	public void onEnable() {
	  PluginManager pm = getServer().getPluginManager();
		pm.registerEvents(burnListener, this);
	  log.info("[BurnFinder] loaded!");
	}

	public void onDisable() {
	  log.info("[BurnFinder] unloaded!");
	}
	
	@Override
  public boolean onCommand(CommandSender sender, Command cmd, String command, String[] args) {
	  // The command is only accepted from the console
	  if (sender instanceof Player) {
	    // Players get false, so Bukkit treats the command as not handled.
	    return false;
	  }
	  
	  if (cmd.getName().equalsIgnoreCase("burnfinder")) {
	    // Only args[0] is read; any further arguments are ignored.
	    if (args.length >= 1) {
	      if (args[0].equalsIgnoreCase("enable")) {
	        if (burnListener.warnEnabled) {
	          sender.sendMessage("BurnFinder is already enabled and sending warnings on burns!");
	        } else {
	          burnListener.warnEnabled = true;
	          sender.sendMessage("BurnFinder now enabled and sending warnings on burn");
	        }
	      } else if (args[0].equalsIgnoreCase("disable")) {
	        if (!burnListener.warnEnabled) {
	          sender.sendMessage("BurnFinder is already disabled and not sending warnings on burns");
	        } else {
	          burnListener.warnEnabled = false;
	          sender.sendMessage("BurnFinder is now disabled and not sending warnings on burns");
	        }
	      } else {
	        sender.sendMessage("Wrong argument ('" + args[0] + "') found! Usage: 'burnfinder <enable/disable>'");
	      }
	    } else {
	      sender.sendMessage("No argument found! Usage: 'burnfinder <enable/disable>'");
	    }
	    // Any console use of burnfinder returns true, even with a wrong or missing argument,
	    // because usage text was already sent.
	    return true;
	  }
	  return false;
	}
}
