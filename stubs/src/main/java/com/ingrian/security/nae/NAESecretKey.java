// Stands in for the key manager's client library (com.ingrian.*): written for this project from its
// callers, not the vendor's code. Only the members the project calls are here.
package com.ingrian.security.nae;

import javax.crypto.SecretKey;

/**
 * A handle on a key of the key file; the key bytes never leave the stand-in. One instance per
 * name (KeyFile caches them), so getName() is the same String each time.
 */
public class NAESecretKey implements NAEKey, SecretKey {
	private final String name;

	NAESecretKey(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isVersioned() {
		return Boolean.parseBoolean(KeyFile.props().getProperty("key." + name + ".versioned", "false").trim());
	}

	/** Adds a random version, appends it to the key file and returns its number. */
	public int generateVersion() {
		if (!isVersioned())
			throw new NAEException("Key " + name + " is not versioned.");
		return KeyFile.addVersion(name);
	}

	/** "AES" or "HMAC", as the key file says. */
	public String getAlgorithm() {
		return KeyFile.props().getProperty("key." + name + ".type", "").trim();
	}

	public String getFormat() {
		return null;
	}

	public byte[] getEncoded() {
		return null;
	}

	public String toString() {
		return "NAESecretKey@" + name;
	}
}
