// Stand-in for the Bukkit API, not the real one: only what the plug-ins here call.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockBurnEvent {
	private final Block block;

	public BlockBurnEvent(Block block) {
		this.block = block;
	}

	public Block getBlock() { return block; }
}
