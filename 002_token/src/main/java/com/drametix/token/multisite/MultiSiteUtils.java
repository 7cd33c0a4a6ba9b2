package com.drametix.token.multisite;

public class MultiSiteUtils {
	
	/**
	 * Returns true if the array is null or if it contains a null element; otherwise false
	 */
	public static boolean arrayContainsNullElement(String[] toCheck) {
		if (toCheck == null) {
			return true;
		}
		for (int i = 0; i < toCheck.length; i++) {
			if (toCheck[i] == null) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Goes straight to standard error, not the logger, so it shows whatever the logging setup.
	 */
	public static void printBatchWarning(final String tvmName) {
		System.err.println("WARNING: Beta does not support propagating tokens to remote sites when batches have more than than 1 element and the vault ( " 
				+ tvmName + " ) is configured for multi-site operations.");
	}
	

}
