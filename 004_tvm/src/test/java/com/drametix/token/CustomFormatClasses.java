package com.drametix.token;

/**
 * Small custom generator and validator classes that token formats name (createNewFormat).
 */
public class CustomFormatClasses {

	/** Tokens are the value reversed, prefixed with "R". */
	public static class Reverser implements ITokenGenerator {
		public String generateToken(String source) {
			return "R" + new StringBuilder(source).reverse();
		}
	}

	/** Accepts only tokens that start with 9. */
	public static class LeadingNine implements ITokenValidator {
		public Boolean isValid(String token) {
			return token.startsWith("9");
		}
	}

	/** Has the generator's method but not its interface. */
	public static class NotAGenerator implements Runnable {
		public String generateToken(String source) {
			return source;
		}

		public void run() {
		}
	}
}
