/*
 * Stores player passwords in a MySQL table through the /register and /changepass commands.
 * onEnable copies the config values into the fields, hooks the static log filter into the root
 * logger and calls startupConnection, which creates the database and table. This must happen
 * first, because every later method reads those fields and the shared conn. A command goes through
 * onCommand to addUser or changePassword. Each of these hashes the password with md5, calls
 * checkConnection to reopen conn if needed, then uses checkUser to choose between INSERT and
 * UPDATE.
 */
package nl.syneto.desync.AlphaRegister;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class AlphaRegister extends JavaPlugin
{
	public PluginManager pm = getServer().getPluginManager();
	/**
	 * Static, so one filter instance is shared; onEnable attaches it to the root log4j logger so
	 * that command lines carrying passwords are dropped from the console log.
	 */
	static CustomFilter filter = new CustomFilter();
	public Logger coreLogger = (Logger) LogManager.getRootLogger();
	public final java.util.logging.Logger log = this.getLogger();
	public String host = null;
	/**
	 * Default only; onEnable overwrites it with the value of MySQL.port.
	 */
	public int port = 3306;
	public String user = null;
	public String password = null;
	public String database = null;
	public String table = null;
	public String columnUser = null;
	public String columnPassword = null;
	/**
	 * Boxed and null until onEnable runs; every if (debug) unboxes it, so calling any method below
	 * before onEnable throws NullPointerException.
	 */
	public Boolean debug = null;
	/**
	 * The one connection used by every query method; checkConnection replaces it when it is null
	 * or no longer valid.
	 */
	public Connection conn = null;
	
	@Override
	public void onEnable()
	{
		//Enable plugin filter ;)
		coreLogger.addFilter(filter);
		
		//Load defaultconfig
		saveDefaultConfig();
	
		//Get config stuff into 'cache'
		host = this.getConfig().getString("MySQL.host");
		port = this.getConfig().getInt("MySQL.port");
		user = this.getConfig().getString("MySQL.user");
		password = this.getConfig().getString("MySQL.password");
		database = this.getConfig().getString("Database.dbName");
		table = this.getConfig().getString("Database.tableName");
		columnUser = this.getConfig().getString("Database.columnUser");
		columnPassword = this.getConfig().getString("Database.columnPassword");
		debug = this.getConfig().getBoolean("Debug");
		
		//Start connection
		log.info("Connecting to MySQL...");
		if (debug) {
			log.info("DEBUG: HOST: " + host);
			log.info("DEBUG: PORT: " + port);
			log.info("DEBUG: USER: " + user);
			// The password is masked here, as it is in the debug lines of addUser and
			// changePassword.
			log.info("DEBUG: PASSWORD: ********");
			log.info("DEBUG: DATABASE: " + database);
			log.info("DEBUG: TABLE: " + table);
			log.info("DEBUG: USERCOLUMN: " + columnUser);
			log.info("DEBUG: PASSCOLUMN: " + columnPassword);
		}
		
		// On failure the plugin disables itself, but control still falls through to the Done! line
		// below.
		try {
			startupConnection();
		} catch (SQLException e) {
			log.log(Level.SEVERE, "There was something wrong with MySQL connection, terminating..");
			e.printStackTrace();
			pm.disablePlugin(this);
		}
		
		log.info("Done!");
	}
	
	public void startupConnection() throws SQLException {
		//Connect to MySQL, check if database exists, make it otherwise
		String connectionString = "jdbc:mysql://" + host + ":" + port;
		if (debug)	{log.info("DEBUG: CONNECTION: " + connectionString);}
		conn = DriverManager.getConnection(connectionString, user, password);
		
		//MySQL said hello, create database + table if they don't exist yet
		if (conn != null) {
			log.info("Connection to MySQL was successfull! Finishing startup...");
			// Identifiers come straight from the config and are quoted with backticks, since JDBC
			// ? placeholders can bind only values, not names.
			PreparedStatement createDatabase = conn.prepareStatement("CREATE DATABASE IF NOT EXISTS `" + database + "`");
			if (debug) {log.info("DEBUG: Database query ready: " + createDatabase.toString());}
			createDatabase.execute();
			createDatabase.close();
			// Closed so that the second connection, opened on the database URL, becomes the one
			// kept in conn.
			conn.close();
			
			connectionString = "jdbc:mysql://" + host + ":" + port + "/" + database;
			conn = DriverManager.getConnection(connectionString, user, password);
			// The password column is 32 characters wide to fit md5's hex output, and UNIQUE on the
			// user column lets each name appear once.
			PreparedStatement createTable = conn.prepareStatement("CREATE TABLE IF NOT EXISTS `" + table + "` (`" +  columnUser + "` VARCHAR(20), `" + columnPassword + "` VARCHAR(32), UNIQUE(`" + columnUser + "`))");
			if (debug) {log.info("DEBUG: Table query ready: " + createTable.toString());}
			createTable.execute();
			createTable.close();
		}
	}
	
	/**
	 * Closes conn only if it was opened and is still open; a failure to close is only logged.
	 */
	public void onDisable() 
	{
		//close SQL connection properly
		try {
			if (conn != null && !conn.isClosed())
				conn.close();
		} catch (SQLException e) {
			log.warning("We couldn't close the MySQL connection, we'll just let it time-out. No problems");
		}
		
		//Log disabling
		log.info("Done!");
	}
	
	/**
	 * Returns true when the name is already in the table and false when it is free. The COUNT is
	 * read as a string and compared with "0", so a count of 1 gives "1" and therefore true.
	 */
	public boolean checkUser(String mcname) throws SQLException {
		//Count the rows with this username.
		//If the count is 0, then the username is free
		ResultSet rs = null;
		PreparedStatement query = conn.prepareStatement("SELECT COUNT(`" + columnUser + "`) AS theCount FROM `" + table + "` WHERE `" + columnUser + "`=?");
		query.setString(1, mcname);
		if (debug) {log.info("DEBUG: checkUser(): Query ready: " + query.toString());}
		rs = query.executeQuery();

		if (rs.next()) {
			
			if (rs.getString("theCount").equalsIgnoreCase("0")) {
				if(debug) {log.info("DEBUG: checkUser(): Query was executed and count returned 0, thus returning false on checkUser()");}
				query.close();
				return false;
			}
			else {
				if(debug) {log.info("DEBUG: checkUser(): Query was executed and count didn't return 0, thus returning true on checkUser()");}
				query.close();
				return true;
			}
		}

		else {
			// Reached only if the result set has no row; returning false treats the name as free.
			return false;
		}
	}

	/**
	 * isValid(5) waits at most five seconds. A null, dropped or timed-out connection is replaced
	 * by a new one on the database URL, so the database must already exist, as startupConnection
	 * ensures.
	 */
	public void checkConnection() throws SQLException {
		if (debug) {log.info("DEBUG: CHECKING CONNECTION TO MYSQL...");}
		//If there's no working MySQL Connection, create one
		if (conn == null || !conn.isValid(5)) {
			String connectionString = "jdbc:mysql://" + host + ":" + port + "/" + database;
			if (debug) {log.info("DEBUG: CONNECTION: " + connectionString);}
			conn = DriverManager.getConnection(connectionString, user, password);
		}
	}
	
	/**
	 * Returns the MD5 digest as 32 lowercase hex characters, or null if the JVM lacks MD5 or
	 * UTF-8.
	 */
	public static String md5(String input) {
		//Hash something. This'll be used to hash the MCPassword
		String digest = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] hash = md.digest(input.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(2*hash.length);
			for(byte b: hash) {
				// b&0xff turns the signed byte into 0..255 so that %02x prints exactly two digits;
				// for example, byte -1 becomes 255 and prints ff.
				sb.append(String.format("%02x", b&0xff));
			}
			
			digest = sb.toString();
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
		}
		
		return digest;
	}
	
	/**
	 * Inserts the sender's name with the hashed password, but only when checkUser finds the name
	 * free; otherwise it only points the player to /changepass.
	 */
	public void addUser(CommandSender sender, String password) throws SQLException {
		//Retrieve username and hash password
		//Start checking of connection and check if username is free
		//Register user
		String mcname = sender.getName();
		// Hashing happens before any database call, so only the hash reaches the queries and the
		// log.
		password = md5(password);
		if (debug) {log.info("DEBUG: addUser(): Was called with following parameters: Sender: " + sender + " Password: ********");}
		try {
			// Runs before checkUser because both checkUser and the insert use conn.
			checkConnection();
			if (checkUser(mcname) == false) {
				PreparedStatement query = conn.prepareStatement("INSERT INTO `" + table + "` (" + columnUser + ", " + columnPassword + ") VALUES(?, ?)");
				query.setString(1, mcname);
				query.setString(2, password);
				if (debug) {log.info("DEBUG: addUser(): Query ready: " + query.toString());}
				query.execute();
				query.close();
				sender.sendMessage(ChatColor.AQUA + "[AlphaRegister] " + ChatColor.GREEN + "Registration successfull!");
				log.info("User registered successfully: " + mcname);
			}
			else {
				sender.sendMessage(ChatColor.AQUA + "[AlphaRegister] " + ChatColor.RED + "Your name was already found in our database! (Forgotten passwords can be changed with /changepass <newpassword>");
			}
		} catch (SQLException e) {
			log.log(Level.SEVERE, "There was a MySQL error!");
			e.printStackTrace();
			// Rethrown after logging so that onCommand can show the player an error message.
			throw e;
		}
	}
	/**
	 * Mirrors addUser, but updates the stored hash only when checkUser finds an existing row for
	 * the sender's name.
	 */
	public void changePassword(CommandSender sender, String password) throws SQLException {
		//Retrieve username and hash the given password
		//Start checking of MySQL and check if user has a registration
		//Update user
		
		String mcname = sender.getName();
		password = md5(password);
		if (debug) {log.info("DEBUG: changePassword(): Was called with following parameters: Sender: " + sender + " Password: ********");}
		try {
			checkConnection();
			if (checkUser(mcname)) {
				PreparedStatement query = conn.prepareStatement("UPDATE `" + table + "` SET `" + columnPassword + "` = ? WHERE " + columnUser + " = ?");
				query.setString(1, password);
				query.setString(2, mcname);
				if (debug) {log.info("DEBUG: addUser(): Query ready: " + query.toString());}
				query.execute();
				query.close();
				sender.sendMessage(ChatColor.AQUA + "[AlphaRegister] " + ChatColor.GREEN + "Password changed successfully!");
				log.info("User changed password successfully: " + mcname);
			}
			else {
				sender.sendMessage(ChatColor.AQUA + "[AlphaRegister] " + ChatColor.RED + "Your name was not found in our database, please register first! (/register <password>)");
			}
		} catch (SQLException e) {
			log.log(Level.SEVERE, "There was a MySQL error!");
			// Only logged here; onCommand catches this rethrow and prints the stack trace.
			throw e;
		}
	}
	
	/**
	 * Handles both commands for players only and sends the console a refusal. Each command takes
	 * exactly one argument, and the server splits arguments on spaces, so a password cannot
	 * contain a space. Returning true marks the command as handled; returning false, for any other
	 * command name, lets the server show its usage text.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
	{
		if (!(sender instanceof Player)) {
			sender.sendMessage(ChatColor.AQUA + "[AlphaRegister] " + ChatColor.DARK_AQUA + "Oh silly console, you can't use this.");
			return true;
		}
		
		//Start commands here.
		if(cmd.getName().equalsIgnoreCase("register")) {
			//CHECK ARGS!!
			if (args.length < 1) {
				sender.sendMessage(ChatColor.AQUA + "[AlphaRegister] " + ChatColor.RED + "No arguments given, usage: /register <password>");
				return true;
			}
			if (args.length > 1) {
				sender.sendMessage(ChatColor.AQUA + "[AlphaRegister] " + ChatColor.RED + "Too many arguments given, usage: /register <password>");
				return true;
			}
			if (args.length == 1) {
				try {
					addUser(sender, args[0]);
				} catch (SQLException e) {
					log.log(Level.SEVERE, "There was a problem with MySQL...");
					sender.sendMessage(ChatColor.AQUA + "[AlphaRegister] " + ChatColor.RED + "There was something wrong, please contact an administrator!");
					e.printStackTrace();
				}
				return true;
			}
			else {
				sender.sendMessage(ChatColor.AQUA + "[AlphaRegister] " + ChatColor.RED + "I'm not sure what I did, but I screwed up.. Please tell an admin! Tell him: ERROR: 1");
				return true;
			}
		}
		//Register command above!^
		else if(cmd.getName().equalsIgnoreCase("changepass")) {
			//CHECK ARGS
			if (args.length < 1) {
				sender.sendMessage(ChatColor.AQUA + "[AlphaRegister] " + ChatColor.RED + "No arguments given, usage: /changepass <password>");
				return true;
			}
			if (args.length > 1) {
				sender.sendMessage(ChatColor.AQUA + "[AlphaRegister] " + ChatColor.RED + "Too many arguments given, usage: /changepass <password>");
				return true;
			}
			if (args.length == 1) {
				try {
					changePassword(sender, args[0]);
				} catch (SQLException e) {
					log.log(Level.SEVERE, "There was a problem with MySQL...");
					sender.sendMessage(ChatColor.AQUA + "[AlphaRegister] " + ChatColor.RED + "There was something wrong, please contact an administrator!");
					e.printStackTrace();
				}
				return true;
			}
			else {
				sender.sendMessage(ChatColor.AQUA + "[AlphaRegister] " + ChatColor.RED + "I'm not sure what I did, but I screwed up.. Please tell an admin! Tell him: ERROR 2");
				return true;
			}
		}
		
		//If there's nothing else, return false
		return false;
	}
}
