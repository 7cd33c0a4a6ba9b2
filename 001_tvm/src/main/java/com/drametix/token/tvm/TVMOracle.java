package com.drametix.token.tvm;

import com.drametix.token.BatchErrorHandler;
import com.drametix.token.TmResult;
import java.io.IOException;
import java.security.CodeSource;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDriver;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleTypes;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.RAW;

/**
 * Oracle flavour of TVM: builds thin-driver connection strings, creates the vault schema objects
 * and runs ad hoc SQL lists against the configured database.
 */
public class TVMOracle extends TVM
{
   private static final int Log2Screen = 0;
   private static final int Log2File   = 1;
	
	// Driver
	private static final String _driverClass  = "oracle.jdbc.OracleDriver";
		
	// Table prefix.
	private static final String _tvPrefix     = "TV$";

	// Behaviour switches, set from system properties.
	private static boolean updateLastAccessdate;
	private static boolean s_regulateThread;
	private static boolean flag_tokenize;
	
	private long _opsCreate;
	private long _tvmCreateTime;
	private long _opsGetInfo;
	private long _tvmGetInfoTime;
	
// Oracle error codes
    final int EC_TABLE_DOES_NOT_EXIST = 942;

    /**
     * A fair lock, so waiting threads get it in arrival order rather than by barging.
     */
    private static final Lock _inslock;
    private static final int CREATION_DATE_CODE = 100;

    /**
     * Defaults are set first so that an absent system property leaves them as they are. Only the
     * exact property names are read.
     */
    static
    {
        updateLastAccessdate = true;
        s_regulateThread     = false;
        flag_tokenize        = false;
        _inslock             = new ReentrantLock(true);

        // "no" disables updating the last access date.
        if (System.getProperty("UpdateLastAccessDate") != null) {
            if (System.getProperty("UpdateLastAccessDate").equalsIgnoreCase("no")) {
                updateLastAccessdate = false;
            } else {
                updateLastAccessdate = true;
            }
        }

        // Any value other than "false" enables thread regulation.
        if (System.getProperty("s_regulateThread") != null) {
            if (System.getProperty("s_regulateThread").equalsIgnoreCase("false")) {
                s_regulateThread = false;
            } else {
                s_regulateThread = true;
            }
        }
    }

	/**
     * Standard constructor
     */
    public TVMOracle(String host, String port, String db, String user)
    {
        super(host, port, db, user);

        // Set the module name.
        _module           = "TVMOracle";

		// Default the statistics.
		_opsCreate        = 0;
		_tvmCreateTime    = 0;
		_opsGetInfo       = 0;
		_tvmGetInfoTime   = 0;
    }
    
	/**
     * Standard constructor
     */
    public TVMOracle(String host, String port, String db, String user, String _externalTVMDBConnectionTimeout)
    {
        // The timeout string goes through Long.valueOf, so a null or non-numeric value throws
        // NumberFormatException before any field is set.
        super(host, port, db, user, Long.valueOf(_externalTVMDBConnectionTimeout).longValue());

        // Set the module name.
        _module           = "TVMOracle";

		// Default the statistics.
		_opsCreate        = 0;
		_tvmCreateTime    = 0;
		_opsGetInfo       = 0;
		_tvmGetInfoTime   = 0;
    }
    
    /**
     * Opens a connection through the JDBC driver for the connection string,
     * registering the Oracle driver if none is found.
     * @return A database connection
     * @throws SQLException
     */
    private Connection getExternalConnection() throws SQLException
    {
        Connection connection = null;
        
        String connectionURL = getConnectionString();
        
        // The lookup uses the URL from getConnectionString, so a null URL from an unrecognised
        // database format cannot match any driver.
        Driver driver = DriverManager.getDriver(connectionURL);
        if(driver == null){
            DriverManager.registerDriver (new OracleDriver());
            driver = DriverManager.getDriver(connectionURL);
            if(driver == null){
                throw new SQLException("No driver found that can connect to "
                        + connectionURL);
            }
            
        }
        
        try {
            Properties props = new Properties();
            props.put("user", _user);
            props.put("password", _password);

            connection = driver.connect(connectionURL, props);

        } catch (SQLException e) {
            log(Log2Screen, e.getMessage());
            // The rethrown exception carries only the message, so callers do not see the vendor
            // error code or the SQLState of the original.
            throw new SQLException(e.getMessage());
        }

        return connection;
    }
    

	// ----------------------------------------
	// Standard vault management operations
	// ----------------------------------------

	/**
	 * Close the statement cache.
	 */
	public void close() throws SQLException
	{
		closeStatementCache();
	}


	/**
	 * No connection properties are needed.
	 */
	public void getConnectionProperties(HashMap<String,String> props) throws IOException
	{
	}

	
	/**
	 * Return the total time for TVM operations.
	 */
	public long getTotalTime()
	{
		return _tvmCreateTime+_tvmGetInfoTime;
	}

	/**
	 * Set the current credentials externally.
	 */
	public void setCredentials(String user, String password)
	{
		setAuth(user, password);
	}


	/**
	 * Return the connection string for Oracle.
	 */
 	public String getConnectionString()
 	{
		String result = null;
		// The database value picks the URL form. For example, host "h", port "1521" and
		// "service:S" give "jdbc:oracle:thin:@//h:1521/S", while "S" alone gives
		// "jdbc:oracle:thin:@h:1521:S". Any other shape, such as "a:b:c" or "x:S", leaves the
		// result null.
		String elements[] = _database.split(":");

		// Service naming
		if ((elements.length == 2) && (elements[0].equalsIgnoreCase("service") == true))
		{
			result = "jdbc:oracle:thin:@//"+_host+":"+_port+"/"+elements[1];
		}
		
		// SID naming
		if (elements.length == 1)
		{
			result = "jdbc:oracle:thin:@"+_host+":"+_port+":"+_database;
		}

		// Return the connection string.
		return result;
 	}
 	
 	/**
 	 * @return the JDBC driver class name
 	 */
 	public String getDriverClass()
 	{
    return _driverClass;
 	}

	/**
	 * Returns the SQL statement to perform locking
	 */
	public String getLockObjectSql(String lockTable)
	{
		// Oracle holds a table lock until the transaction ends. Pairing this with
		// getUnlockObjectSql is what releases it.
		return "LOCK TABLE "+lockTable+" IN EXCLUSIVE MODE";
	}
	
	/**
	 * Returns the SQL statement to perform unlocking
	 */
	public String getUnlockObjectSql(String lockTable)
	{
		// Oracle has no UNLOCK TABLE. Ending the transaction releases the lock, and it also
		// commits any other pending work on the connection.
		return "COMMIT";
	}



	/**
	 * Creates a lockable table that is then used in subsequent calls to lockObject
	 */
	public void createLockableObject(Connection connection, String lockTable) throws SQLException
	{
		// An "already exists" error is swallowed below, so calling this again for the same table
		// succeeds without recreating it.
		String statement = "CREATE TABLE "+lockTable+"\n"+
							   "(\n"+
							   "  LOCKER CHAR NULL\n"+
							   ")";
		Statement statementObj = null;
		try {
			// Create the locking table.
			statementObj = connection.createStatement();
			statementObj.execute(statement);
			log(Log2Screen,"--> SUCCESS");
		} catch (SQLException e) {
			// Log unexpected errors; an existing table is fine.
			if (e.getErrorCode() != 0x3BB) {
				String error = e.getMessage();
				log(Log2Screen,error+": SQLState: "+e.getSQLState());
				throw new SQLException("Unable to create lock table: "+lockTable+": "+e.getLocalizedMessage());
			}
		} finally {
			TVMUtilities.cleanupObject(statementObj);
		}
	}


 	/**
 	 * Print debugging information.
 	 * 
 	 */
 	public void debug()
 	{
		// Get URLs or locations loaded from
		CodeSource cs1 = OracleConnection.class.getProtectionDomain().getCodeSource();
		CodeSource cs2 = Connection.class.getProtectionDomain().getCodeSource();
		log(Log2File,"OConnection  = " + cs1.getLocation());
		if (cs2 != null) {		// null for classes loaded from the JDK
			log(Log2File,"Connection   = " + cs2.getLocation());			
		}
		
		log(Log2File,"Module       = "+_module);
		log(Log2File,"DriverClass  = "+_driverClass);
 		log(Log2File,"Host         = "+_host);
 		log(Log2File,"Port         = "+_port);
 		log(Log2File,"Database     = "+_database);
 		log(Log2File,"User         = "+_user);
 		log(Log2File,"Create       = "+_opsCreate);
 		log(Log2File,"Create Time  = "+_tvmCreateTime+" msec");
 		log(Log2File,"GetInfo      = "+_opsGetInfo);
 		log(Log2File,"GetInfo Time = "+_tvmGetInfoTime+" msec");
 		log(Log2File,"Total Time   = "+getTotalTime()+" msec");
 	

 	}

 	/**
 	 * Return fully qualified object name (if qualified!)
 	 *  
 	 */
 	private String getObjectName(String schema, String object, boolean quote)
 	{
 		String result = null;
 		
		// Quoted names keep their exact case in Oracle, while unquoted names are folded to upper
		// case. Mixing the two forms for one object only matches when the name is already upper
		// case.
		if (quote == true)
		{
			if (schema != null) {
				result = "\""+schema+"\".\""+object+"\"";
			} else {
				result = "\""+object+"\"";
			}
		}
		else
		{
			// Qualified or unqualified name.
			if (schema != null) {
				result = schema+"."+object;
			} else {
				result = object;
			}
		}
		
 		// Return result.
 		return result;
 	}
 	
/**
 * Install routine; nothing to do for Oracle.
 * 
 * @param params
 * @throws SQLException
 */
	public void install(HashMap<String,String> params) throws SQLException
	{
	}


	/**
	 * Uninstall routine; nothing to do for Oracle.
	 * 
	 * @param params
	 * @throws SQLException
	 */
	public void uninstall(HashMap<String,String> params) throws SQLException
	{
	}

	/**
	 * Executes the SQL statements given as SQL.0, SQL.1, ... in order.
	 * 
	 * @param params
	 * @throws SQLException
	 */
	public void exec(HashMap<String,String> params) throws SQLException
	{
		Connection _connection   = null;
		Statement  exec          = null;
		
		// Extract SQL elements from the parameter list.
		int sql_offset = 0;
		String sql_param = null;
		String sql_val   = null;
		
		// Register and connect to Oracle.
		DriverManager.registerDriver (new oracle.jdbc.OracleDriver());
		_connection = DriverManager.getConnection(getConnectionString(),_user,_password);
		exec = _connection.createStatement(
				ResultSet.TYPE_SCROLL_SENSITIVE,
				ResultSet.CONCUR_UPDATABLE
				);

		// Execute the statements one at a time.
		while (sql_offset < params.size())
		{
			// Every key in params must be SQL.0 to SQL.n-1 with no gaps. With keys SQL.0, SQL.1
			// and one extra key, the loop looks for SQL.2 and throws.
			sql_param = "SQL."+sql_offset;
			sql_val   = params.get(sql_param);
			
			// Verify the parameter value.
			if (sql_val == null)
			{
				exec.close();
				_connection.close();
				throw new SQLException("Invalid SQL text at index: "+sql_param);
			}
			
			// Execute the SQL statement verifying no exceptions occur.
			try {
				exec.executeQuery(sql_val);
				sql_offset++;
			} catch (SQLException e) {
				log(Log2File,"exec: "+sql_val+" -- "+e.getMessage());
				try { exec.close(); } catch (SQLException ce) { }
				try { _connection.close(); } catch (SQLException ce) { }
				throw e;
			}
		}

		// Cleanup execute and the database connection.
		exec.close();
		_connection.close();
	}
	
	
	/**
	 * Upgrade will need to ensure that all required tables are in correct initial state for the current version.
	 */
	public void upgrade(HashMap<String,String> params) throws SQLException
	{
		Connection _connection = null;
		
		// Connect through the registered driver.
		_connection = getExternalConnection();

		TVMOracleUpgrader upgrader = new TVMOracleUpgrader();
		upgrader.upgrade(_connection,params);
	
		// Close the connection.
		_connection.close();
	}
	
	
	/**
	 * Create is expected to initialize the token vault and required metadata.  It is intended that required tables be created
	 * and validation performed to ensure activities were successful.
	 * 
	 * @param params
	 * @throws SQLException
	 */
	public void create(HashMap<String,String> params) throws SQLException
	{
		// Variables
		boolean         bTableExists = true;		
		String          statement    = null;
		String			sLastErrorMessage	= null;		

		Connection _connection   = null;
		Statement  exec          = null;
		
		try 
		{
			// Parameters
			boolean  bDebug    		          = true;
			String[] requiredParameters       = {"TokenVaultMasterTableName","TokenFormatTableName","TokenVaultTableName",
												 "IsTokenSequential","TokenSize","InputDataLength","CipherTextLength"};
			String[] optionalParameters       = {"TokenVaultMasterTableDataStorage","TokenVaultMasterTableIndexStorage",
					                             "TokenVaultTableDataStorage","TokenVaultTableIndexStorage","Debug", "TokenVaultSchemaName"};
			
			//
			// Parse the input parameters.
			//
			String debug = params.get("Debug");
			// A missing Debug parameter turns debug logging on. Only the exact lowercase "true"
			// also enables it.
			bDebug = ((debug == null) || (debug.compareTo("true") == 0));
			if (bDebug == true) log(Log2Screen,_module+".create");
			
			// Check logical parameters.  For debugging write parameters upon success.
			Vector<String> missingList = new Vector<String>();
			boolean bValid = true;
			// Every required parameter is checked before failing, so all missing names are logged
			// in one pass.
			for (int offset = 0; offset < requiredParameters.length; offset++)
			{
				String item = requiredParameters[offset];
				String value = params.get(item);
				if (value == null) {
					missingList.add(requiredParameters[offset]);
					bValid = false;
				} else {
					if (bDebug == true) log(Log2Screen,"  "+item+" = "+value);
				}
			}
			if (bValid == false)
			{
				for (int offset = 0; offset < missingList.size(); offset++)
				{
					log(Log2Screen,_module+".create: missing required parameter - "+missingList.get(offset));
				}
				throw new SQLException("One or more required parameters are missing.");
			}
			
			// Log the optional parameters.
			for (int offset = 0; offset < optionalParameters.length; offset++)
			{
				String item = optionalParameters[offset];
				String value = params.get(item);
				if (bDebug == true) log(Log2Screen,"  "+item+" = "+value);
			}
			
//
// All parameters are valid, match and setup.
//
			String  SchemaName                        = params.get("TokenVaultSchemaName");
			String  TokenVaultMasterTableName         = params.get("TokenVaultMasterTableName");
			String  TokenVaultMasterTableDataStorage  = params.get("TokenVaultMasterTableDataStorage");
			String  TokenVaultMasterTableIndexStorage = params.get("TokenVaultMasterTableIndexStorage");
			String  TokenFormatTableName              = params.get("TokenFormatTableName");
			String  TokenVaultTableName               = params.get("TokenVaultTableName");
			String  TokenVaultTableDataStorage        = params.get("TokenVaultTableDataStorage");
			String  TokenVaultTableIndexStorage       = params.get("TokenVaultTableIndexStorage");
			String  IsTokenSequential                 = params.get("IsTokenSequential");
			String  TokenSize                         = params.get("TokenSize");
			String  InputDataLength                   = params.get("InputDataLength");
			String  CipherTextLength                  = params.get("CipherTextLength");
			
			// Verify the actual vault name length; suffixes are appended to it for related objects.
			if (TokenVaultTableName.length() > 26) {
				// Suffixes of up to five characters, such as "_LOCK", "_CDT" and "_seq", are
				// appended to this name for the lock table, indexes and sequence.
				throw new SQLException("Token vault name cannot be longer than 26 characters.");
			}
			
			// Set the tablespace pieces.
			String token_vault_master_data  = "";
			if (TokenVaultMasterTableDataStorage != null) {
				// The tablespace names are quoted, so they must match the stored name in exact
				// case. The format table below reuses both master-table tablespaces.
				token_vault_master_data = " TABLESPACE \""+TokenVaultMasterTableDataStorage+"\"";
			}
			String token_vault_master_index = "";
			if (TokenVaultMasterTableIndexStorage != null) {
				token_vault_master_index = " USING INDEX TABLESPACE \""+TokenVaultMasterTableIndexStorage+"\"";
			}
			
			String token_vault_data  = "";
			if (TokenVaultTableDataStorage != null) {
				token_vault_data = " TABLESPACE \""+TokenVaultTableDataStorage+"\"";
			}
			String token_vault_index = "";
			if (TokenVaultTableIndexStorage != null) {
				token_vault_index = " USING INDEX TABLESPACE \""+TokenVaultTableIndexStorage+"\"";
			}	

			//
			// Setup the creation statements.
			//
			
			Vector<String> VaultCreationStatements = new Vector<String>();
			// These three vectors are parallel. Every statement must add exactly one entry to
			// each, or notes and flags attach to the wrong statement.
			Vector<String> VaultCreationNotes      = new Vector<String>();
			Vector<Boolean> VaultTableFlags        = new Vector<Boolean>();  // Whether any error on the object aborts creation.

			//
			// TOKEN VAULT MASTER TABLE
			//			
			statement = "CREATE TABLE "+getObjectName(SchemaName,TokenVaultMasterTableName,false)+"\n"+
						   "(\n"+
						   "  TABLENAME       VARCHAR2(30) NOT NULL,\n"+
						   "  ENCKEY          VARCHAR2(64) NOT NULL,\n"+ 
						   "  HMACKEY         VARCHAR2(64) NOT NULL,\n"+ 
						   "  TOKENVAULTNAME  VARCHAR2(30) NULL,\n"+
						   "  KEYROTATIONDATE DATE         NULL\n"+
						   ")" + token_vault_master_data;
			VaultCreationStatements.add(statement);
			VaultCreationNotes.add("VAULT CONFIG TABLE");
			// A false flag means errors the switch recognises, "already exists" and "already
			// indexed", are tolerated and creation continues. Unrecognised errors still abort.
			VaultTableFlags.add(false);
				
			statement = "CREATE UNIQUE INDEX "+getObjectName(SchemaName,TokenVaultMasterTableName+"_TN",true)+"\n"+
						   "  ON "+getObjectName(SchemaName,TokenVaultMasterTableName,true)+"(TABLENAME)";
			if (TokenVaultMasterTableIndexStorage != null) {
				statement = statement + " TABLESPACE \""+TokenVaultMasterTableIndexStorage+"\"";
			}
			VaultCreationStatements.add(statement);
			VaultCreationNotes.add("VAULT CONFIG INDEX (TABLENAME)");
			VaultTableFlags.add(false);
			
			//
			// FORMAT TABLE
			//
			statement = "CREATE TABLE "+getObjectName(SchemaName,TokenFormatTableName,false)+"\n"+
					    "(\n"+
						"  FORMATID            NUMBER(3)      NOT NULL,\n"+
						"  FORMATDESCRIPTION   VARCHAR2(30)   NULL,\n"+
						"  LEADPOSITIONS       NUMBER(3)      NOT NULL,\n"+
						"  TRAILPOSITIONS      NUMBER(3)      NOT NULL,\n"+
						"  LEADMASK            VARCHAR2(30)   NULL,\n"+
						"  LUHNCHECK           NUMBER(1)      NOT NULL,\n"+
						"  TOKENLENGTH         NUMBER(3)      NOT NULL,\n"+
						"  SPLITTER            VARCHAR2(2000) NULL,\n"+
						"  SPLICER             VARCHAR2(2000) NULL,\n"+
						"  CUSTOMTOKENIZER     VARCHAR2(2000) NULL,\n"+
						"  CUSTOMVALIDATOR     VARCHAR2(2000) NULL,\n"+
						"  FORMATWITHVALIDATOR NUMBER(3)      NULL,\n"+
						"  MINLENGTH           NUMBER(3)      NULL,\n"+
						"  MAXLENGTH           NUMBER(3)      NULL,\n"+
						"  FORMATFORTOKEN      NUMBER(3)      NULL\n"+
					    ")"+token_vault_master_data;
			VaultCreationStatements.add(statement);
			VaultCreationNotes.add("FORMAT CONFIG TABLE");
			VaultTableFlags.add(false);
			
			statement = "CREATE UNIQUE INDEX "+getObjectName(SchemaName,TokenFormatTableName+"_TF",true)+"\n"+
				       " ON "+getObjectName(SchemaName,TokenFormatTableName,true)+"(FORMATID)";
			if (TokenVaultMasterTableIndexStorage != null) {
				statement = statement + " TABLESPACE \""+TokenVaultMasterTableIndexStorage+"\"";
			}
			VaultCreationStatements.add(statement);
			VaultCreationNotes.add("FORMAT CONFIG INDEX (FORMAT ID)");
			VaultTableFlags.add(false);

			//
			// STRING TABLE for NVARCHAR2(4000)
			//
			statement = "CREATE TYPE "+getObjectName(SchemaName,"TM_STRING_TABLE_IT",false)+" AS TABLE OF NVARCHAR2(4000)";
			VaultCreationStatements.add(statement);
			VaultCreationNotes.add("STRING TABLE INPUT TYPE");
			VaultTableFlags.add(false);
			
			//
			// RAW TABLE for RAW(2000)
			//
			statement = "CREATE TYPE "+getObjectName(SchemaName,"TM_RAW_TABLE_IT",false)+" AS TABLE OF RAW(2000)";
			VaultCreationStatements.add(statement);
			VaultCreationNotes.add("RAW TABLE INPUT TYPE");
			VaultTableFlags.add(false);	
			
			//
			// STRING TABLE for VARRAY NVARCHAR2(4000)
			//
			statement = "CREATE TYPE "+getObjectName(SchemaName,"TM_STRING_TABLE_OT",false)+" IS VARRAY(10000) OF NVARCHAR2(4000)";
			VaultCreationStatements.add(statement);
			VaultCreationNotes.add("STRING TABLE OUTPUT TYPE");
			VaultTableFlags.add(false);

			//
			// INTEGER TABLE for VARRAY INTEGER
			//
			statement = "CREATE TYPE "+getObjectName(SchemaName,"TM_INTEGER_TABLE_OT",false)+" IS VARRAY(10000) OF INTEGER";
			VaultCreationStatements.add(statement);
			VaultCreationNotes.add("INTEGER TABLE OUTPUT TYPE");
			VaultTableFlags.add(false);
				
			//
			// RAW TABLE for VARRAY RAW(2000)
			//
			statement = "CREATE TYPE "+getObjectName(SchemaName,"TM_RAW_TABLE_OT",false)+" IS VARRAY(10000) OF RAW(2000)";
			VaultCreationStatements.add(statement);
			VaultCreationNotes.add("STRING TABLE OUTPUT TYPE");
			VaultTableFlags.add(false);
			

			//
			// LOCK TABLE FOR VAULT
			//
			statement = "CREATE TABLE "+getObjectName(SchemaName,TokenVaultTableName+"_LOCK",true)+"\n"+
						"(\n"+
						"  LOCKER CHAR NULL\n"+
						")";
			VaultCreationStatements.add(statement);
			VaultCreationNotes.add("LOCK TABLE FOR VAULT");
			VaultTableFlags.add(false);				
				
			
			//
			// TOKEN VAULT TABLE
			//
			
			String tokenlength      = "2000";
			String ciphertextlength = "2000";
			
			String primary_key = 	   "CREATE UNIQUE INDEX " + getObjectName(SchemaName,TokenVaultTableName+ "_TK", true) + "\n"+ "  ON "+getObjectName(SchemaName,TokenVaultTableName,true)+"(TOKEN)";
			if (TokenVaultTableIndexStorage != null) {
				primary_key = primary_key + " TABLESPACE \""+TokenVaultTableIndexStorage+"\"";
			}
		
			statement = "CREATE TABLE "+getObjectName(SchemaName,TokenVaultTableName,true)+"\n"+
						"(\n"+
						"  CUSTOMDATA      NVARCHAR2(1000),\n"+
						"  MACVALUE        RAW(32)     NOT NULL,\n"+
						"  TOKEN           NVARCHAR2("+tokenlength+") ,\n"+
						"  CIPHERTEXT      RAW("+ciphertextlength+")      NOT NULL,\n"+
						"  CREATIONDATE    DATE         NOT NULL,\n"+
						"  KEYROTATIONDATE DATE         NULL,\n"+
						"  PROPAGATED      NVARCHAR2(20) NULL,\n"+
						"  LASTACCESSDATE  DATE         NULL,\n"+
						"  TOKENPROPERTY   NVARCHAR2(16) NULL,\n"+
						"  CUSTOMTOKENPROPERTY   NVARCHAR2(255) NULL,\n"+
						"  PRIMARY KEY (TOKEN) USING INDEX "+"("+ primary_key +")"+
						")" +token_vault_data;
	
			VaultCreationStatements.add(statement);
			VaultCreationNotes.add("VAULT TABLE");
			// A true flag makes any error on this object abort creation, including "already
			// exists". Rerunning create against an existing vault therefore stops at this table.
			VaultTableFlags.add(true);
			
			statement = "CREATE INDEX "+getObjectName(SchemaName,TokenVaultTableName+"_CDT",true)+"\n"+
			       "  ON "+getObjectName(SchemaName,TokenVaultTableName,true)+"(CREATIONDATE)";
			if (TokenVaultTableIndexStorage != null) {
				statement = statement + " TABLESPACE \""+TokenVaultTableIndexStorage+"\"";
			}
			VaultCreationStatements.add(statement);
			VaultCreationNotes.add("VAULT INDEX (CREATIONDATE)");
			VaultTableFlags.add(true);
			
			statement = "CREATE INDEX "+getObjectName(SchemaName,TokenVaultTableName+"_RDT",true)+"\n"+
		       "  ON "+getObjectName(SchemaName,TokenVaultTableName,true)+"(KEYROTATIONDATE)";
			if (TokenVaultTableIndexStorage != null) {
				statement = statement + " TABLESPACE \""+TokenVaultTableIndexStorage+"\"";
			}
			VaultCreationStatements.add(statement);
			VaultCreationNotes.add("VAULT INDEX (KEYROTATIONDATE)");
			VaultTableFlags.add(true);
				
			statement = "CREATE INDEX "+getObjectName(SchemaName,TokenVaultTableName+"_TP",true)+"\n"+
		       "  ON "+getObjectName(SchemaName,TokenVaultTableName,true)+"(TOKENPROPERTY)";
			if (TokenVaultTableIndexStorage != null) {
				statement = statement + " TABLESPACE \""+TokenVaultTableIndexStorage+"\"";
			}
			VaultCreationStatements.add(statement);
			VaultCreationNotes.add("VAULT INDEX (TOKENPROPERTY)");
			VaultTableFlags.add(true);
			
			statement = "CREATE INDEX "+getObjectName(SchemaName,TokenVaultTableName+"_CTP",true)+"\n"+
		       "  ON "+getObjectName(SchemaName,TokenVaultTableName,true)+"(CUSTOMTOKENPROPERTY)";
			if (TokenVaultTableIndexStorage != null) {
				statement = statement + " TABLESPACE \""+TokenVaultTableIndexStorage+"\"";
			}
			VaultCreationStatements.add(statement);
			VaultCreationNotes.add("VAULT INDEX (CUSTOMTOKENPROPERTY)");
			VaultTableFlags.add(true);
	
			//
			// VAULT CUSTOM DATA INDEX
			//		
			statement = "CREATE UNIQUE INDEX "+getObjectName(SchemaName,TokenVaultTableName+"_CM",true)+"\n"+
						   "  ON "+getObjectName(SchemaName,TokenVaultTableName,true)+"(MACVALUE, CUSTOMDATA)";
			if (TokenVaultTableIndexStorage != null) {
				statement = statement + " TABLESPACE \""+TokenVaultTableIndexStorage+"\"";
			}
			VaultCreationStatements.add(statement);
			VaultCreationNotes.add("VAULT INDEX (CUSTOMDATA, MACVALUE)");
			VaultTableFlags.add(true);
				
			
			// Sequence for sequential tokens, starting at 11...1 with InputDataLength digits.
			if (IsTokenSequential.compareTo("true") == 0)
			{
				// For example, InputDataLength "4" gives START WITH 1111. Values of 1 or less give
				// 1. A non-numeric value throws NumberFormatException, which is not caught as an
				// SQLException below.
				int maxlength = Integer.parseInt(InputDataLength);
				String maxnumber = "1";
				int counter = 0;
				while (counter < maxlength-1)
				{
					maxnumber = maxnumber+"1";
					counter++;
				}
				
				// CACHE 1000 makes Oracle preallocate values in memory. Cached values lost on an
				// instance restart leave gaps in the token sequence.
				statement = "CREATE SEQUENCE "+getObjectName(SchemaName,TokenVaultTableName+"_seq",true)+" START WITH "+maxnumber+" INCREMENT BY 1 CACHE 1000";
				VaultCreationStatements.add(statement);
				VaultCreationNotes.add("VAULT SEQUENCE");
				VaultTableFlags.add(true);
			}
			
			// Register and connect to Oracle.
			DriverManager.registerDriver (new oracle.jdbc.OracleDriver());
			// The permission check and all DDL below run on this one connection. Nothing is
			// created until every statement has been built.
			_connection = DriverManager.getConnection(getConnectionString(),_user,_password);
			exec = _connection.createStatement(
					ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_UPDATABLE
					);
			
			//Check the Permissions of the user
			checkPermissions(_connection, params);
			
			//
			// Issue statements for token vault creation.  With errors this checks for existing objects and moves on.
			//
			for (int offset = 0; offset < VaultCreationStatements.size(); offset++)
			{
				// Statement, note and flag are read at the same index, relying on the parallel
				// vectors built above.
				statement = (String)VaultCreationStatements.get(offset);
				String item  = (String)VaultCreationNotes.get(offset);
				Boolean bTable = (Boolean)VaultTableFlags.get(offset);
				
				int errorCode = 0;
				
				// Attempt to create the object
				if (bDebug == true) log(Log2Screen,"\n"+statement);
				try { 
					
					exec.executeQuery(statement); 
					
					if (bDebug == true) log(Log2Screen,"--> SUCCESS");
					
				} catch (SQLException e) { 
					
					// Get the error code
					errorCode = e.getErrorCode();
					sLastErrorMessage = e.getMessage();
					if (bDebug == true) log(Log2Screen,sLastErrorMessage);
					
					switch (errorCode)
					{
					case 0x3BB: // AlreadyExists
						if (bDebug == true) log(Log2Screen,"--> OBJECT ALREADY EXISTS");
				        break;
				        
					case 0x580 : // Column Already Indexed
						if (bDebug == true) log(Log2Screen,"--> COLUMN(S) ALREADY INDEXED");
				        break;
				        
					case 0x4402: // Internal database error
						log(Log2Screen,"--> UNABLE TO CREATE OBJECT. THE LIKELY CAUSE IS INTERNAL DATABASE ERROR");
						// An internal database error aborts creation even for objects whose flag
						// allows errors.
						bTable = true;
				        break;
				    
					default:
						if (bDebug == true) {
							log(Log2Screen,"--> UNEXPECTED ERROR");
							log(Log2Screen,e.getMessage());
							log(Log2Screen,"--> TERMINATING TOKEN VAULT CREATION");
						}
						// Any unrecognised error code also forces an abort, whatever the object's
						// flag.
						bTable = true;
				        break;	  
					}
				}
				
				//
				// BREAK out of loop if there is an error otherwise continue on.
				//
				if ((errorCode != 0) && (bTable == true)) {
					// The loop stops at the first aborting error. Objects created before it are
					// left in place.
					log(Log2Screen,"CRITICAL ORACLE ERROR "+errorCode+" ENCOUNTERED WHILE CREATING "+item);
					bTableExists = false;
					break;	
				}
			}

			//
			// Determine success.
			//
			if (bTableExists == false) {
				log(Log2Screen,"TOKEN VAULT CREATION FAILED");
				// The exception text is the message of the last SQL error seen, which is the one
				// that stopped the loop.
				throw new SQLException(sLastErrorMessage);
			}
			
			log(Log2Screen,"TOKEN VAULT SUCCESSFULLY CREATED");
			
			// Cleanup execute and the database connection.
			exec.close();
			_connection.close();
			
		} catch (SQLException ex)
		{
			// The statement holds whichever statement was last built or executed, so the logged
			// SQL shows how far creation got.
			if (statement != null)
			{
				log(Log2Screen,statement);
			}
			if (exec != null) try { exec.close(); } catch (SQLException e) { }
			if (_connection != null) try { _connection.close(); } catch (SQLException e) { }
			throw ex;
		}
	}

