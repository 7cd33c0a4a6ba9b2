// Stands in for the key manager's client library (com.ingrian.*): written for this project from its
// callers, not the vendor's code. Only the members the project calls are here.
package com.ingrian.security.nae;

import java.security.Key;

public interface NAEKey extends Key {
	/** Throws NAEException if the key file has no such key. */
	static NAESecretKey getSecretKey(String name, NAESession session) {
		return KeyFile.key(name);
	}
}
