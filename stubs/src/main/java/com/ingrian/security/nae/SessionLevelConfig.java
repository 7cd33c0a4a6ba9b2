// Stands in for the key manager's client library (com.ingrian.*): written for this project from its
// callers, not the vendor's code. Only the members the project calls are here.
package com.ingrian.security.nae;

/** Session-level settings mean nothing to the file-backed stand-in; NAESession ignores them. */
public class SessionLevelConfig {
	public SessionLevelConfig(String name) {
	}

	public SessionLevelConfig(String name, char[] password) {
	}
}
