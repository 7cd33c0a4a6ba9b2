package com.drametix.token;

/**
 * Interface defining functionality for a token generation, subject to requirements of the supplied token format. A TokenService implementor can provide such a token generator to a TokenService at the time of insertion.
 *
 */
public interface ITokenGenerator {
	/**
	 * Generates a token following the format specified in createNewFormat.
	 * @param source Data obtained from the value to be tokenized (i.e., last 4 characters of clear text)
	 * @return Generated token
	 * @throws TokenException - if error encountered during token generation.
	 */
	public String generateToken(String source) throws TokenException;

}
