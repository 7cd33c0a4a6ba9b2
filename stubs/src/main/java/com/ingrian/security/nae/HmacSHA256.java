// Stands in for the key manager's client library (com.ingrian.*): written for this project from its
// callers, not the vendor's code. Only the members the project calls are here.
package com.ingrian.security.nae;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** HMAC-SHA256 through the JDK with an HMAC key of the key file (its newest version). */
public class HmacSHA256 {
	private final Mac mac;

	public HmacSHA256(NAESecretKey key) throws GeneralSecurityException {
		if (!"HMAC".equals(key.getAlgorithm()))
			throw new InvalidKeyException("Not an HMAC key of the key manager: " + key);
		mac = Mac.getInstance("HmacSHA256", "SunJCE");
		mac.init(new SecretKeySpec(KeyFile.bytes(key.getName(), KeyFile.newest(key.getName())), "HmacSHA256"));
	}

	public synchronized byte[][] doFinalBulk(byte[][] in) {
		byte[][] out = new byte[in.length][];
		for (int i = 0; i < in.length; i++)
			out[i] = mac.doFinal(in[i]);
		return out;
	}
}
