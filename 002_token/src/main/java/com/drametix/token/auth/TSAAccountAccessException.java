package com.drametix.token.auth;

/**
 * Thrown when the username/password combination is incorrect, or there is a problem accessing the account
 */
public final class TSAAccountAccessException extends TSAException {

	public TSAAccountAccessException() {
		super( "There was an error with your username/password combination, or the username does not exist.  Please try again." );
	}
	
	public TSAAccountAccessException( String message ) {
		super( message );
	}
}
