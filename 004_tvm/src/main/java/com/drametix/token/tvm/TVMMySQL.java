package com.drametix.token.tvm;

import com.mysql.jdbc.Driver;
import com.drametix.token.BatchErrorHandler;
import com.drametix.token.TmResult;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashMap;

public class TVMMySQL extends TVM
{
	/**
	 * Driver class name reported by getDriverClass; getConnection registers the driver by
	 * constructing com.mysql.jdbc.Driver directly rather than loading it through this string.
	 */
	private static final String _driverClass = "com.mysql.jdbc.Driver";
	
	// Cache id's
	private static final String CACHE_NAME_GETNONSEQUENTIALTOKENS								= "GNST";
	/**
	 * Keys for _psc come in pairs. The plain name goes to _psc.makeKey together with the
	 * connection and table to form the entry key, and the suffixed name selects one prepared
	 * statement inside that entry, so a get, put and unuse for the same statement must all pass
	 * the same pair.
	 */
	private static final String CACHE_NAME_GETNONSEQUENTIALTOKENS_NS						= "GNSTns";
	private static final String CACHE_NAME_GETSEQUENTIALTOKENS									= "GST";
	private static final String CACHE_NAME_GETSEQUENTIALTOKENS_S								= "GSTs";
	private static final String CACHE_NAME_COMPARENONSEQUENTIALTOKENSMAC				= "CNSTM";
	private static final String CACHE_NAME_COMPARENONSEQUENTIALTOKENSMAC_S			= "CNSTMs";
	private static final String CACHE_NAME_GETCIPHERTEXTBYTOKEN									= "GCTBT";
	private static final String CACHE_NAME_GETCIPHERTEXTBYTOKEN_PM							= "GCTBTpm";
	private static final String CACHE_NAME_GETTOKENBYMACVALUE										= "GTBMV";
	private static final String CACHE_NAME_GETTOKENBYMACVALUE_PN								= "GTBMVpn";
	private static final String CACHE_NAME_GETTOKENBYDATE												= "GTBD";
	private static final String CACHE_NAME_GETTOKENBYDATE_PN										= "GTBDpn";
	private static final String CACHE_NAME_GETTOKENBYRANGEDATE									= "GTBRD";
	/**
	 * The creation-date and last-access-date range statements share the
	 * CACHE_NAME_GETTOKENBYRANGEDATE entry key and are told apart only by these two second-level
	 * names, which getTokenByRangeDate chooses from dateColumnCode.
	 */
	private static final String CACHE_NAME_GETTOKENBYCREATIONDATE_PN						= "GTBRDpn";
	private static final String CACHE_NAME_GETTOKENBYLASTDATE_PN                = "GTBRDlpn";
	private static final String CACHE_NAME_DELETETOKENS													= "DT";
	private static final String CACHE_NAME_DELETETOKENS_PN												= "DTpn";
	private static final String CACHE_NAME_DELETEVALUES													= "DV";
	private static final String CACHE_NAME_DELETEVALUES_PN												= "DVpn";
	private static final String CACHE_NAME_UPDATELASTACCESSDATE									= "ULAD";
	private static final String CACHE_NAME_UPDATELASTACCESSDATE_PNM							= "ULADpnm";
	private static final String CACHE_NAME_UPDATETOKENPROPERTY									= "UTP";
	private static final String CACHE_NAME_UPDATETOKENPROPERTY_PN								= "UTPpn";
  private static final String CACHE_NAME_UPDATETOKENPROPERTY_PN_CP             = "UTPpn_cp";	
	
	/**
	 * MySQL vendor error codes compared against SQLException.getErrorCode(). The two execute
	 * helpers treat the already-exists codes (and, in executePreparedWithSqlDisplay,
	 * EC_TABLE_DOES_NOT_EXIST) as ignorable, the tokenize loops restart on EC_DEADLOCK_DETECTED,
	 * and setTokenVaultInfo turns EC_UNIQUE_CONSTRAINT_VIOLATION into a key-rotation update.
	 * Callers see these codes only where an exception is rethrown unchanged; the places that wrap
	 * errors in new SQLException(message) report code 0.
	 */
	static final int EC_INDEX_ALREADY_EXISTS									= 1061;
	static final int EC_TABLE_ALREADY_EXISTS									= 1050;
	static final int EC_TABLE_DOES_NOT_EXIST									= 1051;
	static final int EC_UNIQUE_CONSTRAINT_VIOLATION						= 1062;
	static final int EC_DEADLOCK_DETECTED											= 1213;
	static final int EC_DUPLICATE_COLUMN											= 1060;

	/**
	 * Upper bounds enforced by create. The sequential limit applies to InputDataLength, which also
	 * sets the digit count of the first token through the AUTO_INCREMENT start near the end of
	 * create. The non-sequential limit applies to TokenSize, the declared NVARCHAR length of the
	 * token column.
	 */
	private static final int MAX_SEQUENTIAL_TOKEN_LENGTH 			= 20;
	private static final int MAX_NONSEQUENTIAL_TOKEN_LENGTH 	= 255;
	/**
	 * Process-wide switch, fixed in the static block when the class loads. When true, the token
	 * lookups, updateTokenProperty and the non-sequential tokenize path call updateLastAccessDate
	 * afterwards. Both tokenize functions also receive the flag as an argument.
	 */
	private static boolean updateLastAccessdate									= true;

	/**
	 * Set once registerDriver has returned in getConnection, so each instance registers the MySQL
	 * driver with DriverManager only once; the flag is per instance, so every new TVMMySQL
	 * registers again.
	 */
	private boolean _driverRegistered;
	/**
	 * Verbose SQL logging switch for executeSql and executePreparedWithSqlDisplay, also handed to
	 * the MySQL function creators in create. create and drop reset it from the Debug parameter:
	 * only the exact string true enables it, and a missing or any other value disables it. The
	 * setting lasts until the next create or drop on this instance.
	 */
	private boolean _debug = false;
	/**
	 * Selector values for the dateColumnCode argument of getTokenByRangeDate. Only
	 * CREATION_DATE_CODE chooses the creationdate column; every other value, LAST_ACCESS_DATE_CODE
	 * included, chooses lastaccessdate.
	 */
	private static final int CREATION_DATE_CODE 						= 100;
	private static final int LAST_ACCESS_DATE_CODE 					= 101;
	/**
	 * Last token column length read by getNonSequentialTokens. It is static, so it is shared by
	 * all instances and all vaults, and it starts at 0.
	 */
	private static int maxtoklen;

  /**
   * Runs once when the class is loaded, so the UpdateLastAccessDate system property must be set
   * before first use; changing it later has no effect. Example: NO or no yields false, while yes,
   * false or an empty value all leave the flag true.
   */
  static
  {
    if(System.getProperty("UpdateLastAccessDate") != null)
    {
      if(System.getProperty("UpdateLastAccessDate").equalsIgnoreCase("no"))
        updateLastAccessdate = false;
      else
         updateLastAccessdate = true;
    }
    
  }

	/**
	 * The timeout string is converted with Long.valueOf, so a null or non-numeric value throws
	 * NumberFormatException and no instance is created. _driverRegistered starts false, so the
	 * first getConnection on this instance registers the driver.
	 */
	public TVMMySQL(String host,
		      String port,
		      String database,
		      String user,
		      String timeout)
	{
		super(host, port, database, user, Long.valueOf(timeout));
		_module           = "TVMMySQL";          	
		_driverRegistered = false;   
	}
	
	/**
	 * Releases only the cached prepared statements. Connections are not tracked by the instance:
	 * runtime methods borrow the caller's connection, and setup methods close the ones they open.
	 */
	public void close() throws SQLException
	{
		closeStatementCache();
	}

	@Override
	public void getConnectionProperties(HashMap<String, String> properties) throws IOException
	{
	}
	
	public void setCredentials(String user, String password)
	{
	  setAuth(user, password);
	}

	public String getConnectionString()
  {
    return  "jdbc:mysql://" 
        	+ _host
        	+ ":"
        	+ _port
            + "/"
            + _database
            + "?useUnicode=true&characterEncoding=UTF-8";
  }

	public String getDriverClass()
	{
		return _driverClass;
	}

	/**
	 * Example: objectName vlock gives LOCK TABLES vlock AS vlock_alias WRITE; the alias is always
	 * the passed name with _alias appended.
	 */
	public String getLockObjectSql(String objectName)
  {
    // MySQL requires a table alias when locking a table for write
    String lockSql = "LOCK TABLES " + objectName + " AS " + objectName + "_alias WRITE";
    return lockSql;
  }

	/**
	 * objectName does not appear in the returned SQL.
	 */
	public String getUnlockObjectSql(String objectName)
  {
    // MySQL unlocks all locked tables, not just the named one
    String lockSql = "UNLOCK TABLES";
    return lockSql;
  }

