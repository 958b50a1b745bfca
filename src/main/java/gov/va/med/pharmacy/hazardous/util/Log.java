package gov.va.med.pharmacy.hazardous.util;

import java.io.PrintStream;

/**
 * Writes one line per message with its level and, where given, the simple name of the class that
 * logs it: debug and info to standard output, errors to standard error.
 */
public final class Log {

	private Log() {
	}

	/**
	 * Debug lines are always written; there is no level filter here.
	 */
	public static void d(final String message) {
		write(System.out, "DEBUG", null, message);
	}

	public static void d(final Class<?> source, final String message) {
		write(System.out, "DEBUG", source, message);
	}

	public static void i(final String message) {
		write(System.out, "INFO", null, message);
	}

	public static void e(final String message) {
		write(System.err, "ERROR", null, message);
	}

	public static void e(final Class<?> source, final String message) {
		write(System.err, "ERROR", source, message);
	}

	private static void write(final PrintStream out, final String level, final Class<?> source, final String message) {
		// Only the simple name is printed, so same-named classes in different packages log alike.
		out.println(source == null ? level + " " + message : level + " [" + source.getSimpleName() + "] " + message);
	}
}
