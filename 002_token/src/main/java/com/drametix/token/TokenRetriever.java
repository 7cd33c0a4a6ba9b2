package com.drametix.token;

/**
 * A Strategy that only gets tokens
 *
 */
interface TokenRetriever {

	/**
	 * 
	 * Gets the token for the given value
	 * 
	 * @param value
	 *            The value, say SSN
	 * 
	 * @param vaultName
	 *            The token vault to get the token for the value from
	 * 
	 * @return The tokenized value
	 * 
	 * @throws TokenException
	 *             If something goes wrong
	 */
	public String getToken(final String value, final String prefix,
			final String vaultName) throws TokenException;

	/**
	 * 
	 * Gets the tokens for the given values
	 * 
	 * @param value
	 *            The values, say SSNs
	 * 
	 * @param vaultName
	 *            The token vault to get the token for the value from
	 * 
	 * @return The tokenized values
	 * 
	 * @throws TokenException
	 *             If something goes wrong
	 */
	public String[] getToken(final String[] value, final String[] prefix,
			final String vaultName) throws TokenException;

}
