package com.drametix.token.lock;

import com.ingrian.internal.ilc.IngrianLogger;
import com.drametix.token.TokenException;
import com.drametix.token.tvm.TVMUtilities;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A mutex backed by a dedicated database connection. The lock and unlock
 * statements given at construction are executed on that connection.
 * If executing a statement fails, the connection is closed and a
 * TokenException is thrown.
 */
public class DatabaseMutex {


    private static final IngrianLogger logger = new IngrianLogger("ingrian.token.DatabaseMutex");

    private Connection connection = null;
    private String lockStatement = null;
    private String unlockStatement = null;
    private final boolean debugEnabled;
    
    /**
     * Create a database mutex lock session
     * @param lock lock statement. Some databases will need to "lock the row" to ensure that only one client gets the lock at a time
     * @param unlock unlock statement. Will remove the lock so others can lock it
     * @param connection A dedicated database connection that will be used explicitly for this mutex purpose
     */
    public DatabaseMutex(String lock, String unlock, Connection connection)  {
    	this.connection = connection;
    	lockStatement   = lock;
    	unlockStatement = unlock;
        // The debug level is read once at construction, so later level changes are not seen by
        // this mutex.
        debugEnabled = logger.isDebugEnabled();
    }

    /**
     * Execute the SQL statement given at construction for the lock
     * @throws TokenException Thrown on any error condition
     */
    public void lock() throws TokenException {
        
    	execute(lockStatement);

    }

    /**
     * Execute the SQL statement given at construction for the unlock
     * @throws TokenException Thrown on any error condition
     */
    public void unlock() throws TokenException {
    	
    	// A null unlock statement makes unlock a no-op.
    	if ( unlockStatement != null ) {
    		execute(unlockStatement);
    	}
    }// end unlock

    /**
     * Closes the database connection
     */
    public void close() {

    	try {
    		if ( connection != null && !connection.isClosed() ) {            
    			connection.close();
    		}

    	}
    	
    	catch(Exception e) {
    		logger.warn("close", "Error closing connection: " + e.getLocalizedMessage());
    	}
    	
    	finally {
    		// Nulling the field makes later lock and unlock calls return quietly without executing
    		// anything.
    		connection = null;
    	}
    }// end close

    
    /**
     * Executes the given statement on the client-owned connection
     * @param statement sql statement to execute
     * @throws TokenException On any error condition
     */
    private void execute(String statement) throws TokenException {

    	// no connection: nothing to execute
    	if ( connection == null )  {
    		// The missing connection is only logged. lock() then returns normally even though
    		// nothing was locked.
    		if (debugEnabled) {logger.debug("execute", "Will not execute statement. Site may be down: " + statement);}
    		return;
    	}

    	Statement dbStmt = null;

    	try {
    		if (debugEnabled) {logger.debug("execute", "Checking if conn is closed: " + connection.isClosed());} 

    		// This TokenException is not caught below, so the connection is neither closed again
    		// nor nulled.
    		if ( connection.isClosed() ) {
    			throw new TokenException("### Connection is closed!!! ###");
    		}

    		if (debugEnabled) {logger.debug("execute", "Creating statement");} 
            dbStmt = connection.createStatement();

            if (debugEnabled) {logger.debug("execute", "Executing statement: " + statement);}
            // The update count is ignored. Success only means no SQLException was raised.
            dbStmt.executeUpdate(statement);
            if (debugEnabled) {logger.debug("execute", "Success executing statement.");} 
    	}

    	catch (SQLException e) {
    		logger.error("execute", "Error executing statement: " + e.getLocalizedMessage());
    		try {
    			if ( connection != null ) {
    				// The field keeps the closed connection, so the next execute throws
    				// "Connection is closed".
    				connection.close();
    			}
    		}
    		catch(Exception e1) {	
    			logger.warn("execute", "Error closing connection: " + e1.getLocalizedMessage());
    		}
    		throw new TokenException("Failed executing: " + statement, e);
    	}	
    	
    	finally {
           
    		// The statement is cleaned up on every path, including the closed-connection throw.
    		TVMUtilities.cleanupObject(dbStmt);
    	}
    }// end execute
    
}// end class