	/**
	 * Function to drop the TVM objects of a Token Vault: its entry in
	 * SFNT_KEY_TABLE, the Token Vault table, the Token Vault sequence and the
	 * LOCK table.
	 * 
	 * @param currenciesIn
	 *            A HashMap<String, String> of convenience input parameters.
	 * @throws SQLException
	 */
	public void drop(HashMap<String, String> currenciesIn) throws SQLException {
		String tokenVaultNameIn = null;
		String schemaIn = null;
		String keyVaultTable = null;
		int debugLevel = 0;
		String tmp = null;
		String query = null;

		tmp = currenciesIn.get("Debug");
		if (tmp == null) {
			debugLevel = 0;
		} else if (0 == tmp.compareTo("true")) {
			debugLevel = 1;
		}

		tmp = currenciesIn.get("TokenVaultName");
		if (tmp == null) {
			System.out.println("Missing required parameter - TokenVaultName");
			throw new SQLException("Missing required parameter.");
		}
		tokenVaultNameIn = tmp;

		tmp = currenciesIn.get("SchemaOwner");
		schemaIn = tmp;
		if (tmp != null) {
			// The schema goes in unquoted, so it must be a plain identifier and Oracle folds it to
			// upper case. The vault table below uses quoted, case-exact names instead.
			keyVaultTable = nonquotedIdentifier(tmp) + ".SFNT_KEY_TABLE"; 
		} else {
			keyVaultTable = "SFNT_KEY_TABLE";
		}

		String tokenVaultTable;
		if (schemaIn != null) {
			tokenVaultTable = quoteIdentifier(schemaIn) + "."
					+ quoteIdentifier(tokenVaultNameIn);
		} else {
			tokenVaultTable = quoteIdentifier(tokenVaultNameIn);
		}

		Connection conn;
		
		DriverManager.registerDriver(new oracle.jdbc.OracleDriver());
		
		conn = DriverManager.getConnection(
				getConnectionString(), _user, _password);

		Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
				ResultSet.CONCUR_UPDATABLE);

		/*
		 * Build and execute query to delete the entry from the keyVaultTable table for
		 * this Token Vault.
		 */
		query = "DELETE FROM " + keyVaultTable + " WHERE TABLENAME = '"
				+ tokenVaultNameIn.replace("'", "''") + "'";
		try {
			stmt.executeQuery(query);

			query = "DROP TABLE " + tokenVaultTable;

			if (debugLevel != 0) {
				log(0, query);
			}

			stmt.executeQuery(query);
		} catch (SQLException e) {
			try { stmt.close(); } catch (SQLException ce) { }
			try { conn.close(); } catch (SQLException ce) { }
			throw e;
		}

		/*
		 * Build and execute query to drop the tokenVault sequence for this Token Vault.
		 * A missing sequence (ORA-02289) is ignored.
		 */
		query = "DROP SEQUENCE "
				+ getObjectName(schemaIn, tokenVaultNameIn + "_seq", true);

		try {
			if (debugLevel != 0) {
				log(0, query);
			}
			
			stmt.executeQuery(query);
		} catch (SQLException e) {
			// Only a missing sequence is tolerated; any other error ends the drop before the LOCK
			// table is touched.
			if (e.getErrorCode() != 2289) {
				try { stmt.close(); } catch (SQLException ce) { }
				try { conn.close(); } catch (SQLException ce) { }
				throw e;
			}
		}

		/*
		 * Build and execute query to drop the LOCK table for this Token Vault.
		 * A missing table (ORA-00942) is ignored, other errors are only logged.
		 */
		query = "DROP TABLE "
				+ getObjectName(schemaIn, tokenVaultNameIn + "_LOCK", true);

		try {
			if (debugLevel != 0) {
				log(0, query);
			}
			
			stmt.executeQuery(query);
		} catch (SQLException e) {
			// A failure here never aborts the drop; errors other than a missing table are only
			// logged.
			if (e.getErrorCode() != 942) {
				log(1, "Error dropping lock table: "
						+ e.getLocalizedMessage() + "Error code: "
						+ e.getErrorCode());
			}
		}