	/**
	 * Creates a table named objectName with a single nullable CHAR column. create uses it to make
	 * the _lock table of a non-sequential vault, and drop removes that table again.
	 */
	public void createLockableObject(Connection connection, String objectName)
	throws SQLException
	{
    String sqlText = "CREATE TABLE " + objectName + "\n" +
                     "(\n" +
                     "  LOCKER CHAR NULL\n" +
                     ")";

    Statement statement = null;

    try
    {
      statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
    		  								 ResultSet.CONCUR_UPDATABLE);

      // executeSql returns false instead of throwing when the table already exists, and that
      // result is not checked here, so an existing table is accepted quietly whichever path
      // reports it.
      executeSql(statement, sqlText);
    }
    catch (SQLException sqlex)
    {
    	int sqlCode = sqlex.getErrorCode();
    	String msg = sqlex.getMessage();

      switch (sqlCode)
      {
        case EC_TABLE_ALREADY_EXISTS:
        {
        	// lock table is already there
        	return;
        } // case
        default:
        {
        	// log
        	TVMUtilities.log(0,
        		             msg + ": SQLState:" + sqlex.getSQLState());
          // The rethrown exception carries only the text, so callers see vendor code 0 rather than
          // the original MySQL code; the statement is still closed by the finally block.
          throw new SQLException("Unable to create lock table: " +
          					   objectName + ": " +
          					   sqlex.getLocalizedMessage());
        }
      } // switch
    }
    finally
    {
      TVMUtilities.cleanupObject(statement);
    }
	}// end of method createLockableObject()
	
	public void debug()
	{
		// Prints the connection settings to standard output; the password is not included.
		System.out.println("Module      = " + _module         );
	    System.out.println("DriverClass = " + _driverClass    );
	    System.out.println("Host        = " + _host           );
	    System.out.println("Port        = " + _port           );
	    System.out.println("Database    = " + _database       );
	    System.out.println("User        = " + _user           );
	}

	@Override
	public void setTraceInSession(Object trace, Object conn) throws SQLException
	{
		// Always throws; session tracing is not available on this backend.
		throw new SQLException(_module + ": setTraceInSession is not implemented.");
	}

	public void install(HashMap<String, String> parameters) throws SQLException
	{
		System.err.println("This method is not implemented: install");
	}

	public void uninstall(HashMap<String,String> parameters) throws SQLException
	{
		System.err.println("This method is not implemented: uninstall");
	}

	
	public void upgrade(HashMap<String, String> parameters) throws SQLException
	{		
		// Opens a dedicated connection for the upgrade and passes it, with the parameters, to
		// TVMMySQLUpgrader. The finally block releases the connection whether or not the upgrader
		// throws.
		Connection		connection		= getConnection();		
		try
		{
			TVMMySQLUpgrader upgrader = new TVMMySQLUpgrader();
			upgrader.upgrade(connection,parameters);
		}
		finally
		{
			TVMUtilities.cleanupObject(connection);
		}
		
	}// end of method upgrade()

	// Customer methods
	  		  
	public void create(HashMap<String, String> parameters) throws SQLException
	{
		// create builds a complete vault from the parameter map in a fixed order. It makes the key
		// table and its tablename index, then the format table and its formatid index, then the
		// vault table with its tokenize function (plus a _lock table when non-sequential), then
		// the vault indexes, and for sequential vaults it raises the AUTO_INCREMENT start. Because
		// executeSql skips already-exists errors, an existing key table, format table or index
		// does not stop the run; only the vault table's own CREATE decides whether the call fails.
		// Parse errors such as a bad TokenSize are NumberFormatExceptions that bypass the
		// SQLException handler, but the finally block still releases the connection.
		Connection     connection          = null;
		Statement      statement           = null;
		// Records whether the vault CREATE TABLE really ran. It stays false when executeSql
		// absorbed EC_TABLE_ALREADY_EXISTS, and it is checked only after the commit.
		boolean        vaultCreated        = false;
	
		// get necessary parameters
		String tableName = parameters.get("TokenVaultTableName");
		
		try
		{
			// Acquire a connection
			connection = getConnection();
			
			// True when the server reports tablespace support. Only then is a
			// TokenVaultMasterTableDataStorage value accepted; otherwise create stops with an
			// error naming the server version.
			boolean version5 = TVMMySQLUtilities.serverSupportsTablespaces(connection);			
		  
			// Create a statement
			statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
												  ResultSet.CONCUR_UPDATABLE);
			
			// get rest of necessary parameters
			String tvSchemaName = parameters.get("TokenVaultSchemaName");
			String tvNameKeyTable= parameters.get("TokenVaultMasterTableName");
			String tvKeyTableDataStorage = parameters.get("TokenVaultMasterTableDataStorage");
			String tvKeyTableIndexStorage   = parameters.get("TokenVaultMasterTableIndexStorage");
			String tvNameFormatTable = parameters.get("TokenFormatTableName");
			String tvTableDataStorage   = parameters.get("TokenVaultTableDataStorage");
			String tvTableIndexStorage   = parameters.get("TokenVaultTableIndexStorage");
			String sIsTokenSequential = parameters.get("IsTokenSequential");
			String sTokenSize = parameters.get("TokenSize");
			// TokenSize is parsed for every vault type, so it must be present and numeric even for
			// a sequential vault, where the value is not otherwise read; Integer.valueOf on null
			// throws NumberFormatException.
			int iTokenSize = Integer.valueOf(sTokenSize).intValue();
			String inputDataLength = parameters.get("InputDataLength");
			String cipherTextLength = parameters.get("CipherTextLength");
      String d = parameters.get("Debug");
      
      if(d == null)_debug = false;
      else if(d.compareTo("true") == 0)_debug = true;
      else _debug = false;

			// Tablespace clause shared by the key table and the format table. Example:
			// TokenVaultMasterTableDataStorage ts1 yields " TABLESPACE ts1 STORAGE DISK
			// ENGINE=ndbcluster", appended after the table comment; when the parameter is absent
			// the clause stays empty.
			String dataStorage   = "";
			if(tvKeyTableDataStorage != null)
			{
			  if(version5)
			    dataStorage = " TABLESPACE " + tvKeyTableDataStorage + " STORAGE DISK ENGINE=ndbcluster";
			  else
			    throw new SQLException("Tablespaces are not supported in this version of MySQL: " + 
			                            TVMMySQLUtilities.getDatabaseVersionAsString(connection));
			}
		
			// Any non-null TokenVaultMasterTableIndexStorage fails the call, even an empty string,
			// and this happens before any table has been created.
			if(tvKeyTableIndexStorage != null)
			{
			  // Index storage is not supported
			  throw new SQLException("Assigning indices to objects is not supported.  Object not used: " + tvKeyTableIndexStorage);
			}
			
			// MySQL now registers names as all lowercase, so we must store them as such
			// everywhere they are used.
			tvNameKeyTable = tvNameKeyTable.toLowerCase();
			
			// Create key table
			String sqlText = "CREATE TABLE " + TVMMySQLUtilities.getObjectName(tvSchemaName, tvNameKeyTable, true) + "\n" +
							 "(" + "\n"  +
							 "  enckey          NVARCHAR(64)," + "\n"+ 
							 "  hmackey         NVARCHAR(64)," + "\n"+ 
							 "  keyrotationdate DATETIME NULL," + "\n" +  
							 "  tablename       NVARCHAR(128) UNIQUE," + "\n"+
							 "  tokenvaultname  NVARCHAR(128) NULL" + "\n)" + 
							 TVMMySQLUtilities.addCommentCharacteristic("Key table") +
							 dataStorage;
			executeSql(statement, sqlText);
			// The index name is the lower-cased key table name plus _TN. The uniqueness of
			// tablename is what setTokenVaultInfo depends on: a second key row for the same
			// tablename raises EC_UNIQUE_CONSTRAINT_VIOLATION, which that method turns into a
			// key-rotation update. Other methods reach the key table by the fixed name
			// sfnt_key_table rather than by this parameter.
			sqlText = "CREATE UNIQUE INDEX " + tvNameKeyTable + "_TN" +
			  " ON " + TVMMySQLUtilities.getObjectName(tvSchemaName, tvNameKeyTable, true) + 
			  "(tablename)";
			executeSql(statement, sqlText);
			
			// MySQL now registers names as all lowercase, so we must store them as such
      // everywhere they are used.
      tvNameFormatTable = tvNameFormatTable.toLowerCase();

      // Create format table
			sqlText = "CREATE TABLE " + TVMMySQLUtilities.getObjectName(tvSchemaName, tvNameFormatTable, true) + "\n" +
					  "(\n" +
					  "  formatid            SMALLINT       NOT NULL,\n" +
					  "  formatdescription   NVARCHAR(30)   NULL,\n" +
					  "  leadpositions       SMALLINT       NOT NULL,\n" +
					  "  trailpositions      SMALLINT       NOT NULL,\n" +
					  "  leadmask            NVARCHAR(30)   NULL,\n" +
					  "  luhncheck           SMALLINT       NOT NULL,\n" +
					  "  tokenlength         SMALLINT       NOT NULL,\n" +
					  "  splitter            NVARCHAR(2000) NULL,\n" +
					  "  splicer             NVARCHAR(2000) NULL,\n" +
					  "  customtokenizer     NVARCHAR(2000) NULL,\n" +
					  "  customvalidator     NVARCHAR(2000) NULL,\n" +
					  "  formatwithvalidator SMALLINT       NULL,\n" +
					  "  minlength           SMALLINT       NULL,\n" +
					  "  maxlength           SMALLINT       NULL,\n" +
					  "  formatfortoken      SMALLINT       NULL\n" +				  
					  ")\n" +
					  TVMMySQLUtilities.addCommentCharacteristic("Format table") +
					  dataStorage;

			// The format table's columns mirror the keys that setTokenFormatInfo writes and
			// getTokenFormatInfo reads, although those methods address the table as
			// sfnt_token_format. The unique formatid index created next means the server rejects,
			// rather than stores, a duplicate id from the MAX(formatid)+1 allocation in
			// setTokenFormatInfo.
			executeSql(statement, sqlText);
			sqlText = "CREATE UNIQUE INDEX " + tvNameFormatTable + "_TF" +
					  " ON " + TVMMySQLUtilities.getObjectName(tvSchemaName, tvNameFormatTable, true) + 
					  " (formatid)";
			executeSql(statement, sqlText);

			// Create token vault table
			boolean bIsSequential = false;
			int seqLength = 0;
			String dataStorage2   = "";
			// The vault table's tablespace clause is added without the server-version check that
			// applies to the key table's storage.
			if(tvTableDataStorage != null)
			{
			  dataStorage2 = " TABLESPACE " + tvTableDataStorage + " STORAGE DISK ENGINE=ndbcluster\n";
			}
			
			// IsTokenSequential must be present, since compareTo on null throws
			// NullPointerException. Only the exact lowercase true selects a sequential vault; TRUE
			// or yes create a non-sequential one.
			if (sIsTokenSequential.compareTo("true") == 0)
        	{
        		bIsSequential = true;
        		
        		// InputDataLength is both the limit checked here and the number of digits in the
        		// starting AUTO_INCREMENT value set near the end of create.
        		seqLength = Integer.parseInt(inputDataLength);
        		if(seqLength > MAX_SEQUENTIAL_TOKEN_LENGTH)
      			  throw new SQLException("Maximum length for sequential vaults is " +
      			  						  MAX_SEQUENTIAL_TOKEN_LENGTH + ".");
				// In a sequential vault the token column itself is the SERIAL primary key, so
				// tokens are the auto-increment numbers and there is no plaintext column. The MAC
				// column is fixed at 32 bytes, and the ciphertext column is sized by
				// CipherTextLength.
				sqlText = "CREATE TABLE " + TVMMySQLUtilities.getObjectName(tvSchemaName, tableName, true) + "\n" +
						  "(" + "\n"  +
																		"  token           SERIAL PRIMARY KEY,"      + "\n" +
						                                      "  ciphertext      VARBINARY(" + cipherTextLength + ") NOT NULL," + "\n" +
						                                      "  macvalue        BINARY(32) NOT NULL,"     + "\n" +
						                                      "  creationdate    DATETIME NOT NULL,"       + "\n" +
						                                      "  keyrotationdate DATETIME NULL,"           + "\n" +
						                                      "  customdata      NVARCHAR(255) NOT NULL,"  + "\n" +
						                                      "  propagated      NVARCHAR(20)  NULL,"      + "\n" +
						                                      "  lastaccessdate  DATETIME NULL,"           + "\n" +
						                                      "  tokenproperty   NVARCHAR(16) NULL,"       + "\n" +
						                                      "  customtokenproperty  NVARCHAR(255) NULL"  + "\n" +
						                                      ") " +
						                                      TVMMySQLUtilities.addCommentCharacteristic("Sequential token vault table") +
						                                      dataStorage2
						                                      ;

        		vaultCreated = executeSql(statement, sqlText);
        		// getSequentialTokensSQLText later calls the function created here with six
        		// placeholders.
        		TVMMySQLUtilities.createSequentialMySQLFunction(connection, tvSchemaName, tableName, _debug);
        	}
        	else
        	{
        	  // Limit on the declared NVARCHAR length of the token column in a non-sequential
        	  // vault.
        	  if(iTokenSize > MAX_NONSEQUENTIAL_TOKEN_LENGTH)
	      			  throw new SQLException("Maximum length for tokens on MySQL is " +
	      			  						  MAX_NONSEQUENTIAL_TOKEN_LENGTH + ".");
        	  // Non-sequential vaults keep a separate SERIAL id and a unique NVARCHAR token column
        	  // of TokenSize characters. That declared length is what getNonSequentialTokens later
        	  // reads back from INFORMATION_SCHEMA to reject over-long input.
        	  sqlText = "CREATE TABLE " + TVMMySQLUtilities.getObjectName(tvSchemaName, tableName, true) + "\n" +
        	                      "(\n" +
                                  "  id              SERIAL PRIMARY KEY,\n" +
						                      "  macvalue        BINARY(32) NOT NULL,\n" + 
						                      "  ciphertext      VARBINARY(" + cipherTextLength + ") NOT NULL,\n" +
						                      "  token           NVARCHAR(" + iTokenSize + ") NOT NULL UNIQUE,\n" +
						                      "  creationdate    DATETIME NOT NULL,\n" +
						                      "  keyrotationdate DATETIME NULL,\n" +
						                      "  customdata      NVARCHAR(255) NOT NULL,\n" +
						                      "  propagated      NVARCHAR(20) NULL,\n" +
						                      "  lastaccessdate  DATETIME NULL,\n" +
						                      "  tokenproperty   NVARCHAR(16) NULL,\n" +
						                      "  customtokenproperty  NVARCHAR(255) NULL\n" +
						                      ")\n" +
						                      "  AUTO_INCREMENT = 1\n" + // MUST match increment of sequential, else bad things...
						                      TVMMySQLUtilities.addCommentCharacteristic("Non-sequential token vault table") +
						                      dataStorage2
						                      ;        	    
	        	vaultCreated = executeSql(statement, sqlText);
        		// getNonSequentialTokensSQLText calls the function created here with eight
        		// placeholders. The lock table created next is named after the vault with a _lock
        		// suffix.
        		TVMMySQLUtilities.createNonSequentialMySQLFunction(connection, tvSchemaName, tableName, _debug);
	            this.createLockableObject(connection,
	            						  TVMMySQLUtilities.getObjectName(tvSchemaName, tableName+ "_lock", true));
        	}
				
	  // create indexes
      sqlText = "CREATE INDEX " + tableName   + "_cdate" + 
			  	" ON " + TVMMySQLUtilities.getObjectName(tvSchemaName, tableName, true) + 
			  	" (creationdate, customdata)";

      // Secondary indexes on the vault: _cdate covers the creationdate and customdata filters of
      // getTokenByDate and getTokenByRangeDate, _krdate covers the keyrotationdate conditions in
      // rekey, and _tp and _ctp cover the two property columns used by the token property methods.
      executeSql(statement, sqlText);
      
      sqlText = "CREATE INDEX " + tableName   + "_krdate" + 
				" ON " + TVMMySQLUtilities.getObjectName(tvSchemaName, tableName, true) + 
				" (keyrotationdate)";

      executeSql(statement, sqlText);
      
      sqlText = "CREATE INDEX "   + tableName   + "_tp" +
        " ON "     + TVMMySQLUtilities.getObjectName(tvSchemaName, tableName, true) +
        " (tokenproperty)";

      executeSql(statement, sqlText);
      
      sqlText = "CREATE INDEX "   + tableName   + "_ctp" +
        " ON "     + TVMMySQLUtilities.getObjectName(tvSchemaName, tableName, true) +
        " (customtokenproperty)";

      executeSql(statement, sqlText);
      
      sqlText = "CREATE UNIQUE INDEX " + tableName   + "_mc" + 
				" ON " + TVMMySQLUtilities.getObjectName(tvSchemaName, tableName, true) + 
				" (macvalue, customdata) ";

      // Unique over (macvalue, customdata), so a MAC may appear once per custom data value; this
      // is the pair that getTokenByMACValue and deleteValues match on.
      executeSql(statement, sqlText);

      if(bIsSequential)
      {
        // we must change the starting value of AUTO_INCREMENT (SERIAL) so that
        // sequential tokens have the full input data length.
        String starting = "1";
        // Builds a run of ones as long as InputDataLength. Example: InputDataLength 6 gives
        // 111111, so the first token issued has six digits; with 1 or less the loop does not run
        // and the start is 1.
        for(int i = 0; i < seqLength - 1; i++)
          starting += "1";
        sqlText = "ALTER TABLE " + TVMMySQLUtilities.getObjectName(tvSchemaName, tableName, true) +
                  " AUTO_INCREMENT=" + starting;
        executeSql(statement, sqlText);
      }
      
      
			// Everything is committed before the existence check below. When the vault table
			// already existed, any key table, format table or indexes created in this call are
			// kept even though the call reports failure.
			connection.commit();

      if (!vaultCreated)
      {
        TVMUtilities.log(0, "Token vault already exists.");

        // This exception passes through the catch below, which logs it a second time and rethrows
        // it.
        throw new SQLException("Token vault already exists.");
      }

      // Successful
      TVMUtilities.log(0, "Token vault successfully created.");
    }
    catch (SQLException sqlex)
    {
      // Error
      TVMUtilities.log(0, sqlex.toString());

      throw sqlex;
    }
    finally
    {
      TVMUtilities.cleanupObject(statement);      
      TVMUtilities.cleanupObject(connection);
    }
  }

	/**
	 * Removes one vault: its key-table row, the vault table, its tokenize function and its _lock
	 * table, then commits. A table that fails isTmTable is only logged, and the method returns
	 * without an exception. The _lock DROP relies on executePreparedWithSqlDisplay ignoring
	 * EC_TABLE_DOES_NOT_EXIST, which lets sequential vaults, created without a lock table, be
	 * dropped.
	 */
	public void drop(HashMap<String, String> parameters) throws SQLException
	{
		Connection        	connection        	= null;
		PreparedStatement  	preparedStatement 	= null;
		
		String d = parameters.get("Debug");
		if(d == null)_debug = false;
		else if(d.compareTo("true") == 0)_debug = true;
		else _debug = false;

	    // TokenVaultName
	    String tableName = parameters.get("TokenVaultName");
	    // TokenVaultName is required. SchemaOwner may be missing and is passed on to getObjectName
	    // as it is.
	    if (tableName == null)
	    {
	    	// log
	    	TVMUtilities.log(0,
	                         "Missing required parameter - TokenVaultName");

	    	throw new SQLException("Missing required parameter - TokenVaultName");
	    }
	    
	    String tvSchemaName = parameters.get("SchemaOwner");

	    try
	    {
	      // Acquire a connection
	      connection = getConnection();

	      if (TVMUtilities.isTmTable(connection,
	                                 tvSchemaName,
	                                 tableName) != true)
	      {
	        // Error
	        TVMUtilities.log(0,
	                         "Error removing token vault: '" +
	                         tableName + "'.  Token vault does not appear" +
	                         " to be a token vault: " + tableName);

	        return;
	      }

	      // Success
	      TVMUtilities.log(0,
                         "Removing token vault: " + tableName);

	      // remove keys from key table
	      String sqlText = "DELETE FROM " + TVMMySQLUtilities.getObjectName(tvSchemaName, "sfnt_key_table", true)  +
					   	   " WHERE tablename = ?";
	      			
	      // The key row is matched through a bound parameter, while the table names in the DDL
	      // below are spliced into the text because identifiers cannot be bound.
	      preparedStatement = connection.prepareStatement(sqlText);
	      preparedStatement.setString(1, tableName);			
	      executePreparedWithSqlDisplay(preparedStatement, sqlText);		
	      preparedStatement.close();
	   
	      sqlText = "DROP TABLE " + TVMMySQLUtilities.getObjectName(tvSchemaName, tableName, true);
	      		
	      preparedStatement = connection.prepareStatement(sqlText);
	      executePreparedWithSqlDisplay(preparedStatement, sqlText);
	      preparedStatement.close();

	      // drop the tokenize function
	      sqlText = TVMMySQLUtilities.getDropFunctionSql(tvSchemaName, tableName);
	      preparedStatement = connection.prepareStatement(sqlText);
	      executePreparedWithSqlDisplay(preparedStatement, sqlText);

	      // drop the lock table
	      sqlText = "DROP TABLE " + TVMMySQLUtilities.getObjectName(tvSchemaName, tableName+ "_lock", true);
	      preparedStatement = connection.prepareStatement(sqlText);
	      executePreparedWithSqlDisplay(preparedStatement, sqlText);
	      preparedStatement.close();

	      connection.commit();
	    }
	    catch (SQLException sqlex)
	    {
	      // error
	      TVMUtilities.log(0, sqlex.toString());

	      // rethrow exceptions
	      throw sqlex;
	    }
	    finally
	    {
	      TVMUtilities.cleanupObject(preparedStatement);
	      TVMUtilities.cleanupObject(connection);
	    }		   
	}


	public void getSessionInfo(Connection connection) throws SQLException
	{
		System.err.println("This method is not implemented: getSessionInfo");
	}

   /**
    * Fills info with the server's tablespace names and whether the key table exists, using a
    * connection of its own. When the server lacks tablespace support the method returns with info
    * unchanged. Tablespace entries are numbered from 1: rows ts_a and ts_b give
    * TableStorageArea.1=ts_a, TableStorageArea.2=ts_b and TableStorageAreaCount=2, while no rows
    * give only a count of 0.
    */
   public void getDatabaseMetaInfo(String tvSchemaName,
                                   HashMap<String, String> info) throws SQLException
   {
     Connection        connection        = null;
   	 PreparedStatement preparedStatement = null;
   	 ResultSet         resultSet         = null;
   	 
   	 // A failed connection is logged and rethrown before the main try, so the finally block below
   	 // never sees a half-opened connection.
   	 try
   	 {
   		// Acquire a connection
   		connection = getConnection();
   	 }
   	 catch (SQLException sqlex)
     {
   		// Error
       TVMUtilities.log(0, sqlex.toString());

       // rethrow exceptions
       throw sqlex;
     }

     try
     {
       if (!TVMMySQLUtilities.serverSupportsTablespaces(connection))
       {
         // Returning inside the try still runs the finally block, which closes the connection.
         return;
       }

       // get tablespace names
       String sqlText = "SELECT tablespace_name FROM information_schema.files ORDER BY 1";

       Integer i = new Integer(0);
       preparedStatement = connection.prepareStatement(sqlText);
       resultSet = preparedStatement.executeQuery();
       while (resultSet.next())
 	   {
     	 String tableStorage = resultSet.getString(1);

		 // Incremented before use, so numbering starts at 1, unlike getTokenVaultListExt, which
		 // starts at 0.
		 i++;
		 info.put("TableStorageArea." + i.toString(), tableStorage);
 	   }

 	   info.put("TableStorageAreaCount", i.toString());

 	   DatabaseMetaData metaData;
 	   try
 	   {
 	     // Get metadata
 		 metaData = connection.getMetaData();
 	   }
 	   catch (SQLException sqlex)
 	   {
 	     TVMUtilities.log(0, sqlex.toString());
 	     // A metadata failure is logged and swallowed, leaving the tablespace entries in place but
 	     // no KeyTableExists key.
 	     return;
 	   }

 	   // Determine if key table exists
 	   if (TVMUtilities.doesTableExist(metaData,
 					   tvSchemaName,
 					   "sfnt_key_table") == true)
 	   {
 	     info.put("KeyTableExists", "true");
 	   }
 	   else
 	   {
 	     info.put("KeyTableExists", "false");
 	   }
 	 }
 	 catch (SQLException sqlex)
 	 {
 	   // Error
 	   TVMUtilities.log(0, sqlex.toString());

 	   // rethrow exceptions
 	   throw sqlex;
 	 }
 	 finally
 	 {
 	   TVMUtilities.cleanupObject(resultSet);
 	   TVMUtilities.cleanupObject(preparedStatement);
 	   TVMUtilities.cleanupObject(connection);
 	 }
   }

   /**
    * Reads the key names for a vault from the key table using the caller's connection, which stays
    * open. viewName is matched against either tablename or tokenvaultname, and only the first
    * matching row is used; with no match, info is left unchanged. KeyRotationDate is written even
    * when the column is NULL, so the key is present with a null value.
    */
   public void getTokenVaultInfo(Connection connection,
                                 String tvSchemaName,
                                 String viewName,
                                 HashMap<String, String> info) throws SQLException
   {
     PreparedStatement preparedStatement = null;
     ResultSet         resultSet         = null;
     String            sqlText           = null;
   	 String            enckeyname        = null;
     String            hmackeyname       = null;
     String            keyrotationdate   = null;
   	 String            tokenvaultname    = null;

   	 sqlText = "SELECT enckey, hmackey, keyrotationdate, tokenvaultname FROM " +
					 TVMMySQLUtilities.getObjectName(tvSchemaName, "sfnt_key_table", true) +
					 " WHERE tablename = ? OR tokenvaultname = ?";

     try
     {
    	preparedStatement = connection.prepareStatement(sqlText);
        preparedStatement.setString(1, viewName);
        preparedStatement.setString(2, viewName);

        resultSet = preparedStatement.executeQuery();
        if (resultSet.next())
        {
          // enckey and hmackey are trimmed without a null check, so a row with either column NULL
          // ends in NullPointerException rather than SQLException; keyrotationdate is trimmed only
          // when present.
          enckeyname        = resultSet.getString(1);
       	  enckeyname        = enckeyname.trim();
          hmackeyname       = resultSet.getString(2);
       	  hmackeyname       = hmackeyname.trim();
          keyrotationdate   = resultSet.getString(3);
       	  if (keyrotationdate != null)
       	  {
       	    keyrotationdate = keyrotationdate.trim();
       	  }
       	  tokenvaultname    = resultSet.getString(4);
       	  info.put("CryptoKeyName", enckeyname);
       	  info.put("HMACKeyName", hmackeyname);
       	  info.put("KeyRotationDate", keyrotationdate);
       	  info.put("TokenVaultName", tokenvaultname);
        }
      }
      catch (SQLException sqlex)
      {
    	TVMUtilities.log(0, sqlex.toString());

        throw sqlex;
      }
      finally
      {
        TVMUtilities.cleanupObject(resultSet);
        TVMUtilities.cleanupObject(preparedStatement);
      }
      }

    /**
     * Lists every tablename in the key table, read unqualified from the connection's default
     * database, under zero-based keys. Example: three rows give TokenVault.0 to TokenVault.2 and
     * TokenVaultCount=3, and an empty table gives TokenVaultCount=0 only. A connection failure is
     * rethrown as a new SQLException carrying the message alone.
     */
    public void getTokenVaultListExt(HashMap<String, String> info) throws SQLException
    {
       Connection        connection        = null;
       PreparedStatement preparedStatement = null;
       ResultSet         resultSet         = null;
       String            sqlText           = null;
       Integer           i                 = 0;

       try
       {
         connection = getConnection();
       }
       catch (SQLException sqlex)
       {
         TVMUtilities.log(0,
                                   sqlex.getMessage());

         throw new SQLException(sqlex.getMessage());
       }

       try
       {
          sqlText = "SELECT tablename FROM " + "sfnt_key_table" +
		              " ORDER BY tablename";
	
          preparedStatement = connection.prepareStatement(sqlText);

          resultSet = preparedStatement.executeQuery();

          while (resultSet.next())
          {
            String tvName = resultSet.getString(1);
           
            String tokenVault = "TokenVault." + i.toString();
                    
            info.put(tokenVault, tvName);          
            i++;
          }
           
          info.put("TokenVaultCount", i.toString());        
        }
        finally
        {
          // clean up ResultSet
          TVMUtilities.cleanupObject(resultSet);

          // clean up statement
          TVMUtilities.cleanupObject(preparedStatement);
          TVMUtilities.cleanupObject(connection);
        }
    }

    /**
     * Uses one-element arrays as caller-held slots so the connection, statement and result set
     * live across calls. The connection is opened only when slot 0 is empty, and any earlier
     * result set and statement are closed before the new query. The query returns the baseline
     * column values that have no vault row whose token equals them, and the open result set is
     * left in resultSets[0] for the caller to read and close. Identifiers are wrapped in
     * backquotes and spliced in as given.
     */
    public void getBaselineTokenData(Connection[] connections,
                                     PreparedStatement[] preparedStatements,
                                     String baselineTable,
                                     String columnName,
                                     String tokenVaultName,
                                     ResultSet[] resultSets) throws SQLException
    {
       // select the baseline values that have no matching token in the vault
       String sqlText = "SELECT `" + columnName + "`" +
                        " FROM `" + baselineTable + "`" +
                        " WHERE NOT EXISTS (SELECT token FROM `" + tokenVaultName + "`" +
                        " WHERE `" + baselineTable + "`.`" + columnName + "` = " +
                        "`" + tokenVaultName + "`.`token`)";

       if (connections[0] == null)
       {
         connections[0] = getConnection();
       }

       if (resultSets[0] != null)
       {
         resultSets[0].close();
       }

       if (preparedStatements[0] != null)
       {
         preparedStatements[0].close();
       }

       preparedStatements[0] = connections[0].prepareStatement(sqlText);
       resultSets[0] = preparedStatements[0].executeQuery();
    }

    /**
     * Rewrites tokens pairwise, newTokens[i] replacing oldTokens[i], so oldTokens must be at least
     * as long as newTokens. Later calls reuse the statement already in the slot, whose table was
     * fixed by the first call.
     */
    public void updateTokens(Connection[] connections,
                             PreparedStatement[] preparedStatements,
                             String tableName,
                             String[] newTokens,
                             String[] oldTokens) throws SQLException
    {
       String sqlText = "UPDATE `" + tableName + "` " +
                        "SET token = ? WHERE token = ?";

       if (connections[0] == null)
       {
         connections[0] = getConnection();
       }

       if (preparedStatements[0] == null)
       {
         preparedStatements[0] = connections[0].prepareStatement(sqlText);
       }

       for (int i = 0; i < newTokens.length; i++)
       {
         preparedStatements[0].setString(1, newTokens[i]);
         preparedStatements[0].setString(2, oldTokens[i]);
         preparedStatements[0].executeUpdate();
       }

       // Connections from getConnection have autocommit off, so the updates are made durable by
       // executing COMMIT as SQL on a short-lived statement.
       Statement statement = connections[0].createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
                                                             ResultSet.CONCUR_UPDATABLE);
       statement.execute("commit");
       statement.close();
    }

    /**
     * Wraps getTokenVaultInfo with a connection of its own that is always released. Errors are
     * rethrown as new SQLException with only the message, so the vendor code becomes 0.
     */
    public void getTokenVaultInfoExt(String tvSchemaName,
                                     String viewName,
                                     HashMap<String, String> info) throws SQLException
    {
       Connection connection = null;

       try
       {
         connection = getConnection();
         getTokenVaultInfo(connection, tvSchemaName, viewName, info);
       }
       catch (SQLException sqlex)
       {
         TVMUtilities.log(0, sqlex.getMessage());

         throw new SQLException(sqlex.getMessage());
       }
       finally
       {
         TVMUtilities.cleanupObject(connection);
       }
    }

	@Override
	public void renameTokenVault(String tableName, String newName,
			Boolean millisecFormat, Boolean overwrite, Integer operationCode)
			throws SQLException {
		
		// Always throws SQLException; renaming is not supported on this backend.
		throw new SQLException("This method is not implemented: uninstall");
		
	}

    /**
     * Registers the key names for a vault by inserting a key-table row that links tableName to
     * CryptoKeyName, HMACKeyName and TokenVaultName; when that row already exists, it starts or
     * stops key rotation instead. Both required keys are checked before failing, so the log names
     * each missing one. Failures inside the try are collected into errorMessage and
     * addPropertiesSuccessful rather than thrown at once; the connection is closed first, and a
     * single SQLException carrying errorMessage is thrown at the end.
     */
    public void setTokenVaultInfo(String tableName,
			        			  HashMap<String, String> info) throws SQLException
    {
       Connection        connection              = null;
       PreparedStatement preparedStatement       = null;
       String            hmackeyName             = null;
       String            enckeyname              = null;
       String            tokenvaultname          = null;
       String            sqlView                 = null;
       boolean           addPropertiesSuccessful = true;
       String			 updateForTableExists	 = null;
       String			 errorMessage			 = null;
       
       //Check for required parameters
       if ((hmackeyName = info.get("HMACKeyName")) == null)
       {
         TVMUtilities.log(0,
                          "Missing required parameter - HMACKeyNName");

         addPropertiesSuccessful = false;
       }

       if ((enckeyname = info.get("CryptoKeyName")) == null)
       {
         TVMUtilities.log(0,
                          "Missing required parameter - CryptoKeyName");

         addPropertiesSuccessful = false;
       }

       tokenvaultname = info.get("TokenVaultName");

       String 			 tvSchemaName = info.get("SchemaName");

       // Format the Table name with quotes and upper case letters if needed to support case sensitivity
      String            tvNameTokenVaultTable 	= TVMMySQLUtilities.getObjectName(tvSchemaName, tokenvaultname, true);
      // The key table is addressed by the fixed name sfnt_key_table, passed through getObjectName
      // with the schema; both names are resolved early so the final failure log can show the vault
      // name.
      String            tvNameKeyTable        	= TVMMySQLUtilities.getObjectName(tvSchemaName, "sfnt_key_table", true);

       if (addPropertiesSuccessful == false)
       {
         throw new SQLException("One or more required parameters are missing."); 
       }

       connection = getConnection();

       try
       {
         //Check if a vault with tokenvaultname exists
         if (!TVMUtilities.isTmTable(connection,
                                    tvSchemaName,
                                    tokenvaultname))
         {
           errorMessage = "Token vault " + tvNameTokenVaultTable + 
        		   		" does not exist, or does not have the correct" +
        		   		" columns for a token vault."; 
           
           // This exception is built from a message only, so its vendor code is 0. It therefore
           // reaches the default branch of the handler below, which appends the critical-error
           // suffix to its text.
           throw new SQLException(errorMessage);	
         }
         else
         {
           //If token vault tableView exists then insert keys into key table
           addPropertiesSuccessful = true;

           // A new row for tableName. Its keyrotationdate stays NULL until a later call with
           // KeyRotationDate START sets it.
           sqlView = "INSERT INTO " + tvNameKeyTable +
                         "(tablename, enckey, hmackey, tokenvaultname) " +
                         "VALUES(?, ?, ?, ?)";

           preparedStatement = connection.prepareStatement(sqlView);
           preparedStatement.setString(1, tableName);			           			               
           preparedStatement.setString(2, enckeyname);
           preparedStatement.setString(3, hmackeyName);
           preparedStatement.setString(4, tokenvaultname);
                 
           preparedStatement.executeUpdate();		    
					    
           preparedStatement.close();
           connection.commit();
          }

      	  // Successful
          TVMUtilities.log(0,
                           "Keys have been set for token vault " +
                           tvNameTokenVaultTable + ". ");

         }// end of try
         catch (SQLException sqlex)
         {
        	int sqlCode = sqlex.getErrorCode();	 
            errorMessage = sqlex.getMessage();
        	 
            switch (sqlCode)
            {
              // A duplicate tablename means keys were set before, and the KeyRotationDate
              // parameter then selects the update: START stamps the row with the server's current
              // time, STOP clears it, and anything else fails. Without the parameter, the call
              // fails with an already-set message.
              case EC_UNIQUE_CONSTRAINT_VIOLATION:    
              {
                if ((updateForTableExists = info.get("KeyRotationDate")) != null)
                {
                	try
                	{
                		addPropertiesSuccessful = true;
                		
                		// Matching is exact and case-sensitive, so start or Stop fall into the
                		// failure branch.
                		if( updateForTableExists.compareTo("START") == 0 )
	      				{
	            			sqlView = "UPDATE " + tvNameKeyTable + " " +
	            				   	  "SET keyrotationdate = Now() " +
	                           	  "WHERE tablename = ?";
	        			}
	        			else if( updateForTableExists.compareTo("STOP") == 0 )
	        			{
	        				sqlView = "UPDATE " + tvNameKeyTable + " " +
	            				   	  "SET keyrotationdate = NULL " +
	                           	  	  "WHERE tablename = ?";
	        			}
	        			else
	        			{
	        				addPropertiesSuccessful = false;
	        			}
                		
                		if (addPropertiesSuccessful == true)
	        			{
	        				preparedStatement = connection.prepareStatement(sqlView);
	        			    preparedStatement.setString(1, tableName);
	        			    preparedStatement.executeUpdate();		    
	        	    		preparedStatement.close();
	        	    		connection.commit();
	        			}                		
                	}
                	catch(SQLException sqlex2)
                	{
            		  // The original insert message and this text are joined without a separator.
            		  errorMessage = errorMessage + "Failed to set key rotation date to " + updateForTableExists;
            		  addPropertiesSuccessful = false;
                	}  // end of catch - try()
                }
 				else
 				{
 					errorMessage = "Keys have already been set for token vault " +
 			    	   tvNameTokenVaultTable + ".";
 					addPropertiesSuccessful = false;
 				}
                break;
              } // case
              default:
              {
                errorMessage = errorMessage + 
                			   ". A CRITICAL MYSQL ERROR " + sqlCode + 
                			   " WAS ENCOUNTERED WHILE SETTING KEYS FOR TOKEN VAULT " +
                			   tvNameTokenVaultTable + ".";
                addPropertiesSuccessful = false;
              } // default
            } // end of Switch
         } // end of catch block
         finally
         {
            // Closed here rather than through cleanupObject. A close failure is only logged, so it
            // cannot replace the error being reported.
            if (connection != null)
            {
              try
              {
                connection.close();
              }
              catch (SQLException sqlex)
              {
                TVMUtilities.log(0, sqlex.getMessage());
              } // end of connection 
            } // end of if- connection != null statement
         } 
       
       if(addPropertiesSuccessful == false)
       {
           // log
           TVMUtilities.log(0,
                            "Failed to set keys for token vault " +
                            tvNameTokenVaultTable + ".");

           throw new SQLException(errorMessage);
       }
                

    } // end of method setTokenVaultInfo()

	/**
	 * Returns, through parameters FormatId, the id of a sfnt_token_format row that matches the
	 * requested format, inserting a new row when none matches. The search key is chosen by
	 * precedence: splitter and splicer first, then a non-empty CustomTokenizer, then a non-empty
	 * CustomValidator with its FormatWithValidator, then a positive FormatForToken with its length
	 * bounds and mask, and otherwise the full set of description, positions, mask, Luhn flag and
	 * length. It works on the caller's connection and does not commit, leaving the insert to the
	 * caller's transaction.
	 */
	public void setTokenFormatInfo(Connection connection,
							       HashMap<String, String> parameters) throws SQLException
    {
    	String            		formatIdString        		= null;
    	int               		formatId              		= 0;
    	String            		formatDescription     		= null;
    	String            		leadPositionsString		= null;
    	int               		leadPositions         	= 0;
    	String            		trailPositionsString  	= null;
    	int               		trailPositions        	= 0;
    	String            		leadMask              	= null;
    	String            		luhnCheckString       	= null;
    	int               		luhnCheck             	= 0;
    	String            		tokenLengthString     	= null;
    	int               		tokenLength           	= 0;
    	String            		splitter              	= null;
    	String            		splicer               	= null;
    	String            		customTokenizer       	= null;
    	String            		customValidator			= null;
    	String            		formatwithValidatorStr	= null;
    	int       				formatId4token        	= 0;
    	String                  formatId4tokenString    = null;
    	int               		minLength        		= 0;
    	int               		maxLength        		= 0;
    	PreparedStatement 		preparedStatement  		= null;
    	ResultSet         		resultSet          		= null;

    	// get parameters

    	// FormatId
    	formatIdString = parameters.get("FormatId");
    	if (formatIdString == null)
    	{
    		throw new SQLException("Missing FormatId");
    	}
    	// FormatId must be present and numeric even though the value is replaced by the found or
    	// new id; a non-numeric value throws NumberFormatException.
    	formatId = Integer.parseInt(formatIdString);

    	// Minimum FormatId
    	String minimumFormatIdString = parameters.get("MinimumFormatId");
    	if (minimumFormatIdString == null)
    	{
    		throw new SQLException("Missing MinimumFormatId");
    	}
    	// Lower bound for newly allocated ids only; an existing matching row is returned even when
    	// its id is below it.
    	int minimumFormatId = Integer.parseInt(minimumFormatIdString);

    	// Format Description
    	String descriptionString = parameters.get("FormatDescription");
    	// Blank or whitespace-only descriptions become null, so they match rows with a NULL
    	// description through IS NULL; the lead mask below is treated the same way.
    	if ((descriptionString != null) &&
    		(descriptionString.trim().length() != 0))
		{
    		formatDescription = descriptionString.trim();
		}

    	// Lead Positions
    	leadPositionsString = parameters.get("LeadPositions");
    	// Absent numeric settings default to 0, and that 0 is both searched for and stored.
    	if (leadPositionsString != null)
    	{
    		leadPositions = Integer.parseInt(leadPositionsString);
		}

    	// Trail Positions
    	trailPositionsString = parameters.get("TrailPositions");
    	if (trailPositionsString != null)
    	{
    		trailPositions = Integer.parseInt(trailPositionsString);
    	}

    	// Lead Mask
    	String leadMaskString = parameters.get("LeadMask");
    	if ((leadMaskString != null) &&
    		(leadMaskString.trim().length() != 0))
    	{
    		leadMask = leadMaskString.trim();
    	}

    	// Luhn Check
    	luhnCheckString = parameters.get("LuhnCheck");
    	if (luhnCheckString != null)
    	{
    		luhnCheck = Integer.parseInt(luhnCheckString);
    	}

    	// Token Length
    	tokenLengthString = parameters.get("TokenLength");
    	if (tokenLengthString != null)
    	{
    		tokenLength = Integer.parseInt(tokenLengthString);
    	}

    	// Splitter, Splicer
    	splitter = parameters.get("Splitter");
    	splicer  = parameters.get("Splicer");

    	// Having only one of the two is an error; having neither falls through to the other search
    	// keys.
    	if (((splitter != null) && (splicer == null)) ||
    	    ((splitter == null) && (splicer != null)))
		{
    		throw new SQLException("Splitter and Splicer must both be specified");
		}

    	// CustomTokenizer
    	customTokenizer = parameters.get("CustomTokenizer");
    	
    	// CustomValidator
    	customValidator = parameters.get("CustomValidator");

    	// FormatForToken, MinLength, MaxLength
    	formatId4tokenString = parameters.get("FormatForToken");
	    	
    	// When FormatForToken is non-empty, MinLength and MaxLength become mandatory, because
    	// Integer.valueOf on a missing value throws NumberFormatException. A FormatForToken of 0
    	// or less is stored but does not select the FormatForToken search below.
    	if (( formatId4tokenString != null) && formatId4tokenString.length() > 0)
    	{
    		formatId4token 	= Integer.valueOf(formatId4tokenString);
    		String minLengthStr  = parameters.get("MinLength");
    		String maxLengthStr  = parameters.get("MaxLength");
    		 
	    	minLength 	= Integer.valueOf(minLengthStr);
	    	maxLength   = Integer.valueOf(maxLengthStr);
	    }

    	// look up format id
    	// search by splitter and splicer
    	String sqlphrase = null;

    	// The branch order here must match the binding block after the prepare, because each
    	// branch adds a different set of placeholders.
    	if (splitter != null && splicer != null)
    	{
    		sqlphrase = "SELECT formatid FROM sfnt_token_format " +
						"WHERE splitter = ? " +
						  "AND splicer = ?";
    	}
    	else if ((customTokenizer != null) && customTokenizer.length() > 0)
    	{
			// by customizable tokenizer
    		sqlphrase = "SELECT formatid FROM sfnt_token_format " +
			  		    "WHERE customtokenizer = ?";
    	}
    	else if ((customValidator!= null) && customValidator.length() > 0)
    	{
			formatwithValidatorStr = parameters.get("FormatWithValidator"); // This will reference old format id before customvalidator
			// A CustomValidator without FormatWithValidator is rejected before any query runs.
			if (formatwithValidatorStr == null)
				{
					//Need to specify under which old format validator
					throw new SQLException("CustomValidator " + 
							"and FormatWithValidator" +
							"must both be specified");
				}
									
			// by customizable validator
    		sqlphrase = "SELECT formatid, formatwithvalidator FROM sfnt_token_format " +
			  		    "WHERE formatwithvalidator = ?" +
    		" AND customvalidator = ?" ;
    		
    	}
    	else if( formatId4token > 0 )
    	{
			// by format for token 
    		sqlphrase = "SELECT formatid FROM sfnt_token_format " +
			  		    "WHERE formatForToken = ?" +
			  		    " AND minLength =  ?" +
			  		    " AND maxLength = ?" +
			  		    " AND leadMask ";
			  		    
			// A NULL mask is matched with IS NULL because = NULL is never true in SQL, and in that
			// case no placeholder is added for it.
			if (leadMask == null)
			{
				sqlphrase += "IS NULL";
			}
			else
			{
				sqlphrase += "= ?";
			}

    	}
    	else
    	{
    		// this is a lot of parameters to search on
    		sqlphrase = "SELECT formatid, formatdescription, " +
                   "leadpositions, trailpositions, " +
                   "leadmask, luhncheck, tokenlength " +
                   "FROM sfnt_token_format " +
                   "WHERE formatdescription ";

    		if (formatDescription == null)
    		{
    			sqlphrase += "IS NULL";
    		}
    		else
    		{
    			sqlphrase += "= ?";
    		}

    		sqlphrase += " AND leadpositions = ?" +
    					 " AND trailpositions = ?" +
    					 " AND leadmask ";

    		if (leadMask == null)
    		{
    			sqlphrase += "IS NULL";
    		}
    		else
    		{
	    		sqlphrase += "= ?";
    		}

    		sqlphrase += " AND luhncheck = ?" +
    		" AND tokenlength = ?";
    	}

    	// bind parameters
    	preparedStatement = connection.prepareStatement(sqlphrase);

    	// Placeholders are numbered with ++pos, so skipped optional ones leave no gaps. Example:
    	// the full search with no description and mask M binds leadpositions at 1, trailpositions
    	// at 2, M at 3, luhncheck at 4 and tokenlength at 5.
    	int pos = 0;


    	if (splitter != null && splicer != null)
    	{
    		preparedStatement.setString(++pos, splitter);
    		preparedStatement.setString(++pos, splicer);
     	}
    	else if ((customTokenizer != null) && customTokenizer.length() > 0)
    	{
    		preparedStatement.setString(++pos, customTokenizer);
    	}
    	else if ((customValidator!= null) && customValidator.length() > 0)
    	{
    		preparedStatement.setString(++pos, formatwithValidatorStr);
    		preparedStatement.setString(++pos, customValidator);
    	}
    	else if( formatId4token > 0 )
    	{
    		preparedStatement.setInt(++pos, formatId4token);
	 		preparedStatement.setInt(++pos, minLength);
	 		preparedStatement.setInt(++pos, maxLength);
	 		 		
	 		if (leadMask != null)
	 		{
	 			preparedStatement.setString(++pos, leadMask);  
	 		}
     	}
     	else
     	{
     		if (formatDescription != null)
     		{
     			preparedStatement.setString(++pos, formatDescription);
     		}

     		preparedStatement.setInt(++pos, leadPositions);
     		preparedStatement.setInt(++pos, trailPositions);

     		if (leadMask != null)
		 	{
			 	preparedStatement.setString(++pos, leadMask);
		 	}

     		preparedStatement.setInt(++pos, luhnCheck);
     		preparedStatement.setInt(++pos, tokenLength);
     	}

     	                                              	                                              
     	// execute search
     	resultSet = preparedStatement.executeQuery();

    	// Only the first match is used; the query has no ORDER BY, so among identical formats the
    	// row the server returns first wins.
    	if (resultSet.next())
    	{
    		// Format id found
    		parameters.put("FormatId", resultSet.getString(1));
    	}
    	else
    	{
	       	// Close ResultSet
    		preparedStatement.close();
	       	resultSet.close();

    		// Format id not found, go create it
    		String insertSQL;

    		// The next id is one above the current maximum, raised to MinimumFormatId. Example:
    		// maximum 7 and minimum 100 give 100, and maximum 150 gives 151. On an empty table MAX
    		// is NULL, getInt reads it as 0, and the minimum is used.
    		String findMaxPlusOne = "SELECT MAX(formatid) + 1 FROM sfnt_token_format";

    		try
    		{
    		preparedStatement = connection.prepareStatement(findMaxPlusOne);
    		resultSet = preparedStatement.executeQuery();

    		// get new format id
            resultSet.next();
            int newformatid = resultSet.getInt(1);
            resultSet.close();
            
            if (newformatid < minimumFormatId)
            {
            	newformatid = minimumFormatId;
            }

            // new format id
            formatId = newformatid;
            // The chosen id is written back before the insert, so parameters holds it even if the
            // insert then fails.
            parameters.put("FormatId", (new Integer(formatId).toString()));

            // insert format data
            insertSQL = "INSERT INTO " +
            			"sfnt_token_format " +
            			"(formatid, formatdescription, " +
            			"leadpositions, trailpositions, " +
            			"leadmask, luhncheck, tokenlength, " +
            			"splitter, splicer, " +
            			"customtokenizer, customvalidator, " +
            			"formatwithvalidator, " +
            			" formatfortoken, " +
            			"minlength, " +
            			"maxlength) " +
            			"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            // Optional text columns are bound with setNull when absent, so the row stores NULL,
            // which the IS NULL searches above can find again.
            preparedStatement.close();
            preparedStatement = connection.prepareStatement(insertSQL);
            preparedStatement.setInt(1, formatId);

            // null checks for optional parameters
            if (formatDescription != null)
            {
            	preparedStatement.setString(2, formatDescription);
            }
            else
            {
            	preparedStatement.setNull(2, Types.VARCHAR);
            }

            preparedStatement.setInt(3, leadPositions);
            preparedStatement.setInt(4, trailPositions);

            if (leadMask != null)
            {
            	preparedStatement.setString(5, leadMask);
            }
            else
            {
            	preparedStatement.setNull(5, Types.VARCHAR);
            }

            preparedStatement.setInt(6, luhnCheck);
            preparedStatement.setInt(7, tokenLength);

            if (splitter != null)
            {
            	preparedStatement.setString(8, splitter);
            }
            else
            {
            	preparedStatement.setNull(8, Types.VARCHAR);
            }

            if (splicer != null)
            {
            	preparedStatement.setString(9, splicer);
            }
            else
            {
            	preparedStatement.setNull(9, Types.VARCHAR);
            }
               

            if (customTokenizer != null)
            {
            	preparedStatement.setString(10, customTokenizer);
            }
            else
            {
            	preparedStatement.setNull(10, Types.VARCHAR);
            }

            if (customValidator != null)
            {
            	preparedStatement.setString(11, customValidator);
            }
            else
            {
            	preparedStatement.setNull(11, Types.VARCHAR);
            }
                        
            // FormatWithValidator is stored as given when present, otherwise as an INTEGER-typed
            // NULL.
            if (formatwithValidatorStr != null)
            {
            	preparedStatement.setString(12, formatwithValidatorStr);
            }
            else
            {
            	preparedStatement.setNull(12, Types.INTEGER);
            }

            // These three values are always bound as numbers, so an absent FormatForToken and
            // absent length bounds are stored as 0 rather than NULL; getTokenFormatInfo then
            // returns them as 0.
            preparedStatement.setInt(13, formatId4token);          
            preparedStatement.setInt(14, minLength);          
            preparedStatement.setInt(15, maxLength);          
                        
            // No commit is issued here; the insert becomes durable with the caller's next commit.
            preparedStatement.executeUpdate();
    		}
    		catch (SQLException sqlex)
    		{
    			TVMUtilities.log(0, sqlex.toString());

    			throw sqlex;
    		}
    		finally
    		{
    			TVMUtilities.cleanupObject(resultSet);
    			TVMUtilities.cleanupObject(preparedStatement);
    		}
         }

    	 TVMUtilities.cleanupObject(preparedStatement);
    	 TVMUtilities.cleanupObject(resultSet);
    }

	/**
	 * Looks up one format by FormatId on the caller's connection and copies every column into
	 * parameters as strings. Numeric columns read with getInt report NULL as 0, and
	 * FormatWithValidator is set to 0 when NULL; the remaining text columns may be null. When no
	 * row exists, FormatId is set to null and the other keys keep their previous values.
	 */
	public void getTokenFormatInfo(Connection connection,
								   HashMap<String, String> parameters) throws SQLException
    {
    	String            formatIdString    	= null;
    	int               formatId          	= 0;
    	int               formatIdRetrieved 	= 0;
    	int               leadPositions         = 0;
    	int               trailPositions        = 0;
    	int               luhnCheck             = 0;
    	int               tokenLength           = 0;    	
    	PreparedStatement preparedStatement 	= null;
    	ResultSet         resultSet          	= null;
    	String			  getFormatQuery        = null;

    	// get parameters

    	// FormatId
    	formatIdString = parameters.get("FormatId");
    	if (formatIdString == null)
    	{
    		throw new SQLException("Missing required parameter - FormatId");
    	}

    	formatId = Integer.parseInt(formatIdString);

        getFormatQuery = "SELECT formatid, formatdescription, " +
        				 "leadpositions, trailpositions, " +
        				 "leadmask, luhncheck, tokenlength, " +
        				 "splitter, splicer, " +
        				 "customtokenizer, customvalidator, formatwithvalidator, " +
        				 "formatfortoken, minlength, maxlength " +
        				 " FROM sfnt_token_format WHERE formatid = ?";
        			
		// The cache entry is keyed by connection, this method's name and the format table, so each
		// connection prepares the lookup once and later calls reuse it.
		String unique_identifier = _psc.makeKey(connection, 
				"getTokenFormatInfo", // function name
				"sfnt_token_format" // table-Name
				);				  

		try
		{
			// The get-or-prepare step runs between _psc.lock and _psc.unlock on the same key, and
			// after the query the finally block hands the statement back with _psc.unuse. The
			// other cached statements in this class use the same get-or-prepare steps.
			_psc.create(unique_identifier);

			_psc.lock(unique_identifier);
			
			preparedStatement = (PreparedStatement) _psc.get(unique_identifier, "GetTokenFormat");
			
			if (preparedStatement == null)
			{
				preparedStatement = connection.prepareStatement(getFormatQuery);
					   
				_psc.put(unique_identifier, "GetTokenFormat", preparedStatement);
			}
			
			_psc.unlock(unique_identifier);
		}
		catch (Exception ex)
		{
			// On a cache failure the lock is released first, then the statement, and the original
			// exception is replaced by a generic message.
			_psc.unlock(unique_identifier);
			
			_psc.unuse(unique_identifier, "GetTokenFormat", preparedStatement);
			
			throw  new SQLException("GetTokenFormat: Statement cache access error.");
		}
		
		
		try
		{
			preparedStatement.setInt(1, formatId);
		
			resultSet = preparedStatement.executeQuery();
		
			if (resultSet.next())
			{
				// format id
				formatIdRetrieved = resultSet.getInt(1);
				parameters.put("FormatId", (new Integer(formatIdRetrieved).toString()));
	
				// description
				parameters.put("FormatDescription", resultSet.getString(2));
	
				// lead positions
				leadPositions = resultSet.getInt(3);
				parameters.put("LeadPositions", (new Integer(leadPositions).toString()));
	
				// trail positions
				trailPositions = resultSet.getInt(4);
				parameters.put("TrailPositions", (new Integer(trailPositions).toString()));
	
				// mask
				parameters.put("LeadMask", resultSet.getString(5));
	
				// luhn check flag
				luhnCheck = resultSet.getInt(6);
				parameters.put("LuhnCheck", (new Integer(luhnCheck).toString()));
	
				// length
				tokenLength = resultSet.getInt(7);
				parameters.put("TokenLength", (new Integer(tokenLength).toString()));
				
				// splitter
				parameters.put("Splitter", resultSet.getString(8));
				
				// splicer
				parameters.put("Splicer", resultSet.getString(9));
				
				// customtokenizer
				parameters.put("CustomTokenizer", resultSet.getString(10));
				
				// customvalidator
				parameters.put("CustomValidator", resultSet.getString(11));
				
				// formatwithvalidator could be null
				String formatwithValidator = resultSet.getString(12);
				// NULL is reported as 0 rather than leaving the key absent.
				if (formatwithValidator != null)
					parameters.put("FormatWithValidator", formatwithValidator);
				else
					parameters.put("FormatWithValidator", "0" );
				
				
				// formatId4Token
				parameters.put("FormatForToken", resultSet.getString(13));
				// MinLength
				parameters.put("MinLength", resultSet.getString(14));
				// MaxLength
				parameters.put("MaxLength", resultSet.getString(15));
							
			}
			else
			{
				// not found
				parameters.put("FormatId", null);
			}
		}
		catch (SQLException sqlex)
    	{
      		TVMUtilities.log(0, sqlex.toString());

      		throw sqlex;
    	}
    	finally
    	{
      		// Close table
      		_psc.unuse(unique_identifier, "GetTokenFormat", preparedStatement);
      		TVMUtilities.cleanupObject(resultSet);
    	}
    }

	/**
	 * Sets lastaccessdate to the server's now() for each non-null token in atokens, skipping the
	 * nulls left by lookups that found nothing. Autocommit is turned off for the loop and restored
	 * afterwards, and each row is committed as soon as it is updated. That commit runs on the
	 * caller's connection, so any work the caller has pending on it is committed at the same time;
	 * this matters for updateTokenProperty and the tokenize paths that call this method.
	 */
	public void updateLastAccessDate(Connection connection, String[] atokens,String anametable)
	throws SQLException
	{
		PreparedStatement     preparedstmt 	= null;
		int batchSize = 1000;
		boolean autoCommitState = connection.getAutoCommit();		

		String	unique_identifier = _psc.makeKey(connection,
				 CACHE_NAME_UPDATELASTACCESSDATE,
				 anametable);
		
		try
		{
			_psc.create(unique_identifier);
			_psc.lock(unique_identifier);
			
			// The table name is spliced into the SQL, and the cached statement is kept per table
			// name through the key built above.
			preparedstmt = (PreparedStatement) _psc.get(unique_identifier, CACHE_NAME_UPDATELASTACCESSDATE_PNM);
			
			if(preparedstmt == null)
			{
				preparedstmt = connection.prepareStatement("update " + anametable +
														   " set lastaccessdate = now() " +
														   " where token = ?");
				_psc.put(unique_identifier, CACHE_NAME_UPDATELASTACCESSDATE_PNM, preparedstmt);
			}
			_psc.unlock(unique_identifier);
		}
		catch(Exception ex)
		{
			_psc.unlock(unique_identifier);
			if(preparedstmt != null)
				_psc.unuse(unique_identifier,CACHE_NAME_UPDATELASTACCESSDATE_PNM,preparedstmt);
			throw new SQLException(ex.getMessage());
		}

		try
		{
			connection.setAutoCommit(false);
			// The loops walk the array in slices of batchSize. Example: 2500 tokens take outer
			// passes of 1000, 1000 and 500, and within them every non-null token is executed and
			// committed by itself.
			for(int j = 0; j < atokens.length; )
			{
				for(int i = 1; ((i <= batchSize) && ((j < atokens.length))); i++, j++)
				{
					// for sfntprotect, token array will contain null entries
					if (atokens[j] != null)
					{
						   preparedstmt.setString(1, atokens[j]);
						   preparedstmt.execute();
						   connection.commit();
					}
				}
			} 
		}
		catch(SQLException sqlex)
		{
            throw sqlex;
		}
		finally
		{
			// The original autocommit state is restored, and the statement released, even when an
			// update fails.
			if(connection != null)
				connection.setAutoCommit(autoCommitState);

			if(preparedstmt != null)
				_psc.unuse(unique_identifier,CACHE_NAME_UPDATELASTACCESSDATE_PNM,preparedstmt);
		}
	}
	
        
	/**
	 * Fetches the ciphertext stored for each token, running one query per token with the cached
	 * statement. cipherText must be at least as long as tokens; entries for tokens that are not
	 * found, or are null, are left as they were. When updateLastAccessdate is set, all tokens,
	 * found or not, are passed to updateLastAccessDate afterwards, which commits on this
	 * connection.
	 */
	public void getCipherTextByToken(Connection connection,
		          					 String tableName,
		          					 String[] validTokens,
		          					 String[] tokens,
		          					 byte[][] cipherText) throws SQLException
	{
		PreparedStatement preparedStatement = null;
		ResultSet         resultSet         = null;
		// use the fully-qualified table name to prepend
		// to other identifiers
		String     unique_identifier = _psc.makeKey(connection, 
				CACHE_NAME_GETCIPHERTEXTBYTOKEN,
				tableName);
		try {
			_psc.create(unique_identifier);
			_psc.lock(unique_identifier);
			
			preparedStatement = (PreparedStatement) _psc.get(unique_identifier, CACHE_NAME_GETCIPHERTEXTBYTOKEN_PM);
			
			if (preparedStatement == null) 
			{
				String sqlText = "select ciphertext from " + tableName + " where token = ?";
				// store for future use
			    preparedStatement = connection.prepareStatement(sqlText);
				_psc.put(unique_identifier, CACHE_NAME_GETCIPHERTEXTBYTOKEN_PM, preparedStatement);
			}
			_psc.unlock(unique_identifier);
		}
		catch (Exception ex)
		{
			_psc.unlock(unique_identifier);
			if (preparedStatement != null)
				_psc.unuse(unique_identifier, CACHE_NAME_GETCIPHERTEXTBYTOKEN_PM, preparedStatement);
			TVMUtilities.log(0, ex.toString());
			// rethrow exception
			throw new SQLException(ex.getMessage());
		}

		try {
			for(int i = 0; i < tokens.length; i++)
			{	
				 preparedStatement.setString(1, tokens[i]);
                 resultSet = preparedStatement.executeQuery();       

               // If all is well
                if(resultSet.next())
                {
                    cipherText[i] = resultSet.getBytes(1);
                    // Close table
                    resultSet.close();
                    // Nulled after closing, so the finally block does not close the same result
                    // set again.
                    resultSet = null;
                }
            }
			if(updateLastAccessdate)
            {
            	updateLastAccessDate(connection, tokens,tableName);
            }

       }
       catch (SQLException sqlex)
       {
          TVMUtilities.log(0, sqlex.toString());

          // rethrow exceptions
          throw sqlex;
       }
       finally
       {          
            if (preparedStatement != null)
            	_psc.unuse(unique_identifier, CACHE_NAME_GETCIPHERTEXTBYTOKEN_PM, preparedStatement);
                      
            TVMUtilities.cleanupObject(resultSet);
       }
	}
		        

	public void getCipherTextByTokenWithErrors(Connection connection, String tableName,
	    		String[] validTokens, byte[][] cipherText, TmResult result) throws SQLException
	{
		// Look up the cipher text for the tokens in result.output
		// and report any failure as a batch error
		try {
			// Tokens are read from result.output, and success is reported by setting statusType to
			// 0. Any exception, including ones that are not SQLException, is stored with
			// setBatchError instead of being thrown, so the caller must inspect result.
			getCipherTextByToken(connection, tableName, validTokens, result.output, cipherText);			
			result.statusType = 0;
		}
		catch (Exception ex) {
			result.setBatchError(ex.getMessage());
		}	
	}
	

	/**
	 * Finds the token for each MAC and custom data pair, the pair covered by the vault's unique
	 * _mc index, so at most one row can match. validTokens[i] is set only when a match exists and
	 * otherwise keeps its previous value, so a null-filled array shows misses as null.
	 */
	public void getTokenByMACValue(Connection connection,
             					   String tableName,
             					   String[] metaData,
             					   byte[][] macValue,
             					   String[] validTokens) throws SQLException
	{
		PreparedStatement preparedStatement = null;
		ResultSet         resultSet         = null;
		String  unique_identifier = _psc.makeKey(connection, CACHE_NAME_GETTOKENBYMACVALUE, tableName);
	    
		  try
		  {
		    _psc.create(unique_identifier);
		    _psc.lock(unique_identifier);
		    
            preparedStatement = (PreparedStatement) _psc.get(unique_identifier, CACHE_NAME_GETTOKENBYMACVALUE_PN);

		    if (preparedStatement == null)
		    {
		      String sqlText = "SELECT token FROM " + tableName + " WHERE macvalue = ? AND customdata = ?";
		      preparedStatement = connection.prepareStatement(sqlText);
		      _psc.put(unique_identifier, CACHE_NAME_GETTOKENBYMACVALUE_PN, preparedStatement);
		    }
		    _psc.unlock(unique_identifier);
		  }
		  catch (Exception ex)
		  {
		    _psc.unlock(unique_identifier);
		    if (preparedStatement != null)
		    	_psc.unuse(unique_identifier, CACHE_NAME_GETTOKENBYMACVALUE_PN, preparedStatement);
		    TVMUtilities.log(0, ex.toString());
		    // rethrow exception
		    throw new SQLException(ex.getMessage());
		  }

		  try
		  {
		    for(int i = 0; i < macValue.length; i++)
		    {
		      preparedStatement.setBytes(1, macValue[i]);

		      // Missing custom data is matched as the empty string, the same value the tokenize
		      // paths store when metadata is null, so rows created without metadata are found
		      // again.
		      if ((metaData != null) && (metaData[i] != null))
		      {
		        preparedStatement.setString(2, metaData[i]);
		      }
		      else
		      {			        
		        // wild card is not supported.  metadata might be null in those
		    	// databases that do not have '' as a null value.
		          preparedStatement.setString(2, "");
		      }
		        	
		      resultSet = preparedStatement.executeQuery();
		     // If all is well
		      if (resultSet.next())
		      {
		        validTokens[i] = resultSet.getString(1);

		        // Close table
		        resultSet.close();
		        resultSet = null;
		      }
		    }
		    
		    if(updateLastAccessdate)
            {
            	// updateLastAccessDate skips null entries, so misses in a null-filled array are
            	// not stamped.
            	updateLastAccessDate(connection, validTokens,tableName);
            }

		  }
		  catch (SQLException sqlex)
		  {
		    TVMUtilities.log(0, sqlex.toString());

		    // rethrow exceptions
		    throw sqlex;
		  }
		  finally
		  {
		    // Close table
		    if (preparedStatement != null)
		    	_psc.unuse(unique_identifier, CACHE_NAME_GETTOKENBYMACVALUE_PN, preparedStatement);

		    TVMUtilities.cleanupObject(resultSet);
		  }
	}

	/**
	 * Returns up to 10000 tokens created no later than the end of the given day for the given
	 * custom data, filling validTokens from index 0, so the array must be large enough for the
	 * rows returned. date must be year, month and day separated by hyphens; other forms fail with
	 * NumberFormatException or ArrayIndexOutOfBoundsException before any query runs.
	 */
	public void getTokenByDate(Connection connection,
	             			String tableName,
	             			String[] metaData,
	             			String TokenPage,
	             			String date,
				            String[] validTokens) throws SQLException
	{
				
		PreparedStatement preparedStatement = null;
		ResultSet         resultSet         = null;
		Date              expiration_date   = null;
		
		if (metaData != null && metaData.length > 1)
		{
			throw new SQLException ("Number of meta data entries should be 0 or 1.");
		}

		String unique_identifier = _psc.makeKey(connection, CACHE_NAME_GETTOKENBYDATE, tableName);

		// tokens created up to and including the given day
		String[] dateparts = date.split("-");
		Calendar cldate = Calendar.getInstance();
		cldate.clear();
		// Calendar months are zero-based, hence the minus one. Adding a day moves the bound to
		// midnight at the start of the next day, with Calendar rolling over month and year ends,
		// so the whole requested day is included.
		cldate.set(Integer.valueOf(dateparts[0]).intValue(),Integer.valueOf(dateparts[1]).intValue()-1,Integer.valueOf(dateparts[2]).intValue());
		cldate.add(Calendar.DATE,1);
		expiration_date = new Date(cldate.getTimeInMillis());
	    
		try {
		    _psc.create(unique_identifier);
		    _psc.lock(unique_identifier);
		    	
		    preparedStatement = (PreparedStatement) _psc.get(unique_identifier, CACHE_NAME_GETTOKENBYDATE_PN);
	            
		    if (preparedStatement == null)
		    {
		       String sqlText = "SELECT token FROM " + tableName + " WHERE creationdate <= ? AND customdata = ? LIMIT 10000";

		       preparedStatement = connection.prepareStatement(sqlText);

		       _psc.put(unique_identifier, CACHE_NAME_GETTOKENBYDATE_PN, preparedStatement);
		    }
		    _psc.unlock(unique_identifier);
		}
		catch (Exception ex)
		{
		    _psc.unlock(unique_identifier);
		    _psc.unuse(unique_identifier, CACHE_NAME_GETTOKENBYDATE_PN, preparedStatement);
		    TVMUtilities.log(0, ex.toString());
		    // rethrow exception
		    throw new SQLException(ex.getMessage());
		}

		try {
			preparedStatement.setDate(1, expiration_date);

			// Absent custom data is matched as the empty string stored by the tokenize paths;
			// otherwise only rows with exactly the supplied custom data are returned.
			if ((metaData == null) || (metaData.length == 0) || (metaData[0] == null))
			{
			    preparedStatement.setString(2, "");
			}

			else if ((metaData != null) && (metaData[0] != null) )
			{
				preparedStatement.setString(2, metaData[0]);
			}

		        resultSet = preparedStatement.executeQuery();
		        
			    int i=0;

				// If all is well
		        while (resultSet.next())
		        {
		          validTokens[i]=resultSet.getString(1);
		          i++;
		        }

		        if(updateLastAccessdate)
	            {
	            	updateLastAccessDate(connection, validTokens,tableName);
	            }

			  }
			  catch (SQLException sqlex)
			  {
			    TVMUtilities.log(0, sqlex.toString());

			    // rethrow exceptions
			    throw sqlex;
			  }
			  finally
			  {
			    // Close table
			    _psc.unuse(unique_identifier, CACHE_NAME_GETTOKENBYDATE_PN, preparedStatement);
			    TVMUtilities.cleanupObject(resultSet);
			  }
	}

	/**
	 * Returns up to 10000 tokens whose property matches tokenproperty with LIKE, so % and _ in the
	 * value act as wildcards. metaData must be a non-null array of zero or one entry, and
	 * validTokens must hold as many entries as rows come back. Properties of 17 to 271 characters
	 * are split as they are stored: the first 16 characters are matched against tokenproperty and
	 * the rest, compared exactly, against customtokenproperty. Shorter or longer values are
	 * matched whole against tokenproperty alone.
	 */
	public void getTokenByTokenProperty(Connection connection,
             						    String[] validTokens,
						                String[] metaData,
						                String tableName,
						                String tokenproperty) throws SQLException
	{

		PreparedStatement preparedStatement = null,gettokenproperty = null;
	    ResultSet         resultSet         = null;
	    String[] tokenPropertySplit = new String[2];
	    
	    if (metaData.length > 1)
	    {
	      throw new SQLException ("Number of meta data entries should be 0 or 1.");
	    }
	        
	    String unique_identifier; 
	    // An empty array or a null or empty entry means no custom data.
	    boolean withCustomData = metaData.length != 0 && metaData[0] != null && metaData[0].length() != 0;
	    
		// The with-metadata and without-metadata statements have different placeholder counts, so
		// they are cached under separate keys and never mixed.
		if (withCustomData)
	    	unique_identifier = _psc.makeKey(connection, "WithMetaData", tableName);
	    else
	    	unique_identifier = _psc.makeKey(connection, "WithoutMetaData", tableName);
	    
		// The bounds follow from the column widths in create: NVARCHAR(16) for tokenproperty and
		// NVARCHAR(255) for customtokenproperty, so at most 16 + 255 = 271 characters can be
		// split. Example: a 20-character property splits into 16 and 4 characters, while a
		// 10-character one is not split.
		if(tokenproperty.length() > 16 && tokenproperty.length() < 272)
		{
			 tokenPropertySplit[0] = tokenproperty.substring(0,16);
			 tokenPropertySplit[1] = tokenproperty.substring(16,tokenproperty.length());
	  	}
	    try 
	    {
	   		_psc.create(unique_identifier);
	   		_psc.lock(unique_identifier);
	   		
	   		// Calls with custom data have their own cache entry, whose statements also match on
	   		// customdata.
	   		String customDataClause = withCustomData ? "and customdata = ? " : "";
	   		{
	   			preparedStatement = (PreparedStatement) _psc.get(unique_identifier, "getTokenByTokenProperty");

	   			if (preparedStatement == null) 
	        	{
	   				String sqlText = "select token from " + tableName + " where tokenproperty like ? and customtokenproperty = ? " + customDataClause + "limit 10000 ";
	   				preparedStatement = connection.prepareStatement(sqlText);
	                _psc.put(unique_identifier,"getTokenByTokenProperty", preparedStatement);
	        	}
	        				
	   			gettokenproperty = (PreparedStatement) _psc.get(unique_identifier, "getTokenByTokenPropertyWithCP");
			
	        	if (gettokenproperty == null) 
	        	{
	        		String sqlText = "select token from " + tableName + " where tokenproperty like ? " + customDataClause + "limit 10000 ";
	        		gettokenproperty = connection.prepareStatement(sqlText);
	                _psc.put(unique_identifier,"getTokenByTokenPropertyWithCP", gettokenproperty);
	        	}
	   		}
	    } 
	    catch (Exception ex) 
	    {
	    	if (preparedStatement != null)
	    	{
	    		_psc.unuse(unique_identifier, "getTokenByTokenProperty", preparedStatement);
	    	}
	    	
	    	if(gettokenproperty != null)
	    	{
	    		_psc.unuse(unique_identifier, "getTokenByTokenPropertyWithCP", gettokenproperty);
	    	}
	    	TVMUtilities.log(0, ex.toString());
		      throw new SQLException(ex.getMessage());
	    } 
	    finally { _psc.unlock(unique_identifier); }
	    
		try 
	    {
			if(tokenproperty.length() > 16 && tokenproperty.length() < 272)
			{   	        		
				preparedStatement.setString(1,tokenPropertySplit[0]);
		    	preparedStatement.setString(2,tokenPropertySplit[1]);
		    	if (withCustomData) preparedStatement.setString(3, metaData[0]);
		    	resultSet = preparedStatement.executeQuery();
		    }
		    else
		    { 
		    	gettokenproperty.setString(1, tokenproperty);
		    	if (withCustomData) gettokenproperty.setString(2, metaData[0]);
		    	resultSet = gettokenproperty.executeQuery();
		    }
			
	        int idx=0;
	        while (resultSet.next()) 
	        	  validTokens[idx++]=resultSet.getString(1);
	        
	        if(updateLastAccessdate)
	        	updateLastAccessDate(connection, validTokens,tableName);
	    }
		catch (SQLException sqlex)
	    {
		      TVMUtilities.log(0, sqlex.toString());
		      throw sqlex;
	    }
		finally
	    {
		      if (preparedStatement != null)
		        _psc.unuse(unique_identifier, "getTokenByTokenProperty", preparedStatement);
		    
		      if (gettokenproperty != null)
		    	  _psc.unuse(unique_identifier, "getTokenByTokenPropertyWithCP", gettokenproperty);
		     
		      TVMUtilities.cleanupObject(resultSet);
	    }
	}

	/**
	 * Returns up to 10000 tokens whose creationdate or lastaccessdate lies between midnight at the
	 * start of startDateString and midnight after endDateString, both bounds inclusive, for the
	 * given custom data. Both dates use the year-month-day form handled as in getTokenByDate.
	 * Example: equal start and end dates cover that whole single day.
	 */
	public void getTokenByRangeDate(Connection connection,
            						String tableName,
            						String[] metaData,
            						String startDateString,
            						String endDateString,
				                    String[] validTokens,
				                    int dateColumnCode) throws SQLException
	{
		PreparedStatement preparedStatement = null;
		ResultSet         resultSet         = null;
	    Date              expiration_start_date   = null;
	    Date              expiration_end_date   = null;
	    
	    if (metaData != null && metaData.length > 1)
	    {
	      throw new SQLException ("Number of meta data entries should be 0 or 1.");
	    }
	    
	    String  unique_identifier  = _psc.makeKey(connection, CACHE_NAME_GETTOKENBYRANGEDATE, tableName);

		String[] startdateparts = startDateString.split("-");
		String[] enddateparts = endDateString.split("-");
		Calendar cldate1 = Calendar.getInstance();
		Calendar cldate2 = Calendar.getInstance();
		cldate1.clear();
		cldate2.clear();
		cldate1.set(Integer.valueOf(startdateparts[0]).intValue(),Integer.valueOf(startdateparts[1]).intValue()-1,Integer.valueOf(startdateparts[2]).intValue());
		cldate2.set(Integer.valueOf(enddateparts[0]).intValue(),Integer.valueOf(enddateparts[1]).intValue()-1,Integer.valueOf(enddateparts[2]).intValue());
		// Only the end bound is moved forward a day; the start stays at the beginning of its own
		// day.
		cldate2.add(Calendar.DATE,1);
		expiration_start_date = new Date(cldate1.getTimeInMillis());
		expiration_end_date = new Date(cldate2.getTimeInMillis());			
	    
		try {	
		    _psc.create(unique_identifier);
		    // On success the lock taken here is held until the finally block after the query has
		    // run, so the statement stays under the _psc lock while it executes.
		    _psc.lock(unique_identifier);
		    	
			if (dateColumnCode == CREATION_DATE_CODE)
			{
				preparedStatement = (PreparedStatement) _psc.get(unique_identifier,CACHE_NAME_GETTOKENBYCREATIONDATE_PN);
			}
			else
			{
				preparedStatement = (PreparedStatement) _psc.get(unique_identifier,CACHE_NAME_GETTOKENBYLASTDATE_PN);
			}
			            
			if (preparedStatement == null) 
			{
				String sqlText; 
				if (dateColumnCode == CREATION_DATE_CODE)
				{
					sqlText = "SELECT token FROM " + tableName + " WHERE CREATIONDATE >= ? AND CREATIONDATE <=? AND customdata = ? LIMIT 10000";
					preparedStatement = connection.prepareStatement(sqlText);
					_psc.put(unique_identifier,CACHE_NAME_GETTOKENBYCREATIONDATE_PN, preparedStatement);
				}
				else
				{		
					sqlText = "SELECT token FROM " + tableName + " WHERE LASTACCESSDATE >= ? AND LASTACCESSDATE <=? AND customdata = ? LIMIT 10000";
					preparedStatement = connection.prepareStatement(sqlText);
					_psc.put(unique_identifier,CACHE_NAME_GETTOKENBYLASTDATE_PN, preparedStatement);
				}
			}
		}
		catch (Exception ex)
		{
			_psc.unlock(unique_identifier);
			if (dateColumnCode == CREATION_DATE_CODE)
			{
				_psc.unuse(unique_identifier, CACHE_NAME_GETTOKENBYCREATIONDATE_PN, preparedStatement);
			}
			else
			{
				_psc.unuse(unique_identifier, CACHE_NAME_GETTOKENBYLASTDATE_PN, preparedStatement);
			}
			TVMUtilities.log(0, ex.toString());
			throw new SQLException(ex.getMessage());
		}

		try {
			preparedStatement.setDate(1, expiration_start_date);
			preparedStatement.setDate(2, expiration_end_date);

			if ((metaData == null) || (metaData.length == 0) || (metaData[0] == null))
			{
			    preparedStatement.setString(3, "");
			}
			else if ((metaData != null) && (metaData[0] != null))
			{
				preparedStatement.setString(3, metaData[0]);
			}

			resultSet = preparedStatement.executeQuery();
		    int i=0;
		     // If all is well
		    while (resultSet.next())
		    {
		    	validTokens[i]=resultSet.getString(1);
		    	i++;
		    }

		    if(updateLastAccessdate)
		    {
		    	updateLastAccessDate(connection, validTokens,tableName);
            }

		 }
		 catch (SQLException sqlex)
		 {
			 TVMUtilities.log(0, sqlex.toString());
		    throw sqlex;
		 }
		 finally
		 {
		    // Close table
			 _psc.unlock(unique_identifier);
			 if (dateColumnCode == CREATION_DATE_CODE)
			 {
				 _psc.unuse(unique_identifier, CACHE_NAME_GETTOKENBYCREATIONDATE_PN, preparedStatement);
			 }
			 else
			 {
				 _psc.unuse(unique_identifier, CACHE_NAME_GETTOKENBYLASTDATE_PN, preparedStatement);
			 }			
		     TVMUtilities.cleanupObject(resultSet);
		 }
	}

	/**
	 * Deletes rows by token in JDBC batches and returns the sum of the update counts the batches
	 * report. Autocommit is off during the work and restored afterwards. Each executed batch is
	 * committed immediately, so an error midway leaves earlier batches deleted.
	 */
	public int deleteTokens(Connection connection,
		          			String tableName,
		          			String[] metaData,
		          			String[] tokens) throws SQLException
	{
		PreparedStatement preparedStatement = null;
		int[]             results           = null;
		int               rowcount          = 0;
		boolean           autoCommit        = connection.getAutoCommit();

		connection.setAutoCommit(false);
		
		// get a unique identifier for it
	    String unique_identifier = _psc.makeKey(connection, CACHE_NAME_DELETETOKENS, tableName);
	    
		try
		{
			_psc.create(unique_identifier);
			_psc.lock(unique_identifier);
		    
			preparedStatement = (PreparedStatement) _psc.get(unique_identifier, CACHE_NAME_DELETETOKENS_PN);
					
			if(preparedStatement == null)
			{
				String prep_delete = "DELETE FROM " + tableName + " WHERE token = ?";
				preparedStatement = connection.prepareStatement(prep_delete);

				_psc.put(unique_identifier, CACHE_NAME_DELETETOKENS_PN, preparedStatement);
			}
			_psc.unlock(unique_identifier);
		}
		catch(Exception ex)
		{
			_psc.unlock(unique_identifier);
			if (preparedStatement != null)
				_psc.unuse(unique_identifier, CACHE_NAME_DELETETOKENS_PN, preparedStatement);
			connection.setAutoCommit(autoCommit);
			TVMUtilities.log(0, ex.toString());
			throw new SQLException(ex.getMessage());
		}

		try
		{
		    rowcount = 0;
		    int i;
		    for(i = 0; i < tokens.length; i++)
		    {
		        preparedStatement.setString(1, tokens[i]);
		        preparedStatement.addBatch();
		        // A batch runs whenever the index reaches a positive multiple of 50. Example: with
		        // 120 tokens the batches run at indices 50 and 100, holding 51 and 50 tokens, and
		        // the remaining 19 run after the loop.
		        if(i > 0 && i % 50 ==0)
		        {
		        	results = preparedStatement.executeBatch();
		        	connection.commit();
		        	
		        }
		        if(results != null)
		        {
		            for(int j = 0; j < results.length; j++)
		            {
		                rowcount += results[j];
		            }
		        }
		        // results is reset on each pass, so the counts of one batch are added exactly
		        // once.
		        results = null;
		    }
		    // After the loop i equals tokens.length, so after the decrement the test below holds
		    // for every length. The remaining batch therefore always runs, and it is empty when
		    // the last token was already sent.
		    i--;
		        
			if(tokens.length > i)
			{
				results = preparedStatement.executeBatch();
				connection.commit();
				
				if(results != null)
				{
					for(int j = 0; j < results.length; j++)
				   		rowcount += results[j]; 
				}
			}
		}
		catch(SQLException sqlex)
        {
       		// error
       		TVMUtilities.log(0, sqlex.toString());

       		// rethrow exceptions
       		throw sqlex;
        }
        finally 
        {
           	connection.setAutoCommit(autoCommit);
		    if (preparedStatement != null)
		        _psc.unuse(unique_identifier, CACHE_NAME_DELETETOKENS_PN, preparedStatement);
        }
		return rowcount;   
	}
		        
	/**
	 * Deletes every row whose property matches with LIKE, using the same 16-character split as
	 * getTokenByTokenProperty, and returns the affected row count. Nothing is committed here, so
	 * the deletion follows the caller's autocommit setting or next commit.
	 */
	public int deleteTokenByTokenProperty(Connection connection,
            							  String tableName, 
            							  String tokenproperty) throws SQLException
    {
		PreparedStatement preparedStatement = null, gettokenproperty = null;
		int rowcount = 0;
		
		String[]          tokenPropertySplit      = new String[2];
		String  unique_identifier  = _psc.makeKey(connection, "deleteTokenByTokenProperty",tableName);
		
		if(tokenproperty.length() > 16 && tokenproperty.length() < 272){
			 tokenPropertySplit[0] = tokenproperty.substring(0,16);
			 tokenPropertySplit[1] = tokenproperty.substring(16,tokenproperty.length());
		}
		
		try 
	    {
			_psc.create(unique_identifier);
			_psc.lock(unique_identifier);
			
			preparedStatement = (PreparedStatement) _psc.get(unique_identifier, "deleteTokenByTokenProperty");
			
			if (preparedStatement == null) 
	        {
				  String prep_delete = "delete from " + tableName + " where tokenproperty like ? and customtokenproperty = ?";
				  preparedStatement = connection.prepareStatement(prep_delete);
				  _psc.put(unique_identifier,"deleteTokenByTokenProperty", preparedStatement);
	        }
			
			gettokenproperty = (PreparedStatement) _psc.get(unique_identifier, "deleteTokenByTokenPropertyWithoutCP");
			
			if (gettokenproperty == null) 
		    {
				 String prep_delete = "delete from " + tableName + " where tokenproperty like ? ";
				 gettokenproperty = connection.prepareStatement(prep_delete);
				 _psc.put(unique_identifier,"deleteTokenByTokenPropertyWithoutCP", gettokenproperty);
		    }
			
			_psc.unlock(unique_identifier);
		}
		 catch (Exception ex) 
		 {
			 _psc.unlock(unique_identifier);
			 if (preparedStatement != null)
		            _psc.unuse(unique_identifier, "deleteTokenByTokenProperty", preparedStatement);
			 if(gettokenproperty != null)
				 _psc.unuse(unique_identifier, "deleteTokenByTokenPropertyWithoutCP", gettokenproperty);			 
			 TVMUtilities.log(0, ex.toString());
			 throw new SQLException(ex.getMessage());
		 } 
	   
		try
		{ 
		    if(tokenproperty.length() > 16 && tokenproperty.length() < 272)
		    {
		    	preparedStatement.setString(1,tokenPropertySplit[0]);
		    	preparedStatement.setString(2,tokenPropertySplit[1]);
		    	rowcount = preparedStatement.executeUpdate(); 
		    }
		    else
		    {
		    	gettokenproperty.setString(1, tokenproperty);
		    	rowcount = gettokenproperty.executeUpdate();
		    }
		    
		    // Statements are released directly in both the success and the error path rather than
		    // in a finally block.
		    if (preparedStatement != null)
		    	_psc.unuse(unique_identifier, "deleteTokenByTokenProperty", preparedStatement);
		    
		    if(gettokenproperty != null)
			 	_psc.unuse(unique_identifier, "deleteTokenByTokenPropertyWithoutCP", gettokenproperty);		    
		}
		catch(SQLException sqlex)
		{
		      if (preparedStatement != null)
		            _psc.unuse(unique_identifier, "deleteTokenByTokenProperty", preparedStatement);
		      if(gettokenproperty != null)
		    	    _psc.unuse(unique_identifier, "deleteTokenByTokenPropertyWithoutCP", gettokenproperty);
		      		      
		      TVMUtilities.log(0, sqlex.toString());
		      throw sqlex;
		}
		
		return rowcount;                           
    }// End of deleteTokenByTokenProperty

	
	/**
	 * Deletes rows by MAC and custom data pair in a single batch and commits it. metaData must be
	 * a non-null array at least as long as macValue, and a null entry is matched as the empty
	 * string. Autocommit is restored afterwards, and the batch results are not counted.
	 */
	public void deleteValues(Connection connection,
		          			 String tableName,
		          			 String[] metaData,
		          			 byte[][] macValue) throws SQLException
	{
		PreparedStatement preparedStatement = null;
		boolean           autoCommit        = connection.getAutoCommit();

		connection.setAutoCommit(false);

		// create a unique identifier for the connection
	    String unique_identifier = _psc.makeKey(connection, 
	    								CACHE_NAME_DELETEVALUES, tableName);

   	    try
	    {
   	      _psc.create(unique_identifier);
   	      _psc.lock(unique_identifier);
	      	  
	      preparedStatement = (PreparedStatement) _psc.get(unique_identifier, CACHE_NAME_DELETEVALUES_PN);

	      if (preparedStatement == null)
	      {
	   	      String prep_delete = "DELETE FROM " + tableName + " WHERE macvalue = ? AND customdata = ?";
	   	      preparedStatement = connection.prepareStatement(prep_delete);

	   	      _psc.put(unique_identifier, CACHE_NAME_DELETEVALUES_PN, preparedStatement);
	      }
	      _psc.unlock(unique_identifier);
	    }
	    catch (Exception ex)
	    {
	      _psc.unlock(unique_identifier);
	      if (preparedStatement != null)
	    	  _psc.unuse(unique_identifier, CACHE_NAME_DELETEVALUES_PN, preparedStatement);
	      connection.setAutoCommit(autoCommit);
	      TVMUtilities.log(0, ex.toString());
	      throw new SQLException(ex.getMessage());
	    }

   	    try
	    {
	      for(int i = 0; i < macValue.length; i++)
		  {
	    	  preparedStatement.setBytes(1, macValue[i]);

	          if (metaData[i] == null)
	          {
	        	  preparedStatement.setString(2, "");
	          }
	          else
	          {
	        	  preparedStatement.setString(2,metaData[i]);
	          }

	       preparedStatement.addBatch();
		   }
		   preparedStatement.executeBatch();

		   connection.commit();

		   preparedStatement.clearBatch();        
	   }	
       catch (SQLException sqlex)
       {
           // error
           TVMUtilities.log(0, sqlex.toString());

           // rethrow exceptions
           throw sqlex;
       }
       finally 
       {
    	  if (preparedStatement != null)
    		  _psc.unuse(unique_identifier, CACHE_NAME_DELETEVALUES_PN, preparedStatement);

    	  connection.setAutoCommit(autoCommit);
       }
	}

	/**
	 * Sets tokenproperty and customtokenproperty for each token and returns the number of rows
	 * changed. Each property is split by the same 16 and 271 character rule, with the long part
	 * going to customtokenproperty; properties that are not split set customtokenproperty to NULL.
	 * tokenproperty must have a non-null entry for every token. Autocommit is off for the loop and
	 * restored afterwards.
	 */
	public int updateTokenProperty(Connection connection, 
			String tableName, 
			String[] tokens,
			String[] tokenproperty,
			boolean propertyAppend) throws SQLException
    {
				
		PreparedStatement preparedStatement = null,gettokenproperty=null;	
		int rowcount = 0;
		String	unique_identifier;
		int[] results_cp = null,results_ncp = null, results = null;
		boolean autoCommit = connection.getAutoCommit();

		connection.setAutoCommit(false);
		
		// Splits are computed up front. Entries that are not split stay null and are never read,
		// since the loop below tests the same length rule.
		String[][] tokenPropertySplit = new String[tokens.length][2]; 
		for(int i = 0;i < tokens.length;i++)
		{  
			if(tokenproperty[i].length() > 16 && tokenproperty[i].length() < 272)
			{
				 tokenPropertySplit[i][0] = tokenproperty[i].substring(0,16);
				 tokenPropertySplit[i][1] = tokenproperty[i].substring(16,tokenproperty[i].length());
		  	}
		}
	   
		unique_identifier = _psc.makeKey(connection, CACHE_NAME_UPDATETOKENPROPERTY, tableName);
						  
		try
        {				  
			_psc.create(unique_identifier);
			_psc.lock(unique_identifier);
			  				
			preparedStatement = (PreparedStatement) _psc.get(unique_identifier,CACHE_NAME_UPDATETOKENPROPERTY_PN);
				  	
			if (preparedStatement == null)
			{				 		
				String prep_token1 = "UPDATE " + tableName + " SET tokenproperty = ? , customtokenproperty = ?" +
				                         " where token = ?";
				preparedStatement = connection.prepareStatement(prep_token1);
				_psc.put(unique_identifier,CACHE_NAME_UPDATETOKENPROPERTY_PN, preparedStatement);
			}
			
			gettokenproperty = (PreparedStatement) _psc.get(unique_identifier,CACHE_NAME_UPDATETOKENPROPERTY_PN_CP);
			
			if (gettokenproperty == null)
			{				 		
				String prep_token2 = "UPDATE " + tableName + " SET tokenproperty = ? , customtokenproperty = ?" +
                 " where token = ?";
				gettokenproperty = connection.prepareStatement(prep_token2);
				_psc.put(unique_identifier,CACHE_NAME_UPDATETOKENPROPERTY_PN_CP, gettokenproperty);
			}
			_psc.unlock(unique_identifier);
		}
		catch(Exception ex)
		{
			_psc.unlock(unique_identifier);
			if (preparedStatement != null)
				_psc.unuse(unique_identifier, CACHE_NAME_UPDATETOKENPROPERTY_PN, preparedStatement);
			if(gettokenproperty != null)
				_psc.unuse(unique_identifier, CACHE_NAME_UPDATETOKENPROPERTY_PN_CP, gettokenproperty);
			connection.setAutoCommit(autoCommit);
			TVMUtilities.log(0, ex.toString());
			throw new SQLException(ex.getMessage());
		}

		try
		{
			rowcount = 0;
			for(int i = 0; i < tokens.length; i++)
			{
				if(tokenproperty[i].length() > 16 && tokenproperty[i].length() < 272)
				{
					preparedStatement.setString(1, tokenPropertySplit[i][0]);
					preparedStatement.setString(2, tokenPropertySplit[i][1]);
					preparedStatement.setString(3, tokens[i]);
					preparedStatement.addBatch();
				}
				else
				{
					gettokenproperty.setString(1, tokenproperty[i]);
					gettokenproperty.setNull(2, Types.VARCHAR);
					gettokenproperty.setString(3, tokens[i]);
					gettokenproperty.addBatch();
				}
				// Both batches are executed on every pass, so each carries at most the row just
				// added while the other is empty. Any failure rolls back the current transaction
				// and is rethrown as an SQLException.
				try 
              {		
                  results_cp = preparedStatement.executeBatch();
                  results = gettokenproperty.executeBatch();
				}
              catch(Exception e) 
              {
            	  e.printStackTrace();
            	  connection.rollback();
            	  if (e instanceof SQLException)
            	    throw (SQLException) e;
            	  throw new SQLException(e.getMessage());
              }

              // combine the update counts of both batches
              if(results_cp !=null && results != null)
              {
            	  if(results_cp.length > results.length)
            	  {
	            	  results_ncp = new int[results_cp.length];
	            	  for(int i1 = 0; i1 < results_cp.length; i1++)
	              	  {  	  
	              		  try {
	           			  results_ncp[i1] = results_cp[i1] + results[i1];
	           			  }
	           			 catch(ArrayIndexOutOfBoundsException ae) {
	           				  results_ncp[i1] = results_cp[i1] + 0;
	           			  }   				  			   				 
	              	  }
            	  }
            	  else
            	  {
            		  results_ncp = new int[results.length];
            		  for(int i1 = 0; i1 < results.length; i1++)
            		  {
            			  try {
            				  results_ncp[i1] = results[i1] + results_cp[i1];
            			  }
            			  catch(ArrayIndexOutOfBoundsException ae) {
            				  results_ncp[i1] = results[i1] + 0;
            			  }
            		  }
            	  }
              }
              else if(results_cp !=null && results == null)                
                  results_ncp = results_cp; 
              else if(results_cp ==null && results != null)                
                  results_ncp = results; 
              else
					 results_ncp = null;
                
              int i1 = 0;
				  
              if(!(results_ncp == null))
              {
	              for(i1 = 0; i1 < results_ncp.length; i1++)
	              {
	            		// Only positive counts are added, so the negative JDBC status values for
	            		// no-info or failed entries do not reduce the total.
	            		if(results_ncp[i1] > 0)
	            			rowcount = rowcount + results_ncp[i1];                                             
	              }
              }
			}		
			if(updateLastAccessdate)
			{
	          	// updateLastAccessDate commits on this connection, which also commits the property
	          	// updates made above.
	          	updateLastAccessDate(connection, tokens,tableName);
			}

		} //end of try
		catch(SQLException sqlex)
		{
		      // error
		      TVMUtilities.log(0, sqlex.toString());
		      // rethrow
		      throw sqlex;
		}
		finally 
		{
			 connection.setAutoCommit(autoCommit);
			 if (preparedStatement != null)
				 _psc.unuse(unique_identifier, CACHE_NAME_UPDATETOKENPROPERTY_PN, preparedStatement);
			 if(gettokenproperty != null)
					 _psc.unuse(unique_identifier, CACHE_NAME_UPDATETOKENPROPERTY_PN_CP, gettokenproperty);    
		}
		return rowcount;
	}//end of updateTokenProperty

    /**
     * Entry point for tokenizing a batch. On the non-sequential paths validTokens holds the values
     * to tokenize on entry, and on every path it receives the tokens. A non-null valuesToCompare
     * takes precedence and runs compareNonSequentialTokensMac with bFlase false, so a plain value
     * equal to an existing token aborts the call; otherwise actionCode 2 selects the sequential
     * path and any other code the non-sequential one. Autocommit is turned off for the call and
     * restored afterwards, and every failure is rethrown as an SQLException carrying only the
     * message.
     */
    public void tokenize(Connection connect,
                         String tableName,
                         Integer actionCode,
                         String[] data,
                         String[] metaData,
                         byte[][] macValue,
                         byte[][] cipherText,
                         byte[][] valuesToCompare,
                         String[] validTokens,
			             boolean bChangeFormat,
                         String targetFormat) throws SQLException
    {
 	   BatchErrorHandler.ErrorHandler error = BatchErrorHandler.Create(false);

       boolean sequential       = false;
       boolean isAutoCommit     = connect.getAutoCommit();

 	   if (actionCode.intValue() == 2)
 	   {
 		   sequential = true;
 	   }

 	   connect.setAutoCommit(false);

 	    try 
       	{
 	        if(valuesToCompare != null)
 	        {
 	   	        compareNonSequentialTokensMac(connect, tableName, data, metaData, macValue, 
 	 						     cipherText, valuesToCompare, validTokens, 
 	 						     error, bChangeFormat, targetFormat,false);
 	        }
         	else if(sequential)
         	{
         		getSequentialTokens(connect, tableName, metaData, macValue, 
            	        				cipherText, validTokens,targetFormat);
         	}
         	else
         	{
         		getNonSequentialTokens(connect, tableName, metaData, macValue, 
        	        					cipherText, validTokens,error, bChangeFormat,targetFormat);
         	}
        }
        catch(Exception e)
        {
            throw new SQLException(e.getMessage());
        }
        finally
        {
       	   connect.setAutoCommit(isAutoCommit);
        }
     }

	/**
	 * Runs two checks and then calls getNonSequentialTokens. First, every MAC in valuesToCompare
	 * is looked up regardless of custom data, and a hit sets validTokens at the same index to null
	 * so that row is skipped later; validTokens must therefore be at least as long as
	 * valuesToCompare. Second, every value in data is looked up as an existing token: with bFlase
	 * false a hit aborts with an SQLException, and with bFlase true it is recorded as a row error
	 * and processing continues.
	 */
	private void compareNonSequentialTokensMac(Connection connect,
			   String tableName,
			   String[] data,
			   String[] metaData,
			   byte[][] macValue,
			   byte[][] cipherText,
			   byte[][] valuesToCompare,
			   String[] validTokens,
			   BatchErrorHandler.ErrorHandler error,
			   boolean bChangeFormat,
			   String targetFormat, boolean bFlase) throws Exception
	{
	    PreparedStatement preparedStatement = null;
	    ResultSet         resultSet         = null;
	    String 			  sqlText 			= null;
	    String        unique_identifier = null;
	        
	    unique_identifier = _psc.makeKey(connect, CACHE_NAME_COMPARENONSEQUENTIALTOKENSMAC, tableName);
		try
		{
			_psc.create(unique_identifier);
			_psc.lock(unique_identifier);
			preparedStatement = (PreparedStatement) _psc.get(unique_identifier,CACHE_NAME_COMPARENONSEQUENTIALTOKENSMAC_S);

			if(preparedStatement == null) 
			{
				sqlText = "SELECT TOKEN FROM " + tableName + " WHERE MACVALUE = ? ";
					
				preparedStatement = connect.prepareStatement(sqlText);
				_psc.put(unique_identifier,CACHE_NAME_COMPARENONSEQUENTIALTOKENSMAC_S,preparedStatement);
			}
		}
		catch(Exception ex)
		{
		    _psc.unuse(unique_identifier, CACHE_NAME_COMPARENONSEQUENTIALTOKENSMAC_S, preparedStatement);
			// error
		    TVMUtilities.log(0, ex.toString());
		    // pass on exception
		    throw new SQLException(ex.getMessage());
		}
		finally
		{
			// The unlock sits in finally, so it runs after both the success and the failure path.
			_psc.unlock(unique_identifier);
		}
			
	    for(int i=0; i<valuesToCompare.length; i++)
	    { 
	        //Set the macvalue for comparision with the existing ones
	        preparedStatement.setBytes(1, valuesToCompare[i]);
	        int	executeCount = 0;
		    try
		    { 
		    	while (true)
		    	{
		    		boolean	executeResult;
		    		
		    		// Standard JDBC loop for draining every result: execute for the first,
		    		// getMoreResults for the rest, stopping when there is neither a result set nor
		    		// an update count, which getUpdateCount signals with -1. Only whether a result
		    		// set has a row matters here.
		    		if (1 == ++executeCount)
		    		{
		    			executeResult = preparedStatement.execute();
		    		}
		    		else
		    		{
		    			executeResult = preparedStatement.getMoreResults();
		    		}
		    		
		    		if (executeResult)
		    		{
		    			resultSet = preparedStatement.getResultSet();

		    			if (resultSet.next())
		    			{
		    				validTokens[i] = null;
		    			}

		    			resultSet.close();
		    			resultSet = null;
		    			
		    			continue;
		    		}
		    		
		    		// we must either have a failure or a
		    		// non-result item, so do not continue
		    		if (-1 == preparedStatement.getUpdateCount())
		    		{
		    			break;
		    		}
		    	}
		    }
		    catch (SQLException sqlex)
		    {
		    	_psc.unuse(unique_identifier, CACHE_NAME_COMPARENONSEQUENTIALTOKENSMAC_S, preparedStatement);
				// log
		    	TVMUtilities.log(1, "compareNonSequentialTokensMac: " + sqlex.getMessage());
		    	// rethrow
		    	throw sqlex;
		    }
		    finally
		    {
		    	// clean up resulset
		    	TVMUtilities.cleanupObject(resultSet);
		    	resultSet = null;
		    }

		    if((i>0) && (i%100 == 0))
		    {
		        //Commit the changes after every 100 inserts
		        connect.commit();
		    }
	    }
	    // The cached MAC statement is released here. The token check that follows uses an uncached
	    // statement that is closed after the loop or on error.
	    _psc.unuse(unique_identifier, CACHE_NAME_COMPARENONSEQUENTIALTOKENSMAC_S, preparedStatement);
	    // check whether any plain value is already a token
	    preparedStatement = connect.prepareStatement(
		    					"SELECT TOKEN FROM "+tableName+" WHERE token = ? ");
	    for(int i=0; i<data.length; i++)
	    { 
	    	preparedStatement.setString(1, data[i]);
	        try
	        {  
	        	if (preparedStatement.execute())
	        	{
	        		resultSet = preparedStatement.getResultSet();
	        		
	        		if (resultSet.next())
	        		{
	        			if(bFlase == false)
	        				throw new SQLException(" Plain value is matching with existing token.");
	        			else
	        			{
	        				error.setRowError(i,"Value '" + data[i] + "' at index " + i + " matches with the existing token");
	        			}
	        		}
	        		resultSet.close();
	        		resultSet = null;
	        	}
	        } 
	     	catch (SQLException sqlex)
	    	{
	     		TVMUtilities.cleanupObject(preparedStatement);
	    		// log
	    		TVMUtilities.log(1, "compareNonSequentialTokensMac: " + sqlex.getMessage());
	    		// pass on the exception
	    		throw sqlex;
	    	}
	    	finally
	    	{
	    		// clean up resultset
	    		TVMUtilities.cleanupObject(resultSet);
	    	}
	    }
	    connect.commit();

		// Close table
		TVMUtilities.cleanupObject(preparedStatement);
		        
		getNonSequentialTokens(connect, tableName, metaData, macValue,
		       		cipherText, validTokens,error, bChangeFormat,targetFormat);
	    return;
	}

	/**
	 * Same dispatch as tokenize, but result.output is the in-out array and errors are collected in
	 * a handler bound to result. The comparison runs with bFlase true, so plain values that match
	 * existing tokens become row errors instead of aborting. error.toTmResult is called with
	 * result.output only after a run without exceptions; an exception skips it and is rethrown
	 * with its message only.
	 */
	public void tokenizeWithErrors(Connection connect, String tableName, Integer actionCode, String[] data,
		    			   String[] metaData, byte[][] macValue, byte[][] cipherText,
		    			   byte[][] valuesToCompare, TmResult result, boolean bChangeFormat,
		    			   String targetFormat)
		    			   throws SQLException
	{
	    BatchErrorHandler.ErrorHandler error = null;
	    
	    boolean sequential       = false;
	    
	    error = BatchErrorHandler.Create(true, result);
		    
	    if (actionCode.intValue() == 2)
	     	sequential = true;
	    
	    boolean isAutoCommit     = connect.getAutoCommit();
	    
	    connect.setAutoCommit(false);
	    
	    try
	 	{
	 	   if(valuesToCompare != null)
	 	   {
 	   	       compareNonSequentialTokensMac(connect, tableName, data, metaData, macValue,
							 cipherText, valuesToCompare, result.output, error, 
							 bChangeFormat, targetFormat,true);
	 	   }
		   else if(sequential)
	       {
	    	  getSequentialTokens(connect, tableName, metaData, macValue,
	       				cipherText, result.output,targetFormat);
	       }
	       else
	       {
	       	  getNonSequentialTokens(connect, tableName, metaData, macValue,
	       			cipherText, result.output, error, bChangeFormat,targetFormat);
	       }
	   }
	   catch(Exception e)
	   {
	  	   throw new SQLException(e.getMessage());
	   }
	   finally
	   {
	       connect.setAutoCommit(isAutoCommit);
	   }
	   error.toTmResult(result.output);
	}

	/**
	 * Tokenizes each non-null entry of data by calling the vault's SQL function with the value,
	 * custom data, ciphertext, change-format flag, MAC, last-access flag and split target format,
	 * and replaces the entry with the token the function returns. Parameters arrive as Object and
	 * are cast back, so wrong types fail with ClassCastException. A failure that is not a deadlock
	 * is recorded as a row error and the entry is set to null, while a deadlock rolls back and
	 * restarts from row 0. Cache errors are reported through error.setBatchError, and the method
	 * then returns without throwing.
	 */
	private void getNonSequentialTokens(Object token, Object objTableName,
			   Object objMetaData, Object objMacValue,
			   Object objCipherText, Object objData,
			   BatchErrorHandler.ErrorHandler error, boolean bChangeFormat,
			   String targetFormat) throws Exception
	{
		   Connection 	 connection = (Connection) token;
		   String 		 tableName = (String) objTableName;
		   String[]      metaData  = (String[])objMetaData;
		   byte[][]      macValue  = (byte[][])objMacValue;
		   byte[][]      cipherText = (byte[][])objCipherText;
		   String[] 	 data	   = (String[])objData;
		   
		   PreparedStatement preparedStatement = null;
		   ResultSet         resultSet         = null;
		   String	unique_identifier			= null;
		   String sTChangeFormat = null;

		    // The change-format flag is P when requested and SQL NULL otherwise.
		    if(bChangeFormat)
		    	sTChangeFormat = "P";
		    
		    String[] tokenPropertySplit = new String[2];
		    
		    // targetFormat must be non-null; it is split by the same 16 and 271 character rule as
		    // the token property methods.
		    if(targetFormat.length() > 16 && targetFormat.length() < 272){
				 tokenPropertySplit[0] = targetFormat.substring(0,16);
				 tokenPropertySplit[1] = targetFormat.substring(16,targetFormat.length());
		  	}		    
		    
		    unique_identifier = _psc.makeKey(connection,CACHE_NAME_GETNONSEQUENTIALTOKENS,
					  							tableName);
		    
		    try 
		    {
		   		_psc.create(unique_identifier);
		   		_psc.lock(unique_identifier);
		   		
	       		preparedStatement = (PreparedStatement) _psc.get(unique_identifier, CACHE_NAME_GETNONSEQUENTIALTOKENS_NS);
	       			
		       	if(preparedStatement == null)
		       	{
	       			preparedStatement = connection.prepareStatement(getNonSequentialTokensSQLText(tableName));
	       			
	       			_psc.put(unique_identifier,CACHE_NAME_GETNONSEQUENTIALTOKENS_NS,preparedStatement);
		       	}
		 	}
		 	catch(Exception ex)
		 	{
		   	    _psc.unuse(unique_identifier,CACHE_NAME_GETNONSEQUENTIALTOKENS_NS,preparedStatement);
		   	    TVMUtilities.log(0,ex.toString());
		   	    error.setBatchError(ex.getMessage());
		   	    return;
		 	}
		 	finally
		 	{
		 		_psc.unlock(unique_identifier);
		 	}
 
			try
			{
			  int tokenColumnLength = maxtoklen;
			  // read the declared length of the token column
			  PreparedStatement lengthCheckStmt = connection.prepareStatement("select CHARACTER_MAXIMUM_LENGTH as maxLength from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME = ? and COLUMN_NAME ='token'");
			  lengthCheckStmt.setString(1, tableName);
			  if(lengthCheckStmt.execute())
			  {
			    resultSet = lengthCheckStmt.getResultSet();
			    try
			    {
  			    if(resultSet.next())
  			    {
  			      // This call checks against the length read here for its own table. When no row
  			      // comes back or parsing fails, the last length stored in the static maxtoklen is
  			      // used, which is 0 before any read. The lookup matches on TABLE_NAME only.
  			      tokenColumnLength = Integer.parseInt(resultSet.getString(1));
  			      maxtoklen = tokenColumnLength;
  			    }
			    }
			    catch(Exception e) { }
			  }
			  lengthCheckStmt.close();
			    
				for (int i = 0; i < cipherText.length; i++)
				{
					// Rows nulled earlier, for instance by the MAC comparison or by an earlier row
					// error, are skipped and stay null.
					if(data[i]!=null)
					{	
					    preparedStatement.setString(1, data[i]);
					    
					    if (metaData[i] == null) preparedStatement.setString(2, "");         
					    else preparedStatement.setString(2, metaData[i]);
					    
					    preparedStatement.setBytes(3, cipherText[i]);
					    preparedStatement.setString(4, sTChangeFormat);
					    preparedStatement.setBytes(5, macValue[i]);					        
					    // The flag is passed to the function as well, in addition to the
					    // updateLastAccessDate call after the loop.
					    preparedStatement.setBoolean(6,(boolean)updateLastAccessdate);
					    if(targetFormat.length() > 16 && targetFormat.length() < 272)
					    {
					    	preparedStatement.setString(7,tokenPropertySplit[0]);
					    	preparedStatement.setString(8,tokenPropertySplit[1]);
					    }
					    else
					    {
						    preparedStatement.setString(7,targetFormat);
						    preparedStatement.setNull(8, Types.VARCHAR);
					    }			              			              

				    	int nnums = 0;
						    
				    	try
						{
						    while (true)
						    {
						    	boolean	executeResult;
						    		
						    	if (1 == ++nnums)
				    			{
						    		executeResult = preparedStatement.execute();
				    			}
						    	else
						    	{
						    		executeResult = preparedStatement.getMoreResults();
						    	}
						    		
						    	if (executeResult)
						    	{
						    		resultSet = preparedStatement.getResultSet();
							    		
						    		// The length check compares the incoming value, not the
						    		// returned token, with the column length, and it throws inside
						    		// the try so the catch below turns it into a row error.
						    		// Example: with a token column of 16 and a 20-character value
						    		// at index 4, the row error reads Data too long for column
						    		// 'token' at row 5, and data[4] becomes null.
						    		if (resultSet.next())
						    		{
						    			// do not accept result larger 'token' column for sfntprotect
						    			if ((data[i].length() > tokenColumnLength))
						    			  throw new SQLException(" Data too long for column 'token' at row " + (i+1) );
						    				data[i] = resultSet.getString(1);
						    		}

						    		resultSet.close();
						    		resultSet = null;
						    			
						    		continue;
						    	}
						    		
						    	// we must either have a failure or a
						    	// non-result item, so do not continue
				    			if (-1 == preparedStatement.getUpdateCount())
				    			{
				    				break;
				    			}
						    }					
					    }
					    catch (SQLException sqlex)
					    {
					     // on a deadlock roll back and start the batch over,
					     // otherwise record the error for this row
				         int sqlCode = sqlex.getErrorCode();
					    
				         // Setting i to -1 lets the loop's increment restart at row 0 once the
				         // rollback has undone the uncommitted rows.
				         if (sqlCode == EC_DEADLOCK_DETECTED)
				       	 {
				         	// Start over	
				         	i = -1;
						    
				       		connection.rollback();
				       	 }
					     else
				    	 {
					      error.setRowError(i,sqlex.getMessage());
					      data[i] =null;
				    	 }
				     }
					 finally
					 {
				         // clean up the resulset
				         TVMUtilities.cleanupObject(resultSet);
				      }
					    
				     if(i > 0 && i % 100 == 0)
				     // Commit the changes after every 100 rows
				     {
				       connection.commit();
				     }
					}
				
				}
				// Final commit for the rows after the last hundredth index; the loop also commits
				// at indexes 100, 200 and so on.
				connection.commit();
                // data now holds tokens in place of the input values, so these tokens, skipping
                // nulls, are stamped; updateLastAccessDate commits per row.
                if(updateLastAccessdate)
                	updateLastAccessDate(connection, data,tableName);

			}
			finally
			{				
				_psc.unuse(unique_identifier,CACHE_NAME_GETNONSEQUENTIALTOKENS_NS,preparedStatement);
			}
	}
	
	/**
	 * Issues one sequential token per ciphertext by calling the vault's SQL function with custom
	 * data, ciphertext, MAC, last-access flag and split target format. The token comes from the
	 * auto-increment value, so no input value is read and data only receives results. metaData,
	 * macValue and data must be at least as long as cipherText. A deadlock rolls back and restarts
	 * from row 0; any other error is logged and rethrown, unlike the non-sequential path, which
	 * records row errors.
	 */
	private void getSequentialTokens(Object token, Object objTableName,
						   Object objMetaData, Object objMacValue,
						   Object objCipherText, Object objData, String targetformat) throws SQLException
	{
		Connection connection = (Connection) token;
		String     tableName = (String)objTableName;
		String[]   metaData = (String[])objMetaData;
		byte[][]   macValue = (byte[][])objMacValue;
		byte[][]   cipherText = (byte[][])objCipherText;
		String[]   data	   = (String[])objData;
		 
		PreparedStatement preparedStatement = null;
		ResultSet		  resultSet  = null;
		String	unique_identifier			= null;
				
		String[] tokenPropertySplit = new String[2];
	    
	    if(targetformat.length() > 16 && targetformat.length() < 272){
			 tokenPropertySplit[0] = targetformat.substring(0,16);
			 tokenPropertySplit[1] = targetformat.substring(16,targetformat.length());
	  	}	          
		
		unique_identifier = _psc.makeKey(connection, CACHE_NAME_GETSEQUENTIALTOKENS, tableName);

		try
		{
			_psc.create(unique_identifier);
			_psc.lock(unique_identifier);
				
			preparedStatement = (PreparedStatement) _psc.get(unique_identifier,CACHE_NAME_GETSEQUENTIALTOKENS_S);
				
			if(preparedStatement == null)
			{
				preparedStatement = connection.prepareStatement(getSequentialTokensSQLText(tableName));   
					  
				_psc.put(unique_identifier,CACHE_NAME_GETSEQUENTIALTOKENS_S,preparedStatement);
			}
			_psc.unlock(unique_identifier);
		}
		catch(Exception ex)
		{
			_psc.unlock(unique_identifier);
			_psc.unuse(unique_identifier,CACHE_NAME_GETSEQUENTIALTOKENS_S,preparedStatement);
			// log
			TVMUtilities.log(0,
			                 ex.toString());

			// pass on the exception
			throw new SQLException(ex.getMessage());
		}

		// Autocommit is off for the loop, with commits every 100 rows and at the end; the previous
		// state is restored in the finally block.
		boolean isAutoCommit = connection.getAutoCommit();
		connection.setAutoCommit(false);
		try
		{  
			for(int i = 0; i < cipherText.length; i++)
			{                       
				if (metaData[i] == null) {
			      // wild card is not supported
			      preparedStatement.setString(1, "");
				}
				else{
			      preparedStatement.setString(1, metaData[i]);
				}
			    preparedStatement.setBytes(2, cipherText[i]);
			    preparedStatement.setBytes(3, macValue[i]);
			    preparedStatement.setBoolean(4,(boolean)updateLastAccessdate);
			    
			    if(targetformat.length() > 16 && targetformat.length() < 272)
			    {
			    	preparedStatement.setString(5,tokenPropertySplit[0]);
			    	preparedStatement.setString(6,tokenPropertySplit[1]);
			    }
			    else
			    {
						preparedStatement.setString(5,targetformat);
						preparedStatement.setNull(6, Types.VARCHAR);
			    }
			    
				int nnums = 0;
				try {
					    while (true)
					    {
					     	boolean	executeResult;
						    		
					     	if (1 == ++nnums)
				   	        {
					     		executeResult = preparedStatement.execute();
				   	        }
						    else
						    {
						    	executeResult = preparedStatement.getMoreResults();
						    }
					     	
						    if (executeResult)
						    {
						    	resultSet = preparedStatement.getResultSet();
							    		
						    	if (resultSet.next())
						    		data[i] = resultSet.getString(1);

						    	resultSet.close();
						    	resultSet = null;
							    		
						    	continue;
						    }
				    		// we must either have a failure or a
						    // non-result item, so do not continue
						    if (-1 == preparedStatement.getUpdateCount())
						    {
						    	break;
						    }
					    }
				}
				catch (SQLException sqlex)
	         	{
					int sqlCode = sqlex.getErrorCode();
					 		
					if ((sqlCode == EC_DEADLOCK_DETECTED) && 
							((i > -1) && (i < cipherText.length)))
					{
						i = -1;
						connection.rollback();
					}
					else
					{
						TVMUtilities.log(1, "getSequentialTokens: " + 
								sqlex.getMessage());
						throw sqlex;
					}
	         	}
	         	finally
	         	{
	         		// clean up temporary data
	         		TVMUtilities.cleanupObject(resultSet);
	         		resultSet = null;
	         	}
	         	 		 
	         	if((i > 0) && (i % 100 == 0))
	         	{
	         		//Commit the changes after every 100 records
	         		connection.commit();
	         	}
	      }
	      connection.commit();
	    }
	    finally {
	    	// Close table
	      _psc.unuse(unique_identifier, CACHE_NAME_GETSEQUENTIALTOKENS_S, preparedStatement);
	      
	      TVMUtilities.cleanupObject(resultSet);
		  connection.setAutoCommit(isAutoCommit);
	    }
	}

	// Input is table name in which tokens are inserted.
	private String getSequentialTokensSQLText(String objectName)
	throws SQLException
	{
		StringBuilder sql;
		sql = new StringBuilder();
		sql.append("SELECT ");
		// The six placeholders appended next must match the six positions bound in
		// getSequentialTokens. Example: the result has the form SELECT followed by the function
		// name and (?, ?, ?, ?,? ,?).
		sql.append(TVMMySQLUtilities.getMySQLTokenizeFunctionName(null, objectName));
		
		// Input: CustomData, CipherText, MAC, UpdateLastAccessDate, TokenProperty, CustomTokenProperty
		sql.append("(?, ?, ?, ?,? ,?)");
		          		  	   
		return sql.toString();	
	}// end of method getSequentialTokensSQLText()

	// Input is table name in which tokens are inserted.
	private String getNonSequentialTokensSQLText(String objectName)
	 throws SQLException
	{
		StringBuilder sql;
		sql = new StringBuilder();
		sql.append("SELECT ");
		// The eight placeholders appended next must match the positions bound in
		// getNonSequentialTokens.
		sql.append(TVMMySQLUtilities.getMySQLTokenizeFunctionName(null, objectName));
		
		// Input: Plaintext, CustomData, CipherText, ChangeFormatFlag, MAC, UpdateLastAccessDate, TokenProperty, CustomTokenProperty
		sql.append("(?, ?, ?, ?, ?, ? ,?, ?)");
		
		return sql.toString();
	}// end of method getNonSequentialTokensSQLText()

	/**
	 * Holds the MAC values of the batch fetched by one rekey call until the next call writes that
	 * batch back. It is an instance field, sized to macValues.length and reset whenever rekey
	 * opens a new connection.
	 */
	byte[][]      _rowIds    		= (byte[][]) null;
	
	/**
	 * Caller-driven batch rekey in which each call does one step, while the connection, the three
	 * statements and the result set are kept in the caller's arrays between calls. When
	 * macValues[0] is null the call fetches up to count[0] rows, storing each MAC in _rowIds, the
	 * ciphertext in cipherTexts and a 1 mark in macValues. Otherwise it writes the marked
	 * cipherTexts back by MAC with keyrotationdate set to Now(), runs the prepared COMMIT and
	 * returns the number written in count[0]. A call with count[0] equal to 0 closes everything
	 * and ends the run. count[0] must not exceed macValues.length, and macValues must be cleared
	 * before the next fetch, since a non-null first entry means write back.
	 */
	public void rekey(String aKeyTable,
					Connection[] connections,
					PreparedStatement[] preparedStatements,
					ResultSet[] resultSets,
		       		byte[][] cipherTexts,
		       		String[] macValues,
		       		Integer[] count) throws SQLException
	{
	  Integer batchSize = count[0];
	  
	  PreparedStatement  selectPrepStmt     = null;
	  ResultSet          selectResultSet    = null;
	  Integer            totalRows          = 0;
	  Integer            rowsToRekey        = 0;
	  Integer            counter            = 0;
	  String             sqlText            = null;

	  // Slot checks: the run needs one connection, three statements (select, update and commit)
	  // and one result set.
	  if (connections.length < 1)
	  {
	    // Too few connection entries
	    String errorMessage = "Too few connection entries. 1 required.";

	    System.err.println(errorMessage);

	    throw new SQLException(errorMessage);
	  }

	  if (preparedStatements.length < 3)
	  {
		// Too few statement handle entries
		String errorMessage = "Too few statement handle entries. 3 required.";

		System.err.println(errorMessage);

		throw new SQLException(errorMessage);
	  }

	  if (resultSets.length < 1)
	  {
	    // Too few result set entries
	    String errorMessage = "Too few result set entries. 1 required.";

	    System.err.println(errorMessage);

	    throw new SQLException(errorMessage);
	  }

	  // Determine if we are finished
	  if (batchSize.intValue() == 0)
	  {
		// Everything has been rekeyed

		// Close the select result set
		if (resultSets[0] != null)
		{
		  resultSets[0].close();
		}

		// Close the select statement
		if (preparedStatements[0] != null)
		{
		  preparedStatements[0].close();
		}

		// Close the update statement
		if (preparedStatements[1] != null)
        {
          preparedStatements[1].close();
        }

		// Close the commit statement
		if (preparedStatements[2] != null)
		{
		  preparedStatements[2].close();
		}

		// Close the connection
		if (connections[0] != null)
		{
		  connections[0].close();
		}

		return;
	  }

	  try
	  {
	    // First call of a run. Besides opening the connection, it counts all rows and the rows due
	    // for rekeying and logs both numbers; these counts are not returned.
	    if (connections[0] == null)
	    {
	      // Initialize the rowIds
		  _rowIds = new byte[macValues.length][];


		  // Connect to database
	      connections[0] = getConnection();

	      // Get the total number of records in the vault
		  sqlText = "SELECT COUNT(*) FROM `" + aKeyTable + "`";

          selectPrepStmt = connections[0].prepareStatement(sqlText);
          selectResultSet = selectPrepStmt.executeQuery();

	      if (selectResultSet.next())
	      {
	        totalRows = selectResultSet.getInt(1);    // record count
	      } // end of if

	      // Close the resultset
	      selectResultSet.close();
	      selectResultSet = null;

	      // Close the prepared statement
	      selectPrepStmt.close();
	      selectPrepStmt = null;

	      // Log
	      TVMUtilities.log(0,
	                       totalRows.toString() +
	                       " TOTAL ROW(S).");

	      // A row qualifies when its keyrotationdate is NULL or older than the vault's
	      // keyrotationdate in sfnt_key_table, looked up by tokenvaultname equal to aKeyTable. The
	      // first OR group selects only rows the second group also selects. If the vault's
	      // rotation date is NULL, only rows with a NULL keyrotationdate qualify.
	      sqlText = "SELECT COUNT(*) FROM `" + aKeyTable + "` " +
			"WHERE ((keyrotationdate IS NULL) AND " +
				  "         ((creationdate IS NULL) OR " +
				  "       (creationdate < " +
				  "           (SELECT keyrotationdate FROM sfnt_key_table " +
				  "            WHERE tokenvaultname = ?)" +
				  "       )" +
				 "      )) " +
				 "OR    ((keyrotationdate IS NULL) OR " +
						  "       (keyrotationdate < " +
				  "           (SELECT keyrotationdate FROM sfnt_key_table " +
				  "            WHERE tokenvaultname = ?)" +
				  "       )" +
				  "      ) ";

	      // Get the total number of records to be rekeyed
	      // in this run
		  selectPrepStmt = connections[0].prepareStatement(sqlText);
		  selectPrepStmt.setString(1, aKeyTable);
		  selectPrepStmt.setString(2, aKeyTable);
		  selectResultSet = selectPrepStmt.executeQuery();

		  if (selectResultSet.next())
		  {
		    rowsToRekey = selectResultSet.getInt(1);  // record count
		  } // end of if

		  // Close the resultset
		  selectResultSet.close();
		  selectResultSet = null;

		  // Close the prepared statement
		  selectPrepStmt.close();
		  selectPrepStmt = null;

		  // Log
		  TVMUtilities.log(0,
		                   rowsToRekey.toString() +
		                   " ROW(S) WILL BE RE-KEYED.");
	    } // end of if

	    // See if we have to initialize the select statement
		if (preparedStatements[0] == null)
		{
		  // Prepare the select statement
		  sqlText = "SELECT macvalue, ciphertext FROM `" + aKeyTable + "` " +
		                "WHERE ((keyrotationdate IS NULL) AND " +
		                	  "      ((creationdate IS NULL) OR " +
		                	  "       (creationdate < " +
					    	  "           (SELECT keyrotationdate FROM sfnt_key_table " +
					    	  "            WHERE tokenvaultname = ?)" +
					    	  "       )" +
			                  "      )) " +
			                  "OR    ((keyrotationdate IS NULL) OR " +
			                	    "       (keyrotationdate < " +
					    	        "           (SELECT keyrotationdate FROM sfnt_key_table " +
					    	        "            WHERE tokenvaultname = ?)" +
					    	        "       )" +
			                        "      ) ";

	      // Save this preparedStatement
	      preparedStatements[0] = connections[0].prepareStatement(sqlText);
	      // The select runs once per run, and its open result set is carried across calls in
	      // resultSets[0], so each fetch continues where the previous batch stopped.
	      preparedStatements[0].setString(1, aKeyTable);
	      preparedStatements[0].setString(2, aKeyTable);

		  // Save this resultset
		  resultSets[0] = preparedStatements[0].executeQuery();

		} // end of if

		// See if we have to initialize the update statement
        if (preparedStatements[1] == null)
        {
		  // prepare the update statement used to update a single record
		  sqlText = "UPDATE `" + aKeyTable + "` SET ciphertext = ?, " +
                            "keyrotationdate = Now() " +
		                	"WHERE macvalue = ?";

		  // Save this preparedStatement
	      preparedStatements[1] = connections[0].prepareStatement(sqlText);

	    }
        // Initialize commit statement
        if (preparedStatements[2] == null)
        {
          // Prepare the commit statement
          sqlText = "COMMIT";

          // Save this statement
          preparedStatements[2] = connections[0].prepareStatement(sqlText);
	    } // end of if

        // See if we have to get the rows
        if (macValues[0] == null)
	    {
          counter = 0;

          // Fetch step: rows are read until count[0] rows are taken or the result set ends, so a
          // returned count below the request, including 0, means the result set is exhausted.
          while ((counter < batchSize) &&
        		 (resultSets[0].next()))
          {
        	// Save this rowid
        	_rowIds[counter] = resultSets[0].getBytes(1);

        	// Mark this entry as filled
        	macValues[counter] = "1";

        	// Save this ciphertext
            cipherTexts[counter] = resultSets[0].getBytes(2);

	        // Increment the counter
		    counter++;
	      } // end of while

          // Return the batchSize
          count[0] = counter;
      } // end of if
      else
      {
	    counter = 0;

    	// Write-back step: it stops at the first null mark, so the marks must be contiguous from
    	// index 0, as the fetch step leaves them. Example: after a fetch of 3 rows, marks 0 to 2
    	// are set and three updates matched by MAC are batched and sent in one trip.
    	while ((counter < macValues.length) &&
    		   (macValues[counter] != null))
	    {
    	  // Set the ciphertext
	      preparedStatements[1].setBytes(1, cipherTexts[counter]);

	      // Set the rowid
	      preparedStatements[1].setBytes(2, _rowIds[counter]);

	      // Add to the batch
	      preparedStatements[1].addBatch();

	      // Increment the counter
	      counter++;
	    } // end of while

    	// Send entire batch in single trip
	    preparedStatements[1].executeBatch();

        // Commit the updates
        preparedStatements[2].execute();

        // Return the count
        count[0] = counter;
	  } // end of if
	}// end of try
	catch (SQLException sqlex)
	{
	  // Log
	  TVMUtilities.log(0, sqlex.toString());

	  // Log
	  TVMUtilities.log(0, sqlText);

	  // rethrow
	  throw sqlex;
	}
  } // end of method rekey()

	/**
	 * Opens a new connection on every call, first registering the driver with DriverManager if
	 * this instance has not yet done so. Autocommit is switched off, so the caller's work stays
	 * uncommitted until it commits, and the caller owns the connection and must close it.
	 */
	private Connection getConnection()
	throws SQLException
	{
		Connection connection = null ;

		try
		{
			if (_driverRegistered == false)
			{
				DriverManager.registerDriver(
					new Driver());

				_driverRegistered = true;
			}

			 connection = DriverManager.getConnection(getConnectionString(), _user, _password);      		                		                		                                                  
			 connection.setAutoCommit(false);
		}// end of try
		catch(SQLException sqlex)
		{
		    // Error
			TVMUtilities.log(0,
		                     sqlex.toString());

			throw sqlex;
		}

		return connection;
	}// end of method getConnection()

	/**
	 * Executes a prepared statement, ignoring errors for objects that
	 * already exist or do not exist.
	 * 
	 * @return true if the statement ran, false if the error was ignored
	 */
	private boolean executePreparedWithSqlDisplay(PreparedStatement preparedStatement,
                                                    String sqlText)
	  throws SQLException
	{
	  try
	  {
	    if(_debug)
	    	TVMUtilities.log(0, "DEBUG: Executing: " + sqlText);
	    preparedStatement.execute();
	    return true;
	  }
	  catch(SQLException sqlex)
	  {
		// Besides the already-exists codes, this helper also ignores EC_TABLE_DOES_NOT_EXIST,
		// which executeSql does not. Other errors are logged, their code is printed to standard
		// error, and they are rethrown unchanged.
		if ((sqlex.getErrorCode() == EC_TABLE_ALREADY_EXISTS) || (sqlex.getErrorCode() ==  EC_INDEX_ALREADY_EXISTS) ||
		  (sqlex.getErrorCode() == EC_TABLE_DOES_NOT_EXIST))
		{
		  if(_debug)
			  TVMUtilities.log(0, "DEBUG: Ignoring Exception: " +
						sqlex.getLocalizedMessage());

		  return false;
		}
		else
		{	
			  TVMUtilities.log(0, sqlex.toString());
			  System.err.println("Error code: " + sqlex.getErrorCode());
			  throw sqlex;
		}
	  }// end of catch block		
	}// end of method executePreparedWithSqlDisplay()
	
	/**
	 * Runs DDL text on a plain statement. It returns true when the text executed, or false when
	 * the table or index already existed, so create can run over existing objects. create acts on
	 * the result only for the vault table, through vaultCreated. Any other error is logged and
	 * rethrown unchanged, keeping its vendor code.
	 */
	private boolean executeSql(Statement statement, String sqlText)
	throws SQLException
	{
		try
		{
    		if(_debug)
    			TVMUtilities.log(0, "DEBUG: Executing: " + sqlText);

    		statement.execute(sqlText);

    		return true;
	    }
		catch (SQLException sqlex)
		{
			if ((sqlex.getErrorCode() == EC_TABLE_ALREADY_EXISTS) || (sqlex.getErrorCode() == EC_INDEX_ALREADY_EXISTS))
			{
				if(_debug)
					TVMUtilities.log(0, "DEBUG: Ignoring Exception: " +
								sqlex.getLocalizedMessage());
			}
			else
			{	
				TVMUtilities.log(0, sqlex.toString());
				throw sqlex;
			}
		}		
    	return false;
	}// end of method executeSql()

}// end of class TVMMySQL
