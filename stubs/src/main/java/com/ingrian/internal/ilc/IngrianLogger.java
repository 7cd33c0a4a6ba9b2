// Stands in for the key manager's client library (com.ingrian.*): written for this project from its
// callers, not the vendor's code. Only the members the project calls are here.
package com.ingrian.internal.ilc;

/**
 * Writes to System.err. Levels: 10000 debug, 20000 info, 30000 warn, 40000 error. The threshold
 * comes from the system property com.ingrian.stub.LogLevel (DEBUG, INFO, WARN, ERROR or a
 * number); the default shows warnings and errors only.
 */
public class IngrianLogger {
	private static final int LEVEL = parse(System.getProperty("com.ingrian.stub.LogLevel", "WARN").trim());
	private final String name;

	public IngrianLogger(String name) {
		this.name = name;
	}

	private static int parse(String s) {
		switch (s.toUpperCase()) {
			case "DEBUG": return 10000;
			case "INFO": return 20000;
			case "WARN": return 30000;
			case "ERROR": return 40000;
		}
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 30000;
		}
	}

	private void log(int level, String tag, String where, String msg) {
		if (level >= LEVEL)
			System.err.println(tag + " [" + name + "] " + where + ": " + msg);
	}

	public void debug(String where, String msg) { log(10000, "DEBUG", where, msg); }
	public void info(String where, String msg) { log(20000, "INFO", where, msg); }
	public void warn(String where, String msg) { log(30000, "WARN", where, msg); }
	public void error(String where, String msg) { log(40000, "ERROR", where, msg); }

	public boolean isDebugEnabled() {
		return LEVEL <= 10000;
	}

	public int getLevel() {
		return LEVEL;
	}

	/** Logs an exception that is about to be thrown, at the given level. */
	public void logExceptionToThrow(int level, Throwable t) {
		log(level, level >= 40000 ? "ERROR" : level >= 30000 ? "WARN" : level >= 20000 ? "INFO" : "DEBUG", "exception", t.toString());
	}
}
