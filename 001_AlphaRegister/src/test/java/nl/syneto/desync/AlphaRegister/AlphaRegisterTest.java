/*
 * Integration tests that load the compiled plug-in from target/classes into the stub Server, feed
 * it scripted console and player lines, and check what it prints and which hash lands in
 * minecraft.users. Each test gets a fresh plugins folder and a dropped users table. The separate
 * db connection reads hashes back and, in one test, kills the plug-in's connections.
 */
package nl.syneto.desync.AlphaRegister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the plug-in in the stand-in server against the MariaDB that .ci/run starts. */
public class AlphaRegisterTest {
	/**
	 * Becomes the server's plugins folder, new for every test, so a config.yml written by one test
	 * is gone in the next.
	 */
	@Rule
	public TemporaryFolder plugins = new TemporaryFolder(new File("target"));
	private Connection db;
	private AlphaRegister plugin;

	@Before
	public void emptyTable() throws Exception {
		db = DriverManager.getConnection("jdbc:mysql://localhost:3306/", "minecraft", "minecraft");
		// Each test begins with no table, so the enable test can show that the plug-in creates it.
		db.createStatement().execute("DROP TABLE IF EXISTS minecraft.users");
	}

	@After
	public void close() throws Exception {
		db.close();
	}

	private String run(String... lines) throws Exception {
		return run(new BufferedReader(new StringReader(String.join("\n", lines))));
	}

	private String run(BufferedReader lines) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Server server = new Server(plugins.getRoot(), new PrintStream(bytes, true, "UTF-8"));
		// Kept so the disable test can inspect the plug-in's connection field.
		plugin = (AlphaRegister) server.load(new File("target/classes"));
		server.run(lines);
		return bytes.toString("UTF-8");
	}

	/**
	 * Returns null when the user has no row; if the table does not exist, the query throws
	 * SQLException instead.
	 */
	private String hash(String name) throws Exception {
		PreparedStatement query = db.prepareStatement("SELECT password FROM minecraft.users WHERE username = ?");
		query.setString(1, name);
		ResultSet rows = query.executeQuery();
		return rows.next() ? rows.getString(1) : null;
	}

	@Test
	public void enableWritesConfigAndCreatesTable() throws Exception {
		String out = run();
		assertTrue(out.startsWith("INFO: Connecting to MySQL...\n"));
		assertTrue(out.contains("INFO: Done!"));
		assertTrue(new File(plugins.getRoot(), "AlphaRegister/config.yml").isFile());
		// Passing here means the table exists and is empty, since a missing table would have
		// thrown.
		assertNull(hash("alice"));
	}

	@Test
	public void registerStoresTheHashOnce() throws Exception {
		String out = run("alice /register secret", "alice /register other", "alice /register", "alice /register a b");
		assertTrue(out.contains("alice: [AlphaRegister] Registration successfull!"));
		assertTrue(out.contains("alice: [AlphaRegister] Your name was already found in our database!"));
		assertTrue(out.contains("alice: [AlphaRegister] No arguments given, usage: /register <password>"));
		assertTrue(out.contains("alice: [AlphaRegister] Too many arguments given, usage: /register <password>"));
		// Only the first /register is stored: the second must not replace the hash.
		assertEquals("5ebe2294ecd0e0f08eab7690d2a6ee69", hash("alice"));
	}

	@Test
	public void changepassReplacesTheHashOfRegisteredPlayersOnly() throws Exception {
		String out = run("alice /register secret", "alice /changepass other", "alice /changepass", "alice /changepass a b",
				"bob /changepass x");
		assertTrue(out.contains("alice: [AlphaRegister] Password changed successfully!"));
		assertTrue(out.contains("alice: [AlphaRegister] No arguments given, usage: /changepass <password>"));
		assertTrue(out.contains("alice: [AlphaRegister] Too many arguments given, usage: /changepass <password>"));
		assertTrue(out.contains("bob: [AlphaRegister] Your name was not found in our database, please register first!"));
		assertEquals("795f3202b17cb6bc3d4b771d8c6c9eaf", hash("alice"));
		assertNull(hash("bob"));
	}

	@Test
	public void commandsReconnectAfterMySqlDroppedTheConnection() throws Exception {
		// Before each line is handed out, every connection of user minecraft except the test's own
		// is killed, so each command meets a dropped connection; the final hash shows both
		// commands got through.
		String out = run(new BufferedReader(new StringReader("alice /register secret\nalice /changepass other")) {
			public String readLine() throws IOException {
				try {
					ResultSet ids = db.createStatement().executeQuery(
							"SELECT ID FROM information_schema.PROCESSLIST WHERE USER = 'minecraft' AND ID <> CONNECTION_ID()");
					while (ids.next()) {
						PreparedStatement kill = db.prepareStatement("KILL ?");
						kill.setLong(1, ids.getLong(1));
						kill.execute();
					}
				} catch (SQLException e) {
					throw new IOException(e);
				}
				return super.readLine();
			}
		});
		assertTrue(out.contains("alice: [AlphaRegister] Password changed successfully!"));
		assertEquals("795f3202b17cb6bc3d4b771d8c6c9eaf", hash("alice"));
	}

	@Test
	public void consoleCannotUseTheCommands() throws Exception {
		String out = run("register secret");
		assertTrue(out.contains("CONSOLE: [AlphaRegister] Oh silly console, you can't use this."));
		assertNull(hash("CONSOLE"));
	}

	@Test
	public void passwordCommandsStayOutOfTheLog() throws Exception {
		// The server logs every slash command it dispatches; the plug-in must keep /register and
		// /ChangePass, whatever their case, out of that log while other commands such as /help
		// still appear.
		String out = run("alice /register secret", "alice /ChangePass other", "alice /help");
		assertFalse(out.contains("secret"));
		assertFalse(out.contains("other"));
		assertTrue(out.contains("INFO: alice issued server command: /help\n"));
	}

	@Test
	public void disableClosesTheConnection() throws Exception {
		// stop ends the input before any command; the two Done lines come from onEnable and
		// onDisable, with nothing printed after them.
		assertTrue(run("stop").endsWith("INFO: Done!\nINFO: Done!\n"));
		assertTrue(plugin.conn.isClosed());
	}

	@Test
	public void unreachableMySqlDisablesThePlugin() throws Exception {
		Path config = plugins.newFolder("AlphaRegister").toPath().resolve("config.yml");
		// Written before run, so the plug-in finds a copy of the packaged config with 3306
		// replaced by 1, where no database answers.
		Files.writeString(config, Files.readString(Path.of("target/classes/config.yml")).replace("3306", "1"));
		String out = run("alice /register secret");
		assertTrue(out.contains("SEVERE: There was something wrong with MySQL connection, terminating.."));
		// The plug-in has disabled itself, so the stub answers its command with Unknown command.
		assertTrue(out.endsWith("alice: Unknown command\n"));
	}
}
