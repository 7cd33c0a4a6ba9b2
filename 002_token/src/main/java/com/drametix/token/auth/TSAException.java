package com.drametix.token.auth;

/**
 * Base class for all TokenServiceAuth Exceptions and Errors
 */
public class TSAException extends Exception {
	
	/**
	 * Constructor with an error message string
	 * @param   i_message   The error message
	 */
	public TSAException( String i_message ) {
		super( i_message );
	}
	
	/**
	 * Constructor with an error message string and an exception whose call stack to combine with the error message
	 * @param i_message The error message
	 * @param i_exception   The exception whose call stack is to be combined with i_message
	 */
	public TSAException( String i_message, Exception i_exception ) {
		super( i_message, i_exception );
	}
	
	/**
	 * Constructor with an exception as the cause
	 * @param i_exception   The exception that caused this one
	 */
	public TSAException( Exception i_exception ) {
		super( i_exception );
	}
	
    /**
     * @return true if the system property "PrintStackTrace" is set to "y" or "yes". Else returns false.
     */
    public static boolean printAllStackTraces() {
        boolean enabled = false;
        String property = System.getProperty( "PrintStackTrace" );
        
        if (property != null && ( property.equals("y") || property.equals( "yes" ) )) {
            enabled = true;
        }
        
        return enabled;
    }
    
    /**
     * Prints only the message of an account access exception, unless stack traces are enabled;
     * prints the stack trace otherwise.
     * @param ex
     */
    public static void printTsException( Exception ex ) {
        if ( printAllStackTraces() || !( ex instanceof TSAAccountAccessException ) )
        {
            ex.printStackTrace();
        } else {
            System.err.println( ex.getLocalizedMessage() );
        }
    }
}
