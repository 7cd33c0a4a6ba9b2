/*
 * Declares the tokenization calls. Single-value methods return one token string, array methods
 * take and return String arrays, and batch methods return a TmResult and take an extra
 * setLastError flag. Variants add parallel customData values, an ITokenValidator, or an
 * ITokenGenerator. Every method names the vault and database owner and may throw TokenException.
 */
package com.drametix.token;

/**
 * Tokenization operations on single values and batches of values.
 */
interface TokenOperations {

	String tokenize(String value, String vaultName, int formatId, boolean luhnCheck, boolean useDefaultValues,
			String dbOwner) throws TokenException;

	String tokenizeWithPrefix(String value, String customData, String vaultName, int formatId, boolean luhnCheck,
			boolean useDefaultValues, String dbOwner) throws TokenException;

	String[] tokenizeArray(String[] values, String vaultName, int formatId, boolean luhnCheck, boolean useDefaultValues,
			String dbOwner) throws TokenException;

	String[] tokenizeArrays(String[] values, String[] customData, String vaultName, int formatId, boolean luhnCheck,
			boolean useDefaultValues, String dbOwner) throws TokenException;

	TmResult tokenizeBatch(String[] values, String[] customData, String vaultName, int formatId, boolean luhnCheck,
			boolean useDefaultValues, boolean setLastError, String dbOwner) throws TokenException;

	String tokenizeValidated(String value, String customData, String vaultName, int formatId, boolean luhnCheck,
			ITokenValidator validator, boolean useDefaultValues, String dbOwner) throws TokenException;

	TmResult tokenizeBatchValidated(String[] values, String[] customData, String vaultName, int formatId, boolean luhnCheck,
			ITokenValidator validator, boolean useDefaultValues, boolean setLastError, String dbOwner)
			throws TokenException;

	/**
	 * Unlike the other single-value calls, this takes no formatId or luhnCheck argument.
	 */
	String tokenizeGenerated(String value, String customData, String vaultName, ITokenGenerator generator,
			boolean useDefaultValues, String dbOwner) throws TokenException;

	TmResult tokenizeBatchGenerated(String[] values, String[] customData, String vaultName, ITokenGenerator generator,
			boolean useDefaultValues, boolean setLastError, String dbOwner) throws TokenException;
}
