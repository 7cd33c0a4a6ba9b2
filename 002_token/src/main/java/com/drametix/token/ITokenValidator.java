package com.drametix.token;

/**
 * Interface defining the functionality of cryptogram validation. A TokenService implementor can provide such a validator to
 * a TokenService at the time of insertion.
 *
 */
public interface ITokenValidator {
	/**
	 * @param cryptogram - associated with a cleartext value about to be inserted.
	 * @return A Boolean value - true if the cryptogram is valid; false otherwise.
	 * @throws TokenException - if error encountered during validation.
	 */
	public Boolean isValid(String cryptogram) throws TokenException;

}
