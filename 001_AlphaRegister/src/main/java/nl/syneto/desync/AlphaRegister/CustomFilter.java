/*
 * Keeps passwords out of the server log. AlphaRegister attaches this filter to the root log4j
 * logger, and filter(LogEvent) denies events whose lowercased text contains the command line for
 * /register or /changepass. Every other log4j check returns null, and isLoggable, for
 * java.util.logging, rejects every record.
 */
package nl.syneto.desync.AlphaRegister;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.message.Message;

public class CustomFilter implements Filter, org.apache.logging.log4j.core.Filter
{
	@Override
	public Result filter(LogEvent event) {
		// Lowercasing first makes the match case-insensitive, so "/REGISTER secret" is also
		// denied.
		if (event.getMessage().toString().toLowerCase().contains("issued server command: /register")) {
			return Result.DENY;
		}
		else if (event.getMessage().toString().toLowerCase().contains("issued server command: /changepass")) {
			return Result.DENY;
		}
		else
			return null;
	}

	@Override
	public Result filter(Logger logger, Level level, Marker marker, Object msg,
			Throwable t) {
		return null;
	}

	@Override
	public Result filter(Logger logger, Level level, Marker marker, Message msg,
			Throwable t) {
		return null;
	}

	@Override
	public Result filter(Logger logger, Level level, Marker marker, String msg,
			Object... params) {
		return null;
	}

	@Override
	public Result getOnMatch() {
		return null;
	}

	@Override
	public Result getOnMismatch() {
		return null;
	}

	@Override
	public boolean isLoggable(LogRecord record) {
		return false;
	}
}
