/*
 * A checked exception for tokenization failures. Each constructor logs the new exception with code
 * 30000. Each printStackTrace override prints any wrapped cause after the exception's own trace.
 */
package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * A class to represent runtime Tokenization exceptions.
 */

public class TokenException extends Exception
{
	private static final IngrianLogger logger = new IngrianLogger(
			"ingrian.token.TokenException");
	/**
	 * Kept apart from Throwable's own cause, so getCause() does not return it; only the
	 * printStackTrace overrides read it.
	 */
	private Throwable cause=null;
	
	/**
	 * Instantiate this object with the error message passed in
	 */	
	public TokenException(String error) {
		super(error);
		logger.logExceptionToThrow(30000, this);
	}

	/**
	 * Instantiate this object with the cause passed in
	 */	
	public TokenException(Throwable tx) {
		// Copies the message of tx; a null tx throws a NullPointerException.
		super(tx.getMessage());
		cause=tx;
		logger.logExceptionToThrow(30000, this);
	}
	
	public TokenException(Exception e) {
		super(e.getMessage());
		cause=e;
		logger.logExceptionToThrow(30000, this);
	}
	
	public TokenException(String msg, Exception e) {
		// Example: msg "Read failed" with a cause message of "timeout" gives "Read failed Cause:
		// timeout".
		super(msg + " Cause: " + e.getMessage());
		cause=e;
		logger.logExceptionToThrow(30000, this);
	}

	@Override
	public void printStackTrace() {
	
		super.printStackTrace(System.err);
	
		if (cause != null) {
			System.err.println("Original cause:");
			// The cause prints through its own no-argument printStackTrace, which writes to
			// System.err.
			cause.printStackTrace();
		}
	}
	
	@Override
	public void printStackTrace(PrintStream ps) {
	
		super.printStackTrace(ps);
	
		if (cause != null ) {
			ps.println("Original cause:");
			cause.printStackTrace(ps);
		}
	}
	
	@Override
	public void printStackTrace(PrintWriter pw) {
	
		super.printStackTrace(pw);
	
		if (cause != null) {
			pw.println("Original cause:");
			cause.printStackTrace(pw);
		}
	}	
}
