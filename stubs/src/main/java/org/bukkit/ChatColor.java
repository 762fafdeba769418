// Stand-in for the Bukkit API, not the real one: only what the plug-ins here call.
package org.bukkit;

public enum ChatColor {
	AQUA('b'), DARK_AQUA('3'), GREEN('a'), RED('c');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
