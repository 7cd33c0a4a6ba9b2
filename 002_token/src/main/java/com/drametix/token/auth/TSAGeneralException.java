package com.drametix.token.auth;

/**
 * Any exception not related to username/password or admin user problems
 */
public final class TSAGeneralException extends TSAException {

	public TSAGeneralException( String i_message ) {
		super( i_message );
	}
	
	public TSAGeneralException( String i_message, Exception i_exception ) {
		super( i_message, i_exception );
	}
	
	public TSAGeneralException( Exception i_exception ) {
		super( i_exception );
	}
}
