package com.drametix.token.tvm;

import java.io.IOException;
import java.security.CodeSource;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDriver;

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
    static int count;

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
        count                = 0;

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
				throw new SQLException("Invalid SQL text at index: "+sql_param);
			}
			
			// Execute the SQL statement verifying no exceptions occur.
			try {
				exec.executeQuery(sql_val);
				sql_offset++;
			} catch (SQLException e) {
				log(Log2File,"exec: "+sql_val+" -- "+e.getMessage());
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
			throw ex;
		}
	}

}
