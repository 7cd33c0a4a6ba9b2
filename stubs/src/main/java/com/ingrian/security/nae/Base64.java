// Stands in for the key manager's client library (com.ingrian.*): written for this project from its
// callers, not the vendor's code. Only the members the project calls are here.
package com.ingrian.security.nae;

public class Base64 {
	/** The options only choose line breaking; the result never has line breaks. */
	public static String encodeBytes(byte[] source, int options) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/** Line breaks in the input are skipped. */
	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
