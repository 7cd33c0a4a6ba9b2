// Stands in for the key manager's client library (com.ingrian.*): written for this project from its
// callers, not the vendor's code. Only the members the project calls are here.
package com.ingrian.security.nae;

import com.ingrian.internal.ilc.IngrianLogger;

/** A login checked against the user.<name>=<password> lines of the key file (see KeyFile). */
public class NAESession implements Session {
	private static final IngrianLogger logger = new IngrianLogger("NAESession");
	private final String user;

	private NAESession(String user) {
		this.user = user;
	}

	public static NAESession getSession(String user, char[] password) {
		String expected = KeyFile.props().getProperty("user." + user);
		if (expected == null || password == null || !expected.equals(new String(password)))
			throw new NAEException("Invalid user name or password.");
		return new NAESession(user);
	}

	public static NAESession getSession(String user, String password) {
		return getSession(user, password == null ? null : password.toCharArray());
	}

	/** The session password would unlock a client key store; the stand-in has none. */
	public static NAESession getSession(String user, char[] password, char[] sessionPassword) {
		return getSession(user, password);
	}

	public static NAESession getSession(String user, char[] password, SessionLevelConfig config) {
		return getSession(user, password);
	}

	public void closeSession() {
		logger.debug("closeSession", user);
	}

	public void logEvent(String event) {
		logger.info("logEvent", user + ": " + event);
	}

	public static boolean isLocalCrypto() {
		return Boolean.parseBoolean(KeyFile.props().getProperty("localCrypto", "false").trim());
	}

	/** Seconds; 0 means cached keys never expire. */
	public static long getKeyCacheExpiry() {
		return Long.parseLong(KeyFile.props().getProperty("keyCacheExpiry", "0").trim());
	}
}
