// Stands in for the key manager's client library (com.ingrian.*): written for this project from its
// callers, not the vendor's code. Only the members the project calls are here.
package com.ingrian.security.nae;

import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.util.HexFormat;

/** JCA provider "IngrianProvider": Cipher AES/CBC/PKCS5Padding over the key manager's keys. */
public class IngrianProvider extends Provider {
	public IngrianProvider() {
		super("IngrianProvider", "1.0", "Stand-in for the key manager's provider");
		put("Cipher.AES/CBC/PKCS5Padding", NAEAESCipher.class.getName());
	}

	/** The bytes as UTF-8 text. */
	public static String toString(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Upper-case hex (Base16). */
	public static String byteArray2Hex(byte[] bytes) {
		return HexFormat.of().withUpperCase().formatHex(bytes);
	}

	/** Either case. */
	public static byte[] hex2ByteArray(String hex) {
		return HexFormat.of().parseHex(hex);
	}
}
