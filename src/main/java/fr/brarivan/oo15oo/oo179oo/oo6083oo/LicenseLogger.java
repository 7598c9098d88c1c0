package fr.brarivan.oo15oo.oo179oo.oo6083oo;

import java.io.PrintStream;

/**
 * Prints the level and the message of each log entry; errors go to the error stream.
 */
public class LicenseLogger {

	public void info(String message) {
		print(System.out, "INFO", message);
	}

	public void debug(String message) {
		print(System.out, "DEBUG", message);
	}

	public void error(String message) {
		print(System.err, "ERROR", message);
	}

	/**
	 * Same as error: prints to the error stream with level ERROR.
	 */
	public void logError(String message) {
		error(message);
	}

	/**
	 * Prints one line per entry, such as "INFO Listening on port 8080".
	 */
	private void print(PrintStream stream, String level, String message) {
		stream.println(level + " " + message);
	}
}
