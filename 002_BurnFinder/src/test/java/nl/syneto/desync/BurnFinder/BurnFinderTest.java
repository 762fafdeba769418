/*
 * Tests that load the compiled plug-in from target/classes into the stub Server, run scripted
 * console, player and burn lines, and compare the printed lines, filtered by their sender or
 * log-level prefix.
 */
package nl.syneto.desync.BurnFinder;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Server;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the plug-in in the stand-in server and reads the lines it prints. */
public class BurnFinderTest {
	@Rule
	public TemporaryFolder plugins = new TemporaryFolder(new File("target"));

	private List<String> run(String... lines) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Server server = new Server(plugins.getRoot(), new PrintStream(bytes, true, "UTF-8"));
		server.load(new File("target/classes"));
		server.run(new BufferedReader(new StringReader(String.join("\n", lines))));
		// Splitting on newlines gives one element per printed line; split drops the trailing empty
		// string left by the last newline.
		return Arrays.asList(bytes.toString("UTF-8").split("\n"));
	}

	private static List<String> starting(String prefix, List<String> lines) {
		return lines.stream().filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
	}

	@Test
	public void enableAndDisableAreLogged() throws Exception {
		// With no input lines, only the enable and disable log lines are printed.
		assertEquals(Arrays.asList("INFO: [BurnFinder] loaded!", "INFO: [BurnFinder] unloaded!"), run());
	}

	@Test
	public void consoleSwitchesWarningsAndPlayersGetTheUsage() throws Exception {
		// Covers a missing argument, a case-insensitive repeat of enable, a double disable, an
		// unknown argument, a player using the command and a burn while disabled, which must not
		// warn.
		List<String> out = run("burnfinder", "burnfinder enable", "burnfinder ENABLE", "burnfinder disable",
				"burnfinder disable", "burnfinder fire", "alice /burnfinder enable", "burn 1 2 3 WOOD");
		assertEquals(Arrays.asList("CONSOLE: No argument found! Usage: 'burnfinder <enable/disable>'",
				"CONSOLE: BurnFinder now enabled and sending warnings on burn",
				"CONSOLE: BurnFinder is already enabled and sending warnings on burns!",
				"CONSOLE: BurnFinder is now disabled and not sending warnings on burns",
				"CONSOLE: BurnFinder is already disabled and not sending warnings on burns",
				"CONSOLE: Wrong argument ('fire') found! Usage: 'burnfinder <enable/disable>'"), starting("CONSOLE: ", out));
		assertEquals(Arrays.asList("alice: Usage: burnfinder <enable/disable>, from the console only"), starting("alice: ", out));
		assertEquals(0, starting("WARNING: ", out).size());
	}

	@Test
	public void burningBlocksWarnOnlyWhileEnabled() throws Exception {
		// Only the burn between enable and disable warns, naming the material in lower case and
		// keeping the negative Z.
		List<String> out = run("burn 1 2 3 LOG", "burnfinder enable", "burn 10 64 -3 LOG", "burnfinder disable", "burn 4 5 6 LEAVES");
		assertEquals(Arrays.asList("WARNING: There was a block (log) found burning! X: 10 Y: 64 Z: -3"), starting("WARNING: ", out));
	}
}
