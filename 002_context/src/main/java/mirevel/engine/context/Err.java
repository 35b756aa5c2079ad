/*
 * Writes formatted error text at SEVERE under this class's logger name.
 */
package mirevel.engine.context;

import java.util.logging.Logger;

/**
 * Writes errors to the log.
 */
public class Err {

	private static final Logger LOGGER = Logger.getLogger(Err.class.getName());

	public static void addError(String format, Object... args) {
		LOGGER.severe(String.format(format, args));
	}
}
