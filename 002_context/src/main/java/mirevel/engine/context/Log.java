package mirevel.engine.context;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes info lines; the text is formatted only when args are given, so a lone '%' is kept.
 */
public class Log {

	private static final Logger LOGGER = Logger.getLogger(Log.class.getName());

	public static void info(String format, Object... args) {
		LOGGER.info(args.length == 0 ? format : String.format(format, args));
	}

	/**
	 * Lets callers skip building costly text when INFO is off.
	 */
	public static boolean isInfoEnabled() {
		return LOGGER.isLoggable(Level.INFO);
	}
}
