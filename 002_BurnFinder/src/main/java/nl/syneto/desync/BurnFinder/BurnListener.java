/*
 * Logs the lowercased material and coordinates of each burning block while warnEnabled is true;
 * the plugin's command handler sets the flag.
 */
package nl.syneto.desync.BurnFinder;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBurnEvent;

public class BurnListener implements Listener {

  /**
   * Static, so each new listener overwrites it with its own plugin.
   */
  public static BurnFinder plugin;
  
  public boolean warnEnabled = false;
  
  public BurnListener (BurnFinder instance) {
    plugin = instance;
  }
  
  @EventHandler(priority = EventPriority.HIGH)
  public void onBurn(BlockBurnEvent event) {
    // When the flag is false, burns pass silently.
    if (warnEnabled) {
      Integer x,y,z;
      x = event.getBlock().getX();
      y = event.getBlock().getY();
      z = event.getBlock().getZ();
      String type = event.getBlock().getType().toString().toLowerCase();
      BurnFinder.log.warning("There was a block (" + type + ") found burning! X: " + x + " Y: " + y + " Z: " + z);
    }
  }
  
}