		stmt.close();
		conn.close();
	}

	/**
	 * Function to retrieve the session information. For Oracle, it's the SID and
	 * SERIAL#.
	 * 
	 * @param conn
	 *            An internal or external connection.
	 * @throws SQLException
	 */
	public void getSessionInfo(Connection conn) throws SQLException {
		// The cast requires a connection from the Oracle driver.
		OracleConnection oracleConnection = (OracleConnection)conn;
		
		int sid = 0;
		int serial = 0;
		String strSID;
		String strSERIAL;
		String query;
		PreparedStatement stmt;
		ResultSet result;

		// V$MYSTAT holds only the current session's statistics, so any one of its rows gives this
		// session's SID.
		query = "SELECT SID, SERIAL# FROM V$SESSION "
				+ " WHERE SID = (SELECT SID FROM V$MYSTAT WHERE ROWNUM = 1)";
		stmt = oracleConnection.prepareStatement(query);
		result = stmt.executeQuery();

		/*
		 * If we succeeded in obtaining the information, build the message.
		 */
		if (true == result.next()) {
			strSID = result.getString(1);
			strSERIAL = result.getString(2);

			sid = Integer.parseInt(strSID);
			serial = Integer.parseInt(strSERIAL);

			result.close();
			stmt.close();

			log(1, "ORACLE Session Information:");
			log(1, "  TYPE    = " + oracleConnection);
			log(1, "  SID     = " + sid);
			log(1, "  SERIAL# = " + serial);
		} else {
			result.close();
			stmt.close();
			log(1, "Failed to determine SID and SERIAL#.");
			throw new SQLException("Failed to determine SID and SERIAL#.");
		}
	}

	/**
	 * Function to retrieve some Oracle database attributes.
	 * 
	 * @param schemaIn
	 *            The schema to use.
	 * @param currenciesOut
	 *            A HashMap<String, String> of values to return.
	 * @throws SQLException
	 */
	public void getDatabaseMetaInfo(String schemaIn,
			HashMap<String, String> currenciesOut) throws SQLException {
		Connection conn = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		String queryString = null;
		Integer cTableStorageAreas = 0;

		DriverManager.registerDriver(new oracle.jdbc.OracleDriver());

		conn = DriverManager.getConnection(
				getConnectionString(), _user, _password);

		/*
		 * Get the names of all table storage areas/locations/usages.
		 */
		queryString = "SELECT TABLESPACE_NAME FROM USER_TABLESPACES WHERE CONTENTS = 'PERMANENT' ORDER BY TABLESPACE_NAME";

		stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
				ResultSet.CONCUR_UPDATABLE);
		resultSet = stmt.executeQuery(queryString);

		/*
		 * Store a currency for each table storage area/location/usage, numbered
		 * from 1.
		 */
		while (resultSet.next()) {
			String currencyValue = resultSet.getString(1);

			cTableStorageAreas++;

			String currencyName = "TableStorageArea."
					+ cTableStorageAreas.toString();

			currenciesOut.put(currencyName, currencyValue);
		}

		/*
		 * Store the number of table storage areas/locations/usages in the currencies.
		 */
		currenciesOut.put("TableStorageAreaCount",
				cTableStorageAreas.toString());

		resultSet.close();

		/*
		 * Does the key table exist?
		 */
		if (null == schemaIn) {
			queryString = "SELECT TABLE_NAME FROM USER_TABLES WHERE TABLE_NAME = 'SFNT_KEY_TABLE'";
		} else {
			queryString = "SELECT TABLE_NAME FROM ALL_TABLES WHERE TABLE_NAME = 'SFNT_KEY_TABLE' AND OWNER = '"
					+ schemaIn.replace("'", "''") + "'";
		}

		// The same statement is reused for this query once the first result set is closed.
		resultSet = stmt.executeQuery(queryString);

		if (resultSet.next()) {
			currenciesOut.put("KeyTableExists", "true");
		} else {
			currenciesOut.put("KeyTableExists", "false");
		}

		resultSet.close();

		stmt.close();
		conn.close();
	}

	/**
	 * Function to extract token vault key info from internal TVM tables. Relies on
	 * the key table entry for the specified token vault.
	 * 
	 * @param conn
	 *            An internal or external connection.
	 * @param schemaIn
	 *            The Schema to use.
	 * @param tokenVaultNameIn
	 *            The name of the Token Vault table of interest.
	 * @param currenciesOut
	 *            A HashMap<String, String> of values to return.
	 * @throws SQLException
	 */
	public void getTokenVaultInfo(Connection conn, String schemaIn,
			String tokenVaultNameIn, HashMap<String, String> currenciesOut)
			throws SQLException {
		PreparedStatement preparedStatementObject = null;
		ResultSet resultSetObject = null;
		String query = null;
		String keyVaultTable = null;
		Timestamp start = null;
		Timestamp end = null;

		start = now();

		if (schemaIn != null) {
			keyVaultTable = nonquotedIdentifier(schemaIn) + ".SFNT_KEY_TABLE";
		} else {
			keyVaultTable = "SFNT_KEY_TABLE";
		}

		// The name is matched against either TABLENAME or TOKENVAULTNAME; if several rows match,
		// only the first is used.
		query = "SELECT ENCKEY, HMACKEY, TO_CHAR" + "(KEYROTATIONDATE, "
				+ "'DD-MON-YYYY HH24:MI:SS'), TOKENVAULTNAME FROM "
				+ keyVaultTable + " " + "WHERE TABLENAME = ? OR "
				+ "TOKENVAULTNAME = ?";

		try {
			preparedStatementObject = conn.prepareStatement(query);
			preparedStatementObject.setString(1, tokenVaultNameIn);
			preparedStatementObject.setString(2, tokenVaultNameIn);
			resultSetObject = preparedStatementObject.executeQuery();

			// With no matching row, currenciesOut is left unchanged and no error is raised.
			if (true == resultSetObject.next()) {

				// A null ENCKEY or HMACKEY makes trim throw, which the catch below turns into an
				// SQLException. A null date is stored as a null value.
				String szEnc = resultSetObject.getString(1).trim();
				String szHMAC = resultSetObject.getString(2).trim();
				String szTimestamp = resultSetObject.getString(3);

				/*
				 * Trim trailing spaces off, if exists
				 */
				if (null != szTimestamp) {
					szTimestamp = szTimestamp.trim();
				}

				String tokenVaultName = resultSetObject.getString(4);

				/*
				 * We set in the Hashmap:
				 */
				currenciesOut.put("CryptoKeyName", szEnc);
				currenciesOut.put("HMACKeyName", szHMAC);
				currenciesOut.put("KeyRotationDate", szTimestamp);
				currenciesOut.put("TokenVaultName", tokenVaultName);
			}

		} catch (Exception err) {
			log(0, "ERROR GETTING TOKEN VAULT INFO " + err.getMessage());
			if (resultSetObject != null) try { resultSetObject.close(); } catch (SQLException e) { }
			if (preparedStatementObject != null) try { preparedStatementObject.close(); } catch (SQLException e) { }
			throw new SQLException(err.getMessage());
		}

		resultSetObject.close();
		preparedStatementObject.close();

		end = now();

		/*
		 * Record the number of ops and the time elapsed.
		 */
		_opsGetInfo++;
		_tvmGetInfoTime += end.getTime() - start.getTime();
	}

	/**
	 * Wrapper function to extract token vault key info from internal TVM tables.
	 * See @getTokenVaultInfo().
	 * 
	 * @param schemaIn
	 *            The Schema to use.
	 * @param tokenVaultNameIn
	 *            The name of the Token Vault table of interest.
	 * @param currenciesOut
	 *            A HashMap<String, String> of values to return.
	 * @throws SQLException
	 */
	public void getTokenVaultInfoExt(String schemaIn, String tokenVaultNameIn,
			HashMap<String, String> currenciesOut) throws SQLException {
		Connection conn = null;

		conn = getExternalConnection();

		getTokenVaultInfo(conn, schemaIn, tokenVaultNameIn, currenciesOut);

		conn.close();
	}

	/**
	 * Function to rename an existing token vault and optionally update the token
	 * vault name in the key table.
	 * 
	 * @param tokenVaultNameIn
	 *            The name of the Token Vault table of interest.
	 * @param toBeTokenVaultNameIn
	 *            The new name to assign to the Token Vault.
	 * @param updateKeyTableIn
	 *            A Boolean value to determine whether to update any keyvault table
	 *            entries.
	 * @param notUsefulIn
	 *            Unused.
	 * @param notUsefulAlsoIn
	 *            Unused.
	 * @throws SQLException
	 */
	public void renameTokenVault(String tokenVaultNameIn, String toBeTokenVaultNameIn,
			Boolean updateKeyTableIn, Boolean notUsefulIn, Integer notUsefulAlsoIn)
			throws SQLException {

		PreparedStatement preparedStatement = null;
		Connection connection = null;
		String query = null;

		DriverManager.registerDriver(new oracle.jdbc.OracleDriver());
		
		connection = DriverManager.getConnection(
				getConnectionString(), _user, _password);

		// Both names are quoted and unqualified, so they are case-exact and resolved for the
		// connecting user.
		query = "ALTER TABLE " + quoteIdentifier(tokenVaultNameIn) + " RENAME TO "
				+ quoteIdentifier(toBeTokenVaultNameIn);
		preparedStatement = connection.prepareStatement(query);

		preparedStatement.execute();
		connection.commit();

		preparedStatement.close();

		// updateKeyTableIn must not be null, since it is unboxed here. The update matches only
		// TOKENVAULTNAME, and TABLENAME is left unchanged.
		if (updateKeyTableIn) {
			query = "UPDATE sfnt_key_table"
					+ " SET tokenvaultname = ? " + "WHERE tokenvaultname = ?";

			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setString(1, toBeTokenVaultNameIn);
			preparedStatement.setString(2, tokenVaultNameIn);

			preparedStatement.executeUpdate();
			connection.commit();

			preparedStatement.close();
		}

		connection.close();
	}

	/**
	 * Function to get a list (keyvault) of token vaults.
	 * 
	 * @param currenciesOut
	 *            A HashMap<String, String> of values to return.
	 * @throws SQLException
	 */
	public void getTokenVaultListExt(HashMap<String, String> currenciesOut)
			throws SQLException {
		Connection conn = null;
		PreparedStatement preparedStatementObject = null;
		ResultSet resultSetObject = null;
		String query = null;
		Integer cTableCount;

		cTableCount = 0;

		DriverManager.registerDriver(new oracle.jdbc.OracleDriver());
		
		/*
		 * Try to open a connection to the database.
		 */
		try {
			conn = DriverManager.getConnection(getConnectionString(), _user, _password);
		} catch (SQLException e) {
			log(0, e.getMessage());
			throw new SQLException(e.getMessage());
		}

		/*
		 * Build and execute query to get the tablenames from the keyvault table.
		 */
		query = "SELECT TABLENAME FROM SFNT_KEY_TABLE ORDER BY TABLENAME";

		preparedStatementObject = conn.prepareStatement(query);
		resultSetObject = preparedStatementObject.executeQuery();

		/*
		 * Store a currency for each table, numbered from 0.
		 */
		while (resultSetObject.next()) {
			String currencyName;
			String currencyValue;

			currencyName = "TokenVault." + cTableCount.toString();
			currencyValue = resultSetObject.getString(1);

			currenciesOut.put(currencyName, currencyValue);

			cTableCount++;
		}

		/*
		 * Store the number of tables in the currencies.
		 */
		currenciesOut.put("TokenVaultCount", cTableCount.toString());

		resultSetObject.close();
		preparedStatementObject.close();

		/*
		 * Close the connection to the database.
		 */
		conn.close();
	}

	/**
	 * Function to get the values of a Token Vault column which aren't in the
	 * internal token table.
	 * 
	 * @param conn
	 *            An array with one internal or external connection.
	 * @param preparedStatementObject
	 *            An array with one prepared statement handle.
	 * @param tokenVaultNameIn
	 *            The name of the Token Vault table of interest.
	 * @param uniqueColumnNameIn
	 *            The name of the column in the Token Vault that uniquely identifies
	 *            the data.
	 * @param szInternalTokenTableNameIn
	 *            The name of the internal token table.
	 * @param resultSetObject
	 *            An array of result sets with one element.
	 * @throws SQLException
	 */
	public void getBaselineTokenData(Connection[] conn, PreparedStatement[] preparedStatementObject,
			String tokenVaultNameIn, String uniqueColumnNameIn,
			String szInternalTokenTableNameIn, ResultSet[] resultSetObject)
			throws SQLException {
		String query = null;

		// MINUS returns the distinct values present in the vault column and absent from TOKEN. The
		// casts give both sides the same type, which MINUS requires.
		query = "SELECT CAST(" + quoteIdentifier(uniqueColumnNameIn) + " AS VARCHAR2(2000))"
				+ " FROM " + quoteIdentifier(tokenVaultNameIn) + " MINUS " + " SELECT CAST(TOKEN AS VARCHAR2(2000)) FROM "
				+ quoteIdentifier(szInternalTokenTableNameIn);
				
		if (conn[0] == null) {
			DriverManager.registerDriver(new oracle.jdbc.OracleDriver());
			conn[0] = (OracleConnection) DriverManager.getConnection(getConnectionString(), _user, _password);
		}
		// Handles left from an earlier call are closed before their slots are replaced. The
		// connection is kept and reused, and the caller owns closing all three.
		if (resultSetObject[0] != null) {
			resultSetObject[0].close();
		}
		if (preparedStatementObject[0] != null) {
			preparedStatementObject[0].close();
		}
		
		preparedStatementObject[0] = conn[0].prepareStatement(query);
		resultSetObject[0] = preparedStatementObject[0].executeQuery();
	}

	/**
	 * Function to replace tokens in a Token Vault.
	 * 
	 * @param conn
	 *            An array with one internal or external connection.
	 * @param preparedStatementObject
	 *            An array with one prepared statement handle.
	 * @param tokenVaultNameIn
	 *            The name of the Token Vault table of interest.
	 * @param newTokenListIn
	 *            A collection of new tokens.
	 * @param originalTokensIn
	 *            A collection of original tokens.
	 * @throws SQLException
	 */
	public void updateTokens(Connection[] conn, PreparedStatement[] preparedStatementObject,
			String tokenVaultNameIn, String[] newTokenListIn,
			String[] originalTokensIn) throws SQLException {
		String query = null;

		query = "UPDATE " + quoteIdentifier(tokenVaultNameIn) + " " + "SET TOKEN = ? WHERE TOKEN = ?";

		if (conn[0] == null) {
			DriverManager.registerDriver(new oracle.jdbc.OracleDriver());
			conn[0] = (OracleConnection) DriverManager.getConnection(getConnectionString(), _user, _password);
		}

		// The statement is prepared only once per slot. A statement already in the slot is reused
		// with its original vault name, so the slot must be null or belong to the same vault.
		if (preparedStatementObject[0] == null) {
			preparedStatementObject[0] = conn[0].prepareStatement(query);
		}

		// The arrays are parallel, and originalTokensIn needs at least as many entries as
		// newTokenListIn. Each update can change several rows sharing a token, and nothing is
		// committed here.
		for (int i = 0; i < newTokenListIn.length; i++) {
			preparedStatementObject[0].setString(1, newTokenListIn[i]);
			preparedStatementObject[0].setString(2, originalTokensIn[i]);

			preparedStatementObject[0].executeUpdate();
		}
	}

	/**
	 * Function to re-key encrypted database fields. Called repeatedly: when
	 * arrTokenData[0] is null, the next batch of rows is read; otherwise the
	 * given ciphertexts are written back and committed. A row count of zero
	 * closes all handles.
	 * 
	 * @param tokenVaultNameIn
	 *            The name of the Token Vault table of interest.
	 * @param conn
	 *            An array with one internal or external connection.
	 * @param preparedStatementObject
	 *            An array of prepared statement handles with at least three
	 *            elements.
	 * @param resultSetObject
	 *            An array of result set handles with one element.
	 * @param arrCipherData
	 *            The ciphertext data read from, or to be written to, the rows.
	 * @param arrTokenData
	 *            The ROWIDs of the rows being re-keyed.
	 * @param rowsToProcess
	 *            A parameter which dictates the number of rows to process per
	 *            function call; on return it holds the number of rows processed.
	 * @throws SQLException
	 */
	public void rekey(String tokenVaultNameIn, Connection[] conn,
			PreparedStatement[] preparedStatementObject,
			ResultSet[] resultSetObject, byte[][] arrCipherData,
			String[] arrTokenData, Integer[] rowsToProcess)
			throws SQLException {
		Integer rowsRemaining = rowsToProcess[0];
		Integer totalRows = 0;
		Integer rowsMarkedForCipherUpdate = 0;
		String query = null;
		Integer rowCounter = 0;

		/*
		 * Local aliases for the result set and statement arrays.
		 */
		ResultSet[] resultSet = resultSetObject;
		PreparedStatement[] preparedStatement = preparedStatementObject;

		/*
		 * Sanity check. Make sure the number of entries in each array is sufficient
		 * for Oracle rekeying. If not, raise an exception.
		 */

		/*
		 * Connections for rekey: 1. The database connection.
		 */
		if (conn.length < 1) {
			String message = "Too few connection entries. 1 required.";
			System.out.println(message);
			throw new SQLException(message);
		}

		/*
		 * Statements for rekey: 1. Select the data. 2. Update the ciphertext.
		 * 3. Commit the transaction.
		 */
		if (preparedStatement.length < 3) {
			String message = "Too few statement handle entries. 3 required.";
			System.out.println(message);
			throw new SQLException(message);
		}

		/*
		 * Result sets for rekey: 1. Resultset for storing columnar data.
		 */
		if (resultSet.length < 1) {
			String message = "Too few result set entries. 1 required.";
			System.out.println(message);
			throw new SQLException(message);
		}

		// A zero row count ends the run. Every handle held in the arrays is closed, including the
		// connection, and nothing new is opened.
		if (rowsRemaining == 0) {
			if (resultSetObject[0] != null) {
				resultSetObject[0].close();
			}
			if (preparedStatementObject[0] != null) {
				preparedStatementObject[0].close();
			}
			if (preparedStatementObject[1] != null) {
				preparedStatementObject[1].close();
			}
			if (preparedStatementObject[2] != null) {
				preparedStatementObject[2].close();
			}

			if (conn[0] != null) {
				conn[0].close();
			}
			return;
		}

		/*
		 * Token vault name as an SQL string literal value.
		 */
		String tokenVaultNameLiteral = String.valueOf(tokenVaultNameIn).replace("'", "''");

		/*
		 * Token vault name as a quoted SQL identifier.
		 */
		String tokenVaultTable = quoteIdentifier(tokenVaultNameIn);

		/*
		 * Test for and alloc a connection if required.
		 */
		if (conn[0] == null) {
			DriverManager.registerDriver(new oracle.jdbc.OracleDriver());
			
			try {
				conn[0] = (OracleConnection) DriverManager.getConnection(
						getConnectionString(), _user, _password);
			} catch (SQLException err) {
				System.out.println(err.getMessage());
				throw new SQLException(err.getMessage());
			}

			/*
			 * Figure out the number of rows in this token vault, just for informational
			 * purposes.
			 */

			/*
			 * Query to figure out how many rows are in the token vault.
			 */
			query = "SELECT COUNT(*) FROM " + tokenVaultTable;

			PreparedStatement stmt = conn[0]
					.prepareStatement(query);
			ResultSet result = stmt.executeQuery();

			if (result.next()) {
				totalRows = result.getInt(1);
			}

			result.close();
			stmt.close();

			log(0, totalRows.toString() + " TOTAL ROW(S).");

			/*
			 * Query to figure out how many ciphertexts need to be re-keyed.
			 */
			query = "SELECT COUNT(*) FROM " + tokenVaultTable + " "
					+ "WHERE ((KEYROTATIONDATE IS NULL) AND "
					+ "       ((CREATIONDATE IS NULL) OR " + "        (CREATIONDATE < "
					+ "           (SELECT KEYROTATIONDATE FROM SFNT_KEY_TABLE "
					+ "            WHERE  TOKENVAULTNAME = '" + tokenVaultNameLiteral + "')"
					+ "       ))" + "      ) " + "OR    ((KEYROTATIONDATE IS NULL) OR "
					+ "       (KEYROTATIONDATE < "
					+ "           (SELECT KEYROTATIONDATE FROM SFNT_KEY_TABLE "
					+ "            WHERE  TOKENVAULTNAME = '" + tokenVaultNameLiteral + "')"
					+ "       )" + "      ) ";

			stmt = conn[0].prepareStatement(query);
			result = stmt.executeQuery();

			if (result.next()) {
				rowsMarkedForCipherUpdate = result.getInt(1);
			}

			result.close();
			stmt.close();

			log(0, rowsMarkedForCipherUpdate.toString()
					+ " ROW(S) WILL BE RE-KEYED.");
		}

		if (preparedStatement[0] == null) {

			// Any row with a null KEYROTATIONDATE already matches the second OR branch. So this
			// selects rows whose KEYROTATIONDATE is null or earlier than this vault's rotation
			// date in the key table. If the vault has no key table row, the subquery yields null
			// and only null-date rows match.
			query = "SELECT ROWIDTOCHAR(ROWID), CIPHERTEXT FROM "
					+ tokenVaultTable + " "
					+ "WHERE ((KEYROTATIONDATE IS NULL) AND "
					+ "       ((CREATIONDATE IS NULL) OR " + "        (CREATIONDATE < "
					+ "           (SELECT KEYROTATIONDATE FROM SFNT_KEY_TABLE "
					+ "            WHERE  TOKENVAULTNAME = '" + tokenVaultNameLiteral + "')"
					+ "       ))" + "      ) " + "OR    ((KEYROTATIONDATE IS NULL) OR "
					+ "       (KEYROTATIONDATE < "
					+ "           (SELECT KEYROTATIONDATE FROM SFNT_KEY_TABLE "
					+ "            WHERE  TOKENVAULTNAME = '" + tokenVaultNameLiteral + "')"
					+ "       )" + "      ) ";

			// These casts require the Oracle driver's own classes; objects from another driver
			// raise ClassCastException.
			preparedStatement[0] = (OraclePreparedStatement) conn[0]
					.prepareStatement(query);
			// The cursor is opened once and read in batches over many calls. Under Oracle read
			// consistency, rows updated meanwhile through statement 1 don't change what it
			// returns.
			resultSet[0] = (OracleResultSet) preparedStatement[0]
					.executeQuery();
		}

		if (preparedStatement[1] == null) {

			// Once SYSDATE is not earlier than the key table's rotation date, an updated row no
			// longer matches the selection above on a later run.
			query = "UPDATE " + tokenVaultTable + " SET CIPHERTEXT = ? , "
					+ "KEYROTATIONDATE = SYSDATE WHERE ROWID = CHARTOROWID(?)";

			preparedStatement[1] = (OraclePreparedStatement) conn[0]
					.prepareStatement(query);
		}

		if (preparedStatement[2] == null) {
			preparedStatement[2] = (OraclePreparedStatement) conn[0]
					.prepareStatement("COMMIT");
		}

		// The caller alternates calls. With arrTokenData[0] null, a batch is read, which leaves
		// arrTokenData[0] set so the next call writes that batch back. The caller must null
		// arrTokenData[0] again before the next read.
		if (arrTokenData[0] == null) {

			/*
			 * Get the data.
			 */
			while ((rowCounter < rowsRemaining) && (true == resultSet[0].next())) {

				arrTokenData[rowCounter] = resultSet[0].getString(1);
				arrCipherData[rowCounter] = resultSet[0].getBytes(2);

				rowCounter++;
			}

		} else {
			/*
			 * Re-encrypt the data.
			 */
			while (rowCounter < arrTokenData.length
					&& arrTokenData[rowCounter] != null) {

				preparedStatement[1].setBytes(1, arrCipherData[rowCounter]);
				preparedStatement[1].setString(2, arrTokenData[rowCounter]);

				preparedStatement[1].executeUpdate();

				rowCounter++;
			}

			/*
			 * Commit the data.
			 */
			preparedStatement[2].executeUpdate();
		}

		/*
		 * Processed rows so far.
		 */
		rowsToProcess[0] = rowCounter;
	}

	/**
	 * Returns the name as an Oracle quoted identifier. Oracle identifiers
	 * cannot contain double quotation marks or the null character.
	 */
	private static String quoteIdentifier(String name) throws SQLException {
		// String.valueOf makes a null name the identifier "null" rather than an error. Quoted
		// names are case-exact, so "Vault" and "VAULT" are different tables.
		String value = String.valueOf(name);
		if (value.indexOf('"') >= 0 || value.indexOf('\0') >= 0) {
			throw new SQLException("Invalid identifier: " + value);
		}
		return "\"" + value + "\"";
	}

	/**
	 * Returns the name if it is a valid Oracle nonquoted identifier.
	 */
	private static String nonquotedIdentifier(String name) throws SQLException {
		// The name must be non-null. It needs a letter first, then letters, digits, _, $ or #:
		// "HR_1" passes, while "1HR" or "a.b" throws.
		if (!name.matches("\\p{L}[\\p{L}\\p{N}_$#]*")) {
			throw new SQLException("Invalid identifier: " + name);
		}
		return name;
	}

	/**
		Oracle implementation of method to set the key information for a token vault.  Both the
		CryptoKeyName (name of the database object with the encryption keys) and the
		HMACKeyName (name of the database object with the token vault HMAC keys) are required.
		<p>
		When the keys have already been set, an optional KeyRotationDate of START or STOP
		sets or clears the key rotation date of the token vault.
		<p>
		@precondition		A token vault must exist in order to run this method successfully
		@param				tName	Name of the token vault being configured
		@param				tInfo	A map of name/value pairs with configurable information to
									be set.  For example ("HMACKeyName", "SYS_VAULT_HMAC_KEYS").
		@exception			SQLException  If a required parameter is missing, the table is not a
			token vault or the information could not be set
	 */
	public void setTokenVaultInfo(String tName, HashMap<String, String> tInfo)
		throws SQLException
	{
		Connection con = null;
		String sql = null;
		PreparedStatement stmt = null;
		ResultSet rst = null;

		boolean isTrue = true;
		int numCols = 0;
		String errMsg = null;	
  
		try
		{
			String hmackey = (String)tInfo.get("HMACKeyName");
			if( hmackey == null )
			{
				log(0, "Missing required parameter - HMACKeyNName");	
				isTrue = false;
			}

			String ckey = (String)tInfo.get("CryptoKeyName");
			if( ckey == null )
			{
				log(0, "Missing required parameter - CryptoKeyName");	
				isTrue = false;
			}


            // Possible values: START, STOP
            String rotRequest = (String)tInfo.get("KeyRotationDate");

			String tknVault	= (String)tInfo.get("TokenVaultName");

			String schema = (String)tInfo.get("SchemaName");

			String keytblstr;
			if(schema == null)
			{
				keytblstr = "SFNT_KEY_TABLE";
			}
			else
			{
				keytblstr = schema + ".SFNT_KEY_TABLE";
			}

			//  Validate input
			if(isTrue == false)
			{
				log(0, "One or more required parameters are missing.");
				throw new SQLException("One or more required parameters are missing.");
			}


			// Validate table name by verifying that:
			//		a) It exists
			//		b) It is a Token Vault			

			// First, lets check to verify that the table exists

			DriverManager.registerDriver(new OracleDriver());
			con = DriverManager.getConnection(getConnectionString(),_user, _password);	

			try	{  		

				// Check to see if the token vault exists  
				if(schema == null)
					sql = "SELECT COUNT(*) FROM USER_TABLES WHERE TABLE_NAME = ?";
				else
					sql = "SELECT COUNT(*) FROM ALL_TABLES WHERE TABLE_NAME = ? AND OWNER = ?";

				stmt = con.prepareStatement(sql);
				stmt.setString(1, tknVault);
				if(schema != null)
					stmt.setString(2, schema);

				rst = stmt.executeQuery();	
				rst.next();
				isTrue = true;
				if(rst.getInt( (int) 1) == 0)
				{
					isTrue = false;
				}
				rst.close();
				stmt.close();
	
				// If it doesn't, bomb out
				if(isTrue == false)
				{
					String msg;
					if(schema != null)
						msg = "TOKEN VAULT " + schema + "." + tName + " DOES NOT EXIST";
					else
						msg = "TOKEN VAULT " + tName + " DOES NOT EXIST";
					throw new SQLException(msg);
				}

	

				// Let's now verify that the table looks like a token vault

				if(schema == null)
					sql = "SELECT COUNT(*) FROM USER_TAB_COLUMNS WHERE TABLE_NAME = ? AND COLUMN_NAME IN (?, ?, " + 
						"?, ?, ?, ?)"; 
				else
					sql = "SELECT COUNT(*) FROM ALL_TAB_COLUMNS WHERE TABLE_NAME = ? AND COLUMN_NAME IN (?, ?, " + 
						"?, ?, ?, ?) AND OWNER = ?";
				stmt = con.prepareStatement(sql);
				stmt.setString(1, tknVault);
				stmt.setString(2, "CUSTOMDATA");
				stmt.setString(3, "MACVALUE");
				stmt.setString(4, "TOKEN");
				stmt.setString(5, "CIPHERTEXT");
				stmt.setString(6, "CREATIONDATE");
				stmt.setString(7, "KEYROTATIONDATE");
				if(schema != null)
					stmt.setString(8, schema);

				rst = stmt.executeQuery();	
				rst.next();
				isTrue = true;
				numCols = (int) rst.getInt(1);
				if(numCols != 6)
				{
					isTrue = false;
				}

				rst.close();
				stmt.close();

				if(isTrue == false)
				{
					String msg;
					if(schema != null)
						msg = "TABLE " + schema + "." + tName + " DOESN'T LOOK LIKE A TOKEN VAULT";
					else
						msg = "TABLE " + tName + " DOESN'T LOOK LIKE A TOKEN VAULT";
					throw new SQLException(msg);
				}

				isTrue = true;	
				sql = ("INSERT INTO " + keytblstr +  "(TABLENAME, ENCKEY, HMACKEY, TOKENVAULTNAME) " + 
										"VALUES(?, ?, ?, ?)");

						stmt = con.prepareStatement(sql);
						stmt.setString(1, tName);
						stmt.setString(2, ckey);
						stmt.setString(3, hmackey);
						stmt.setString(4, tknVault);

						stmt.executeUpdate();
						stmt.close();

			} catch(SQLException Ex) {
				int oraErr = Ex.getErrorCode();
				errMsg = Ex.getMessage();

				switch(oraErr)
				{
					case 1:		// unique constraint
						// If this was just a key rotation request, let's process it here
						if(rotRequest != null)
						{
							try
							{ 	
								isTrue = true;
								if(rotRequest.compareTo("START") == 0)
									sql = "UPDATE " + keytblstr + " SET KEYROTATIONDATE = SYSDATE " + 
											"WHERE TABLENAME = ?";
								else if(rotRequest.compareTo("STOP") == 0)
									sql = "UPDATE " + keytblstr + " SET KEYROTATIONDATE = NULL " +
										"WHERE TABLENAME = ?";
								else
									isTrue = false;

								if(isTrue)
								{
									stmt = con.prepareStatement(sql);
									stmt.setString(1, tName);
									stmt.executeUpdate();
									stmt.close();
								}


							} catch (SQLException Ex2) {
								Ex2.getErrorCode();
								errMsg = Ex2.getMessage();
								errMsg += ("FAILED TO SET KEY ROTATION DATE TO " + rotRequest);
								isTrue = false;
							}

						}
						else
						{
							if(schema != null)
								errMsg = "KEYS HAVE ALREADY BEEN SET FOR TOKEN VAULT " + schema + "." + tName;
							else
								errMsg = "KEYS HAVE ALREADY BEEN SET FOR TOKEN VAULT " + tName;
							isTrue = false;
						}
						break;
					default:
						if(schema != null)
							errMsg = "CRITICAL ORACLE ERROR " + oraErr + " WAS ENCOUNTERED WHILE " +
								"SETTING KEYS FOR TOKEN VAULT " + schema + "." + tName;
						else
							errMsg = "CRITICAL ORACLE ERROR " + oraErr + " WAS ENCOUNTERED WHILE " +
								"SETTING KEYS FOR TOKEN VAULT " + tName;
						isTrue = false;
						break;
				}
					if(isTrue == false)
					{
						if(schema != null)
							log(0, "FAILED TO SET INFO FOR TOKEN VAULT " + schema + "." + tName);
						else
							log(0, "FAILED TO SET INFO FOR TOKEN VAULT " + tName);
						throw new SQLException(errMsg);
					}
						

			}

			if(schema != null)
				log(0, "TOKEN VAULT INFO HAS BEEN SET FOR TOKEN VAULT " + schema + "." + tName);
			else
				log(0, "TOKEN VAULT INFO HAS BEEN SET FOR TOKEN VAULT " + tName);
			rst.close();
			stmt.close();
			con.close();
			return;

		} catch(SQLException Ex) {
			if(sql != null)
				log(0, sql);
			throw new SQLException(Ex.getMessage());
		}
	}

	/**
		Oracle implementation to locate the token format matching the given information.  When
		no matching token format exists, a new one is inserted.  The format id found or assigned
		is stored in the map under "FormatId".
	*/
	public void setTokenFormatInfo(Connection con, HashMap<String, String> tf)
		throws SQLException
	{
		OracleConnection ocn = (OracleConnection)con;

		String sql = null;
		ResultSet rst = null;
		OraclePreparedStatement stmt = null;
        String formatDesc = null;
        String leadMask = null;
        String splitter = null;
        String splicer = null;
        String customTokenizer = null;
        String customValidator = null;
        String formatWithValidator = null;
        int leadPositions = 0;
        int trailPositions = 0;
        int luhnCheck = 0;
        int tokenLength = 0;

        int formatForToken = 0;
        int minLength = 0;
        int maxLength = 0;

		String val = (String)tf.get("FormatId");
		if(val == null)
			throw new SQLException("Missing FormatId");
		// Only validated here; the stored format id is looked up or assigned below
		Integer.parseInt(val);

		val = (String)tf.get("MinimumFormatId");
		if(val == null)
			throw new SQLException("Missing MinimumFormatId");
		int minFormatId = Integer.parseInt(val);

		val = (String)tf.get("FormatDescription");
		if(val != null)
		{
			if(val.length() == 0)
				val = null;
 		}
		formatDesc = val;

		val = (String)tf.get("LeadPositions");	
		if(val != null)
			leadPositions = Integer.parseInt(val);

		val = (String)tf.get("TrailPositions");	
		if(val != null)
			trailPositions = Integer.parseInt(val);

		val = (String)tf.get("LeadMask");	
		if(val != null)
		{
			if(val.length() == 0)
				val = null;
		}
		leadMask = val;

		val = (String)tf.get("LuhnCheck");
		if(val != null)
			luhnCheck = Integer.parseInt(val);

		val = (String)tf.get("TokenLength");
		if(val != null)
			tokenLength = Integer.parseInt(val);

		splitter = (String)tf.get("Splitter");
		splicer = (String)tf.get("Splicer");
		if((splitter != null && splicer == null) || 
       	(splitter == null && splicer != null))
		{
				throw new SQLException("Splitter and Splicer must both be specified");
		}
	
		customTokenizer = (String)tf.get("CustomTokenizer");

		customValidator = (String)tf.get("CustomValidator");

        val = (String)tf.get("FormatForToken");
        if(val != null && val.length() > 0)
        {
			formatForToken = Integer.valueOf(val).intValue();

            String sMin = (String)tf.get("MinLength");
            String sMax = (String)tf.get("MaxLength");
            minLength = Integer.valueOf(sMin).intValue();
            maxLength = Integer.valueOf(sMax).intValue();
        }



		// Token Format Lookup

        int i = 1;
		if((splitter != null && splicer != null))
			sql = "SELECT FORMATID FROM SFNT_TOKEN_FORMAT " + 
				"WHERE SPLITTER = ? AND SPLICER = ?";
 		else if(customTokenizer != null && customTokenizer.length() > 0)
			sql = "SELECT FORMATID FROM SFNT_TOKEN_FORMAT " + 
				"WHERE CUSTOMTOKENIZER = ?";
		else if(customValidator != null && customValidator.length() > 0)
			{
				formatWithValidator = (String)tf.get("FormatWithValidator");
				if(formatWithValidator == null)
					throw new SQLException("CustomValidator and FormatWithValidator" + 
                                                "must both be specified");

				sql = "SELECT FORMATID FROM SFNT_TOKEN_FORMAT " + 
						"WHERE FORMATWITHVALIDATOR = ? AND " + 
						"CUSTOMVALIDATOR = ?";
			}
        else if(formatForToken > 0)
        {
            sql = "SELECT formatid FROM sfnt_token_format " + 
                            "WHERE FORMATFORTOKEN = ? AND MINLENGTH =  ? AND " + 
                            "MAXLENGTH = ? AND LEADMASK ";

            if(leadMask == null)
            {
            	sql += "IS NULL";
            }
            else
            {
				sql += "= ?";
            }
        }
 		else
		{
			sql = "SELECT FORMATID FROM SFNT_TOKEN_FORMAT WHERE " +
			"LEADPOSITIONS = ? AND TRAILPOSITIONS = ? AND LUHNCHECK = ? AND " +
				"TOKENLENGTH = ?";

			if(formatDesc == null)
				sql += " AND FORMATDESCRIPTION IS NULL";
			else
				sql += " AND FORMATDESCRIPTION = ?";
	
			if(leadMask == null)
				sql += " AND LEADMASK IS NULL";
			else
				sql += " AND LEADMASK = ?";

		}
		
		stmt = (OraclePreparedStatement) ocn.prepareStatement(sql);



        if((splitter != null && splicer != null))
        {
			stmt.setString(i, splitter);
			i++;
			stmt.setString(i, splicer);
			i++;
 		}
		else if(customTokenizer != null && customTokenizer.length() > 0)
        {
			stmt.setString(i, customTokenizer);
			i++;
		}
		else if(customValidator != null && customValidator.length() > 0)
		{
			stmt.setString(i, formatWithValidator);
			i++;
			stmt.setString(i, customValidator);
			i++;
		}
        else if(formatForToken > 0)
        {
            stmt.setInt(i, formatForToken);
            i++;
            stmt.setInt(i, minLength);
            i++;
            stmt.setInt(i, maxLength);
            i++;
            if(leadMask != null)
            {
                stmt.setString(i, leadMask);
                i++;
            }
        }
		else
		{
			stmt.setInt(i, leadPositions);	
			i++;
			stmt.setInt(i, trailPositions);
			i++;
			stmt.setInt(i, luhnCheck);	
			i++;
			stmt.setInt(i, tokenLength);	
			i++;
			if(formatDesc != null)
			{
				stmt.setString(i, formatDesc);	
				i++;
			}
			if(leadMask != null)
			{
				stmt.setString(i, leadMask);	
				i++;
			}

		}
	
		rst = stmt.executeQuery();
		if(rst.next())
		{
			tf.put("FormatId", rst.getString((int) 1));	
			TVMUtilities.cleanupObject(rst);
			TVMUtilities.cleanupObject(stmt);
			return;		// Return here if a match has been located
		}

		// If we get here, a token format was not located.  We must now CREATE a token format
		TVMUtilities.cleanupObject(rst);
		TVMUtilities.cleanupObject(stmt);


		try
		{
			stmt = (OraclePreparedStatement) ocn.prepareStatement( "SELECT MAX(FORMATID) + 1 FROM SFNT_TOKEN_FORMAT");
		}
		catch(Exception e)
		{
			throw new SQLException("GetTokenFormatId: Statement cache access error.");
		}

        rst = stmt.executeQuery();
		rst.next();
		int formatId = rst.getInt(1);
		TVMUtilities.cleanupObject(rst);
		TVMUtilities.cleanupObject(stmt);

		if(formatId < minFormatId)
		{
			formatId = minFormatId;
		}

		tf.put("FormatId", new Integer(formatId).toString());

		try
		{
			stmt = (OraclePreparedStatement) ocn.prepareStatement(
				"INSERT INTO SFNT_TOKEN_FORMAT " + 
				"(FORMATID, FORMATDESCRIPTION, LEADPOSITIONS, TRAILPOSITIONS,  LEADMASK, " + 
				"LUHNCHECK, TOKENLENGTH, SPLITTER, SPLICER,  CUSTOMTOKENIZER, " + 
				"CUSTOMVALIDATOR, FORMATWITHVALIDATOR,  FORMATFORTOKEN, MINLENGTH, " + 
				"MAXLENGTH) " + 
				"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		}
		catch(Exception e)
		{
			throw new SQLException("InsertTokenFormat: Statement cache access error.");
		}


		stmt.setInt(1, formatId);
		if(formatDesc != null)
			stmt.setString(2, formatDesc);
		else
			stmt.setNull(2, java.sql.Types.VARCHAR);
		stmt.setInt(3, leadPositions);
		stmt.setInt(4, trailPositions);
		if(leadMask != null)
			stmt.setString(5, leadMask);
		else
			stmt.setNull(5, java.sql.Types.VARCHAR);
		stmt.setInt(6, luhnCheck);
		stmt.setInt(7, tokenLength);
		if(splitter != null)
			stmt.setString(8, splitter);
		else
			stmt.setNull(8, java.sql.Types.VARCHAR);
		if(splicer != null)
			stmt.setString(9, splicer);
		else
			stmt.setNull(9, java.sql.Types.VARCHAR);
		if(customTokenizer != null)
			stmt.setString(10, customTokenizer);
		else
			stmt.setNull(10, java.sql.Types.VARCHAR);
		if(customValidator != null)
			stmt.setString(11, customValidator);
		else
			stmt.setNull(11, java.sql.Types.VARCHAR);
		if(formatWithValidator != null)
			stmt.setString(12, formatWithValidator);
		else
			stmt.setNull(12, java.sql.Types.INTEGER);
        stmt.setInt(13, formatForToken);
        stmt.setInt(14, minLength);
        stmt.setInt(15, maxLength);

		// Execute here, let transaction handle commits/rollbacks
		stmt.executeUpdate();

		TVMUtilities.cleanupObject(stmt);

		return;
	}

 	/**
		Oracle implementation - gets the token format information for a specified token format id
	*/
	public void getTokenFormatInfo(Connection con, HashMap<String, String> tf)
		throws SQLException
	{
		OracleConnection ocn = (OracleConnection)con;

		OraclePreparedStatement stmt = null;
		ResultSet rst = null;
		String val = null;
		int formatId = 0;

		int fmtId = 0;
		int leadPos = 0;
		int trailPos = 0;
		String leadMask = null;
		int luhnCheck = 0;
		int tknLength = 0;
		String splitter = null;
		String splicer = null;
		String customTokenizer = null;
		String customValidator = null;
		String formatWithValidator = null;

		String pscKey = _psc.makeKey(ocn, "getTokenFormatInfo", "SFNT_TOKEN_FORMAT");



		val = (String)tf.get("FormatId");
		if(val == null)
			throw new SQLException("Missing required parameter - FormatId");
		formatId = Integer.parseInt(val);




		try
		{
			_psc.create(pscKey);
			_psc.lock(pscKey);

			stmt = (OraclePreparedStatement) _psc.get(pscKey, "GetTokenFormat");
			if(stmt == null)
			{
				stmt = (OraclePreparedStatement) ocn.prepareStatement(
				"SELECT FORMATID, FORMATDESCRIPTION, " +
				"LEADPOSITIONS, TRAILPOSITIONS, LEADMASK, " + 
				"LUHNCHECK, TOKENLENGTH, SPLITTER, SPLICER, " + 
				"CUSTOMTOKENIZER, CUSTOMVALIDATOR, FORMATWITHVALIDATOR, " + 
				"FORMATFORTOKEN, MINLENGTH, MAXLENGTH " + 
				"FROM SFNT_TOKEN_FORMAT " +
				"WHERE FORMATID = ?");
				_psc.put(pscKey, "GetTokenFormat", stmt);
			}
			_psc.unlock(pscKey);
		}
		catch(Exception e)
		{
			_psc.unlock(pscKey);
			_psc.unuse(pscKey, "GetTokenFormat", stmt);
			throw new SQLException("GetTokenFormat: Statement cache access error.");
		}


			stmt.setInt(1, formatId);
			rst = stmt.executeQuery();

			if(rst.next() == false)	
			{
				tf.put("FormatId", null);	
				_psc.unuse(pscKey, "GetTokenFormat", stmt);
				rst.close();
				return;
			}
			fmtId = rst.getInt((int) 1);
			tf.put("FormatId", new Integer(fmtId).toString());

			val = rst.getString((int)2);		
			tf.put("FormatDescription", val);

			leadPos = rst.getInt((int)3);		
			tf.put("LeadPositions", new Integer(leadPos).toString());

			trailPos = rst.getInt((int)4);		
			tf.put("TrailPositions", new Integer(trailPos).toString());

			leadMask = rst.getString((int)5);		
			tf.put("LeadMask", leadMask);

			luhnCheck = rst.getInt((int)6);		
			tf.put("LuhnCheck", new Integer(luhnCheck).toString());
	
			tknLength = rst.getInt((int)7);		
			tf.put("TokenLength", new Integer(tknLength).toString());

			splitter = rst.getString((int)8);		
			tf.put("Splitter", splitter);

			splicer = rst.getString((int)9);		
			tf.put("Splicer", splicer);

			customTokenizer = rst.getString((int)10);		
			tf.put("CustomTokenizer", customTokenizer);

			customValidator = rst.getString((int)11);		
			tf.put("CustomValidator", customValidator);

			formatWithValidator = rst.getString((int)12);		
			if(formatWithValidator != null)
				tf.put("FormatWithValidator", formatWithValidator);
			else
				tf.put("FormatWithValidator", "0");

			tf.put("FormatForToken", rst.getString((int)13));
			tf.put("MinLength", rst.getString((int)14));
			tf.put("MaxLength", rst.getString((int)15));

			rst.close();
			_psc.unuse(pscKey, "GetTokenFormat", stmt);
			return;
	}

	/**
	 * Returns a PL/SQL block, to be used as a prepared statement, that retrieves the
	 * ciphertext for a collection of tokens from the given token vault.<p>
	 *
	 * The block takes two IN binds: a TM_STRING_TABLE_IT collection of tokens and a
	 * flag that, when 1, updates LASTACCESSDATE for every token.  It has three OUT
	 * binds: the TM_RAW_TABLE_OT collection of ciphertexts and two TM_STRING_TABLE_OT
	 * collections with the zero-based index and the SQLCODE of each token that failed.
	 *
	 * @param				tName Name of the token vault for which request is for
	 * @return 				SQL string for the prepared statement
	 */
	private String getCipherTextByTokenSQLText(String tName)
	{
		String vaultName = quotedVaultNameLiteral(tName);
		StringBuffer qtext = new StringBuffer();
		qtext.append("DECLARE\n");
		qtext.append("  vitoken   TM_STRING_TABLE_IT;\n");
		qtext.append("  vocipher  TM_RAW_TABLE_OT;\n");
		qtext.append("  veindex   TM_STRING_TABLE_OT;\n");
		qtext.append("  vecode    TM_STRING_TABLE_OT;\n");
		qtext.append("  vei       INTEGER;\n");
		qtext.append("  vsqltext  VARCHAR2(2000);\n");

        qtext.append("  updateLastAccessDate NUMBER(1);\n");

		qtext.append("BEGIN\n");
		qtext.append("  vitoken  := ?;\n");
		qtext.append("  updateLastAccessDate := ?;\n");
		qtext.append("  veindex  := TM_STRING_TABLE_OT();\n");
		qtext.append("  vecode   := TM_STRING_TABLE_OT();\n");
		qtext.append("  vocipher := TM_RAW_TABLE_OT();\n");
		qtext.append("  vei      := 1;\n");
		qtext.append("  FOR i IN 1..vitoken.COUNT\n");
		qtext.append("  LOOP\n");
		qtext.append("    vocipher.extend;\n");
		qtext.append("    BEGIN\n");
		qtext.append("        vsqltext := 'SELECT CIPHERTEXT ' || \n");
		qtext.append("                    'FROM " + vaultName + " ' || \n");
		qtext.append("                    'WHERE TOKEN = :bv_token';\n");
		qtext.append("        EXECUTE IMMEDIATE vsqltext INTO vocipher(i)\n");
		qtext.append("        USING vitoken(i);\n");

		qtext.append("    EXCEPTION\n");
		qtext.append("      WHEN NO_DATA_FOUND THEN\n");
		qtext.append("        vocipher(i) := NULL;\n");
		qtext.append("        veindex.extend;\n");
		qtext.append("        vecode.extend;\n");
		qtext.append("        veindex(vei) := TO_CHAR(i - 1);\n");
		qtext.append("        vecode(vei)  := TO_CHAR(sqlcode);\n");
		qtext.append("        vei          := vei + 1;\n");
		qtext.append("      WHEN OTHERS THEN\n");
		qtext.append("        vocipher(i) := NULL;\n");
		qtext.append("        veindex.extend;\n");
		qtext.append("        vecode.extend;\n");
		qtext.append("        veindex(vei) := TO_CHAR(i - 1);\n");
		qtext.append("        vecode(vei)  := TO_CHAR(sqlcode);\n");
		qtext.append("        vei          := vei + 1;\n");

		qtext.append("    END;\n");
		qtext.append("  END LOOP;\n");
		qtext.append("  ? := vocipher;\n");
		qtext.append("  ? := veindex;\n");
		qtext.append("  ? := vecode;\n");
        qtext.append("  IF( updateLastAccessDate = 1) THEN\n"); 

		qtext.append(" \t FOR k IN 1..vitoken.COUNT\n");
		qtext.append(" \t LOOP\n");
		qtext.append(" \t\t vsqltext := 'UPDATE ' || \n");
		qtext.append("    \t          ' " + vaultName + " ' || \n");
		qtext.append("    \t          ' SET LASTACCESSDATE = SYSDATE ' ||\n");
		qtext.append("    \t          ' WHERE TOKEN = :bv_tok '; \n");
		qtext.append("  \t\tEXECUTE IMMEDIATE vsqltext \n");
		qtext.append("    \t \t\t   USING vitoken(k);\n");
		qtext.append("    \t \t\t   commit;\n");
		qtext.append("  \tEND LOOP;\n");
		qtext.append(" END IF;\n");

		qtext.append("EXCEPTION\n");
		qtext.append("  WHEN OTHERS THEN\n");
		qtext.append("    RAISE;\n");
		qtext.append("END;");	
		return qtext.toString();

	}

	/**
	 * Returns the token vault name as a quoted Oracle identifier, with single quotes
	 * doubled so that it can be placed inside a PL/SQL string literal.
	 */
	private static String quotedVaultNameLiteral(String tName)
	{
		if(tName != null && (tName.indexOf('"') >= 0 || tName.indexOf('\0') >= 0))
			throw new IllegalArgumentException("Invalid token vault name: " + tName);
		return ("\"" + tName + "\"").replace("'", "''");
	}

    /**
     * Retrieves the cipher text for the tokens held in {@code tab.output} into {@code tken}.
     * Any exception raised while doing so is recorded as a batch error in {@code tab}
     * instead of being thrown.
     *
     * @param c    Connection to the database.
     * @param dt   Destination data type.
     * @param flds Field names to retrieve.  This parameter is not used.
     * @param tken Receives the cipher text for each token.
     * @param tab  Holds the tokens to look up and any errors that occur.
     * @throws java.sql.SQLException if a database access error occurs
     */
    public void getCipherTextByTokenWithErrors(Connection c, String dt, String[] flds, byte[][] tken, TmResult tab) throws SQLException {

        try {

            getCipherTextByTokenWithErrors2((OracleConnection) c, dt, flds, tken, tab);

        } catch (Exception e) {

            tab.setBatchError(e.getMessage());
        }

    }

    /**
     * Retrieves the cipher text for the tokens held in {@code tab.output} into {@code tken}.
     * A null token result leaves a null element in {@code tken}.
     *
     * @param c    Connection to the database.
     * @param dt   Destination data type.
     * @param flds Field names to retrieve.  This parameter is not used.
     * @param tken Receives the cipher text for each token.
     * @param tab  Holds the tokens to look up; receives error indexes and messages returned by the database.
     * @throws java.sql.SQLException if a database access error occurs
     */
    private void getCipherTextByTokenWithErrors2(OracleConnection c, String dt, String[] flds, byte[][] tken, TmResult tab) throws SQLException {

        String[] tokens = tab.output;
        OracleCallableStatement cs = null;
        ArrayDescriptor inputTokensArrayDesc;
        ARRAY inputTokensArray;
        Datum[] outputCipherText;
        String[] outputErrArray;
        String[] outputErrIdx;
        String key = _psc.makeKey(c, "getCipherTextByToken", dt);

        // Create array of tokens.
        now();
        inputTokensArrayDesc = ArrayDescriptor.createDescriptor("TM_STRING_TABLE_IT", c);
        inputTokensArray = new ARRAY(inputTokensArrayDesc, c, tokens);

        try {

            // Retrieve or create a prepared statement. Put in the cache if created.
            try {
                _psc.create(key);
                _psc.lock(key);
                cs = (OracleCallableStatement) _psc.get(key, "PLSQL");

                if (cs == null) {

                    cs = (OracleCallableStatement) c.prepareCall(getCipherTextByTokenSQLText(dt));
                    _psc.put(key, "PLSQL", cs);
                }
                _psc.unlock(key);
            } catch (Exception e) {
                _psc.unlock(key);
                _psc.unuse(key, "PLSQL", cs);
                throw new SQLException(e.getMessage());
            }

            // Set the bind variables.
            cs.setArray(1, inputTokensArray);

            // Was the update last access date turned on
            if (updateLastAccessdate)
                cs.setInt(2, 1);
            else
                cs.setInt(2, 0);

            cs.registerOutParameter(3, OracleTypes.ARRAY, "TM_RAW_TABLE_OT");
            cs.registerOutParameter(4, OracleTypes.ARRAY, "TM_STRING_TABLE_OT");
            cs.registerOutParameter(5, OracleTypes.ARRAY, "TM_STRING_TABLE_OT");
            cs.execute();
            c.commit();

        } catch (Exception e) {
            _psc.unuse(key, "PLSQL", cs);
            throw new SQLException(e.getMessage());
        }

        // Get the array of cipher text corresponding to token(s).
        outputCipherText = ((ARRAY) cs.getArray(3)).getOracleArray();

        // Get the array of index corresponding to token(s).
        outputErrIdx = (String[]) ((ARRAY) cs.getArray(4)).getArray();

        // Get the array of error corresponding to token(s).
        outputErrArray = (String[]) ((ARRAY) cs.getArray(5)).getArray();

        _psc.unuse(key, "PLSQL", cs);

        // Set the tab error indexes and messages (if any).
        if (outputErrIdx.length != 0) {
            tab.errorIndex = new Integer[outputErrIdx.length];
            for (int i = 0; i < outputErrIdx.length; i++) {
                tab.errorIndex[i] = new Integer(outputErrIdx[i]);
            }
            tab.statusType = 2;
        }

        if (outputErrArray.length != 0) {
            tab.errorMessage = new String[outputErrArray.length];
            for (int i = 0; i < outputErrArray.length; i++) {
                tab.errorMessage[i] = outputErrArray[i];
            }
            tab.statusType = 2;
        }

        // Set the return value as array of cipher text
        for (int i = 0; i < tokens.length; i++) {

            RAW cipher;

            cipher = (RAW) outputCipherText[i];
            if (cipher != null)
                tken[i] = (byte[]) cipher.toJdbc();
            else
                tken[i] = null;
        }

        now();

        // Set tab's statusType to success when no errors were returned.
        if (outputErrIdx.length == 0 && outputErrArray.length == 0)
            tab.statusType = 0;
    }

    /**
     * Retrieves the cipher text to which the specified tokens map.
     *
     * @param c          Connection to the database.
     * @param dt         Destination data type.
     * @param flds       Field names to retrieve.  This parameter is not used.
     * @param tken       Array of tokens to retrieve data for.
     * @param secureData Receives the cipher text for each token.
     * @throws java.sql.SQLException if a database access error occurs or an error is reported
     * @see TmResult
     * @see java.sql.Connection
     */
    public void getCipherTextByToken(Connection c, String dt, String[] flds, String[] tken, byte[][] secureData) throws SQLException {

        TmResult tab = null;
        tab = new TmResult();
        tab.output = tken;
        getCipherTextByTokenWithErrors(c, dt, flds, secureData, tab);

        switch (tab.getStatusType()) {
            case 1:
                throw new SQLException(tab.getBatchErrorMessage());
            case 2:
                throw new SQLException(tab.getErrorMessage()[0]);
            default:
                ;
        }
    }

    /**
     * Returns a PL/SQL script that performs all of the work in the retrieving
     * token(s) that have the MACVALUE column equal to input.
     * A MAC value that is not found yields a null token.
     *
     * @param tbl table name.
     * @return The PL/SQL script that returns the token corresponding to the MACVALUE.
     */
    private String getTokenByMACValueSQLText(String tbl) {
        tbl = quotedTableName(tbl);
        StringBuffer sqltext = new StringBuffer();
        sqltext.append("DECLARE\n");
        sqltext.append("  vmac     TM_RAW_TABLE_IT;\n");
        sqltext.append("  vmeta    TM_STRING_TABLE_IT;\n");
        sqltext.append("  vtoken   TM_STRING_TABLE_OT;\n");
        sqltext.append("  vsqltext VARCHAR2(2000);\n");
        sqltext.append("  updateLastAccessDate NUMBER(1);\n");

        sqltext.append("BEGIN\n");
        sqltext.append("  vmac   := ?;\n");
        sqltext.append("  vmeta  := ?;\n");
        sqltext.append("  updateLastAccessDate := ?;\n");
        sqltext.append("  vtoken := TM_STRING_TABLE_OT();\n");
        sqltext.append("  FOR i IN 1..vmac.COUNT\n");
        sqltext.append("  LOOP\n");
        sqltext.append("    vtoken.extend;\n");
        sqltext.append("    BEGIN\n");
        sqltext.append("      IF vmeta(i) IS NULL THEN\n");
        sqltext.append("        vsqltext := 'SELECT TOKEN ' || \n");
        sqltext.append("                    'FROM \"" + tbl + "\" ' || \n");
        sqltext.append("                    'WHERE MACVALUE = :bv_mac ' || \n");
        sqltext.append("                    'AND CUSTOMDATA IS NULL';\n");
        sqltext.append("        EXECUTE IMMEDIATE vsqltext INTO vtoken(i)\n");
        sqltext.append("        USING vmac(i);\n");
        sqltext.append("      ELSE\n");
        sqltext.append("        vsqltext := 'SELECT TOKEN ' || \n");
        sqltext.append("                    'FROM \"" + tbl + "\" ' || \n");
        sqltext.append("                    'WHERE MACVALUE = :bv_mac ' || \n");
        sqltext.append("                    'AND CUSTOMDATA = :bv_custom';\n");
        sqltext.append("        EXECUTE IMMEDIATE vsqltext INTO vtoken(i)\n");
        sqltext.append("        USING vmac(i), vmeta(i);\n");
        sqltext.append("      END IF;\n");
        sqltext.append("    EXCEPTION\n");
        sqltext.append("      WHEN NO_DATA_FOUND THEN\n");
        sqltext.append("        vtoken(i) := NULL;\n");
        sqltext.append("    END;\n");
        sqltext.append("  END LOOP;\n");
        sqltext.append("  ? := vtoken;\n");
        sqltext.append("  IF( updateLastAccessDate = 1 ) THEN\n");
        sqltext.append("  FOR k IN 1..vtoken.COUNT\n");
        sqltext.append("  LOOP\n");
        sqltext.append(" \t vsqltext := 'UPDATE ' || \n");
        sqltext.append("              ' \"" + tbl + "\" ' || \n");
        sqltext.append("              ' SET LASTACCESSDATE = SYSDATE ' ||\n");
        sqltext.append("              ' WHERE TOKEN = :bv_tok '; \n");
        sqltext.append("  \tEXECUTE IMMEDIATE vsqltext USING vtoken(k); \n");
        sqltext.append("  END LOOP;\n");
        sqltext.append(" END IF;\n");
        sqltext.append("EXCEPTION\n");
        sqltext.append("  WHEN OTHERS THEN\n");
        sqltext.append("    RAISE;\n");
        sqltext.append("END;");

        return sqltext.toString();
    }

    /**
     * Returns the token(s) that have the MACVALUE column equal to input.
     * A MAC value that is not found yields a null token.
     *
     * @param c       Connection to the database.
     * @param tbl     Destination data type.
     * @param flds    Custom data value for each MAC value.
     * @param mcv     Collection of MAC values.
     * @param tkn     Collection of tokens.
     */
    public void getTokenByMACValue(Connection c, String tbl, String[] flds, byte[][] mcv, String[] tkn) throws SQLException {

        OracleConnection oc = (OracleConnection) c;
        OracleCallableStatement cs = null;
        ArrayDescriptor inputMACArrayDesc, inputCustomDataArrayDesc;
        ARRAY inputMACArray, metaArray;
        String[] outMACValArray;
        String key = _psc.makeKey(oc, "getTokenByMACValue", tbl);

        now();

        // Create the arrays of MAC values and custom data.
        inputCustomDataArrayDesc = ArrayDescriptor.createDescriptor("TM_STRING_TABLE_IT", oc);
        inputMACArrayDesc = ArrayDescriptor.createDescriptor("TM_RAW_TABLE_IT", oc);
        inputMACArray = new ARRAY(inputMACArrayDesc, oc, mcv);
        metaArray = new ARRAY(inputCustomDataArrayDesc, oc, flds);

        try {

            // Retrieve or create a prepared statement. Put in the cache if created.
            try {
                _psc.create(key);
                _psc.lock(key);
                cs = (OracleCallableStatement) _psc.get(key, "PLSQL");

                if (cs == null) {
                    cs = (OracleCallableStatement) oc.prepareCall(getTokenByMACValueSQLText(tbl));
                    _psc.put(key, "PLSQL", cs);
                }

                _psc.unlock(key);

            } catch (Exception e) {
                _psc.unlock(key);
                _psc.unuse(key, "PLSQL", cs);
                throw new SQLException(e.getMessage());
            }

            // Set the bind variables.
            cs.setArray(1, inputMACArray);
            cs.setArray(2, metaArray);

            // Was the update last access date turned on
            if (updateLastAccessdate)
                cs.setInt(3, 1);
            else
                cs.setInt(3, 0);


            cs.registerOutParameter(4, OracleTypes.ARRAY, "TM_STRING_TABLE_OT");
            cs.execute();
            oc.commit();

        } catch (Exception e) {
            _psc.unuse(key, "PLSQL", cs);
            log(1, "getTokeByMACValue: " + e.getMessage());
            throw new SQLException(e.getMessage());
        }

        // Get the output array of token(s).
        // This is also an OUT variable for the stored proc.
        outMACValArray = (String[]) ((ARRAY) cs.getArray(4)).getArray();

        _psc.unuse(key, "PLSQL", cs);

        // Set the return value as array of token(s).
        for (int i = 0; i < outMACValArray.length; i++)
            tkn[i] = outMACValArray[i];

        now();
    }

    /**
     * Returns a PL/SQL script that performs all of the work
     * of retrieving token(s) whose CREATIONDATE is on or before the given end date.
     * Returns no more than 10000 tokens.
     *
     * @param tbl String Table name.
     * @return String PL/SQL script
     */
    private String getTokenByDateSQLText(String tbl) {
        tbl = quotedTableName(tbl);
        StringBuffer sqltext = new StringBuffer();
        sqltext.append("DECLARE\n");
        sqltext.append("  venddt   TM_STRING_TABLE_IT;\n");
        sqltext.append("  vmeta    TM_STRING_TABLE_IT;\n");
        sqltext.append("  vtoken   TM_STRING_TABLE_OT;\n");
        sqltext.append("  vsqltext VARCHAR2(2000);\n");
        sqltext.append("  updateLastAccessDate NUMBER(1);\n");
        sqltext.append("BEGIN\n");
        sqltext.append("  venddt := ?;\n");
        sqltext.append("  vmeta  := ?;\n");
        sqltext.append("  updateLastAccessDate := ?;\n");
        sqltext.append("  vtoken := TM_STRING_TABLE_OT();\n");
        sqltext.append("  IF vmeta.COUNT = 0 OR vmeta(1) IS NULL THEN\n");
        sqltext.append("    vsqltext := 'SELECT TOKEN ' || \n");
        sqltext.append("                'FROM \"" + tbl + "\" ' || \n");
        sqltext.append("                'WHERE TRUNC(CREATIONDATE, ''DDD'') <= ' || \n");
        sqltext.append("                'TO_DATE(:bv_enddt, ''YYYY-MM-DD'') ' || \n");
        sqltext.append("                'AND CUSTOMDATA IS NULL ' ||\n");
        sqltext.append("                'AND ROWNUM < 10001';\n");
        sqltext.append("    EXECUTE IMMEDIATE vsqltext\n");
        sqltext.append("    BULK COLLECT INTO vtoken\n");
        sqltext.append("    USING venddt(1);\n");
        sqltext.append("  ELSE\n");
        sqltext.append("    vsqltext := 'SELECT TOKEN ' || \n");
        sqltext.append("                'FROM \"" + tbl + "\" ' || \n");
        sqltext.append("                'WHERE TRUNC(CREATIONDATE, ''DDD'') <= ' || \n");
        sqltext.append("                'TO_DATE(:bv_enddt, ''YYYY-MM-DD'') ' || \n");
        sqltext.append("                'AND CUSTOMDATA = :bv_custom ' || \n");
        sqltext.append("                'AND ROWNUM < 10001';\n");
        sqltext.append("    EXECUTE IMMEDIATE vsqltext\n");
        sqltext.append("    BULK COLLECT INTO vtoken\n");
        sqltext.append("    USING venddt(1), vmeta(1);\n");
        sqltext.append("  END IF;\n");
        sqltext.append("  ? := vtoken;\n");
        sqltext.append("  IF( updateLastAccessDate = 1) THEN\n");
        sqltext.append("  FOR k IN 1..vtoken.COUNT\n");
        sqltext.append("  LOOP\n");
        sqltext.append(" \t vsqltext := 'UPDATE ' || \n");
        sqltext.append("              ' \"" + tbl + "\" ' || \n");
        sqltext.append("              ' SET LASTACCESSDATE = SYSDATE ' ||\n");
        sqltext.append("              ' WHERE TOKEN = :bv_tok '; \n");
        sqltext.append("  \tEXECUTE IMMEDIATE vsqltext \n");
        sqltext.append("     \t\t   USING vtoken(k);\n");
        sqltext.append("  END LOOP;\n");
        sqltext.append("  END IF;\n");
        sqltext.append("EXCEPTION\n");
        sqltext.append("  WHEN OTHERS THEN\n");
        sqltext.append("    RAISE;\n");
        sqltext.append("END;");

        return sqltext.toString();
    }


    /**
     * Returns a PL/SQL script that retrieves up to 10000 tokens whose creation date
     * (access type 100) or last access date falls within a start and end date.
     *
     * @param tbl String Table name.
     * @return String PL/SQL script
     */
    private String getTokenByRangeDateSQLText(String tbl) {
        tbl = quotedTableName(tbl);
        StringBuffer sqltext = new StringBuffer();
        sqltext.append("DECLARE\n");
        sqltext.append("  access_type    INTEGER;\n");
        sqltext.append("  vstartdt   TM_STRING_TABLE_IT;\n");
        sqltext.append("  venddt   TM_STRING_TABLE_IT;\n");
        sqltext.append("  vmeta    TM_STRING_TABLE_IT;\n");
        sqltext.append("  vtoken   TM_STRING_TABLE_OT;\n");
        sqltext.append("  vsqltext VARCHAR2(2000);\n");
        sqltext.append("  CREATION_DATE constant number := 100;\n");
        sqltext.append("  updateLastAccessDate NUMBER(1);\n");
        sqltext.append("BEGIN\n");
        sqltext.append("  access_type   := ?; \n");
        sqltext.append("  vstartdt := ?;\n");
        sqltext.append("  venddt := ?;\n");
        sqltext.append("  vmeta  := ?;\n");
        sqltext.append("  updateLastAccessDate := ?;\n");
        sqltext.append("  vtoken := TM_STRING_TABLE_OT();\n");
        sqltext.append("  IF vmeta.COUNT = 0 OR vmeta(1) IS NULL  THEN\n");
        sqltext.append("  IF (  access_type = CREATION_DATE ) THEN\n");
        sqltext.append("    vsqltext := 'SELECT TOKEN ' || \n");
        sqltext.append("                'FROM \"" + tbl + "\" ' || \n");
        sqltext.append("                'WHERE TRUNC( CREATIONDATE , ''DDD'') >=' || \n");
        sqltext.append("                ' TO_DATE(:bv_startdt, ''YYYY-MM-DD'') AND TRUNC( CREATIONDATE, ''DDD'') <= TO_DATE(:bv_enddt, ''YYYY-MM-DD'') ' || \n");
        sqltext.append("                'AND CUSTOMDATA IS NULL ' ||\n");
        sqltext.append("                'AND ROWNUM < 10001';\n");
        sqltext.append("  ELSE \n ");
        sqltext.append("    vsqltext := 'SELECT TOKEN ' || \n");
        sqltext.append("                'FROM \"" + tbl + "\" ' || \n");
        sqltext.append("                'WHERE TRUNC( LASTACCESSDATE , ''DDD'') >=' || \n");
        sqltext.append("                ' TO_DATE(:bv_startdt, ''YYYY-MM-DD'') AND TRUNC( LASTACCESSDATE, ''DDD'') <= TO_DATE(:bv_enddt, ''YYYY-MM-DD'') ' || \n");
        sqltext.append("                'AND CUSTOMDATA IS NULL ' ||\n");
        sqltext.append("                'AND ROWNUM < 10001';\n");
        sqltext.append("  END IF;\n");
        sqltext.append("    EXECUTE IMMEDIATE vsqltext\n");
        sqltext.append("    BULK COLLECT INTO vtoken\n");
        sqltext.append("    USING vstartdt(1),venddt(1);\n");
        sqltext.append("  ELSE\n");
        sqltext.append("  IF (  access_type = CREATION_DATE ) THEN\n");
        sqltext.append("    vsqltext := 'SELECT TOKEN ' || \n");
        sqltext.append("                'FROM \"" + tbl + "\" ' || \n");
        sqltext.append("                'WHERE TRUNC (CREATIONDATE, ''DDD'') >= ' || \n");
        sqltext.append("                ' TO_DATE(:bv_startdt, ''YYYY-MM-DD'') AND TRUNC( CREATIONDATE, ''DDD'')  <= TO_DATE(:bv_enddt, ''YYYY-MM-DD'') ' || \n");
        sqltext.append("                'AND CUSTOMDATA = :bv_custom ' || \n");
        sqltext.append("                'AND ROWNUM < 10001';\n");
        sqltext.append("  ELSE \n ");
        sqltext.append("    vsqltext := 'SELECT TOKEN ' || \n");
        sqltext.append("                'FROM \"" + tbl + "\" ' || \n");
        sqltext.append("                'WHERE TRUNC( LASTACCESSDATE , ''DDD'') >=' || \n");
        sqltext.append("                ' TO_DATE(:bv_startdt, ''YYYY-MM-DD'') AND TRUNC( LASTACCESSDATE, ''DDD'') <= TO_DATE(:bv_enddt, ''YYYY-MM-DD'') ' || \n");
        sqltext.append("                'AND CUSTOMDATA = :bv_custom  ' ||\n");
        sqltext.append("                'AND ROWNUM < 10001';\n");
        sqltext.append("  END IF;\n");
        sqltext.append("    EXECUTE IMMEDIATE vsqltext\n");
        sqltext.append("    BULK COLLECT INTO vtoken\n");
        sqltext.append("    USING vstartdt(1),venddt(1), vmeta(1);\n");
        sqltext.append("  END IF;\n");
        sqltext.append("  ? := vtoken;\n");
        sqltext.append("  IF( updateLastAccessDate = 1) THEN\n");
        sqltext.append("  FOR k IN 1..vtoken.COUNT\n");
        sqltext.append("  LOOP\n");
        sqltext.append(" \t vsqltext := 'UPDATE ' || \n");
        sqltext.append("              ' \"" + tbl + "\" ' || \n");
        sqltext.append("              ' SET LASTACCESSDATE = SYSDATE ' ||\n");
        sqltext.append("              ' WHERE TOKEN = :bv_tok '; \n");
        sqltext.append("  \tEXECUTE IMMEDIATE vsqltext \n");
        sqltext.append("     \t\t   USING vtoken(k);\n");
        sqltext.append("  END LOOP;\n");
        sqltext.append("  END IF;\n");
        sqltext.append("EXCEPTION\n");
        sqltext.append("  WHEN OTHERS THEN\n");
        sqltext.append("    RAISE;\n");
        sqltext.append("END;");

        return sqltext.toString();
    }

    /**
     * Returns the token(s) whose CREATIONDATE is on or before the given end date.
     * Returns no more than 10000 tokens.
     *
     * @param c       Connection Connection to database.
     * @param tbl     String Destination data type.
     * @param flds    String[] Custom data values, 0 or 1 entries.
     * @param startdt String start date.  This parameter is not used.
     * @param enddt   String end date in YYYY-MM-DD format.
     * @param tkn     String[] Array of tokens.
     */
    public void getTokenByDate(Connection c, String tbl, String[] flds, String startdt, String enddt, String[] tkn)
            throws SQLException {

        OracleConnection oc = (OracleConnection) c;
        OracleCallableStatement cs = null;
        ArrayDescriptor inputEndDateDesc;
        ARRAY inputEndDateArray, metaArray;
        String[] outEndDateArr;
        String[] endDate = {enddt};
        String key = _psc.makeKey(oc, "getTokenByDate", tbl);

        if (endDate.length != 1)
            throw new SQLException("Exactly one end date value required.");

        if (flds.length > 1)
            throw new SQLException("Number of meta data entries should be 0 or 1.");

        now();

        // Create the arrays of end date and custom data.
        inputEndDateDesc = ArrayDescriptor.createDescriptor("TM_STRING_TABLE_IT", oc);
        inputEndDateArray = new ARRAY(inputEndDateDesc, oc, endDate);
        metaArray = new ARRAY(inputEndDateDesc, oc, flds);

        try {

            // Retrieve or create a prepared statement. Put in the cache if created.
            try {
                _psc.create(key);
                _psc.lock(key);
                cs = (OracleCallableStatement) _psc.get(key, "PLSQL");

                if (cs == null) {
                    cs = (OracleCallableStatement) oc.prepareCall(getTokenByDateSQLText(tbl));
                    _psc.put(key, "PLSQL", cs);
                }

                _psc.unlock(key);

            } catch (Exception e) {
                _psc.unlock(key);
                _psc.unuse(key, "PLSQL", cs);
                throw new SQLException(e.getMessage());
            }

            // Set the bind variables.
            cs.setArray(1, inputEndDateArray);
            cs.setArray(2, metaArray);

            // Was the update last access date turned on
            if (updateLastAccessdate)
                cs.setInt(3, 1);
            else
                cs.setInt(3, 0);

            cs.registerOutParameter(4, OracleTypes.ARRAY, "TM_STRING_TABLE_OT");
            cs.execute();
            oc.commit();

        } catch (Exception e) {
            _psc.unuse(key, "PLSQL", cs);
            log(1, "getTokenByDate: " + e.getMessage());
            throw new SQLException(e.getMessage());
        }

        // Get the output array of token(s).
        // This is also an OUT variable for the stored proc.
        outEndDateArr = (String[]) ((ARRAY) cs.getArray(4)).getArray();

        _psc.unuse(key, "PLSQL", cs);

        // Set the return value as array of token(s).
        for (int i = 0; i < outEndDateArr.length; i++)
            tkn[i] = outEndDateArr[i];

        now();
    }

    /**
     * Prepares a table name for use as a quoted identifier inside a PL/SQL string literal.
     * Oracle quoted identifiers cannot contain double quotation marks or the null character;
     * single quotes are doubled for the enclosing literal.
     *
     * @param tbl table name.
     * @return the table name as it is placed in the PL/SQL text.
     */
    private static String quotedTableName(String tbl) {
        String name = String.valueOf(tbl);
        if (name.indexOf('"') >= 0 || name.indexOf('\u0000') >= 0)
            throw new IllegalArgumentException("Invalid table name: " + name);
        return name.replace("'", "''");
    }

	/**
	 * Looks up tokens whose TOKENPROPERTY matches tokenProperty as a LIKE pattern, optionally
	 * narrowed by CUSTOMDATA (vmeta) and CUSTOMTOKENPROPERTY. vmeta must have 0 or 1 entries, and
	 * retTokens must have room for every match, up to 10000.
	 */
	public void getTokenByTokenProperty(Connection conn, String[] retTokens, String[] vmeta, String tableName, String tokenProperty)
			throws SQLException {
	    
	    OracleConnection orconn;
		OracleCallableStatement ocs = null;

		ARRAY oratmeta = null;

		String sql = null;
        String[] tokenPrpertyArr = new String [2];
		// The property value is part of the cache key, so every distinct value gets its own cache
		// entry, although the SQL text does not depend on it.
		String csrKey = "getTokenByTokenProperty" + tokenProperty;
		
		orconn = (OracleConnection) conn;
		
		String pscKey = _psc.makeKey(orconn, csrKey, tableName);

		if (vmeta.length > 1) {
			throw new SQLException("Number of meta data entries should be 0 or 1.");
		}		

		now();

		ArrayDescriptor oradpos = ArrayDescriptor.createDescriptor(
				"TM_STRING_TABLE_IT", orconn);
		oratmeta = new ARRAY(oradpos, orconn, vmeta);
		
		// Long token properties are split: the first 16 characters go to TOKENPROPERTY,
		// the rest to CUSTOMTOKENPROPERTY
		if( tokenProperty.length() > 16  && tokenProperty.length()  < 272 ){
	        
		    // The bounds fit each part into the block's variables: 16 characters for TOKENPROPERTY
		    // and at most 255 for CUSTOMTOKENPROPERTY. A 20-character value splits into 16 + 4,
		    // and 271 = 16 + 255 is the longest value that is split.
		    tokenPrpertyArr[0] = tokenProperty.substring(0, 16);
                tokenPrpertyArr[1] = tokenProperty.substring(16, tokenProperty.length());
		}

		try {
			// Get a prepared statement from the cache
			try {
				_psc.create(pscKey);
				// The lock covers only fetching or creating the statement and is released before
				// binding. unuse is called on every exit path.
				_psc.lock(pscKey);
				ocs = (OracleCallableStatement) _psc.get(pscKey, "PLSQL");

				if (ocs == null) {

					sql = getTokenByTokenPropertySQLText(tableName);
					ocs = (OracleCallableStatement) orconn.prepareCall(sql);
					_psc.put(pscKey, "PLSQL", ocs);
				}
				_psc.unlock(pscKey);

			} catch (Exception e) {
				_psc.unlock(pscKey);
				_psc.unuse(pscKey, "PLSQL", ocs);
				throw new SQLException(e.getMessage());
			}

			// Bind positions follow the order of the ? markers in the block: vmeta, update flag,
			// tokenProperty, customTokenProperty, then the result collection.
			ocs.setArray(1, oratmeta); 
			if (updateLastAccessdate)
				ocs.setInt(2, 1); 
			else
				ocs.setInt(2, 0); 
			
			// This must use the same bounds as the split above, or the array entries are still
			// null. A shorter value goes whole into parameter 3 with a NULL parameter 4, which
			// makes the block pick the query without CUSTOMTOKENPROPERTY.
			if( tokenProperty.length() > 16  && tokenProperty.length()  < 272 ){
				ocs.setString(3, tokenPrpertyArr[0]);
				ocs.setString(4, tokenPrpertyArr[1]);
			}
			
			else{
				ocs.setString(3, tokenProperty);
				ocs.setNull(4, java.sql.Types.VARCHAR);
			}
			
			ocs.registerOutParameter(5, OracleTypes.ARRAY,"TM_STRING_TABLE_OT"); 

			ocs.execute();

			// The commit is needed because the block may have set LASTACCESSDATE on the returned
			// tokens.
			orconn.commit();

		} catch (Exception e) {
			_psc.unuse(pscKey, "PLSQL", ocs);
			log(1, "getTokenByTokenProperty: " + e.getMessage());
			throw new SQLException(e.getMessage());
		}

		// The out parameter is read before unuse releases the statement.
		ARRAY oatoken = (ARRAY) ocs.getArray(5);
		String[] ats = (String[]) (java.lang.Object[]) oatoken
				.getArray();

		_psc.unuse(pscKey, "PLSQL", ocs);

		// This throws ArrayIndexOutOfBoundsException if retTokens is shorter than the result.
		// Entries past the result count keep their old values.
		for (int i = 0; i < ats.length; i++) {
			retTokens[i] = ats[i];
		}

		now();
	}

	/**
	 * Builds the lookup block. Four branches cover whether vmeta(1) and customTokenProperty are
	 * NULL, because a NULL bound into '=' never matches a row. ROWNUM < 10001 caps the result at
	 * 10000 tokens. The table name is part of the text, so each table needs its own cached
	 * statement.
	 */
	private String getTokenByTokenPropertySQLText(String tName) {
		tName = quotedTableName(tName);

		StringBuffer buf = new StringBuffer();
		buf.append("DECLARE\n");
		buf.append("  vmeta    TM_STRING_TABLE_IT;\n");
		buf.append("  vtoken   TM_STRING_TABLE_OT;\n");
		buf.append("  vsqltext VARCHAR2(2000);\n");
		buf.append("  updateLastAccessDate NUMBER(1);\n");
		// These sizes match the Java-side split: 16 characters, then a remainder of up to 255.
		buf.append("  tokenProperty  NVARCHAR2(16) ;\n");
		buf.append("  customTokenProperty  NVARCHAR2(255);\n");
		buf.append("BEGIN\n");
		buf.append("  vmeta  := ?;\n");
		buf.append("  updateLastAccessDate := ?;\n");
		buf.append("  tokenProperty  := ? ;\n");
		buf.append("  customTokenProperty  := ?;\n");
		buf.append("  vtoken := TM_STRING_TABLE_OT();\n");
		buf.append("  IF vmeta.COUNT = 0 OR vmeta(1) IS NULL THEN\n");
		buf.append("      IF customTokenProperty IS NULL THEN\n");
		buf.append("          vsqltext := 'SELECT TOKEN ' || \n");
		buf.append("                     'FROM \""+tName+"\" ' || \n");
		buf.append("                     'WHERE TOKENPROPERTY LIKE :bv_tokenProperty '|| \n");
		buf.append("                     'AND ROWNUM < 10001';\n");
		buf.append("            EXECUTE IMMEDIATE vsqltext \n");
		buf.append("            BULK COLLECT INTO vtoken \n");
		buf.append("            USING tokenProperty ;\n");
		buf.append("      ELSE\n");
		buf.append("         vsqltext := 'SELECT TOKEN ' || \n");
		buf.append("                     'FROM \""+tName+"\" ' || \n");
		buf.append("                     'WHERE TOKENPROPERTY LIKE :bv_tokenProperty '|| \n");
		buf.append("                     'AND CUSTOMTOKENPROPERTY = :bv_customTokenProperty ' || \n");
		buf.append("                     'AND ROWNUM < 10001';\n");
		buf.append("          EXECUTE IMMEDIATE vsqltext \n");
		buf.append("          BULK COLLECT INTO vtoken \n");
		buf.append("          USING tokenProperty ,customTokenProperty;\n");
		buf.append("       END IF;\n");
		buf.append("  ELSE\n");
		buf.append("      IF  customTokenProperty IS  NULL THEN\n");
		buf.append("         vsqltext := 'SELECT TOKEN ' || \n");
		buf.append("                     'FROM \""+tName+"\" ' || \n");
		buf.append("                     'WHERE TOKENPROPERTY LIKE :bv_tokenProperty '|| \n");
		buf.append("                     'AND CUSTOMDATA = :bv_custom ' || \n");
		buf.append("                     'AND ROWNUM < 10001';\n");
		buf.append("       EXECUTE IMMEDIATE vsqltext \n");
		buf.append("       BULK COLLECT INTO vtoken \n");
		buf.append("       USING  tokenProperty,vmeta(1) ;\n");
		buf.append("      ELSE\n");
		buf.append("         vsqltext := 'SELECT TOKEN ' || \n");
		buf.append("                     'FROM \""+tName+"\" ' || \n");
		buf.append("                     'WHERE TOKENPROPERTY LIKE :bv_tokenProperty '|| \n");
		buf.append("                     'AND CUSTOMDATA = :bv_custom ' || \n");
		buf.append("                     'AND CUSTOMTOKENPROPERTY = :bv_customTokenProperty ' || \n");
		buf.append("                     'AND ROWNUM < 10001';\n");
		buf.append("    EXECUTE IMMEDIATE vsqltext\n");
		buf.append("    BULK COLLECT INTO vtoken\n");
		buf.append("    USING  tokenProperty,vmeta(1),customTokenProperty;\n");
		buf.append("      END IF;\n");
		buf.append(" END IF;\n");
		// The result is assigned before the optional update, so the update does not change which
		// tokens are returned. The update runs once per returned token.
		buf.append("  ? := vtoken;\n");
		buf.append("  IF( updateLastAccessDate = 1) THEN\n");
		buf.append("  FOR k IN 1..vtoken.COUNT\n");
		buf.append("  LOOP\n");
		buf.append(" \t vsqltext := 'UPDATE ' || \n");
		buf.append("              ' \""+tName+"\" ' || \n");
		buf.append("              ' SET LASTACCESSDATE = SYSDATE ' ||\n");
		buf.append("              ' WHERE TOKEN = :bv_tok '; \n");
		buf.append("  \tEXECUTE IMMEDIATE vsqltext \n");
		buf.append("     USING vtoken(k);\n");
		buf.append(" END LOOP;\n");
		buf.append(" END IF;\n");
		buf.append("EXCEPTION\n");
		buf.append("  WHEN OTHERS THEN\n");
		buf.append("   RAISE;\n");
		buf.append("END;");

		return buf.toString();
	}

	

	/**
	 * Looks up tokens by a creation or last-access date range. tmeta must have 0 or 1 entries, and
	 * retTokens must have room for every returned token.
	 */
	public void getTokenByRangeDate(Connection conn, String tableName, String[] tmeta, 
			String startDate, String endDate, String[] retTokens, int dateType )
			throws SQLException {

		OracleConnection orconn;
		// Start and end dates are passed as one-element string collections.
		String[] dateRange = new String[1];
		String pscKey = null;
		String sql = null;
		String csrKey = null;
		dateRange[0] = startDate;
		String dateRangeEnd[] = new String[1];
		dateRangeEnd[0] = endDate;
		orconn = (OracleConnection) conn;
		
		// dateType 100 selects by creation date, anything else by last access date
	    if( dateType == 100 )	{
	    	csrKey = "getTokenByRangeDate_CREATE";
	    	pscKey = _psc.makeKey(orconn, csrKey, tableName);		
	    }else{
		    csrKey = "getTokenByRangeDate_ACCESS";
			pscKey = _psc.makeKey(orconn, csrKey, tableName);
	    }
		
		OracleCallableStatement ocs = null;
		
		ARRAY oraDateA = null;
		ARRAY oraDateAEnd = null;
		ARRAY oraTmeta = null;

		if (dateRange.length != 1 && dateRangeEnd.length != 1) {
			throw new SQLException(
					"Exactly one start and end date value required.");
		}
		if (tmeta.length > 1) {
			throw new SQLException(
					"Number of meta data entries should be 0 or 1.");
		}		

		now();

		ArrayDescriptor oradpos = ArrayDescriptor.createDescriptor(
				"TM_STRING_TABLE_IT", orconn);

		oraDateA = new ARRAY(oradpos, orconn, dateRange);
		oraDateAEnd = new ARRAY(oradpos, orconn, dateRangeEnd);
		oraTmeta = new ARRAY(oradpos, orconn, tmeta);

		
		try {
			// Get a prepared statement from the cache
			try {
				_psc.create(pscKey);
				_psc.lock(pscKey);
				ocs = (OracleCallableStatement) _psc.get(pscKey, "PLSQL");

				if (ocs == null) {

					sql = getTokenByRangeDateSQLText(tableName);
					ocs = (OracleCallableStatement) orconn.prepareCall(sql);
					_psc.put(pscKey, "PLSQL", ocs);
				}
				_psc.unlock(pscKey);

			} catch (Exception e) {
				_psc.unlock(pscKey);
				_psc.unuse(pscKey, "PLSQL", ocs);
				throw new SQLException(e.getMessage());
			}
			
			// dateType is bound here as well as used to pick the cache key. Both keys are prepared
			// from the same text.
			ocs.setInt(1, dateType);
			ocs.setArray(2, oraDateA);
			ocs.setArray(3, oraDateAEnd);
			ocs.setArray(4, oraTmeta);
			
			if (updateLastAccessdate)
				ocs.setInt(5, 1); 
			else
				ocs.setInt(5, 0); 
			ocs.registerOutParameter(6, OracleTypes.ARRAY,"TM_STRING_TABLE_OT");
			ocs.execute();

			// The commit is needed because the block receives the LASTACCESSDATE update flag.
			orconn.commit();

		} catch (Exception e) {
			_psc.unuse(pscKey, "PLSQL", ocs);
			log(1, "getTokenByRangeDate: " + e.getMessage());
			throw new SQLException(e.getMessage());
		}

		ARRAY oatoken = (ARRAY) ocs.getArray(6);
		String[] ats = (String[]) (java.lang.Object[]) oatoken
				.getArray();

		_psc.unuse(pscKey, "PLSQL", ocs);

		for (int i = 0; i < ats.length; i++) {
			retTokens[i] = ats[i];
		}

		now();
	}

	
	/**
	 * Runs one DELETE per token and sums sql%rowcount, so the out parameter counts rows actually
	 * removed. A repeated token adds 0 the second time, and an empty array returns 0.
	 */
	private String deleteTokensSQLText(String tName) {

		StringBuffer buf = new StringBuffer();
		buf.append("DECLARE\n");
		buf.append("  vtoken    TM_STRING_TABLE_IT;\n");
		buf.append("  vsqltext  VARCHAR2(2000);\n");
        buf.append("  noOfAffectedRows NUMBER(9,0);\n");
		buf.append("BEGIN\n");
		buf.append("  noOfAffectedRows := 0;\n");
		buf.append("  vtoken  := ?;\n");
		buf.append("  FOR i IN 1..vtoken.COUNT\n");
		buf.append("  LOOP\n");
		buf.append("      vsqltext := 'DELETE \""+tName+"\" ' || \n");
		buf.append("                  'WHERE TOKEN = :bv_token ';\n");
		buf.append("      EXECUTE IMMEDIATE vsqltext USING vtoken(i);\n");
        buf.append("      noOfAffectedRows := noOfAffectedRows + sql%rowcount ;");
		buf.append("  END LOOP;\n");
		buf.append("  ? := noOfAffectedRows;\n");
		buf.append("EXCEPTION\n");
		buf.append("  WHEN OTHERS THEN\n");
		buf.append("    RAISE;\n");
		buf.append("END;");

		return buf.toString();
	}

	
	/**
	 * Deletes the given tokens and returns the number of rows removed, read from out parameter 2.
	 */
	public int deleteTokens(Connection conn, String tableName, String[] meta, String[] tokens)
			throws SQLException {
		ARRAY oratokens = null;
		OracleConnection orconn;
		OracleCallableStatement ocs = null;
		String sql = null;
		String csrKey = "deleteTokens";
		String pscKey = null;
		int noOfAffectedRows = 0;

		orconn = (OracleConnection) conn;
		pscKey = _psc.makeKey(orconn, csrKey, tableName);

		now();

		ArrayDescriptor oradpos = ArrayDescriptor.createDescriptor(
				"TM_STRING_TABLE_IT", orconn);

		oratokens = new ARRAY(oradpos, orconn, tokens);

		try {
			// Get a prepared statement from the cache
			try {
				_psc.create(pscKey);
				_psc.lock(pscKey);
				ocs = (OracleCallableStatement) _psc.get(pscKey, "PLSQL");

				if (ocs == null) {

					sql = deleteTokensSQLText(tableName);
					ocs = (OracleCallableStatement) orconn.prepareCall(sql);
					_psc.put(pscKey, "PLSQL", ocs);
				}
				_psc.unlock(pscKey);

			} catch (Exception e) {
				_psc.unlock(pscKey);
				_psc.unuse(pscKey, "PLSQL", ocs);
				throw new SQLException(e.getMessage());
			}

			ocs.setArray(1, oratokens); // tokens as TM_STRING_TABLE_IT
			// execute
			ocs.registerOutParameter(2, OracleTypes.NUMBER); // return
																// integer -
																// number of
																// rows
			ocs.execute();

		} catch (Exception e) {
			_psc.unuse(pscKey, "PLSQL", ocs);
			log(1, "deleteTokens: " + e.getMessage());
			throw new SQLException(e.getMessage());
		}

		noOfAffectedRows = ocs.getInt(2);
		_psc.unuse(pscKey, "PLSQL", ocs);

		now();
		return noOfAffectedRows;
	}

	
	/**
	 * vmac and vmeta are walked in parallel by index, so vmeta needs at least as many entries as
	 * vmac. A NULL meta value uses IS NULL because '= NULL' matches no row.
	 */
	private String deleteValuesSQLText(String tName) {

		StringBuffer buf = new StringBuffer();
		buf.append("DECLARE\n");
		buf.append("  vmac      TM_RAW_TABLE_IT;\n");
		buf.append("  vmeta     TM_STRING_TABLE_IT;\n");
		buf.append("  vsqltext  VARCHAR2(2000);\n");
		buf.append("BEGIN\n");
		buf.append("  vmac    := ?;\n");
		buf.append("  vmeta   := ?;\n");
		buf.append("  FOR i IN 1..vmac.COUNT\n");
		buf.append("  LOOP\n");
		buf.append("    IF vmeta(i) IS NULL THEN\n");
		buf.append("      vsqltext := 'DELETE \""+tName+"\" ' || \n");
		buf.append("                  'WHERE MACVALUE = :bv_mac ' || \n");
		buf.append("                  'AND   CUSTOMDATA IS NULL';\n");
		buf.append("      EXECUTE IMMEDIATE vsqltext USING vmac(i);\n");
		buf.append("    ELSE\n");
		buf.append("      vsqltext := 'DELETE \""+tName+"\" ' || \n");
		buf.append("                  'WHERE MACVALUE = :bv_mac ' || \n");
		buf.append("                  'AND   CUSTOMDATA = :bv_custom';\n");
		buf.append("      EXECUTE IMMEDIATE vsqltext\n");
		buf.append("      USING vmac(i), vmeta(i);\n");
		buf.append("    END IF;\n");
		buf.append("  END LOOP;\n");

		buf.append("EXCEPTION\n");
		buf.append("  WHEN OTHERS THEN\n");
		buf.append("    RAISE;\n");
		buf.append("END;");

		return buf.toString();
	}

	/**
	 * Delete values specified by byte array
	 * 
	 * @param conn
	 *            Connection
	 * @param tableName
	 *            String
	 * @param tmeta
	 *            String[]
	 * @param values
	 *            byte[][]
	 * @throws SQLException
	 */
	public void deleteValues(Connection conn, String tableName, String[] tmeta,
			byte[][] values) throws SQLException {
		ARRAY oramac = null;
		ARRAY oratmeta = null;
		OracleConnection orconn;
		OracleCallableStatement ocs = null;
		String csrKey = "deleteValues";
		String pscKey = null;
		String sql = null;

		orconn = (OracleConnection) conn;
		pscKey = _psc.makeKey(orconn, csrKey, tableName);

		now();

		// Values go as a RAW collection and meta as a string collection. Index i of each describes
		// the same row to delete.
		ArrayDescriptor oradpos = ArrayDescriptor.createDescriptor(
				"TM_RAW_TABLE_IT", orconn);
		ArrayDescriptor oradim = ArrayDescriptor.createDescriptor(
				"TM_STRING_TABLE_IT", orconn);
		oratmeta = new ARRAY(oradim, orconn, tmeta);
		oramac = new ARRAY(oradpos, orconn, values);

		try {
			// Get a prepared statement from the cache
			try {
				_psc.create(pscKey);
				_psc.lock(pscKey);
				ocs = (OracleCallableStatement) _psc.get(pscKey, "PLSQL");

				if (ocs == null) {

					sql = deleteValuesSQLText(tableName);
					ocs = (OracleCallableStatement) orconn.prepareCall(sql);
					_psc.put(pscKey, "PLSQL", ocs);
				}
				_psc.unlock(pscKey);

			} catch (Exception e) {
				_psc.unlock(pscKey);
				_psc.unuse(pscKey, "PLSQL", ocs);
				throw new SQLException(e.getMessage());
			}

			ocs.setArray(1, oramac); // vmac
			ocs.setArray(2, oratmeta); // vmeta
			// execute
			ocs.execute();

		} catch (Exception e) {
			_psc.unuse(pscKey, "PLSQL", ocs);
			log(1, "deleteValues: " + e.getMessage());
			throw new SQLException(e.getMessage());
		}

		_psc.unuse(pscKey, "PLSQL", ocs);

		now();
	}

	/**
	 * Deletes rows whose TOKENPROPERTY matches the LIKE pattern, using the same 16-character split
	 * as the lookup, and returns the deleted row count.
	 */
	public int deleteTokenByTokenProperty(Connection conn, String tableName, String tokenProperty) throws SQLException {
	 
	    OracleConnection orconn;
	    OracleCallableStatement ocs = null;
	    String sql = null;
	    
	    String[] tokenPropertyArr = null;
	    int noOfAffectedRows = 0;
	    String csrKey = "deleteTokenByTokenProperty" + tokenProperty;
	    String pscKey = null;
	    
        orconn = (OracleConnection) conn;
        pscKey = _psc.makeKey(orconn, csrKey, tableName);

        now();

        // Long token properties are split: the first 16 characters go to TOKENPROPERTY,
        // the rest to CUSTOMTOKENPROPERTY
        tokenPropertyArr = new String [2];
		if( tokenProperty.length() > 16  && tokenProperty.length()  < 272 ){
		    tokenPropertyArr[0] = tokenProperty.substring(0, 16);
		    tokenPropertyArr[1] = tokenProperty.substring(16, tokenProperty.length());
		}

        try {
            // Get a prepared statement from the cache
            try {
                _psc.create(pscKey);
                _psc.lock(pscKey);
                ocs = (OracleCallableStatement) _psc.get(pscKey, "PLSQL");

                if (ocs == null) {

                    sql = deleteTokenByTokenPropertySQLText(tableName);
                    ocs = (OracleCallableStatement) orconn.prepareCall(sql);
                    _psc.put(pscKey, "PLSQL", ocs);
                }
                _psc.unlock(pscKey);

            } catch (Exception e) {
                _psc.unlock(pscKey);
                // ocs is null if get or prepareCall failed, so unuse is skipped in that case.
                if(ocs != null){
                    _psc.unuse(pscKey, "PLSQL", ocs);
                }
                throw new SQLException(e.getMessage());
            }
            
            // Same bounds as the split above, which keep both parameters within NVARCHAR2(16) and
            // NVARCHAR2(255).
            if( tokenProperty.length() > 16  && tokenProperty.length()  < 272 ){
            ocs.setString(1, tokenPropertyArr[0]);
             ocs.setString(2, tokenPropertyArr[1]);
            }else{
                ocs.setString(1, tokenProperty);
                ocs.setNull(2, java.sql.Types.VARCHAR);
            }

            // execute
            ocs.registerOutParameter(3, OracleTypes.NUMBER); // return
                                                             // integer -
                                                             // number of
                                                             // rows
            ocs.execute();

        } catch (Exception e) {
            if( ocs != null ){
                _psc.unuse(pscKey, "PLSQL", ocs);
            }
            log(1, "deleteTokens: " + e.getMessage());
            throw new SQLException(e.getMessage());
        }

        noOfAffectedRows = ocs.getInt(3);

        _psc.unuse(pscKey, "PLSQL", ocs);
        
        now();
 
		return noOfAffectedRows;
	    
	}


	/**
	 * A single DELETE. sql%rowcount is read right after EXECUTE IMMEDIATE, before another
	 * statement can reset it.
	 */
	private String deleteTokenByTokenPropertySQLText(String tName) {

		StringBuffer buf = new StringBuffer();
		buf.append("DECLARE\n");
		buf.append("  vsqltext  VARCHAR2(2000);\n");
		buf.append("  tokenProperty  NVARCHAR2(16) ;\n");
		buf.append("  customTokenProperty  NVARCHAR2(255);\n");	
		buf.append("  noOfAffectedRows NUMBER(9,0);\n");
		buf.append("BEGIN\n");
		buf.append("  noOfAffectedRows := 0;\n");
		buf.append("  tokenProperty  := ? ;\n");
		buf.append("  customTokenProperty  := ?;\n");		
		buf.append("      IF customTokenProperty IS NULL THEN\n");
		buf.append("       vsqltext := 'DELETE FROM \""+tName+"\" ' || \n");
		buf.append("                    'WHERE TOKENPROPERTY LIKE  :bv_tokenProperty ';\n");
		buf.append("           EXECUTE IMMEDIATE vsqltext \n");
		buf.append("           USING tokenProperty ;\n");  
		buf.append("      ELSE\n");
		buf.append("         vsqltext := 'DELETE FROM \""+tName+"\" ' || \n");
		buf.append("                     'WHERE TOKENPROPERTY LIKE  :bv_tokenProperty '|| \n");
		buf.append("                     'AND CUSTOMTOKENPROPERTY = :bv_customTokenProperty ';\n");
		buf.append("          EXECUTE IMMEDIATE vsqltext \n");
		buf.append("          USING tokenProperty , customTokenProperty;\n");   		
		buf.append("      END IF;\n");        
		buf.append("      noOfAffectedRows := noOfAffectedRows + sql%rowcount ;");
		buf.append("  ? := noOfAffectedRows;\n");
		buf.append("EXCEPTION\n");
		buf.append("  WHEN OTHERS THEN\n");
		buf.append("    RAISE;\n");    
		buf.append("END;");

		return buf.toString();
	}

	/**
	 * updates token property of the token
	 */
	public int updateTokenProperty(Connection connection, String tableName,String[] tokens,
			String[] properties, boolean flag) throws SQLException {
		
		OracleConnection oracleConnection=(OracleConnection)connection;
	    OracleCallableStatement ocStatement = null;
	    // count is reset at the start of each call and then sums the row counts of every
	    // execution; that total is returned.
	    int count = 0;

	    /* The prepared statement is retrieved from cache */
	  	String pscKey = _psc.makeKey(oracleConnection, "updateTokenProperty", tableName);
		
	    now();
		ArrayDescriptor descLA = ArrayDescriptor.createDescriptor("TM_STRING_TABLE_IT", oracleConnection);
		ARRAY tokenSArray = new ARRAY(descLA, oracleConnection, tokens);
		
		// Properties longer than 16 characters are split into TOKENPROPERTY and CUSTOMTOKENPROPERTY
		String[][] custom_token =new String[tokens.length][2];
		for(int i=0;i<tokens.length;i++)
		{
			// Only lengths 17 to 271 are split. The first 16 characters fit NVARCHAR2(16), and at
			// most 255 more fit NVARCHAR2(255), since 16 + 255 = 271. A 20-character property goes
			// in as 16 plus 4. Shorter or longer properties are sent whole with a null custom
			// part. Every properties[i] must be non-null, and properties must have at least
			// tokens.length entries.
			if(properties[i].length()>16 && properties[i].length() < 272) 
			{
				custom_token[i][0] = properties[i].substring(0,16);
				custom_token[i][1] = properties[i].substring(16,properties[i].length());

			}
		}

	    try {

		   try {
			    // The cache lock is held only while the statement is looked up or prepared. It is
			    // released before binding, and unuse hands the statement back on every exit.
			    _psc.create(pscKey);
		        _psc.lock(pscKey);
				ocStatement = (OracleCallableStatement) _psc.get(pscKey, "PLSQL");
		        if (ocStatement == null) {
		            ocStatement =(OracleCallableStatement) oracleConnection.prepareCall(updateTokenPropertySQLText(tableName));
		            _psc.put(pscKey, "PLSQL", ocStatement);
		        }
		        _psc.unlock(pscKey);
				
			}
				catch (Exception e) {
		    	_psc.unlock(pscKey);
		        _psc.unuse(pscKey, "PLSQL", ocStatement);
			    throw new SQLException(e.getMessage());
			}
			// Parameter 1 carries every token. When flag 5 is 1, each execution stamps
			// LASTACCESSDATE on all of them, not only on token i.
			ocStatement.setARRAY(1, tokenSArray);
			for(int i = 0; i<tokens.length; i++)
			{
		        ocStatement.setString(2, tokens[i]);
		        if(properties[i].length() >16 
		        		&& properties[i].length() < 272) {
		        	ocStatement.setString(3, custom_token[i][0]);
		        	ocStatement.setString(4, custom_token[i][1]);
		        }else{
		        	ocStatement.setString(3, properties[i]);
		        	ocStatement.setNull(4, Types.VARCHAR);
		        	
		        }
			    if(updateLastAccessdate){
					ocStatement.setInt(5,1);
				}else{
					ocStatement.setInt(5,0);
				}
			    // Receives the rows updated for this token, so an unknown token adds 0 to count.
			    ocStatement.registerOutParameter(6, Types.NUMERIC);		        
			    ocStatement.execute();
			    int res = 0;
			    res = ocStatement.getInt(6);
			    count+=res;
			    
			}
			
	    } catch (Exception e) {
	        _psc.unuse(pscKey, "PLSQL", ocStatement);
	        log(1, "updateTokenProperty: " + e.getMessage());
	        throw new SQLException(e.getMessage());
	    }
		
	    _psc.unuse(pscKey, "PLSQL", ocStatement);
	    
	    now();
	    return count;
	    
	}
	
	private String updateTokenPropertySQLText(String tableName){
	
	    StringBuffer pl_sql_text = new StringBuffer();
		
	    pl_sql_text.append("DECLARE\n");
	    pl_sql_text.append("  vtoken    TM_STRING_TABLE_IT;\n");
	    pl_sql_text.append("  token     NVARCHAR2(2000);\n");
	    pl_sql_text.append("  tokenproperty NVARCHAR2(16) ;\n");
	    pl_sql_text.append("  customtokenproperty NVARCHAR2(255) ;\n");
	    pl_sql_text.append("  vsqltext  VARCHAR2(2000);\n");
	    pl_sql_text.append("  noOfAffectedRows NUMBER(9,0);\n");
	    pl_sql_text.append("  updateLastAccessDate NUMBER(1);\n");
	    pl_sql_text.append("BEGIN\n");
	    
	    pl_sql_text.append("  noOfAffectedRows := 0;\n");
	    
	    //Binding the parameter objects
	    pl_sql_text.append("  vtoken  := ?;\n");
	    pl_sql_text.append("  token  := ?;\n");
	    pl_sql_text.append("  tokenproperty  := ?;\n");
	    pl_sql_text.append("  customtokenproperty  := ?;\n");
	    pl_sql_text.append("  updateLastAccessDate  := ?;\n");
	    
	    // if - else to check if custom token property is null or not 
	    pl_sql_text.append("  IF customtokenproperty IS NULL THEN\n");
	    
	    // The table name is quoted, so Oracle matches it case-sensitively as written.
	    pl_sql_text.append("      vsqltext := 'UPDATE \"" + tableName + "\" SET TOKENPROPERTY =:bv_tokenproperty ' || \n");
	    pl_sql_text.append("                  'WHERE TOKEN = :bv_token ';\n");
	    pl_sql_text.append("      EXECUTE IMMEDIATE vsqltext USING tokenproperty,token;\n");
	    pl_sql_text.append("      noOfAffectedRows := noOfAffectedRows + sql%rowcount ;");
	    pl_sql_text.append("  ELSE\n");
	    pl_sql_text.append("      vsqltext := 'UPDATE \"" + tableName + "\" SET TOKENPROPERTY =:bv_tokenproperty ,' || \n");
	    pl_sql_text.append("                  'CUSTOMTOKENPROPERTY =:bv_customtokenproperty ' || \n");
	    pl_sql_text.append("                  'WHERE TOKEN = :bv_token ';\n");
	    pl_sql_text.append("      EXECUTE IMMEDIATE vsqltext USING tokenproperty,customtokenproperty,token;\n");
	    pl_sql_text.append("      noOfAffectedRows := noOfAffectedRows + sql%rowcount ;");
	    	    
		pl_sql_text.append("  END  IF;\n");					
	    // The count is taken before the last-access loop, so it reflects only the property update
	    // for this one token.
	    pl_sql_text.append("  ? := noOfAffectedRows;\n");
	    pl_sql_text.append("  IF( updateLastAccessDate = 1) THEN\n");
	    
		pl_sql_text.append("  FOR k IN 1..vtoken.COUNT\n");
		pl_sql_text.append("  LOOP\n");
		pl_sql_text.append(" \t vsqltext := 'UPDATE ' || \n");
		pl_sql_text.append("              ' \"" + tableName + "\" ' || \n");
		pl_sql_text.append("              ' SET LASTACCESSDATE = SYSDATE ' ||\n");
		pl_sql_text.append("              ' WHERE TOKEN = :bv_tok '; \n");
		pl_sql_text.append("  \tEXECUTE IMMEDIATE vsqltext \n");
		pl_sql_text.append("     \t\t   USING vtoken(k);\n");
		pl_sql_text.append("  END LOOP;\n");
	
	    pl_sql_text.append("  END IF;\n");
	   		    	    
	    pl_sql_text.append("EXCEPTION\n");
	    pl_sql_text.append("  WHEN OTHERS THEN\n");
	    // Re-raising makes execute throw in Java with the original Oracle error.
	    pl_sql_text.append("    RAISE;\n");
	    pl_sql_text.append("END;");
	    return pl_sql_text.toString();
	}
	
	public void tokenize(Connection connection, String tableName, Integer bulkOperation, String[] plainText, String[] _tokenProperty, byte[][] tokenKeyID, byte[][] paddingKeyID, byte[][] macForToken, String[] output, boolean allow_duplicate, String cipherAlgo) throws SQLException
	{
		TmResult tmResult = new TmResult();
			
		tmResult.output = output;
		// This makes pv false in tokenizeWithErrors, so a plain value equal to an existing token
		// fails the whole call instead of becoming a row error.
		flag_tokenize = true;
		tokenizeWithErrors((OracleConnection)connection, tableName, bulkOperation, plainText, _tokenProperty, tokenKeyID,
				  				paddingKeyID, macForToken, tmResult, allow_duplicate, cipherAlgo);
			
		flag_tokenize = false;
		// Status 1 throws the batch message and status 2 the first row message. Any other status
		// returns with output filled.
		switch(tmResult.getStatusType())
		{
		case 1:
			throw new SQLException(tmResult.getBatchErrorMessage());
		case 2:
			    throw new SQLException(tmResult.getErrorMessage()[0]);
		default:
			break;
		}
		
	}
	
	/**
	 * Compares MAC values with the vault when they are given, otherwise gets
	 * sequential (mode 2) or non-sequential tokens. Any failure is stored as a
	 * batch error in the result.
	 */
	public void tokenizeWithErrors(Connection connection, String tableName,Integer bulkOperation,
			String[] clearText,String[] tokenProperty, byte[][] paddingKeyID, byte[][] tokenKeyID, byte[][] macForToken,
			TmResult tmResult, boolean client_batch_handling, String algo_props) throws SQLException
	{
		try {
			boolean pv;
			if(flag_tokenize) { 
				pv = false;}		
			else {
				pv = true;}
				
			// A MAC array takes priority over bulkOperation. Mode 2 means sequential tokens and
			// anything else non-sequential. With no MAC array, bulkOperation must be non-null.
			if(macForToken!= null){			
				compareNonSequentialTokensMac(connection, tableName, clearText, tokenProperty, tokenKeyID, paddingKeyID, macForToken,
						tmResult, client_batch_handling, algo_props,pv);
			}
			else if(bulkOperation.intValue()==2)
				getSequentialTokens((OracleConnection)connection, tableName, tokenProperty, tokenKeyID, paddingKeyID, tmResult, algo_props);
			else	
				getNonSequentialTokens((OracleConnection)connection, tableName, tokenProperty, tokenKeyID, paddingKeyID, tmResult, client_batch_handling, algo_props);
		} catch(Exception e)
		{
			// Every exception, SQL errors included, is turned into a batch error here rather than
			// thrown.
			tmResult.setBatchError(e.getMessage());
		}

	}
	
	/**
	 * Replaces the output values whose MAC already exists in the vault, records
	 * plain values matching existing tokens as row errors (when pv is set) and
	 * then gets the non sequential tokens.
	 */
	private void compareNonSequentialTokensMac(Connection connection, String tableName,String[] clearText,String[] tokenproperty,byte[][] tokenKeyID,
			byte[][] paddingKeyID,byte[][] macforToken, TmResult tmResult,boolean genToken, String algo_props, boolean pv) throws Exception{	

		String[] tokens  = tmResult.output;
		
		OracleCallableStatement ocStatement  = null;
		
		
		String pscKey = _psc.makeKey(connection, "compareNonSequentialTokensMac", tableName);
		Timestamp sqlCalendar = now();
				
		int i = 0;
		ArrayDescriptor descLA = ArrayDescriptor.createDescriptor("TM_STRING_TABLE_IT", connection);
		ArrayDescriptor descBA  = ArrayDescriptor.createDescriptor("TM_RAW_TABLE_IT", connection);
		ARRAY macARRAY        = new ARRAY(descBA, connection, macforToken);
		ARRAY tokensARRAY      = new ARRAY(descLA, connection, tokens);
		ARRAY tokenARRAY      = new ARRAY(descLA, connection, clearText);
		
		try
		{
			try {
			    _psc.create(pscKey);
			    _psc.lock(pscKey);
			    ocStatement = (OracleCallableStatement)_psc.get(pscKey, "PLSQL");
			    if (ocStatement == null) {
			    	ocStatement = (OracleCallableStatement)connection.prepareCall(compareNonSequentialTokensMacSQLText(tableName));			
			    	_psc.put(pscKey, "PLSQL", ocStatement);
			    }
			    _psc.unlock(pscKey);
			} catch (Exception e) {
			    _psc.unlock(pscKey);
			    _psc.unuse(pscKey, "PLSQL", ocStatement);
			    throw new SQLException(e.getMessage());
			}	    
			
			ocStatement.setArray(1, macARRAY);
			ocStatement.setARRAY(2, tokensARRAY);
			ocStatement.registerOutParameter(3,Types.ARRAY,"TM_STRING_TABLE_OT");
			ocStatement.execute();
			connection.commit();
		} catch (Exception e) 
		{
			_psc.unuse(pscKey, "PLSQL", ocStatement);
			throw new SQLException(e.getMessage());
		}
		// The returned array is copied into the original output array, which stays as
		// tmResult.output, so a caller holding that array sees the same values.
		ARRAY tokenArray = (ARRAY)ocStatement.getArray(3);
		String[] tokensreturn = null;
		tokensreturn = (String[])tokenArray.getArray();
		tmResult.output=tokens;
		for (i=0;i<tokensreturn.length;i++)
		{
			tokens[i]=tokensreturn[i];
		}
		
		// The statement text embeds pv, so it is prepared on every call and not taken from the
		// cache.
		OracleCallableStatement oStatement = (OracleCallableStatement)connection.prepareCall(compareNonSequentialTokenWithPlainSQLText(tableName,pv));
		oStatement.setArray(1, tokenARRAY);
		oStatement.registerOutParameter(2,Types.ARRAY,"TM_INTEGER_TABLE_OT");
		oStatement.execute();
		connection.commit();
		ARRAY errorARRAY = (ARRAY)oStatement.getArray(2);
		int [] errorARRAYreturn = null;
		errorARRAYreturn = errorARRAY.getIntArray();
		oStatement.close();
		int count1 = 0;
		BatchErrorHandler.ErrorHandler errorHandler = null;
		if(pv){
		
			errorHandler=BatchErrorHandler.Create(true, tmResult);
			if(errorARRAYreturn!=null){
				for (i=0;i<errorARRAYreturn.length;i++)
				{
					// returned indexes are 1-based
					count1 = errorARRAYreturn[i] - 1 ;
					// The message uses the 0-based index, so PL/SQL index 3 is reported as index
					// 2.
					String errorMsg = "Value '" + clearText[count1] + "' at index " + count1 + " matches with the existing token";
					errorHandler.setRowError(count1, errorMsg);
				}
			}
		
		}
		
		// New tokens are generated only after both vault checks and their commits.
		getNonSequentialTokens((OracleConnection)connection, tableName, tokenproperty, tokenKeyID, paddingKeyID, tmResult, genToken, algo_props);
		
		Timestamp sqlCalendarDelta = now();
		// Adds one per returned entry, plus the elapsed milliseconds between the two now() calls,
		// e.g. 250 for a quarter second.
		_opsCreate += (long) tokensreturn.length; 
		_tvmCreateTime += sqlCalendarDelta.getTime() - sqlCalendar.getTime();
		
		// Row errors of the insert keep status 2; with pv they are added to the row errors recorded
		// above before toTmResult applies them.
		_psc.unuse(pscKey, "PLSQL", ocStatement);
		if(pv){
			if(tmResult.getStatusRowError())
				for (i=0;i<tmResult.errorIndex.length;i++)
					errorHandler.setRowError(tmResult.errorIndex[i].intValue(), tmResult.errorMessage[i]);
			errorHandler.toTmResult(tmResult.output);
		}
	}
	
	
	private String compareNonSequentialTokenWithPlainSQLText(String tableName, boolean pv){
		StringBuilder sql=new StringBuilder();
		
		sql.append("DECLARE\n");
		sql.append("  TYPE tTokenVaultTable IS TABLE OF\n");
		sql.append("   \"" + tableName + "\"%ROWTYPE\n");
		sql.append("    INDEX BY BINARY_INTEGER;\n");
		sql.append("  tvtab     tTokenVaultTable;\n");			
		sql.append("  TYPE tIndexTable IS TABLE OF INTEGER\n");
		sql.append("    INDEX BY BINARY_INTEGER;\n");	
		sql.append("  vclearText     TM_STRING_TABLE_IT;\n");
		
		// Starts empty and is extended before each assignment. With no matches, an empty
		// collection is returned.
		sql.append(" vindex TM_INTEGER_TABLE_OT :=  TM_INTEGER_TABLE_OT(); \n");
		sql.append("  vtokenval NVARCHAR2(2000);\n");
		sql.append("  vsqltext  VARCHAR2(2000);\n");
		sql.append("  errindex  INTEGER := 1;\n");
		sql.append("  batch_fail  EXCEPTION;\n");
		sql.append("BEGIN\n");
		sql.append("  vclearText      := ?;\n");
		sql.append("  FOR i IN 1..vclearText.COUNT\n");
		sql.append("  LOOP\n");
		sql.append("    BEGIN\n");			
		sql.append("        vsqltext := 'SELECT TOKEN '||\n");
		sql.append("                    'FROM \"" + tableName + "\" '||\n");
		sql.append("                    'WHERE TOKEN = :bv_clearText' ;\n");
		sql.append("               EXECUTE IMMEDIATE vsqltext INTO vtokenval\n");
		sql.append("                 USING vclearText(i);\n");
		sql.append("    IF(vtokenval <> 0) THEN\n");
		// pv is written as the literal true or false, which PL/SQL reads as a BOOLEAN.
		sql.append("         IF " +  pv +  " = FALSE THEN\n");
		sql.append("               RAISE batch_fail;\n");
		sql.append("         ELSIF " +  pv  + " = TRUE  THEN \n");
		sql.append("            vindex.extend;   \n");
		sql.append("            vindex(errindex)  := i;   \n");
		sql.append("           errindex := errindex + 1;   \n");
		sql.append("         END IF;\n");
		sql.append("    END IF;\n"); 
		sql.append("    EXCEPTION\n");
		sql.append("      WHEN NO_DATA_FOUND THEN\n");
		sql.append("        vtokenval := NULL;\n");
		sql.append("END;");
		sql.append("  END LOOP;\n");
		sql.append("  ? := vindex;\n");
		sql.append("  EXCEPTION\n");
		sql.append("  WHEN batch_fail THEN\n");
		// This surfaces in Java as an SQLException from execute, which reaches tokenizeWithErrors
		// as a batch error.
		sql.append("  RAISE_APPLICATION_ERROR(-20001,'Plain value is matching with existing token.');\n");		
		sql.append("  WHEN OTHERS THEN\n");
		sql.append("    RAISE;\n");
		sql.append("END;");
		return sql.toString();
	}
	
	
	private String compareNonSequentialTokensMacSQLText(String tableName){
		//PLSQL looking up existing tokens by MAC value
		StringBuilder sql=new StringBuilder();
		
		sql.append("DECLARE\n");
		sql.append("  TYPE tTokenVaultTable IS TABLE OF\n");
		sql.append("   \"" + tableName + "\"%ROWTYPE\n");
		sql.append("    INDEX BY BINARY_INTEGER;\n");
		sql.append("  tvtab     tTokenVaultTable;\n");			
		sql.append("  TYPE tIndexTable IS TABLE OF INTEGER\n");
		sql.append("    INDEX BY BINARY_INTEGER;\n");	
		sql.append("  vmacForToken     TM_RAW_TABLE_IT;\n");
		sql.append("  vstoken   TM_STRING_TABLE_IT;\n");
		sql.append("  vtoken    TM_STRING_TABLE_OT;\n");
		sql.append("  vtokenval NVARCHAR2(2000);\n");
		sql.append("  vsqltext  VARCHAR2(2000);\n");
		sql.append("BEGIN\n");
		sql.append("  vmacForToken    := ?;\n");
		sql.append("  vstoken := ?;\n");
		sql.append("  vtoken  := TM_STRING_TABLE_OT();\n");
		sql.append("  FOR i IN 1..vmacForToken.COUNT\n");
		sql.append("  LOOP\n");
		sql.append("    BEGIN\n");			
		// SELECT INTO allows at most one row per MAC. Duplicates raise TOO_MANY_ROWS, which the
		// inner block does not catch and the outer handler re-raises.
		sql.append("        vsqltext := 'SELECT TOKEN '||\n");
		sql.append("                    'FROM \"" + tableName + "\" '||\n");
		sql.append("                    'WHERE MACVALUE = :bv_macForToken' ;\n");
		sql.append("               EXECUTE IMMEDIATE vsqltext INTO vtokenval\n");
		sql.append("                 USING vmacForToken(i);\n");
		sql.append("    EXCEPTION\n");
		sql.append("      WHEN NO_DATA_FOUND THEN\n");
		sql.append("        vtokenval := NULL;\n");
		sql.append("    IF(vtokenval <> 0) THEN\n");
		sql.append("      vstoken(i) := NULL;\n");
		sql.append("    END IF;\n");
		sql.append("END;");
		sql.append("  END LOOP;\n");
		
		// vstoken has the input type, while the out parameter is registered as TM_STRING_TABLE_OT,
		// so the elements are copied into vtoken, keeping the same length.
		sql.append("  FOR j IN 1..vstoken.COUNT\n");
		sql.append("  LOOP\n");
		sql.append("    vtoken.extend;\n");
		sql.append("    BEGIN\n");
		sql.append(" vtoken(j)  := vstoken(j);\n");
		sql.append("END;");
		sql.append("  END LOOP;\n");
	
		sql.append("  ? := vtoken;\n");
		sql.append("EXCEPTION\n");
		sql.append("  WHEN OTHERS THEN\n");
		sql.append("    RAISE;\n");
		sql.append("END;");
		
		return sql.toString();
	}

    /**
     * Builds the anonymous block bound by getNonSequentialTokens. The eight IN binds come first,
     * in the order of set calls 1 to 8, then the three OUT tables 9 to 11, so reordering any "?"
     * here shifts every index there.
     */
    private String getNonSequentialTokensSQLText(String tableName) {
        StringBuilder sql = new StringBuilder();
		sql.append("DECLARE\n");
        sql.append("  TYPE tTokenVaultTable IS TABLE OF\n");
        sql.append("   \"" + tableName + "\"%ROWTYPE\n");
        sql.append("    INDEX BY BINARY_INTEGER;\n");
        sql.append("  tvtab     tTokenVaultTable;\n");
        sql.append("  TYPE tIndexTable IS TABLE OF INTEGER\n");
        sql.append("    INDEX BY BINARY_INTEGER;\n");
        sql.append("  idxtab    tIndexTable;\n");
        sql.append("  vcipher   TM_RAW_TABLE_IT;\n");
        sql.append("  vmac      TM_RAW_TABLE_IT;\n");
        sql.append("  vstoken   TM_STRING_TABLE_IT;\n");
        sql.append("  vmeta     TM_STRING_TABLE_IT;\n");
        sql.append("  vecode    TM_STRING_TABLE_OT;\n");
        sql.append("  veindex   TM_STRING_TABLE_OT;\n");
        sql.append("  vtoken    TM_STRING_TABLE_OT;\n");
        sql.append("  vtproperty  NVARCHAR2(16);\n");
        sql.append("  vcustomtproperty  NVARCHAR2(255);\n");
        sql.append("  vtokenval NVARCHAR2(2000);\n");
        sql.append("  vsqltext  VARCHAR2(2000);\n");
        sql.append("  vidx      BINARY_INTEGER;\n");
        sql.append("  dmlerrors EXCEPTION;\n");
        // ORA-24381 is what FORALL ... SAVE EXCEPTIONS raises once the whole batch has run, so
        // failed rows can be handled one by one.
        sql.append("  PRAGMA    EXCEPTION_INIT(dmlerrors, -24381);\n");
        sql.append("  eidx      INTEGER; -- index of the error record\n");
        sql.append("  ecode     INTEGER; -- error code\n");
        sql.append("  etidx     INTEGER; -- index of the original token\n");
        sql.append("  flag      NVARCHAR2(20);\n");

        sql.append("  updateLastAccessDate NUMBER(1);\n");
        sql.append("BEGIN\n");
        sql.append("  vcipher := ?;\n");
        sql.append("  vmac    := ?;\n");
        sql.append("  vstoken := ?;\n");
        sql.append("  vmeta   := ?;\n");
        sql.append("  flag    := ?;\n");
        sql.append("  updateLastAccessDate    := ?;\n");
        sql.append("  vtproperty := ?;\n");
        sql.append("  vcustomtproperty := ?;\n");
        sql.append("  vecode  := TM_STRING_TABLE_OT();\n");
        sql.append("  veindex := TM_STRING_TABLE_OT();\n");
        sql.append("  vtoken  := TM_STRING_TABLE_OT();\n");
        sql.append("  vidx    := 0;\n");
        // Each input yields exactly one vtoken slot. It holds the token already stored for this
        // MAC and custom data, NULL if the proposed token value is already taken, or the proposed
        // token once it is queued for insert.
        sql.append("  FOR i IN 1..vmac.COUNT\n");
        sql.append("  LOOP\n");
        sql.append("    vtoken.extend;\n");
        sql.append("    BEGIN\n");
        sql.append("      IF vmeta(i) IS NULL THEN\n");
        sql.append("        vsqltext := 'SELECT TOKEN '||\n");
        sql.append("                    'FROM \""+ tableName + "\" '||\n");
        sql.append("                    'WHERE MACVALUE = :bv_mac '||\n");
        sql.append("                    'AND   CUSTOMDATA IS NULL ';\n");
        sql.append("        EXECUTE IMMEDIATE vsqltext INTO vtokenval\n");
        sql.append("        USING vmac(i);\n");
        sql.append("      ELSE\n");
        sql.append("        vsqltext := 'SELECT TOKEN '||\n");
        sql.append("                    'FROM \""+ tableName + "\" '||\n");
        sql.append("                    'WHERE MACVALUE = :bv_mac '||\n");
        sql.append("                    'AND   CUSTOMDATA = :bv_custom ';\n");
        sql.append("        EXECUTE IMMEDIATE vsqltext INTO vtokenval\n");
        sql.append("        USING vmac(i), vmeta(i);\n");
        sql.append("      END IF;\n");
        sql.append("    EXCEPTION\n");
        sql.append("      WHEN NO_DATA_FOUND THEN\n");
        sql.append("        vtokenval := NULL;\n");
        sql.append("    END;\n");
        // SELECT INTO leaves ROWCOUNT at 1 on a hit and 0 after NO_DATA_FOUND, which selects
        // between reusing the stored token and trying the new one.
        sql.append("    IF(SQL%ROWCOUNT <> 0) THEN\n");
        sql.append("      vtoken(i) := vtokenval;\n");
        sql.append("    \tIF( updateLastAccessDate = 1 ) THEN\n");
        sql.append("      update "+ tableName + " set lastaccessdate = sysdate() where token = vtokenval ;commit;\n");
        sql.append("     END IF;\n");
        sql.append("    ELSE\n");
        sql.append("      BEGIN\n");
        sql.append("        vsqltext := 'SELECT TOKEN '||\n");
        sql.append("                    'FROM \""+ tableName + "\" '||\n");
        sql.append("                    'WHERE TOKEN = :bv_token';\n");
        sql.append("        EXECUTE IMMEDIATE vsqltext INTO vtokenval\n");
        sql.append("        USING vstoken(i);\n");
        sql.append("      EXCEPTION\n");
        sql.append("        WHEN NO_DATA_FOUND THEN\n");
        sql.append("          vtoken(i) := vstoken(i);\n");
        sql.append("      END;\n");
        sql.append("      IF(SQL%ROWCOUNT <> 0) THEN\n");
        sql.append("        vtoken(i) := NULL;\n");
        sql.append("      ELSE\n");
        sql.append("        tvtab(vidx).customdata   := vmeta(i);\n");
        sql.append("        tvtab(vidx).ciphertext   := vcipher(i);\n");
        sql.append("        tvtab(vidx).macvalue     := vmac(i);\n");
        sql.append("        tvtab(vidx).token        := vstoken(i);\n");
        sql.append("        tvtab(vidx).creationdate := sysdate;\n");
        sql.append("        tvtab(vidx).propagated   := flag;\n");
        sql.append("        tvtab(vidx).tokenproperty := vtproperty;\n");
        sql.append("        tvtab(vidx).customtokenproperty := vcustomtproperty;\n");
        sql.append("        IF(updateLastAccessDate = 1 ) THEN\n");
        sql.append("      \t  tvtab(vidx).lastaccessdate   := sysdate;\n");
        sql.append("        END IF;\n");
        sql.append("        -- save index of the original row in case\n");
        sql.append("        -- we need to handle collisions on token value\n");
        sql.append("        -- or hmac\n");
        // tvtab is packed from 0 while inputs run from 1, so idxtab maps each queued row back to
        // its input position.
        sql.append("        idxtab(vidx)             := i;\n");
        sql.append("        vidx                     := vidx + 1;\n");
        sql.append("      END IF;\n");
        sql.append("    END IF;\n");
        sql.append("  END LOOP;\n");
        sql.append("  IF (vidx > 0) THEN\n");
        sql.append("    BEGIN\n");
        sql.append("      FORALL TIDX IN tvtab.first .. tvtab.last\n");
        sql.append("        SAVE EXCEPTIONS\n");
        sql.append("        INSERT INTO \""+ tableName + "\"\n");
        sql.append("        VALUES tvtab(tidx);\n");
        sql.append("    EXCEPTION\n");
        sql.append("      WHEN DMLERRORS THEN\n");
        sql.append("        FOR ei IN 1..SQL%BULK_EXCEPTIONS.COUNT LOOP\n");
        // ERROR_INDEX counts FORALL iterations from 1 and tvtab starts at 0. For example, a
        // failure on the first queued row gives ERROR_INDEX 1 and eidx 0.
        sql.append("          eidx  := SQL%BULK_EXCEPTIONS(ei).ERROR_INDEX - 1;\n");
        sql.append("          ecode := SQL%BULK_EXCEPTIONS(ei).ERROR_CODE;\n");
        sql.append("          etidx := idxtab(eidx);\n");
        // Error code 1 is a unique-constraint violation, meaning another session inserted the same
        // MAC or token first. The winner's token is looked up again, and NULL is returned if the
        // MAC matches nothing.
        sql.append("          IF ecode = 1 THEN\n");
        sql.append("            BEGIN\n");
        sql.append("              IF vmeta(etidx) IS NULL THEN\n");
        sql.append("                vsqltext := 'SELECT TOKEN '||\n");
        sql.append("                            'FROM \""+ tableName + "\" '||\n");
        sql.append("                            'WHERE MACVALUE = :bv_mac '||\n");
        sql.append("                            'AND   CUSTOMDATA IS NULL ';\n");
        sql.append("                EXECUTE IMMEDIATE vsqltext INTO vtokenval\n");
        sql.append("                USING vmac(etidx);\n");
        sql.append("              ELSE\n");
        sql.append("                vsqltext := 'SELECT TOKEN '||\n");
        sql.append("                            'FROM \""+ tableName + "\" '||\n");
        sql.append("                            'WHERE MACVALUE = :bv_mac '||\n");
        sql.append("                            'AND   CUSTOMDATA = :bv_custom ';\n");
        sql.append("                EXECUTE IMMEDIATE vsqltext INTO vtokenval\n");
        sql.append("                USING vmac(etidx), vmeta(etidx);\n");
        sql.append("              END IF;\n");
        sql.append("            EXCEPTION\n");
        sql.append("              WHEN NO_DATA_FOUND THEN\n");
        sql.append("                vtokenval     := NULL;\n");
        sql.append("                vtoken(etidx) := NULL; -- collision\n");
        sql.append("            END;\n");
        sql.append("            IF(SQL%ROWCOUNT <> 0) THEN\n");
        sql.append("              vtoken(etidx) := vtokenval;\n");
        sql.append("            END IF;\n");
        sql.append("          ELSE\n");
        sql.append("            vecode.extend;\n");
        sql.append("            veindex.extend;\n");
        sql.append("            vecode(vecode.COUNT)  := TO_CHAR(ecode);\n");
        // Reported indexes are converted to 0-based positions in the Java input arrays.
        sql.append("            veindex(veindex.COUNT) := TO_CHAR(etidx - 1);\n");
        sql.append("          END IF;\n");
        sql.append("        END LOOP;\n");
        sql.append("    END;\n");
        sql.append("  END IF;\n");
        sql.append("  ? := vtoken;\n");
        sql.append("  ? := veindex;\n");
        sql.append("  ? := vecode;\n");
        sql.append("EXCEPTION\n");
        sql.append("  WHEN OTHERS THEN\n");
        sql.append("    RAISE;\n");
        sql.append("END;");

        return sql.toString();
    }

	/**
	 * Inserts or resolves tokens for parallel arrays cipher, mac and customData. result.output
	 * supplies the proposed tokens and receives the final ones in place, with a null element
	 * marking a token-value collision.
	 */
	private void getNonSequentialTokens(
			OracleConnection oracleConn, 
			String tableName,
			String[] customData, 
			byte[][] cipher,
			byte[][] mac, 
			TmResult result,
			boolean isPropagated,
			String tokenProperty) throws SQLException {

        String        vpropagated = null;
        String[]        vtoken = (String[])result.output;

		ARRAY           vtokenAry = null;
        ARRAY           vtokenOutAry = null;
        ARRAY           verridxAry = null;
        ARRAY           verrmsgAry = null;        
        ARRAY           vcustomdataAry = null;
        ARRAY           vcipherAry = null;
        ARRAY           vmacAry = null;
        
        OracleCallableStatement vstmt = null;
		String 			key;

		// The cached statement is keyed by connection and table, because the table name is
		// compiled into the SQL text.
		key = _psc.makeKey(oracleConn, "getNonSequentialTokens", tableName);

		Timestamp vTimestampStart = now();

        ArrayDescriptor vstringad = 
            ArrayDescriptor.createDescriptor("TM_STRING_TABLE_IT", oracleConn);
        ArrayDescriptor vrawad = 
            ArrayDescriptor.createDescriptor("TM_RAW_TABLE_IT", oracleConn);
        
        vtokenAry = new ARRAY(vstringad, oracleConn, vtoken);
        vcustomdataAry = new ARRAY(vstringad, oracleConn, customData);
        vcipherAry = new ARRAY(vrawad, oracleConn, cipher);
        vmacAry = new ARRAY(vrawad, oracleConn, mac);
	
		// A property of 17 to 271 characters is split into the first 16, which fit NVARCHAR2(16),
		// and the rest. For example, 20 characters become 16 and 4. Any other length is bound
		// whole to parameter 7, with NULL for 8. A null tokenProperty throws here, before any lock
		// is taken.
		String[] tokenPropertyStr = new String[2];

        // a longer property is split into the standard (16 chars) and the custom part
        if ( (tokenProperty.length() > 16) && ( tokenProperty.length() < 16+256) ) {
			tokenPropertyStr[0] = tokenProperty.substring(0,16);
			tokenPropertyStr[1] = tokenProperty.substring(16,tokenProperty.length());
		}

        // The propagated column gets "P" for propagated rows and NULL otherwise.
        if (isPropagated)
	       	vpropagated = "P";

		try {

			// The lock is static, so when regulation is on, executions are serialized across all
			// instances. Every exit path below must release it.
			if (s_regulateThread) _inslock.lock();

			try {
				_psc.create(key);
				// Cache lookup and insert happen under the per-key lock, so two threads cannot
				// both prepare and store a statement for the same key.
				_psc.lock(key);
				vstmt = 
						(OracleCallableStatement) _psc.get(key, "PLSQL");
				if (vstmt == null) {
					vstmt = (OracleCallableStatement)
						oracleConn.prepareCall(getNonSequentialTokensSQLText(
							tableName));
					_psc.put(key, "PLSQL", vstmt);
				}
				_psc.unlock(key);
			} catch (Exception e) {
				_psc.unlock(key);
				_psc.unuse(key, "PLSQL", vstmt);

				// The outer catch releases _inslock.

				throw new SQLException(e.getMessage());
			}
            vstmt.setArray(1, vcipherAry);
            vstmt.setArray(2, vmacAry);
            vstmt.setArray(3, vtokenAry);
            vstmt.setArray(4, vcustomdataAry);
            vstmt.setString(5, vpropagated);

			// The block reads 1 as "stamp lastaccessdate" on both reused and newly inserted rows,
			// and any other value leaves it unset.
			if(updateLastAccessdate) {
			  vstmt.setInt(6,1);
			} else {
			  vstmt.setInt(6,0);
			}

            if ( (tokenProperty.length() > 16) && ( tokenProperty.length() < 16+256) ) {
				vstmt.setString(7, tokenPropertyStr[0]);
                vstmt.setString(8, tokenPropertyStr[1]);
			} else {
                vstmt.setString(7, tokenProperty );
                vstmt.setNull(8, java.sql.Types.VARCHAR );
			}
            vstmt.registerOutParameter(9, OracleTypes.ARRAY, "TM_STRING_TABLE_OT");
            vstmt.registerOutParameter(10, OracleTypes.ARRAY, "TM_STRING_TABLE_OT");
            vstmt.registerOutParameter(11, OracleTypes.ARRAY, "TM_STRING_TABLE_OT");

            vstmt.execute();
            // This commits the batch insert. Lastaccessdate updates on reused tokens are already
            // committed inside the block.
            oracleConn.commit();

			if (s_regulateThread) _inslock.unlock();

		} catch (Exception e) {
			_psc.unuse(key, "PLSQL", vstmt);

			if (s_regulateThread) _inslock.unlock();

			throw new SQLException(e.getMessage());
		}

		vtokenOutAry = (ARRAY) vstmt.getArray(9);
		String[] tokenOutArray = (String[]) vtokenOutAry.getArray();

		verridxAry = (ARRAY) vstmt.getArray(10);
		String[] vErrIdxOutArray = (String[]) verridxAry.getArray();

		verrmsgAry = (ARRAY) vstmt.getArray(11);
		String[] vErrMsgOutArray = (String[]) verrmsgAry.getArray();

        // Indexes and codes arrive as strings from TM_STRING_TABLE_OT. Any entry marks the batch
        // as partially failed with status 2.
        if ( vErrIdxOutArray.length != 0 ) {
			result.errorIndex = new Integer[vErrIdxOutArray.length];
            for (int i = 0; i < vErrIdxOutArray.length; i++)
                result.errorIndex[i] = new Integer(vErrIdxOutArray[i]);
			result.statusType = 2;
		}

        if ( vErrMsgOutArray.length != 0 ) {
			result.errorMessage = new String[vErrMsgOutArray.length];
			for (int i = 0; i < vErrMsgOutArray.length; i++)
				result.errorMessage[i] = (String) vErrMsgOutArray[i];
			result.statusType = 2;
		}

		// The output table has one entry per input MAC, so this overwrites result.output position
		// by position.
		for (int i = 0; i < tokenOutArray.length; i++) {
			vtoken[i] = (String) tokenOutArray[i];
		}

		Timestamp vTimestampEnd = now();
		// This counts every returned entry, including tokens that already existed, and adds the
		// elapsed milliseconds of the call.
		_opsCreate += tokenOutArray.length;
		_tvmCreateTime += (vTimestampEnd.getTime() - vTimestampStart.getTime());

		if (vErrIdxOutArray.length == 0 && vErrMsgOutArray.length == 0)
			result.statusType = 0;
		_psc.unuse(key, "PLSQL", vstmt);
    }

    /**
     * PL/SQL text that supports the tvm sequential token retrieval
     * procedure.
     */
    private String getSequentialTokensSQLText(String tableName) {
	StringBuilder sb = new StringBuilder();
	String sequence = tableName + "_seq";

	sb.append("DECLARE\n");
	sb.append("  TYPE tTokenVaultTable IS TABLE OF\n");
	sb.append("   \"" + tableName + "\"%ROWTYPE\n");
	sb.append("    INDEX BY BINARY_INTEGER;\n");
	sb.append("  tvtab     tTokenVaultTable;\n");
	sb.append("  TYPE tIndexTable IS TABLE OF INTEGER\n");
	sb.append("    INDEX BY BINARY_INTEGER;\n");
	sb.append("  idxtab    tIndexTable;\n");
	sb.append("  vmeta     TM_STRING_TABLE_IT;\n");
	sb.append("  vcipher   TM_RAW_TABLE_IT;\n");
	sb.append("  vmac      TM_RAW_TABLE_IT;\n");
	// The 16 and 255 sizes match the Java split of the token property: 16 characters plus at most
	// 255 gives the limit of 271.
	sb.append("  vtproperty NVARCHAR2(16) ;\n");
	sb.append("  vcustomtproperty NVARCHAR2(255) ;\n");
	sb.append("  veindex   TM_STRING_TABLE_OT;\n");
	sb.append("  vecode    TM_STRING_TABLE_OT;\n");
	sb.append("  vtoken    TM_STRING_TABLE_OT;\n");
	sb.append("  vtokenval NVARCHAR2(2000);\n");
	sb.append("  vsqltext  VARCHAR2(2000);\n");
	sb.append("  vidx      BINARY_INTEGER;\n");
	sb.append("  dmlerrors EXCEPTION;\n");
	// ORA-24381 is what FORALL ... SAVE EXCEPTIONS raises once the whole batch has run with some
	// rows failing.
	sb.append("  PRAGMA    EXCEPTION_INIT(dmlerrors, -24381);\n");
	sb.append("  eidx      INTEGER; -- index of the error record\n");
	sb.append("  ecode     INTEGER; -- error code\n");
	sb.append("  etidx     INTEGER; -- index of the original token\n");
	// PL/SQL identifiers ignore case, so updateLastAccessdate below assigns this same variable.
	sb.append("  updateLastAccessDate NUMBER;");
	sb.append("BEGIN\n");
	// Placeholders 1 to 6 are inputs and 7 to 9 outputs; the order must match the binds in
	// getSequentialTokens.
	sb.append("  vcipher := ?;\n");
	sb.append("  vmac    := ?;\n");
	sb.append("  vmeta   := ?;\n");
	sb.append("  updateLastAccessdate  := ?;\n");
	sb.append("  vtproperty    := ?;\n");
	sb.append("  vcustomtproperty    := ?;\n");
	sb.append("  veindex := TM_STRING_TABLE_OT();\n");
	sb.append("  vecode  := TM_STRING_TABLE_OT();\n");
	sb.append("  vtoken  := TM_STRING_TABLE_OT();\n");
	sb.append("  vidx    := 0;\n");
	// Collections are read from 1; vmeta and vcipher need at least as many entries as vmac, and an
	// empty vmac yields empty outputs.
	sb.append("  FOR i IN 1..vmac.COUNT\n");
	sb.append("  LOOP\n");
	// vtoken grows once per input row, so the output holds one entry per MAC value, in input
	// order.
	sb.append("    vtoken.extend;\n");
	sb.append("    BEGIN\n");
	sb.append("      IF vmeta(i) IS NULL THEN\n");
	sb.append("        vsqltext := 'SELECT TOKEN ' || \n");
	sb.append("                    'FROM \"" + tableName + "\" ' || \n");
	sb.append("                    'WHERE MACVALUE = :bv_mac ' || \n");
	sb.append("                    'AND   CUSTOMDATA IS NULL';\n");
	sb.append("        EXECUTE IMMEDIATE vsqltext INTO vtokenval\n");
	sb.append("        USING vmac(i);\n");
	sb.append("      ELSE\n");
	sb.append("        vsqltext := 'SELECT TOKEN ' || \n");
	sb.append("                    'FROM \"" + tableName + "\" ' || \n");
	sb.append("                    'WHERE MACVALUE = :bv_mac ' || \n");
	sb.append("                    'AND   CUSTOMDATA = :bv_custom ';\n");
	sb.append("        EXECUTE IMMEDIATE vsqltext INTO vtokenval\n");
	sb.append("        USING vmac(i), vmeta(i);\n");
	sb.append("      END IF;\n");
	sb.append("    EXCEPTION\n");
	sb.append("      WHEN NO_DATA_FOUND THEN\n");
	sb.append("        vtokenval := NULL;\n");
	sb.append("    END;\n");
	// A SELECT INTO that raised NO_DATA_FOUND leaves SQL%ROWCOUNT at 0, so a nonzero count means
	// the row already exists and its token is reused instead of a new one being drawn.
	sb.append("    IF(SQL%ROWCOUNT <> 0) THEN\n");
	sb.append("      vtoken(i) := vtokenval;\n");
	sb.append("    \tIF( updateLastAccessDate = 1 ) THEN\n");
	sb.append("   \t   update " + tableName + " set lastaccessdate = sysdate() where token = vtokenval ;\n");
	sb.append("     END IF;\n");
	sb.append("    ELSE\n");
	sb.append("      vsqltext := 'SELECT  \"" + sequence + "\".NEXTVAL ' ||\n");
	sb.append("                  'FROM DUAL';\n");
	// vidx starts at 0 and rises by one per new row, so tvtab stays dense from 0 to vidx-1, as the
	// FORALL over first..last needs.
	sb.append("      EXECUTE IMMEDIATE vsqltext INTO tvtab(vidx).token;\n");
	sb.append("      tvtab(vidx).customdata   := vmeta(i);\n");
	sb.append("      tvtab(vidx).ciphertext   := vcipher(i);\n");
	sb.append("      tvtab(vidx).macvalue     := vmac(i);\n");
	sb.append("      tvtab(vidx).creationdate := sysdate;\n");
	sb.append("      tvtab(vidx).tokenproperty := vtproperty;\n");
	sb.append("      tvtab(vidx).customtokenproperty := vcustomtproperty;\n");
	sb.append("      IF( updateLastAccessDate = 1 ) THEN\n");
	sb.append("      \ttvtab(vidx).lastaccessdate := sysdate;\n");
	sb.append("      END IF;\n");
	sb.append("      vtoken(i)                := tvtab(vidx).token;\n");
	sb.append("      -- save index of the original row in case\n");
	sb.append("      -- we need to handle collisions on token value\n");
	sb.append("      -- or hmac\n");
	// idxtab maps each batch position back to its input row, so bulk errors can update the right
	// vtoken entry.
	sb.append("      idxtab(vidx)             := i;\n");
	sb.append("      vidx                     := vidx + 1;\n");
	sb.append("    END IF;\n");
	sb.append("  END LOOP;\n");
	// Skips the FORALL when every row reused an existing token, leaving tvtab empty.
	sb.append("  IF (vidx > 0) THEN\n");
	sb.append("    BEGIN\n");
	sb.append("      FORALL TIDX IN tvtab.first .. tvtab.last\n");
	sb.append("        SAVE EXCEPTIONS\n");
	sb.append("        INSERT INTO \"" + tableName + "\"\n");
	sb.append("        VALUES tvtab(tidx);\n");
	sb.append("    EXCEPTION\n");
	sb.append("      WHEN DMLERRORS THEN\n");
	sb.append("        FOR ei IN 1..SQL%BULK_EXCEPTIONS.COUNT LOOP\n");
	// SQL%BULK_EXCEPTIONS ERROR_INDEX counts FORALL iterations from 1, while tvtab and idxtab are
	// keyed from 0, so the first failing batch row (ERROR_INDEX 1) maps to eidx 0.
	sb.append("          eidx  := SQL%BULK_EXCEPTIONS(ei).ERROR_INDEX - 1;\n");
	sb.append("          ecode := SQL%BULK_EXCEPTIONS(ei).ERROR_CODE;\n");
	sb.append("          etidx := idxtab(eidx);\n");
	// Error code 1 is a unique-key violation: the row is re-read by MAC value and custom data, and
	// if none is found, the clash was on the token value and the row's token becomes NULL.
	sb.append("          IF ecode = 1 THEN\n");
	sb.append("            BEGIN\n");
	sb.append("              IF vmeta(etidx) IS NULL THEN\n");
	sb.append("                vsqltext := 'SELECT TOKEN '||\n");
	sb.append("                            'FROM \"" + tableName + "\" '||\n");
	sb.append("                            'WHERE MACVALUE = :bv_mac '||\n");
	sb.append("                            'AND   CUSTOMDATA IS NULL ';\n");
	sb.append("                EXECUTE IMMEDIATE vsqltext INTO vtokenval\n");
	sb.append("                USING vmac(etidx);\n");
	sb.append("              ELSE\n");
	sb.append("                vsqltext := 'SELECT TOKEN '||\n");
	sb.append("                            'FROM \"" + tableName + "\" '||\n");
	sb.append("                            'WHERE MACVALUE = :bv_mac '||\n");
	sb.append("                            'AND   CUSTOMDATA = :bv_custom ';\n");
	sb.append("                EXECUTE IMMEDIATE vsqltext INTO vtokenval\n");
	sb.append("                USING vmac(etidx), vmeta(etidx);\n");
	sb.append("              END IF;\n");
	sb.append("            EXCEPTION\n");
	sb.append("              WHEN NO_DATA_FOUND THEN\n");
	sb.append("                vtokenval     := NULL;\n");
	sb.append("                vtoken(etidx) := NULL; -- collision\n");
	sb.append("            END;\n");
	sb.append("            IF(SQL%ROWCOUNT <> 0) THEN\n");
	sb.append("              vtoken(etidx) := vtokenval;\n");
	sb.append("            END IF;\n");
	sb.append("          ELSE\n");
	// Any other error is reported as the 0-based input row and its code as strings.
	sb.append("            veindex.extend;\n");
	sb.append("            vecode.extend;\n");
	sb.append("            veindex(veindex.COUNT) := TO_CHAR(etidx - 1);\n");
	sb.append("            vecode(vecode.COUNT)  := TO_CHAR(ecode);\n");
	sb.append("          END IF;\n");
	sb.append("        END LOOP;\n");
	sb.append("    END;\n");
	sb.append("  END IF;\n");
	sb.append("  ? := vtoken;\n");
	sb.append("  ? := veindex;\n");
	sb.append("  ? := vecode;\n");
	sb.append("EXCEPTION\n");
	sb.append("  WHEN OTHERS THEN\n");
	sb.append("    RAISE;\n");
	sb.append("END;");
	return sb.toString();
    }

    /**
     * Allocates sequential tokens for the given rows, reusing existing tokens
     * where the MAC value and custom data already exist in the vault.
     * 
     * @param conn
     *            the Oracle connection
     * @param tableName
     *            the token vault table
     * @param meta
     *            custom data per row
     * @param cipher
     *            cipher text per row
     * @param mac
     *            MAC value per row
     * @param res
     *            receives the tokens, error indexes, error messages and status
     * @param tokenProperty
     *            the token property, split into standard and custom part
     * @throws SQLException
     */
    private void getSequentialTokens(OracleConnection conn, String tableName, String meta[], byte[][] cipher,
	    byte[][] mac, TmResult res, String tokenProperty) throws SQLException {
	String tokenValuesTable[] = res.output;
	String tokens[] = null;
	String errorIndex[] = null;
	String errorMessage[] = null;

	OracleCallableStatement opstmt = null;

	String statement = "PLSQL";

	// The SQL text embeds the table name, so the cached statement is keyed per connection and
	// table.
	String key = _psc.makeKey(conn, "getSequentialTokens", tableName);

	ArrayDescriptor descMeta = ArrayDescriptor.createDescriptor("TM_STRING_TABLE_IT", conn);
	ArrayDescriptor descCipher = ArrayDescriptor.createDescriptor("TM_RAW_TABLE_IT", conn);

	ARRAY metavalues = new ARRAY(descMeta, conn, meta);
	ARRAY cipherWrapper = new ARRAY(descCipher, conn, cipher);
	ARRAY macWrapper = new ARRAY(descCipher, conn, mac);

	String tp[] = new String[2];
	// A property of 17 to 271 characters is split, e.g. 20 characters into the first 16 and the
	// last 4; otherwise the whole string goes to parameter 5 and parameter 6 is bound as NULL.
	if (tokenProperty.length() > 16 && tokenProperty.length() < 272) {
	    tp[0] = tokenProperty.substring(0, 16);
	    tp[1] = tokenProperty.substring(16, tokenProperty.length());
	}
	try {
	    try {
		// The lock keeps two callers from preparing and caching the same statement at once; the
		// catch unlocks so a failure does not leave the key locked.
		_psc.create(key);
		_psc.lock(key);
		// get the SQL statement from the cache
		opstmt = (OracleCallableStatement) _psc.get(key, statement);
		if (opstmt == null) {
		    opstmt = (OracleCallableStatement) conn.prepareCall(getSequentialTokensSQLText(tableName));
		    _psc.put(key, statement, opstmt);
		}
		_psc.unlock(key);
	    } catch (Exception ex) {
		_psc.unlock(key);
		_psc.unuse(key, statement, opstmt);
		throw new SQLException(ex.getMessage());
	    }

	    opstmt.setArray(1, cipherWrapper);
	    opstmt.setArray(2, macWrapper);
	    opstmt.setArray(3, metavalues);
	    if (updateLastAccessdate)
		opstmt.setInt(4, 1);
	    else
		opstmt.setInt(4, 0);

	    if (tokenProperty.length() > 16 && tokenProperty.length() < 272) {
		opstmt.setString(5, tp[0]);
		opstmt.setString(6, tp[1]);
	    } else {
		opstmt.setString(5, tokenProperty);
		opstmt.setNull(6, java.sql.Types.VARCHAR);
	    }

	    opstmt.registerOutParameter(7, OracleTypes.ARRAY, "TM_STRING_TABLE_OT");
	    opstmt.registerOutParameter(8, OracleTypes.ARRAY, "TM_STRING_TABLE_OT");
	    opstmt.registerOutParameter(9, OracleTypes.ARRAY, "TM_STRING_TABLE_OT");
	    opstmt.execute();
	    // Inserted rows are committed before the out arrays are read.
	    conn.commit();
	} catch (Exception ex) {
	    _psc.unuse(key, statement, opstmt);
	    throw new SQLException(ex.getMessage());
	}

	ARRAY arrToken = ((ARRAY) (opstmt.getArray(7)));
	tokens = (String[]) arrToken.getArray();
	arrToken = ((ARRAY) (opstmt.getArray(8)));
	errorIndex = (String[]) arrToken.getArray();
	arrToken = ((ARRAY) (opstmt.getArray(9)));
	errorMessage = (String[]) arrToken.getArray();

	_psc.unuse(key, statement, opstmt);

	// Any error record sets statusType 2.
	if (errorIndex.length != 0) {
	    res.errorIndex = new Integer[errorIndex.length];
	    for (int i = 0; i < errorIndex.length; i++) {
		res.errorIndex[i] = new Integer(errorIndex[i]);
	    }
	    res.statusType = 2;
	}
	if (errorMessage.length != 0) {
	    res.errorMessage = new String[errorMessage.length];
	    for (int i = 0; i < errorMessage.length; i++) {
		res.errorMessage[i] = errorMessage[i];
	    }
	    res.statusType = 2;
	}

	// res.output must hold at least one slot per input row; rows that lost a token-value clash
	// come back as null.
	for (int i = 0; i < tokens.length; i++) {
	    tokenValuesTable[i] = tokens[i];
	}
	// only a run without error records counts as full success
	if (errorIndex.length == 0 && errorMessage.length == 0)
	    res.statusType = 0;
	return;
    }

    private Timestamp now() {
	Calendar c = Calendar.getInstance();
	return new Timestamp(c.getTimeInMillis());
    }

    private void perf(Timestamp begin, Timestamp end, long maxRowCount) {
	perf(null, begin, end, maxRowCount);
    }

    private void perf(String label, Timestamp begin, Timestamp end, long maxRowCount) {
	long msecond = end.getTime() - begin.getTime();
	long second = msecond / 1000;
	// Whole seconds round down and are clamped to 1 to avoid division by zero, e.g. 2500 rows in
	// 999 ms report 2500 ops/sec.
	second = (second == 0) ? 1 : second;
	long opspersecond = maxRowCount / second;
	String msg = null;
	if (label != null) {
	    msg = _module + "(" + label + "): " + String.valueOf(maxRowCount) + " ops, " + msecond + " msecond(s), "
		    + opspersecond + " ops/sec.";
	} else {
	    msg = _module + ": " + String.valueOf(maxRowCount) + " ops, " + msecond + " msecond(s), " + opspersecond
		    + " ops/sec.";
	}
	log(1, msg);
    }

    private void log(int level, String msg) {
	switch (level) {
	case 0:
	    System.out.println(msg);
	    break;
	case 1:
	    System.out.println(msg);
	    break;
	default:
	    System.out.println(msg);
	}
    }

    /**
     * Switches the SQL trace in the current session on or off
     * 
     * @param server
     *            the JDBC server connection handle
     * @param traceStatus
     *            the trace status [on|off]
     * @throws SQLException
     *             if the trace status is invalid or a statement fails
     */
    public void setTraceInSession(Object server, Object traceStatus) throws SQLException {
	Connection conn = (Connection) server;
	String SQLtext[] = null;
	String inTraceStatus = (String) traceStatus;
	PreparedStatement ps = null;
	int traceMode = 0;

	// The match is exact and case-sensitive; anything but "on" or "off" throws.
	if (inTraceStatus.compareTo("on") == 0) // "on"|"off"
	    traceMode = 1;
	else if (inTraceStatus.compareTo("off") == 0) // "on"|"off"
	    traceMode = 0;
	else
	    throw new SQLException("Invalid trace mode: " + inTraceStatus);

	if (traceMode != 0) {
	    SQLtext = new String[2];
	    // The trace file identifier is set before tracing starts so the new trace file carries it.
	    SQLtext[0] = "ALTER SESSION SET tracefile_identifier = 'TokenManager'";
	    SQLtext[1] = "ALTER SESSION SET sql_trace = true";
	} else {
	    SQLtext = new String[1];
	    SQLtext[0] = "ALTER SESSION SET sql_trace = false";
	}

	for (int i = 0; i < SQLtext.length; i++) {
	    ps = conn.prepareStatement(SQLtext[i]);
	    ps.execute();
	    ps.close();
	}
    }

    private void checkPermissions(Connection conn, HashMap<String, String> sysPrivs) throws SQLException {
    }

}
