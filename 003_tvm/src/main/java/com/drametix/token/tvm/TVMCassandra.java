/*
 * Stores, looks up and removes tokens in Cassandra tables through a JDBC driver, as a subclass of
 * TVM. create builds four tables with their secondary indexes: a key table, the sfnt_counter
 * counter table, a token format table, and a vault keyed by (macvalue, customdata).
 * setTokenVaultInfo and setTokenFormatInfo then fill the key and format tables. tokenize and
 * tokenizeWithErrors pick getSequentialTokens or getNonSequentialTokens, and both write rows with
 * "if not exists" so that a MAC value seen before gets back its stored token. Lookups by token,
 * MAC value, date or token property end with a call to an updateLastAccessDate overload while the
 * static updateLastAccessdate flag is set. Cached statements go through _psc in the order makeKey,
 * create, lock, get or put, unlock, and finally unuse; all other statements are prepared and
 * closed within one call.
 */
package com.drametix.token.tvm;

import com.drametix.token.BatchErrorHandler;
import com.drametix.token.TmResult;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Pattern;

// Token vault manager backed by Cassandra through the Cassandra JDBC driver.
public class TVMCassandra extends TVM {
	/**
	 * Loaded by getConnection through Class.forName before the first DriverManager lookup, and at
	 * most once per instance thanks to _driverRegistered.
	 */
	private static final String _driverClass = "org.apache.cassandra.cql.jdbc.CassandraDriver";	
	
	/**
	 * These strings are passed to _psc.makeKey as cache names and to get, put and unuse as entry
	 * names. They are used exactly as written; a new cached statement needs a name pair that no
	 * other statement uses for the same connection and vault.
	 */
	private static final String CACHE_NAME_GETNONSEQUENTIALTOKENS			= "GNST";
	private static final String CACHE_NAME_GETNONSEQUENTIALTOKENS_NS		= "GNSTns";

	private static final String CACHE_NAME_DELETETOKENS						= "DT";
	private static final String CACHE_NAME_DELETETOKENS_PNM					= "DTpnm";
	private static final String CACHE_NAME_DELETETOKENS_PN					= "DTpn";
	
	private static final String CACHE_NAME_GETTOKENBYMACVALUE				= "GTBMV";
	private static final String CACHE_NAME_GETTOKENBYMACVALUE_WITHCD		= "GTBMVWCD";
	private static final String CACHE_NAME_GETTOKENBYMACVALUE_PNM			= "GTBMVpnm";
	private static final String CACHE_NAME_GETTOKENBYMACVALUE_PN			= "GTBMVpn";

	/**
	 * The ULAD, ULAD_MULTI and ULAD_SINGLE groups hold identical strings. The three
	 * updateLastAccessDate overloads therefore build the same cache key and entry name for a given
	 * connection and vault. They share one cached statement, which has the same update text in
	 * each overload.
	 */
	private static final String CACHE_NAME_UPDATELASTACCESSDATE				= "ULAD";
	private static final String CACHE_NAME_UPDATELASTACCESSDATE_PNM			= "ULADpnm";
	
	private static final String CACHE_NAME_UPDATELASTACCESSDATE_MULTI		= "ULAD";
	private static final String CACHE_NAME_UPDATELASTACCESSDATE_MULTI_PNM	= "ULADpnm";

	private static final String CACHE_NAME_UPDATELASTACCESSDATE_SINGLE		= "ULAD";
	private static final String CACHE_NAME_UPDATELASTACCESSDATE_SINGLE_PNM	= "ULADpnm";

	private static final String CACHE_NAME_GETCIPHERTEXTBYTOKEN				= "GCTBT";
	private static final String CACHE_NAME_GETCIPHERTEXTBYTOKEN_PNM			= "GCTBTpnm";
	private static final String CACHE_NAME_GETCIPHERTEXTBYTOKEN_PM			= "GCTBTpm";
	private static final String CACHE_NAME_GETTOKENBYDATE					= "GTBD";
	private static final String CACHE_NAME_GETTOKENBYDATE_PNM				= "GTBDpnm";
	private static final String CACHE_NAME_GETTOKENBYDATE_PN				= "GTBDpn";

	private static final String CACHE_NAME_GETTOKENBYDATEWITHCUSTOMDATA	 = "GTBDWCD";
		
	private static final String CACHE_NAME_GETTOKENBYRANGEDATE_CREATIONDATE = "GTBRDCD";
	private static final String CACHE_NAME_GETTOKENBYRANGEDATE_CREATIONDATE_WITH_CUSTOMDATA = "GTBRDCDWCD";
	private static final String CACHE_NAME_GETTOKENBYRANGEDATE_LASTACCESSDATE  = "GTBRDLAD";
	private static final String CACHE_NAME_GETTOKENBYRANGEDATE_LASTACCESSDATE_WITHCUSTOMDATA 
												= "GTBRDLADWCD";
	private static final String CACHE_NAME_GETTOKENBYTOKENPROPERTY			= "GTBTP";
	private static final String CACHE_NAME_GETTOKENBYTOKENPROPERTY_WITHCUSTOMDATA = "GTBTPWCD";
	
	private static final String CACHE_NAME_GETTOKENBYTOKENPROPERTY_PN		= "GTBTPpn";
	private static final String CACHE_NAME_GETTOKENBYTOKENPROPERTY_PNM		= "GTBTPpnm";
	
	private static final String CACHE_NAME_UPDATETOKENPROPERTY				= "UTP";
	private static final String CACHE_NAME_UPDATETOKENPROPERTY_PN			= "UTPpn";

	/**
	 * Written only by create: true when the "Debug" property is exactly "true" (case-sensitive),
	 * false otherwise or when absent.
	 */
	private boolean _debug = false;

	/**
	 * Reset by the constructor and set by getConnection once the driver class has been loaded, so
	 * Class.forName runs only on the first connection of each instance.
	 */
	private boolean _driverRegistered = false;

	/**
	 * Read by every lookup and tokenize path before it calls updateLastAccessDate. It is static,
	 * so the setting applies to all instances in the JVM.
	 */
	private static boolean updateLastAccessdate = true;
	static {
		// The system property is read once, when the class is loaded. Only "no" in any letter case
		// turns updates off; any other value, such as "false" or "0", leaves the flag true.
		if(System.getProperty("UpdateLastAccessDate") != null) {
			if(System.getProperty("UpdateLastAccessDate").equalsIgnoreCase("no")) {
				updateLastAccessdate = false;
			}
			else {
				updateLastAccessdate = true;
			}
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param host The database host name to which this object should connect.
	 * @param port The database port number.
	 * @param schema The keyspace to which this object should connect.
	 * @param user The database login.
	 * @param password Passed to the base class as a Long.
	 */
	public TVMCassandra(String host, String port, String schema, String user, String password) {

		// The password string is parsed with Long.valueOf before the base class sees it. A value
		// such as "1234" becomes 1234L, while a non-numeric value throws NumberFormatException and
		// no object is built.
		super(host, port, schema, user, Long.valueOf(password));

		_module = "TVMCassandra";
		// The driver class is not loaded here; the first getConnection call loads it.
		_driverRegistered = false;
	}

	/**
	 * Closes the prepared statement cache.
	 * 
	 * @throws java.sql.SQLException If an error occurs. Use getMessage() for details.
	 */
	public void close() throws SQLException {
		closeStatementCache();
	}

	/**
	 * Not supported for Cassandra; only prints a message.
	 *
	 * @param properties Left unchanged.
	 * 
	 * @throws java.io.IOException Declared by the interface.
	 */
	public void getConnectionProperties(HashMap<String, String> properties) throws IOException {
		System.out.println("In Cassandra getConnectionProperties");
	}

	/**
	 * Sets the authorization credentials.
	 *
	 * @param user The user id used for the login.
	 * @param password The password used for the login.
	 */
	public void setCredentials(String user, String password) {
		setAuth(user, password);
	}

	private String getObjectName(String databaseId, String objectName, boolean useAt) {
		System.out.println("In Cassandra getObjectName");
		return null;
	}

	public String getConnectionString() {
		 return "jdbc:cassandra://" + _host + ":" + _port + "/" + _database + "?consistency=ALL";
	}

	public String getDriverClass() {
		 return(_driverClass);
	}

	/**
	 * Prints a trace line and returns null without building any lock statement; getUnlockObjectSql
	 * below does the same.
	 */
	public String getLockObjectSql(String schema) {
		System.out.println("In Cassandra getLockObjectSql");
		return null;
	}
	
	public String getUnlockObjectSql(String schema) {
		System.out.println("In Cassandra getUnlockObjectSql");
		return null;
	}
	
	public void createLockableObject(Connection connection, String sql) {
		 System.out.println("In Cassandra createLockableObject");
	}

	public void debug() {
	}

	public void setTraceInSession(Object connObj, Object schemaOwnerObj) throws SQLException {
		System.out.println("In Cassandra setTraceInSession");
	}

	public void install(HashMap<String, String> properties) throws SQLException {
		System.out.println("In Cassandra install");
	}

	public void uninstall(HashMap<String, String> properties) throws SQLException {
		System.out.println("In Cassandra uninstall");
	}

	/**
	 * Upgrades the database schema through TVMCassandraUpgrader.
	 *
	 * @param properties A HashMap with the upgrade parameters.
	 * 
	 * @throws java.sql.SQLException If an error occurs. Use getMessage() for details.
	 */
	public void upgrade(HashMap<String, String> properties) throws SQLException {

		// upgrade opens its own connection, passes it with the properties to TVMCassandraUpgrader,
		// and closes it after the upgrader returns.
		Connection connection = getConnection();
				
		TVMCassandraUpgrader cassandraUpgrader = new TVMCassandraUpgrader();
		cassandraUpgrader.upgrade(connection, properties);
		connection.close();
	}

	/**
	 * Creates the key table, the counter table, the token format table and the token vault,
	 * together with their indexes. Errors are printed, not thrown.
	 *
	 * @param properties A HashMap containing the following parameters: <br>
	 *   "TokenVaultTableName": The token vault table to create.
	 *   "TokenVaultMasterTableName": The key table to create.
	 *   "TokenFormatTableName": The token format table to create.
	 *   "IsTokenSequential": "true" for a sequential vault.
	 *   "InputDataLength": The length of sequential tokens.
	 *   "TokenSize": A number.
	 *   "Debug": "true" to enable debugging.
	 *   
	 * @throws java.sql.SQLException If closing the connection fails.
	 */
	public void create(HashMap<String, String> properties) throws SQLException {

		Connection connection = null;
		String sql = null;
		Statement statement = null;
		int inputDataLength = 0;
		String tokenVaultName = null;
		String tokenVaultSchemaName = null;
		String tokenVaultMasterTableName = null;
		String tokenVaultMasterTableDataStorage = null;
		String tokenVaultMasterTableIndexStorage = null;
		String tokenFormatTableName = null;
		String tokenVaultTableDataStorage = null;
		String tokenVaultTableIndexStorage = null;
		String isTokenSequential = null;
		String inputDataLengthString = null;
		String cipherTextLengthString = null;
		String debug = null;
		String tokenSize = null;
		String counterVal = null;
		try {
			// The connection opened here is closed in the finally block whichever way the method
			// ends.
			connection = getConnection();

			tokenVaultName = properties.get("TokenVaultTableName");
			tokenVaultSchemaName = properties.get("TokenVaultSchemaName");
			// The key table and format table names are lower-cased because Cassandra stores
			// unquoted names in lower case; the vault name keeps its case. A missing property
			// makes toLowerCase throw NullPointerException, which is not an SQLException and so
			// passes straight out of the method.
			tokenVaultMasterTableName = properties.get("TokenVaultMasterTableName").toLowerCase();
			tokenVaultMasterTableDataStorage = properties.get("TokenVaultMasterTableDataStorage");
			tokenVaultMasterTableIndexStorage = properties.get("TokenVaultMasterTableIndexStorage");
			tokenFormatTableName = properties.get("TokenFormatTableName").toLowerCase();
			tokenVaultTableDataStorage = properties.get("TokenVaultTableDataStorage");
			tokenVaultTableIndexStorage = properties.get("TokenVaultTableIndexStorage");
			isTokenSequential = properties.get("IsTokenSequential");
			tokenSize = properties.get("TokenSize");
			// The parsed value is discarded. The call only checks that TokenSize is an integer: a
			// non-numeric value throws NumberFormatException, which leaves the method uncaught.
			Integer.valueOf(tokenSize);
			inputDataLengthString = properties.get("InputDataLength");
			cipherTextLengthString = properties.get("CipherTextLength");

			// Each keyspace-qualified name is checked against CQL_NAME before it is pasted into
			// DDL. For example, "vault.tokens" passes, while "vault.tok ens" throws an
			// SQLException that the outer catch prints.
			checkIdentifier(_database + "." + tokenVaultName);
			checkIdentifier(_database + "." + tokenVaultMasterTableName);
			checkIdentifier(_database + "." + tokenFormatTableName);

			debug = properties.get("Debug");
			if( debug == null ) 
			{
				_debug = false;
			}
			else if( debug.compareTo("true") == 0 )
			{
				_debug = true;
			}
			else
			{
				_debug = false;
			}

			// One row per vault, keyed by tablename. enckey and hmackey hold the key names written
			// by setTokenVaultInfo; keyrotationdate is read back by getTokenVaultInfo.
			sql = "create table " + _database + "." + tokenVaultMasterTableName + "\n" +
				  "(\n" +
				  "  enckey          varchar," + "\n" +
				  "  hmackey         varchar," + "\n" +
				  "  keyrotationdate timestamp ," + "\n" +
				  "  tablename       varchar primary key," + "\n" +
				  "  tokenvaultname  varchar " + "\n" +
				  ")";
				
		    // A single Statement runs every DDL command in this method.
		    statement = connection.createStatement();
		    
			// createObject swallows "already exists" errors, so running create again against an
			// existing keyspace skips objects that are already there and carries on.
			createObject(statement, sql);
			
			// index creations 
			sql = "create index " + tokenVaultMasterTableName + "_krdate on " + _database + "." + tokenVaultMasterTableName + "(keyrotationdate)";
		    createObject(statement, sql);

		    //create sfnt_counter table
			sql = "create table " + _database + "." +"sfnt_counter" + 
						"(\n"+
						" coldesc text primary key    ,\n" +
						"  colvalue counter                    \n"+
						")";
	    	createObject(statement, sql);

	    	// This inner try keeps the format-table step apart from the rest.
	    	// createObjectException throws when the table already exists, which also skips the
	    	// counter increment below. As a result, numtokenformat is raised by 100 only on the
	    	// run that really creates the table.
	    	try{
	    		//create format table
				sql = "create table " + _database + "." + tokenFormatTableName + "(\n" +
						  "  formatid    int primary key,\n"+
						  "  formatdescription   varchar        ,\n" +
						  "  leadpositions       int            ,\n" +
						  "  trailpositions      int            ,\n" +
						  "  leadmask            varchar        ,\n" +
						  "  luhncheck           int            ,\n" +
						  "  tokenlength         int            ,\n" +
						  "  splitter            varchar        ,\n" +
						  "  splicer             varchar        ,\n" +
						  "  customtokenizer     varchar        ,\n" +
						  "  customvalidator     varchar        ,\n" +
						  "  formatwithvalidator int            ,\n" +
						  "  minlength           int            ,\n" +
						  "  maxlength           int            ,\n" +
						  "  formatfortoken      int            \n"+
						  ")";
		    
				createObjectException(statement, sql);
				
				//populate sfnt_counter
				sql=" UPDATE sfnt_counter set colvalue=colvalue+100 where coldesc='numtokenformat'";

				// The counter starts at 0, so it now holds 100. setTokenFormatInfo adds 1 before
				// reading, so the first new format gets id 101, unless MinimumFormatId is higher.
				createObject(statement, sql);			

	    	}
	    	catch(Exception exp)
			{
				// an already existing format table is not an error
				String excepMsg = exp.getMessage();
				// Only the "already existing column family" text is silent; any other error from
				// the format-table step is printed, and create still goes on to the index
				// commands.
				if (!excepMsg.toLowerCase().contains("already existing column family"))
					System.out.println("Exception: " + excepMsg);
			}
	   		
		    // These indexes cover the format columns that setTokenFormatInfo filters on when it
		    // looks for an existing format with the same definition.
		    sql = "create index " + tokenFormatTableName + "_fdesc on " + _database + "." + tokenFormatTableName + "(formatdescription)";
			createObject(statement, sql);
				
		    sql = "create index " + tokenFormatTableName + "_lpos on " + _database + "." + tokenFormatTableName + "(leadpositions)";
			createObject(statement, sql);
			
		    sql = "create index " + tokenFormatTableName + "_tpos on " + _database + "." + tokenFormatTableName + "(trailpositions)";
			createObject(statement, sql);

		    sql = "create index " + tokenFormatTableName + "_lmsk on " + _database + "." + tokenFormatTableName + "(leadmask)";
			createObject(statement, sql);

		    sql = "create index " + tokenFormatTableName + "_lchk on " + _database + "." + tokenFormatTableName + "(luhncheck)";
			createObject(statement, sql);

		    sql = "create index " + tokenFormatTableName + "_tlen on " + _database + "." + tokenFormatTableName + "(tokenlength)";
			createObject(statement, sql);
			
		    sql = "create index " + tokenFormatTableName + "_splicer on " + _database + "." + tokenFormatTableName + "(splicer)";
			createObject(statement, sql);

		    sql = "create index " + tokenFormatTableName + "_splitter on " + _database + "." + tokenFormatTableName + "(splitter)";
			createObject(statement, sql);

		    sql = "create index " + tokenFormatTableName + "_ctknz on " + _database + "." + tokenFormatTableName + "(customtokenizer)";
			createObject(statement, sql);
			
		    sql = "create index " + tokenFormatTableName + "_customvalidator on " + _database + "." + tokenFormatTableName + "(customvalidator)";
			createObject(statement, sql);

		    sql = "create index " + tokenFormatTableName + "_formatwithvalidator on " + _database + "." + tokenFormatTableName + "(formatwithvalidator)";
			createObject(statement, sql);

			// Only the exact string "true" builds a start value; the counter increment further
			// down tests the same property with equalsIgnoreCase.
			if(isTokenSequential.compareTo("true") == 0) {
				counterVal = "1";
				// InputDataLength is required for a sequential vault; a non-numeric value throws
				// NumberFormatException, which leaves the method uncaught.
				inputDataLength = Integer.parseInt(inputDataLengthString);
				// a signed 64-bit counter holds at most 19 digits
				if (inputDataLength > 19) { 
					// This SQLException is caught by the outer handler of this method, which
					// prints it. The caller therefore sees a normal return, and neither the vault
					// table nor the counter is created.
					throw new SQLException("Maximum length for sequential vaults is 19.");
				} else {
					// start counter value: inputDataLength ones
					for(int counter=0; counter<inputDataLength-1; counter++) {
						// Example: InputDataLength 4 gives "1" followed by three more "1"s, that
						// is "1111". The 19-digit limit gives 1111111111111111111, which is still
						// below 9223372036854775807, while 20 digits would exceed it.
						counterVal += "1";               
					}
				}
			}

			// The primary key is (macvalue, customdata), so one MAC value with two different
			// custom data strings gives two rows. The token column is not part of the key and is
			// reached through the _tkn index below. Its name is quoted in every statement of this
			// class.
			sql = "create table " +
				 _database + "." + tokenVaultName + "\n" +
				  "(" +
				  " \n  \"token\"      varchar" +
				  ",\n  ciphertext      blob"+
				  ",\n  macvalue        blob" +
				  ",\n  creationdate    timestamp" +
				  ",\n  keyrotationdate timestamp" +
				  ",\n  customdata      varchar" +
				  ",\n  propagated      varchar" +
				  ",\n  lastaccessdate  timestamp" +
				  ",\n  tokenproperty   varchar" +
				  ",\n  customtokenproperty   varchar" +
				  ",\n  primary key (macvalue,customdata)" +
				  "\n)";

			// createObjectException rethrows "already exists". The outer catch then prints
			// "already exists" for the vault and skips its indexes and counter, so an existing
			// vault's counter is never raised a second time.
			createObjectException(statement,sql);

			// Each index backs a lookup elsewhere in this class: creationdate for getTokenByDate
			// and range queries, lastaccessdate for range queries, tokenproperty and
			// customtokenproperty for getTokenByTokenProperty, the token for every lookup by
			// token, and customdata for the filtered queries.
			sql = "create index "+tokenVaultName+"_cdate on "+ _database + "." + tokenVaultName +"(creationdate)";
			createObject(statement, sql);
				
		    sql = "create index "+tokenVaultName+"_krdate on "+ _database + "." + tokenVaultName +"(keyrotationdate)";
			createObject(statement, sql);
				
		    sql = "create index "+tokenVaultName+"_ladate on "+ _database + "." + tokenVaultName +"(lastaccessdate)";
			createObject(statement, sql);

		    sql = "create index "+tokenVaultName+"_tp on "+ _database + "." + tokenVaultName +"(tokenproperty)";
			createObject(statement, sql);

		    sql = "create index "+tokenVaultName+"_ctp on "+ _database + "." + tokenVaultName +"(customtokenproperty)";
			createObject(statement, sql);
			
		    sql = "create index "+tokenVaultName+"_tkn on "+ _database + "." + tokenVaultName +"(\"token\")";
			createObject(statement, sql);
			
			sql = "create index "+tokenVaultName+"_cstm on "+ _database + "." + tokenVaultName +"(customdata)";
			createObject(statement, sql);
			
			if (isTokenSequential.equalsIgnoreCase("true")) {
				// The start value is written into the CQL text because it is a counter increment
				// amount; only the row name is bound. Starting from 0, the "<vault>_ctr" counter
				// then holds, for example, 1111, which getSequentialTokens hands out as the first
				// token.
				sql=" UPDATE sfnt_counter set colvalue=colvalue+"+ counterVal +" where coldesc=?";
				PreparedStatement counterStatement = connection.prepareStatement(sql);
				counterStatement.setString(1, tokenVaultName + "_ctr");
				counterStatement.execute();
				counterStatement.close();
			}
			System.out.println("Created Token Vault: " + tokenVaultName);
							
			return;
		
		} catch (SQLException e) {
			
			// sql is reused to hold the error message.
			sql = e.getMessage();
 		
			// Neither branch rethrows, so create reports every SQLException, including the length
			// check above, only on standard output.
			if (sql.toLowerCase().contains("already existing column family")) {				
				System.out.println("TokenVault '" + tokenVaultName + "' already exists");
			} else {
				System.out.println("Exception: " + sql);
			}

		} finally {
			 connection.close();
	    }
	}

	public void drop(HashMap<String, String> properties) throws SQLException {
		Connection connection = null;
		String sql = null;
		PreparedStatement preparedStatement = null;
		
		// TokenVaultName is required and is checked before any connection is opened.
		String tokenVaultName = properties.get("TokenVaultName");
		if (tokenVaultName == null) {
			log(0, "Missing required parameter - TokenVaultName");
			throw new SQLException("Missing required parameter - TokenVaultName");
		}

		// SchemaOwner, when given, qualifies both sfnt_key_table and the vault table.
		String tokenVaultSchemaOwner = properties.get("SchemaOwner");

		String masterTableName = null;
		if (tokenVaultSchemaOwner != null) {
		    masterTableName = checkIdentifier(tokenVaultSchemaOwner + "." + "sfnt_key_table");
		} else {
		    masterTableName = "sfnt_key_table";
		}

		try {
			log(0, "Removing token vault: " + tokenVaultName);
			connection = getConnection();
									
			// The key-table row is deleted before the table is dropped. If the DROP fails, the
			// vault table remains but its key entry is already gone.
			sql = "DELETE FROM " + masterTableName + " WHERE tablename = ?";
			preparedStatement = connection.prepareStatement(sql);
			preparedStatement.setString(1, tokenVaultName);
			preparedStatement.execute();
			preparedStatement.close();

			if (tokenVaultSchemaOwner != null) {
				// Both branches pass the name through checkIdentifier, so a name that does not
				// match CQL_NAME throws before the DROP is prepared.
				sql = "DROP TABLE " + checkIdentifier(tokenVaultSchemaOwner + "." + tokenVaultName);
			    preparedStatement = connection.prepareStatement(sql);
			} else {
				sql = "DROP TABLE " + checkIdentifier(tokenVaultName);
			    preparedStatement = connection.prepareStatement(sql);
			}

			// The earlier DELETE statement was closed and replaced by the DROP statement, so the
			// finally block closes only the DROP statement and the connection.
			preparedStatement.execute();
			return;
		} catch (SQLException e) {
			log(0, e.toString());
			throw e;
		} finally {
			if (preparedStatement != null) preparedStatement.close();
			if (connection != null) connection.close();
		}
	}

	public void getSessionInfo(Connection connection) throws SQLException {
		System.out.println("In Cassandra getSessionInfo");
	}

	public void getDatabaseMetaInfo(String param, HashMap<String, String> properties) throws SQLException {
		System.out.println("In Cassandra getDatabaseMetaInfo");
	}

	/**
	 * Reads the sfnt_key_table entry of the specified token vault.
	 * Fields updated in the properties HashMap are:
	 *   TokenVaultName, CryptoKeyName, HMACKeyName, KeyRotationDate
	 * 
	 * @param connection An instance of java.sql.Connection.
	 * @param tokenVaultSchemaName The schema of the key table, or null.
	 * @param tokenVaultName The name of the token vault to check.
	 * @param properties A HashMap to return information about the specified token vault.
	 * 
	 * @throws java.sql.SQLException If an error occurs. Use getMessage() for details.
	 */
	public void getTokenVaultInfo(Connection connection, String tokenVaultSchemaName, String tokenVaultName, HashMap<String, String> properties) throws SQLException {
		
	    String encKey = null;
	    String hmacKey = null;
	    String keyRotationDate = null;
	    String masterTableName = null;
	    String tokenVaultNameStoredTable = null;
	    
	    PreparedStatement preparedStatement = null;
	    ResultSet         rs                = null;
	    
	    // The schema name, when given, qualifies only the key table; the vault name is matched
	    // against the tablename column as given, after trimming.
	    if (tokenVaultSchemaName != null) {
		    masterTableName = tokenVaultSchemaName + "." + "sfnt_key_table";		    		
	    } else {
		    masterTableName = "sfnt_key_table";		    		
	    }
	    
	    String sql = "SELECT enckey, hmackey, keyrotationdate, tokenvaultname FROM " + checkIdentifier(masterTableName) + " WHERE tablename = ? ";
		  	  
	    try {		    			    	
		    preparedStatement = connection.prepareStatement(sql);
		    // A null tokenVaultName throws NullPointerException here, which the second catch turns
		    // into an SQLException naming the vault.
		    preparedStatement.setString(1, tokenVaultName.trim());
		    preparedStatement.executeQuery();
		    rs = preparedStatement.getResultSet();

		    if (rs != null) {
		    	// The key names and the date are trimmed. The date string is then turned into null
		    	// when the stored timestamp is 0, which is the value setTokenVaultInfo writes for
		    	// "STOP".
		    	encKey = rs.getString(1);
		    	hmacKey = rs.getString(2);
		    	keyRotationDate = rs.getString(3);
		    	if (encKey != null) {
		    		encKey = encKey.trim();
		    	}
		    	if (hmacKey != null) {
		    		hmacKey = hmacKey.trim();
		    	}
		    	if (keyRotationDate != null) {
		    		keyRotationDate = keyRotationDate.trim();
	    			// the epoch (0) means rotation is stopped
	    			if(rs.getTimestamp(3).getTime() == 0)
	    				keyRotationDate = null;
		    	}
	    		// TokenVaultName in the output comes from the stored tokenvaultname column, not
	    		// from the argument. The tablename used for the lookup and the vault name can
	    		// therefore differ.
	    		tokenVaultNameStoredTable = rs.getString(4);
	    	  	properties.put("CryptoKeyName", encKey);
	    	  	properties.put("HMACKeyName", hmacKey);
	    	  	properties.put("KeyRotationDate", keyRotationDate);
	    	  	properties.put("TokenVaultName", tokenVaultNameStoredTable);
		    	  	
	    	} else {
	    		// With no result set, the properties map is left unchanged and no exception is
	    		// raised.
	    		System.out.println("No TokenVaultInfo found");
	    	 }
	    	          	
 	   } catch (SQLException e) {
	    	System.out.println(e.toString());
	    	throw e;
    	} catch (Exception e) {
	    	System.out.println(e.toString());
	    	throw new SQLException("Failed to get token vault info for " + tokenVaultName);
    	} finally {
    		TVMUtilities.cleanupObject(rs);
    		TVMUtilities.cleanupObject(preparedStatement);
    	}
    	
    }
	
	/**
	 * Iterates through the sfnt_key_table, adding token vaults to a HashMap.
	 * 
	 * @param properties A HashMap to store the token vaults found.
	 * 
	 * @throws java.sql.SQLException If an error occurs. Use getMessage() for details.
	 */
	public void getTokenVaultListExt(HashMap<String, String> properties) throws SQLException {

		String masterTableName = null;
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		Integer index = 0;

		try {
			connection = getConnection();
		} catch (SQLException e) {
			log(0, e.getMessage());
			throw new SQLException(e.getMessage());
		}

		// The vault list always reads the unqualified sfnt_key_table in the connection's keyspace.
		masterTableName = "sfnt_key_table";

		preparedStatement = connection.prepareStatement("SELECT tablename FROM " + masterTableName);
		preparedStatement.execute();
		resultSet = preparedStatement.getResultSet();

		// Entries are numbered from 0. Two rows give "TokenVault.0" and "TokenVault.1" with
		// "TokenVaultCount" = "2"; an empty table gives only "TokenVaultCount" = "0".
		while (resultSet.next()) {
			String tokenVaultName = resultSet.getString(1);
			properties.put("TokenVault." + index.toString(), tokenVaultName);
			index++;
		}

		properties.put("TokenVaultCount", index.toString());

		resultSet.close();
		connection.close();
	}

	public void getBaselineTokenData(Connection[] cons, PreparedStatement[] stmts, String Data, 
			String tableName, String tokenvalues, ResultSet[] rs) throws SQLException {
		System.out.println("In Cassandra getBaselineTokenData");
	}
	
	public void updateTokens(Connection[] cons, PreparedStatement[] stmts,
			String tableName, String[] macValues,
			String[] counterValues) throws SQLException {
		System.out.println("In Cassandra updateTokens");		
	}
	
	public void getTokenVaultInfoExt(String tokenVaultSchemaOwner, String tokenVaultName, HashMap<String, String> properties) throws SQLException {
		
		Connection connection = null;
		
		 try {
			 // getTokenVaultInfoExt opens a connection of its own, delegates to getTokenVaultInfo,
			 // and closes the connection after a normal return.
			 connection = getConnection();
		 } catch (SQLException e) {
			 log(0, e.getMessage());
			 throw new SQLException(e.getMessage());
		 }

		 getTokenVaultInfo(connection, tokenVaultSchemaOwner, tokenVaultName, properties);	
		 connection.close();
	}
	
	public void renameTokenVault(String srcTvName, String destTvName,
			Boolean dropTokenNames, Boolean dropCustomData, Integer compression) throws SQLException {
		System.out.println("In Cassandra renameTokenVault: " + srcTvName + " " + destTvName);		
	}

	/**
	 * Inserts an entry in the sfnt_key_table for the specified token vault, or sets its
	 * key rotation date if the entry already exists.
	 * 
	 * @param tableName The key table entry under which the keys are stored.
	 * @param properties A HashMap containing the following parameters: <br>
	 *   "HMACKeyName": The HMAC key name. Required. <br>
	 *   "CryptoKeyName": The encryption key name. Required. <br>
	 *   "TokenVaultName": The name of the token vault. <br>
	 *   "KeyRotationDate": "START" or "STOP". Optional. <br>
	 *   "SchemaName": The name of the schema. Optional.
	 * 
	 * @throws java.sql.SQLException If an error occurs. Use getMessage() for details.
	 */
	public void setTokenVaultInfo(String tableName, HashMap<String, String> properties) throws SQLException {
		
		String sql = null;
		String errorMessage = null;
		String masterTableName = null;
		String tokenVaultName = null;
		String tokenVaultSchemaName = null;
		String keyRotationDate = null;
		String hmacAlgorithm = null;
		String encryptionAlgorithm = null;
		Connection connection = null;
		boolean areParametersValid = true;
		PreparedStatement preparedStatement = null;
		int isInputValid = 0;
		
		// Both key names are required. Missing ones are logged one by one, and a single
		// SQLException is thrown below before any connection is opened.
		hmacAlgorithm = properties.get("HMACKeyName");
		if (hmacAlgorithm == null) {
			log(0, "Missing required parameter - HMACKeyNName");
			areParametersValid = false;
		}

		encryptionAlgorithm = properties.get("CryptoKeyName");
		if (encryptionAlgorithm == null) {
			log(0, "Missing required parameter - CryptoKeyName");
			areParametersValid = false;
		}

		tokenVaultName = properties.get("TokenVaultName");
		tokenVaultSchemaName = properties.get("SchemaName");
		// SchemaName qualifies only the key table; the vault itself is checked through
		// TVMUtilities.isTmTable with the schema passed separately.
		if (tokenVaultSchemaName != null) {
			masterTableName = checkIdentifier(tokenVaultSchemaName + "." + "sfnt_key_table");
		} else {
			masterTableName = "sfnt_key_table";
		}

		keyRotationDate = properties.get("KeyRotationDate");
						
		if (areParametersValid == false) throw new SQLException("One or more required parameters are missing.");
		connection = getConnection();
		
		try {

			boolean isTmTable = false;
			// A name starting with a double quote is passed as is. Any other name is lower-cased
			// first, because Cassandra stores unquoted names in lower case.
			if (tokenVaultName.charAt(0) == '\"') {
				isTmTable = TVMUtilities.isTmTable(connection, tokenVaultSchemaName, tokenVaultName);
			} else {
				isTmTable = TVMUtilities.isTmTable(connection, tokenVaultSchemaName, tokenVaultName.toLowerCase());
			}

			// This SQLException has error code 0, so the catch below takes the default branch.
			// That branch adds text to the message and sets isInputValid to 0, and the method then
			// throws.
			if (isTmTable != true) {
				if (tokenVaultSchemaName != null) {
					errorMessage = "Token vault " + tokenVaultSchemaName + "." + tokenVaultName + " does not exist, or does not have the correct" +
					   " columns for a token vault.";
				} else {
					errorMessage = "Token vault " + tokenVaultName + " does not exist, or does not have the correct" +
				   " columns for a token vault.";
				}
				throw new SQLException(errorMessage);
			}

			// isInputValid stays 1 unless a later branch resets it; the check after the finally
			// block turns a 0 into the thrown SQLException.
			isInputValid = 1;

			// With "if not exists", Cassandra returns one row whose [applied] column is false when
			// a row for this tablename already exists. Existing keys are therefore never
			// overwritten by this INSERT.
			sql = "INSERT INTO " + masterTableName + "(tablename, enckey, hmackey, tokenvaultname) " +
						"VALUES(?, ?, ?, ?) if not exists";
				
			preparedStatement = connection.prepareStatement(sql);			
			preparedStatement.setString(1, tableName);
			preparedStatement.setString(2, encryptionAlgorithm);
			preparedStatement.setString(3, hmacAlgorithm);
			preparedStatement.setString(4, tokenVaultName);
			
			preparedStatement.executeQuery();
			
			ResultSet resultSet = preparedStatement.getResultSet();
			if (resultSet != null)
			{
				// A false [applied] means keys are already stored. The call then succeeds only
				// when KeyRotationDate is given, in which case only the rotation date changes;
				// without it, the "already been set" message is thrown.
				String isApplied = resultSet.getString("[applied]");
				if (isApplied.equalsIgnoreCase("false") == true)
				{
					// the entry already exists: only the rotation date may be changed
					if (keyRotationDate != null)
					{
						sql = "UPDATE " + masterTableName + " " +
							   "SET keyrotationdate = ? " +
							   "WHERE tablename = ?";
								 
						preparedStatement = connection.prepareStatement(sql);
						
						// START stores the current time in milliseconds, and STOP stores 0, which
						// getTokenVaultInfo later reports as a null KeyRotationDate.
						if (keyRotationDate.compareTo("START") == 0) {
							preparedStatement.setLong(1, System.currentTimeMillis());
							
						} else if (keyRotationDate.compareTo("STOP") == 0) {
							preparedStatement.setLong(1, 0);							
						}
					
						preparedStatement.setString(2, tableName);

						preparedStatement.executeUpdate();
						preparedStatement.close();

						isInputValid = 1;
					}
					else
					{
						if (tokenVaultSchemaName != null) {
							errorMessage = "Keys have already been set for token vault " + tokenVaultSchemaName + "." + tokenVaultName + ".";
						} else {
							errorMessage = "Keys have already been set for token vault " + tokenVaultName + ".";
						}
						isInputValid = 0;
					}
				}
				else
				{
					// On a fresh insert, keyrotationdate is left unset, so KeyRotationDate has an
					// effect only on a call made after the keys exist.
					preparedStatement.close();
					if (tokenVaultSchemaName != null) {
						log(0, "Keys have been set for token vault " + tokenVaultSchemaName + "." + tokenVaultName + ". ");
					} else {
						log(0, "Keys have been set for token vault " + tokenVaultName + ". ");
					}
				}
			}

		} catch (SQLException e) {
			
			int errorCode = e.getErrorCode();
			errorMessage = e.getMessage();

			// 2627: duplicate primary key
			switch (errorCode) {
				case 2627:
					String keyRotationDate1 = properties.get("KeyRotationDate");
					if (keyRotationDate1 != null)
					{
						try {
							isInputValid = 1;
							
							if (keyRotationDate1.compareTo("START") == 0) {
								sql = "UPDATE " + masterTableName + " " +
									   "SET keyrotationdate = GetDate() " +
									   "WHERE tablename = ?";
								} else if (keyRotationDate1.compareTo("STOP") == 0) {								
									sql = "UPDATE " + masterTableName + " " +
									   "SET keyrotationdate = '' " +
									   "WHERE tablename = ?";	
								}
								else {
									isInputValid = 0;
								}								
						    if (isInputValid != 0) {								
								preparedStatement = connection.prepareStatement(sql);
						    	preparedStatement.setString(1, tableName);
								preparedStatement.executeUpdate();
    							preparedStatement.close();
						    }

						}
						catch (SQLException e2)
						{
							errorMessage = errorMessage + "Failed to set key rotation date to " + keyRotationDate1;
							isInputValid = 0;
						}
					}
					else
					{
						if (tokenVaultSchemaName != null) {
							errorMessage = "Keys have already been set for token vault " + tokenVaultSchemaName + "." + tokenVaultName + ".";
						} else {
							errorMessage = "Keys have already been set for token vault " + tokenVaultName + ".";
						}
						isInputValid = 0;
					}
					break;
				// Any error code other than 2627 appends a further text to the driver's message
				// and marks the call as failed.
				default:
					if (tokenVaultSchemaName != null) {
						errorMessage = errorMessage + "CRITICAL SQLSERVER ERROR " + errorCode + " WAS ENCOUNTERED WHILE SETTING KEYS FOR TOKEN VAULT " + tokenVaultSchemaName + "." +  tokenVaultName + ".";
					} else {
						errorMessage = errorMessage + "CRITICAL SQLSERVER ERROR " + errorCode + " WAS ENCOUNTERED WHILE SETTING KEYS FOR TOKEN VAULT " + tokenVaultName + ".";
					}
					isInputValid = 0;
					break;
			}//switch()
					
		} finally {
			// The connection is released in finally before any failure is reported, so the final
			// throw below never needs it.
			TVMUtilities.cleanupObject(connection);
		}

		if (isInputValid == 0) {
			if (tokenVaultSchemaName != null) {
				log(0, "Failed to set keys for token vault " + tokenVaultSchemaName + "." + tokenVaultName + ".");
			} else {
				log(0, "Failed to set keys for token vault " + tokenVaultName + ".");
			}
			throw new SQLException(errorMessage);
		}
	}


	public void setTokenFormatInfo(Connection connection, HashMap<String, String> properties) throws SQLException {
		
		String sql = null;
		PreparedStatement statement = null;
		int formatId = 0;
		int minimumFormatId = 0;
		String formatDescription = null;
		int leadPositions = 0;
		int trailPositions = 0;
		
		String leadMask = null;
		int luhnCheck = 0;
		int tokenWidth = 0;
		String splitter = null;
		String splicer = null;
		String customTokenizer = null;
		String customValidator = null;
		String cadDataFormat = null;
		int formatForToken = 0;
		int minLength = 0;
		int maxLength = 0;
		
		ResultSet        rs         = null;

		// FormatId must be present and numeric. Its parsed value is not kept, because on return
		// the key holds the id that was found or assigned.
		String formatIdStr = properties.get("FormatId");
		if (formatIdStr == null) { 
			throw new SQLException("Missing FormatId");
		}
		Integer.parseInt(formatIdStr);
				
		String minFormatIdStr = properties.get("MinimumFormatId");
		if (minFormatIdStr == null) {
			throw new SQLException("Missing MinimumFormatId");
		}
		// MinimumFormatId is the lowest id a new format may receive; see the comparison after the
		// counter read.
		minimumFormatId = Integer.parseInt(minFormatIdStr);

		formatDescription = properties.get("FormatDescription");
		
		// A blank description counts as absent. The lookup query then compares with the literal ''
		// instead of binding a value, and the insert stores null.
		if (formatDescription != null && formatDescription.trim().length() == 0) formatDescription = null;
		if (formatDescription != null) formatDescription = formatDescription.trim();

		String temp = properties.get("LeadPositions");
		if (temp != null) leadPositions = Integer.parseInt(temp);

		temp = properties.get("TrailPositions");
		if (temp != null) trailPositions = Integer.parseInt(temp);

		leadMask = properties.get("LeadMask");
			
		if (leadMask != null && leadMask.trim().length() ==0) leadMask = null;
		if (leadMask != null) leadMask = leadMask.trim();

		temp = properties.get("LuhnCheck");
		if(temp != null) luhnCheck = Integer.parseInt(temp);

		temp = properties.get("TokenLength");
		if(temp != null) tokenWidth = Integer.parseInt(temp);

		splitter = properties.get("Splitter");
		splicer = properties.get("Splicer");
		
		// Splitter and Splicer must be given together or not at all; exactly one of them throws
		// here.
		if((splitter != null && splicer == null) || (splitter == null && splicer != null)) {
			throw new SQLException("Splitter and Splicer must both be specified");
		}

		customTokenizer = properties.get("CustomTokenizer");

		customValidator = properties.get("CustomValidator");
		
		// A non-empty FormatForToken makes MinLength and MaxLength required. A missing one reaches
		// Integer.valueOf as null and throws NumberFormatException.
		temp = properties.get("FormatForToken");
		if (temp != null && temp.length() > 0) {
			formatForToken = Integer.valueOf(temp);
			temp = properties.get("MinLength");
			Integer minLength1 = Integer.valueOf(temp);
			temp = properties.get("MaxLength");
			Integer maxLength1 = Integer.valueOf(temp);
			minLength = minLength1;
			maxLength = maxLength1;
		}

		// look for an existing format with the same definition
		if (splitter != null && splicer != null) {
			// The branches are tried in a fixed order: splitter and splicer, then custom
			// tokenizer, then custom validator, then formatForToken > 0, then the plain layout
			// columns. Only the first branch that applies decides which columns must match. ALLOW
			// FILTERING is needed because these columns are not part of the primary key.
			sql = "SELECT FORMATID FROM SFNT_TOKEN_FORMAT " +
					"WHERE SPLITTER = ? AND SPLICER = ? ALLOW FILTERING";
		} else if (customTokenizer != null && customTokenizer.length() > 0) {
			sql = "SELECT formatid FROM sfnt_token_format " +
					"WHERE customtokenizer = ? ALLOW FILTERING";
		} else if (customValidator != null && customValidator.length() > 0) {
			// A custom validator also needs FormatWithValidator, which is bound below as an
			// integer and stored in the formatwithvalidator column.
			cadDataFormat = properties.get("FormatWithValidator");
			if (cadDataFormat == null) {
				throw new SQLException("CustomValidator and FormatWithValidator" +
				   "must both be specified");
			}
			sql = "SELECT formatid, formatwithvalidator FROM sfnt_token_format " +
					"WHERE formatwithvalidator = ? AND customvalidator = ? ALLOW FILTERING";
		} else if (formatForToken > 0) {
			sql = "SELECT formatid FROM sfnt_token_format " +
					"WHERE formatForToken = ? AND minLength =  ? AND maxLength = ? AND leadMask ";
			if (leadMask == null) {
				sql += "= ''";
			} else {
				sql += "= ?";
			}
			sql += " ALLOW FILTERING";
		
		} else {
			sql = "SELECT formatid, formatdescription, leadpositions, trailpositions, leadmask, luhncheck, tokenlength "
									+ "FROM sfnt_token_format WHERE formatdescription ";
			// Example for the last branch, with no description and a lead mask given: the
			// parameters are leadpositions = 1, trailpositions = 2, leadmask = 3, luhncheck = 4
			// and tokenlength = 5. With a description, each of these shifts up by one.
			if(formatDescription == null) {
				sql += "= ''";
			} else {
				sql += "= ?";
			}
			
			sql += " AND leadpositions = ? AND trailpositions = ? AND leadmask ";
			if(leadMask == null){
				sql += "= ''";
			} else {
				sql += "= ?";
			}
			sql += " AND luhncheck = ? AND tokenlength = ? ALLOW FILTERING";
		}

		statement = connection.prepareStatement(sql);
		// paramIndex follows the same branch order as the SQL built above. This keeps each ?
		// paired with its value; a value is bound only where the SQL has a ? rather than the ''
		// literal.
		int paramIndex = 0;

		if (splitter != null && splicer != null) {
			paramIndex++;
			statement.setString(paramIndex, splitter);
			paramIndex++;
			statement.setString(paramIndex, splicer);
		} else if (customTokenizer != null && customTokenizer.length() > 0) {
			paramIndex++;
			statement.setString(paramIndex, customTokenizer);
		} else if (customValidator != null && customValidator.length() > 0) {
			paramIndex++;
			statement.setInt(paramIndex, Integer.parseInt(cadDataFormat));
			paramIndex++;
			statement.setString(paramIndex, customValidator);
		} else if (formatForToken > 0) {
			paramIndex++;
			statement.setInt(paramIndex, formatForToken);
			paramIndex++;
			statement.setInt(paramIndex, minLength);
			paramIndex++;
			statement.setInt(paramIndex, maxLength);
			if( leadMask != null ) {
				paramIndex++;
				statement.setString(paramIndex, leadMask);
			}
		} else {	
			if (formatDescription != null) {
				paramIndex++;
				statement.setString(paramIndex, formatDescription);
			}
			paramIndex++;
			statement.setInt(paramIndex, leadPositions);
			paramIndex++;
			statement.setInt(paramIndex, trailPositions);
			if (leadMask != null) {
				paramIndex++;
				statement.setString(paramIndex, leadMask);
			}

			paramIndex++;
			statement.setInt(paramIndex, luhnCheck);
			paramIndex++;
			statement.setInt(paramIndex, tokenWidth);
		}
		
		statement.executeQuery();
        rs = statement.getResultSet();
                        
        // No result set means no matching format, and execution falls through to allocating a new
        // id.
        if( rs == null )
        {
        	statement.close();
        	TVMUtilities.cleanupObject(rs);
        }
		else if (rs.getString("formatid") != null )
		{
			// the format already exists: return its id
			properties.put("FormatId", rs.getString(1));
			statement.close();
			rs.close();
			return;			
		}
		
		// new format: take the next id from the counter
        sql = " UPDATE sfnt_counter set colvalue=colvalue+1 where coldesc='numtokenformat'";
		
		try {				
			// The counter is raised first and then read, so the value read is the new id. Example:
			// after create the counter holds 100, this update makes it 101, and 101 becomes the
			// id.
			statement = connection.prepareStatement(sql);
			statement.execute();
			
			sql = " SELECT colvalue from sfnt_counter where coldesc = 'numtokenformat'";

			statement = connection.prepareStatement(sql);
			statement.executeQuery();
	        rs = statement.getResultSet();
	        formatId = 0;
            	        
	        if (rs != null) {
	        	formatId = rs.getInt(1);
	        }
	        rs.close();	        
	        // Example: the counter reads 101 and MinimumFormatId is 500, so the id becomes 500.
	        // The counter itself stays at 101.
	        if (formatId < minimumFormatId) formatId = minimumFormatId;

		    Integer formatIdObj = formatId;
			properties.put("FormatId", String.valueOf(formatIdObj));

			// All 15 columns are written. Missing strings become explicit nulls, while the integer
			// fields keep their default of 0 when their property was not given.
			statement = connection.prepareStatement("INSERT INTO sfnt_token_format " +
					"(formatid, formatdescription, leadpositions, trailpositions, leadmask, " +
					"luhncheck, tokenlength, splitter, splicer, customtokenizer, customvalidator, " +
					"formatwithvalidator, formatfortoken, minlength, maxlength) VALUES " +
					"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

			statement.setInt(1, formatId); // formatid
			if (formatDescription != null) {
				statement.setString(2, formatDescription); // formatdescription
			} else {
				statement.setNull(2, Types.VARCHAR); // formatdescription
			}
			statement.setInt(3, leadPositions); // leadpositions
			statement.setInt(4, trailPositions); // trailpositions
			if (leadMask != null) {
				statement.setString(5, leadMask); // leadmask
			}  else {
				statement.setNull(5, Types.VARCHAR); // leadmask
			}
			statement.setInt(6,luhnCheck); // luhncheck
			statement.setInt(7, tokenWidth); // tokenlength
			if (splitter != null) {
				statement.setString(8, splitter); // splitter
			} else {
				statement.setNull(8, Types.VARCHAR); // splitter
			}
			if (splicer != null) {
				statement.setString(9, splicer); // splicer
			} else {
				statement.setNull(9, Types.VARCHAR); // splicer
			}
			if (customTokenizer != null) {
				statement.setString(10, customTokenizer); // customtokenizer
			} else {
				statement.setNull(10, Types.VARCHAR); // customtokenizer
			}
			if (customValidator != null) {
				statement.setString(11, customValidator); // customvalidator
			} else {
				statement.setNull(11, Types.VARCHAR); // customvalidator
			}
			// cadDataFormat is set only in the custom-validator branch, so formats of every other
			// kind store null in formatwithvalidator.
			if (cadDataFormat != null){
				statement.setInt(12, Integer.parseInt(cadDataFormat)); // formatwithvalidator
			} else {
				statement.setNull(12, Types.INTEGER); // formatwithvalidator
			} 
			statement.setInt(13, formatForToken); // formatForToken
			statement.setInt(14, minLength); // minLength
			statement.setInt(15, maxLength); // maxLength

			statement.executeUpdate();

		} catch (SQLException e) {
			   log(0, e.toString());
		       throw e;
		}finally {				
 			TVMUtilities.cleanupObject(rs);
 			TVMUtilities.cleanupObject(statement);
 		}
		
	}


	public void getTokenFormatInfo(Connection connection,
		HashMap<String, String> properties) throws SQLException {
		System.out.println("In Cassandra getTokenFormatInfo");
	}


	public int updateLastAccessDate(Connection connection, String[] tokens,	String tokenVaultName) throws SQLException {

		PreparedStatement preparedStatement = null;

		PreparedStatement lookupStatement = null;
		int count = 0, i, j;
		// The inner loop visits at most maxBatchSize tokens per pass, and i runs through the whole
		// array exactly once. For example, 2500 tokens take three passes of 1000, 1000 and 500.
		// Every token is still looked up and updated on its own.
		int maxBatchSize = 1000;

		long accessTime = System.currentTimeMillis();	
								
		// The cache key combines the connection, the cache name and the vault. The update
		// statement is therefore prepared once per connection and vault and then reused on later
		// calls.
		String cacheKey = _psc.makeKey(connection, CACHE_NAME_UPDATELASTACCESSDATE, tokenVaultName);
		
		try {
			_psc.create(cacheKey);
			// The lock is held only while the statement is fetched or prepared and stored. It is
			// released before any execution, so other threads can obtain the same key while this
			// call runs.
			_psc.lock(cacheKey);

			preparedStatement = (PreparedStatement) _psc.get(cacheKey, CACHE_NAME_UPDATELASTACCESSDATE_PNM);
			if (preparedStatement == null) {
				String s = "update " + checkIdentifier(tokenVaultName) +
				" set lastaccessdate = ? " +
				" where macvalue = ? and customdata = ?";

				preparedStatement = connection.prepareStatement(s);
				_psc.put(cacheKey, CACHE_NAME_UPDATELASTACCESSDATE_PNM, preparedStatement);
			}
			_psc.unlock(cacheKey);
					
		} catch (Exception e) {
			// The lock is released first. The statement, if obtained, is handed back with unuse
			// before the error is rethrown as an SQLException.
			_psc.unlock(cacheKey);
			if (preparedStatement != null) _psc.unuse(cacheKey, CACHE_NAME_UPDATELASTACCESSDATE_PNM, preparedStatement);
			log(0, e.toString());
			throw new SQLException(e.getMessage());
		}

		try {			
			// The lookup from token to row key is prepared on every call and closed in finally; it
			// is not cached.
			lookupStatement = connection.prepareStatement("select macvalue,customdata from " + checkIdentifier(tokenVaultName) + " where \"token\" = ?");
			for (i = 0; i < tokens.length; ) {		
				for (j = 1; j <= maxBatchSize && i < tokens.length; j++, i++) {		
					if (tokens[i] != null) {
						// All tokens of one call get the same access time, taken once at the start
						// of the call.
						preparedStatement.setLong(1, accessTime);    					
						lookupStatement.setString(1, tokens[i]);
						lookupStatement.execute();
						ResultSet rs = lookupStatement.getResultSet();
						// A token that is not in the vault is skipped.
						if (rs != null && rs.getBytes(1) != null) {
							preparedStatement.setBytes(2, rs.getBytes(1));
							// customdata is part of the primary key and Cassandra does not allow
							// null key components, so a null value read back is bound as the empty
							// string.
							if (rs.getString(2) == null)
								preparedStatement.setString(3, "");
							else
								preparedStatement.setString(3, rs.getString(2));
							preparedStatement.execute();
						}
						TVMUtilities.cleanupObject(rs);
					}
				}
			}//for
			
			return(count);
		} catch (SQLException e) {
			log(0, e.toString());
			throw e;
		} finally {
			// unuse runs on every path once the cached statement was obtained, including error
			// paths.
			if (preparedStatement != null) _psc.unuse(cacheKey, CACHE_NAME_UPDATELASTACCESSDATE_PNM, preparedStatement);
			if (lookupStatement != null) lookupStatement.close();
		}
	}

	public int updateLastAccessDate(Connection connection, String[] customData, byte[][] macValues, String tokenVaultName) throws SQLException {

		PreparedStatement preparedStatement = null;
		int count = 0, i;
				
		long accessTime = System.currentTimeMillis();	

		// The cache name strings match those of the other two overloads, so all three share one
		// cached statement per connection and vault.
		String cacheKey = _psc.makeKey(connection, CACHE_NAME_UPDATELASTACCESSDATE_MULTI, tokenVaultName);

		try {

			_psc.create(cacheKey);
			_psc.lock(cacheKey);

			preparedStatement = (PreparedStatement) _psc.get(cacheKey, CACHE_NAME_UPDATELASTACCESSDATE_MULTI_PNM);
			if (preparedStatement == null) {
				String s = "update " + checkIdentifier(tokenVaultName) +
				" set lastaccessdate = ? " +
				" where macvalue = ? and customdata = ?";  
				
				preparedStatement = connection.prepareStatement(s);
				_psc.put(cacheKey, CACHE_NAME_UPDATELASTACCESSDATE_MULTI_PNM, preparedStatement);
			}
			_psc.unlock(cacheKey);
			
		} catch (Exception e) {
			_psc.unlock(cacheKey);
			if (preparedStatement != null) _psc.unuse(cacheKey, CACHE_NAME_UPDATELASTACCESSDATE_MULTI_PNM, preparedStatement);
			log(0, e.toString());
			throw new SQLException(e.getMessage());
		}

		try {
			
			// A null MAC value is skipped. Callers leave a null for rows that were not found, so
			// only rows actually read are touched. customData must be at least as long as
			// macValues, and a null or empty entry is matched as the empty string.
			for (i = 0; i < macValues.length; ) {		
      				if (macValues[i] != null) {
   					
    					preparedStatement.setLong(1,accessTime);  
    					preparedStatement.setBytes(2, macValues[i]);
    					
						if((customData[i] == null) || (customData[i].length() == 0))
						{
							preparedStatement.setString(3, "");
						}
						else
        					preparedStatement.setString(3, customData[i]); 
    				    
    					preparedStatement.execute();
    				}
					// i is advanced outside the null check so that skipped entries do not stall
					// the loop.
					i++;
			}
			
		} catch (SQLException e) {
			log(0, e.toString());
			throw e;
		} finally {
			if (preparedStatement != null) _psc.unuse(cacheKey, CACHE_NAME_UPDATELASTACCESSDATE_MULTI_PNM, preparedStatement);
		}

		return(count);
	}

	/**
	 * Single-row form, called by the tokenize paths when an insert finds the MAC value already
	 * stored. A null or empty customData is bound as the empty string, as in the other overloads.
	 */
	public int updateLastAccessDate(Connection connection, String customData, byte[] macValue, String tokenVaultName) throws SQLException {

		PreparedStatement preparedStatement = null;
		
		int count = 0;

		long accessTime = System.currentTimeMillis();
				
		String cacheKey = _psc.makeKey(connection, CACHE_NAME_UPDATELASTACCESSDATE_SINGLE, tokenVaultName);

		try {

			_psc.create(cacheKey);
			_psc.lock(cacheKey);

			preparedStatement = (PreparedStatement) _psc.get(cacheKey, CACHE_NAME_UPDATELASTACCESSDATE_SINGLE_PNM );
			if (preparedStatement == null) {
				String s = "update " + checkIdentifier(tokenVaultName) +
				" set lastaccessdate = ? " +
				" where macvalue = ? and customdata = ?";  

				preparedStatement = connection.prepareStatement(s);
				_psc.put(cacheKey, CACHE_NAME_UPDATELASTACCESSDATE_SINGLE_PNM, preparedStatement);
			}
			_psc.unlock(cacheKey);

		} catch (Exception e) {
			_psc.unlock(cacheKey);
			if (preparedStatement != null) _psc.unuse(cacheKey, CACHE_NAME_UPDATELASTACCESSDATE_SINGLE_PNM, preparedStatement);
			log(0, e.toString());
			throw new SQLException(e.getMessage());
		}

		try {
			preparedStatement.setLong(1,accessTime);  	
			preparedStatement.setBytes(2, macValue);
			if((customData == null) || (customData.length() == 0))
			{
				preparedStatement.setString(3, "");
			}
			else
				preparedStatement.setString(3, customData);
			
			preparedStatement.execute();
			return(count);
			
		} catch(SQLException e) {
			log(0, e.toString());
			throw e;
			
		} finally {				
			if (preparedStatement != null) _psc.unuse(cacheKey, CACHE_NAME_UPDATELASTACCESSDATE_SINGLE_PNM, preparedStatement);
		}
	}

	/**
	 * Retrieves the ciphertexts for an input list of tokens.
	 * Caller must allocate sufficient space in the cipherTexts array.
	 * Entries for null tokens are set to null.
	 * 
	 * @param connection An instance of java.sql.Connection.
	 * @param tableName The name of the token vault from which the tokens should be retrieved.
	 * @param customData Not used.
	 * @param tokens An array of strings containing the tokens to detokenize.
	 * @param cipherTexts An array of byte arrays, to be populated by the function call.
	 * 
	 * @throws java.sql.SQLException If an error occurs. Use getMessage() for details.
	 */
	public void getCipherTextByToken(Connection connection, String tableName, 
			String[] customData, String[] tokens, byte[][] cipherTexts
			) throws SQLException 
	{	

		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		int i;
		String cacheKey=null;

		// These arrays collect the row key of each token that is found, for the last-access update
		// at the end. A slot stays null for a null token or a missing row, and
		// updateLastAccessDate skips null slots.
		String[] customDataFromTable = new String[tokens.length];
		byte[][] macValueFromTable= new byte[tokens.length][] ; 		

		cacheKey = _psc.makeKey(connection, CACHE_NAME_GETCIPHERTEXTBYTOKEN, tableName);
		try {

			_psc.create(cacheKey);
			_psc.lock(cacheKey);

			preparedStatement = (PreparedStatement) _psc.get(cacheKey, CACHE_NAME_GETCIPHERTEXTBYTOKEN_PNM);
			if (preparedStatement == null) {
				// The query goes through the index on the token column. It returns the primary key
				// columns together with the ciphertext, so no second lookup is needed for the
				// access update.
				String s = "select macvalue,customdata,ciphertext from " + checkIdentifier(tableName) +
				" where \"token\" = ?";

				preparedStatement = connection.prepareStatement(s);				
				_psc.put(cacheKey, CACHE_NAME_GETCIPHERTEXTBYTOKEN_PNM, preparedStatement);
			}
			_psc.unlock(cacheKey);

		} catch (Exception e) {
			_psc.unlock(cacheKey);
			if (preparedStatement != null) _psc.unuse(cacheKey, CACHE_NAME_GETCIPHERTEXTBYTOKEN_PNM, preparedStatement);						
			log(0, e.toString());
			throw new SQLException(e.getMessage());
		}

		try {	

			for (i = 0; i < tokens.length; i++) {

				if (tokens[i] != null) {
										
					// When the driver returns no result set for a token, cipherTexts[i] keeps
					// whatever the caller put there; only null tokens are explicitly set to null.
					preparedStatement.setString(1, tokens[i]);
					preparedStatement.executeQuery();
					rs = preparedStatement.getResultSet(); 						
																		
					if (rs != null) {
						cipherTexts[i] = rs.getBytes(3);
						macValueFromTable[i] = rs.getBytes(1);
						if(rs.getString(2) == null)
							customDataFromTable[i] = null;
						else
							customDataFromTable[i] = rs.getString(2);  // customData
						
						// The result set is closed and cleared after each row, so the finally
						// block only cleans up one left open by an exception.
						rs.close();
						rs = null;						
					}
				}
				else {
					cipherTexts[i] = null; 
				}
				
			}
	
			// Update the last access date
			if(updateLastAccessdate==true)
			{
				// The collected keys are passed as one array, so a single call updates every token
				// found in this batch.
				updateLastAccessDate(connection, customDataFromTable, macValueFromTable, tableName); 

			}

		} catch (SQLException e) { 
			log(0, e.toString());
			throw e;
		} finally {
			if (preparedStatement != null) _psc.unuse(cacheKey, CACHE_NAME_GETCIPHERTEXTBYTOKEN_PNM, preparedStatement);
			if (rs != null ) {
				if (preparedStatement != null) _psc.unuse(cacheKey, CACHE_NAME_GETCIPHERTEXTBYTOKEN_PNM, preparedStatement);
				TVMUtilities.cleanupObject(rs);												
			}
		}
	}
	
	public void getCipherTextByTokenWithErrors (Connection connection, 
			String tokenVaultName, String[] customData, byte[][] cipherTexts, TmResult output
			) throws SQLException
	{
		System.out.println("In Cassandra getCipherTextByTokenWithErrors");
	}
	
	/**
	 * Retrieves the tokens for an input list of MAC values.
	 * Caller must allocate sufficient space in the tokens array.
	 * Tokens that are not found are set to null.
	 * 
	 * @param connection An instance of java.sql.Connection.
	 * @param tokenVaultName The name of the token vault from which the tokens should be retrieved.
	 * @param customData An array of strings containing the customData values with which the tokens 
	 *		were tokenized.
	 * @param macValues An array of byte arrays containing the MAC (Message Authentication Code) 
	 * 		values for the rows that contain the desired tokens. 
	 * @param tokens An array of strings, to be populated by the function call. 
	 * 
	 * @throws java.sql.SQLException If an error occurs. Use getMessage() for details.
	 */
	public void getTokenByMACValue(Connection connection, String tokenVaultName, 
			String[] customData, byte[][] macValues, String[] tokens) throws SQLException 
	{	
		// Public form: the static updateLastAccessdate flag decides whether access dates are
		// updated.
		getTokenByMACValue(connection, tokenVaultName, customData, macValues, tokens, updateLastAccessdate);
		return;
	}


	private void getTokenByMACValue(Connection connection, String tokenVaultName, 
			String[] customData, byte[][] macValues, String[] tokens, boolean getLastAccessDate) throws SQLException 
	{
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		int i;
		
		String[] customDataFromTable = new String[macValues.length];
		byte[][] macValueFromTable= new byte[macValues.length][] ; 		
        String selectStmnt = null;

        // This statement is prepared on every call and released in finally; it is not cached. It
        // supplies both primary key columns, so each lookup reaches at most one row.
        selectStmnt = "select \"token\",macvalue,customdata from " + checkIdentifier(tokenVaultName) + " where macvalue = ? and customdata = ? allow filtering";
        preparedStatement = connection.prepareStatement(selectStmnt);
		try {

			for (i = 0; i < macValues.length ; i++) {
												
				preparedStatement.setBytes(1, macValues[i]);

				// customData may be null as a whole; every lookup then uses the empty string for
				// customdata.
				if((customData == null) || (customData[i] == null) || (customData[i].length() == 0))
				{	
					preparedStatement.setString(2, "");
				}
				else
					preparedStatement.setString(2, customData[i]); // CustomData
        			
				preparedStatement.execute();														
				rs = preparedStatement.getResultSet(); 						

				if (rs != null) {

					tokens[i] = rs.getString(1); // token
					
					// only found tokens get their last access date updated
					if(tokens[i] != null) {
					
					   // The caller's MAC value and custom data, not values read back, are kept
					   // for the access update; for a missing token both slots are set to null.
					   macValueFromTable[i] = macValues[i];
					   customDataFromTable[i] = (customData == null) ? null : customData[i];  // customData
					} else {

						macValueFromTable[i] = null;
						customDataFromTable[i] = null;  // customData						
					}
					
					rs.close();
					rs = null;						
				}
			}
	
			// Update the last access date
		    if(getLastAccessDate==true)
			{
		    	updateLastAccessDate(connection, customDataFromTable, macValueFromTable, tokenVaultName);  
			}

			return;

		} catch (SQLException e) { 
			log(0, e.toString());
			throw e;
		} finally {
			TVMUtilities.cleanupObject(rs);
			TVMUtilities.cleanupObject(preparedStatement);
		}
	}

	public void getTokenByDate(Connection connection, String tokenVaultName, 
			String[] customData, String startDate, String endDate, String[] tokens) throws SQLException {

		int count = 0, i, batchSize;
		
		ResultSet rs = null;
		PreparedStatement preparedStatement = null;
		
		// At most 10000 rows are returned, both through the LIMIT in the query and through the
		// sizes of the working arrays. The caller's tokens array must have room for that many.
		int maxRowsToReturn = 10000;

		byte[][] macValues = new byte[10000][];
		String[] customDataList = new String[10000];

		// Either no custom data or exactly one value is accepted; that value applies to every row
		// of the query.
		if (customData.length > 1) {
			throw new SQLException("Number of meta data entries should be 0 or 1.");
		}

		// Every slot receives the same custom data, so that updateLastAccessDate pairs each
		// returned MAC value with it; empty or null slots are later bound as the empty string.
		for (i = 0; i < customDataList.length; i++) {
			if (customData.length == 1)
				customDataList[i] = customData[0];
			else
				customDataList[i] = null;
		}
		
		batchSize = maxRowsToReturn;

		String cacheKey = null;
		
		// Non-empty custom data selects a statement that binds customdata. Otherwise the statement
		// compares customdata with the literal '', under a different cache key.
		if(customData.length == 1 && customData[0] != null && customData[0].length() != 0) {
			cacheKey = _psc.makeKey(connection, CACHE_NAME_GETTOKENBYDATEWITHCUSTOMDATA, tokenVaultName);		

		}
		else {
			cacheKey = _psc.makeKey(connection, CACHE_NAME_GETTOKENBYDATE, tokenVaultName);		
		}

        // end of the range: the day after endDate (yyyy-mm-dd)
        String[] endDateParsed = endDate.split("-");
        // The month is lowered by one because Calendar months count from 0, so month 12 becomes
        // 11. clear() resets the time fields, so the instant is local midnight. startDate is not
        // read in this method; the query has only an upper bound.
        Calendar now = Calendar.getInstance();
        now.clear();
        now.set(Integer.valueOf(endDateParsed[0]), Integer.valueOf(endDateParsed[1])-1, Integer.valueOf(endDateParsed[2]));
       	// Adding one day rolls over month and year ends. Since the comparison is <=, the range
       	// takes in all of the end day up to and including the following midnight.
       	now.add(Calendar.DATE, 1);
        
		try {
			
			_psc.create(cacheKey);
			_psc.lock(cacheKey);
	
			if(customData.length == 1 && customData[0] != null && customData[0].length() != 0) {
				preparedStatement = (PreparedStatement) _psc.get(cacheKey, CACHE_NAME_GETTOKENBYDATE_PN);
				if( preparedStatement == null ) {
					String s = "select \"token\" , macvalue from " + checkIdentifier(tokenVaultName) +
						" where creationdate <= ? and customdata = ?" +
						" limit " + batchSize + " allow filtering";
										
					preparedStatement = connection.prepareStatement(s);							
		   			_psc.put(cacheKey, CACHE_NAME_GETTOKENBYDATE_PN, preparedStatement);
				}	
				preparedStatement.setString(2, customData[0]); // CustomData
	
			}
			else {
				preparedStatement = (PreparedStatement) _psc.get(cacheKey, CACHE_NAME_GETTOKENBYDATE_PNM);
				if( preparedStatement == null ) {
					String s = "select \"token\", macvalue from " + checkIdentifier(tokenVaultName) +
						" where creationdate <= ? and customdata = ''" +
						" limit " + batchSize + " allow filtering";
												
					preparedStatement = connection.prepareStatement(s);
		   			_psc.put(cacheKey, CACHE_NAME_GETTOKENBYDATE_PNM, preparedStatement);
				}	
			}

		} catch( Exception e ) {			
	   		_psc.unuse( cacheKey, CACHE_NAME_GETTOKENBYDATE_PN, preparedStatement );
			log( 0, e.toString() );
			throw new SQLException( e.getMessage() );
			
		} finally {
			_psc.unlock( cacheKey );
		}


		try {
		 	// The bound is passed as epoch milliseconds, the same form in which the tokenize paths
		 	// write creationdate.
		 	preparedStatement.setLong(1, now.getTimeInMillis());
            
	        preparedStatement.execute();
	        
	        rs = preparedStatement.getResultSet(); 
			count = 0;

	       if (rs != null) {
		       // Rows are copied from index 0 in the order the driver returns them. Slots after
		       // the last row keep whatever the caller put there.
		       while(rs.next()){		       
		    	  tokens[count] = rs.getString(1);        	   
		    	  macValues[count] = rs.getBytes(2);
		    	  count++;	       
		    	}
			}

			// Update the last access date
			if(updateLastAccessdate==true)
				updateLastAccessDate(connection, customDataList, macValues, tokenVaultName);   

	        return; 

		} catch (SQLException e) {
			log(0, e.toString());
			throw e;
		} catch (Exception e) {
			// Exceptions other than SQLException are printed and not rethrown, so the caller sees
			// a normal return with whatever rows were copied.
			System.out.println(e.getMessage());
			e.printStackTrace();
		} finally {
			_psc.unuse(cacheKey, CACHE_NAME_GETTOKENBYDATE_PN, preparedStatement);
			TVMUtilities.cleanupObject(rs);
		}
	}

	// tokenProperty: 16-character token property, optionally followed by the custom token property
	public void getTokenByTokenProperty(Connection connection, String[] tokens, String[] customData, String tokenVaultName, String tokenProperty) throws SQLException
	{
		// Public form: the static flag decides the access update. deleteTokenByTokenProperty calls
		// the private form with false, so rows about to be deleted are not updated first.
		getTokenByTokenProperty(connection, tokens, customData, tokenVaultName, tokenProperty, updateLastAccessdate);
	}

	private void getTokenByTokenProperty(Connection connection, String[] tokens, String[] customData, 
			String tokenVaultName, String tokenProperty, boolean getLastAccessDate) throws SQLException {

		PreparedStatement preparedStatement = null;
		ResultSet rs = null;

		int count = 0;

		byte[][] macValueFromTable = new byte[10000][];
		String[] customDataFromTable = new String[10000];
				
		int maxRowsToReturn = 10000;
		int batchSize = maxRowsToReturn;
		String cacheKey = null;
		String key = null;

		String tokenPropertyOnly = null;

		if (customData.length > 1) {
			throw new SQLException("Number of meta data entries should be 0 or 1.");
		}
		
		//  token property is 16 characters, the rest is the custom token property
		if ( (tokenProperty.length() > 16) && (tokenProperty.length() < 272) ){
			// Example: a 20-character value splits into its first 16 characters and a 4-character
			// custom property. A value of 16 characters or fewer, or of 272 or more, is used whole
			// as the token property, and the custom property stays null.
			tokenPropertyOnly = tokenProperty.substring(0, 16);
			key = tokenProperty.substring(16, tokenProperty.length());
		}  else {
			tokenPropertyOnly = tokenProperty;
		}

		// Underscores are searched as asterisks. For example, 16 underscores search for
		// "****************", the value both tokenize paths store when no token property is given.
		String tokenPropertyAllowFiltering = tokenPropertyOnly.replace('_','*');
		// The vault name is checked against CQL_NAME and then used as given in the query text.
		checkIdentifier(tokenVaultName);
		
		if (customData.length == 1 && customData[0] != null && customData[0].length() != 0) {
			cacheKey = _psc.makeKey(connection, CACHE_NAME_GETTOKENBYTOKENPROPERTY_WITHCUSTOMDATA, tokenVaultName);		

		}
		else {
			cacheKey = _psc.makeKey(connection, CACHE_NAME_GETTOKENBYTOKENPROPERTY, tokenVaultName);		
		}

		try {

			_psc.create(cacheKey);			
			_psc.lock(cacheKey);
			
			if (customData.length == 1 && customData[0] != null && customData[0].length() != 0) {
				preparedStatement = (PreparedStatement) _psc.get(cacheKey, CACHE_NAME_GETTOKENBYTOKENPROPERTY_PN);
				if( preparedStatement == null ) {
					String s = "select \"token\",macvalue,customdata from " + tokenVaultName 
							+ " where tokenproperty = ? and customtokenproperty = ? and customdata = ?" 
							+ " limit " + batchSize + " allow filtering";
						
					preparedStatement = connection.prepareStatement(s);
					_psc.put(cacheKey, CACHE_NAME_GETTOKENBYTOKENPROPERTY_PN, preparedStatement);
				}
				// The custom data is bound while the statement is still obtained under the lock;
				// the token property values are bound after unlocking.
				preparedStatement.setString(3, customData[0]);
			}
			else {
				preparedStatement = (PreparedStatement) _psc.get(cacheKey, CACHE_NAME_GETTOKENBYTOKENPROPERTY_PNM);
				if( preparedStatement == null ) {
					String s = "select \"token\",macvalue,customdata from " + tokenVaultName 
							+ " where tokenproperty = ? and customtokenproperty = ?" 
							+ " limit " + batchSize + " allow filtering";
											
					preparedStatement = connection.prepareStatement(s);
					_psc.put(cacheKey, CACHE_NAME_GETTOKENBYTOKENPROPERTY_PNM, preparedStatement);
				}	
			}
			
		} catch(Exception e) {
	   		_psc.unuse(cacheKey, CACHE_NAME_GETTOKENBYTOKENPROPERTY_PN, preparedStatement);
			log(0, e.toString());
			throw new SQLException(e.getMessage());
		} finally {
			_psc.unlock(cacheKey);
		}
		
		try {
			
		 	preparedStatement.setString(1, tokenPropertyAllowFiltering);

		 	if( key == null ) {
		 		// A missing custom part is bound as a null value.
		 		preparedStatement.setNull(2, Types.VARCHAR); 
			}
			else {
				preparedStatement.setString(2, key);
		 	}

			preparedStatement.execute();
		        
		    rs = preparedStatement.getResultSet(); 
	        count = 0;
	        	    
   	        if (rs != null) {    	        	
		    	 while(rs.next()){      	      	
		    		 macValueFromTable[count] = rs.getBytes(2); // macvalue
    					if(rs.getString(3) == null) // customdata  
    						customDataFromTable[count] = null;
    					else
    						customDataFromTable[count] = rs.getString(3); // customdata
		    			// tokens is filled from index 0; count marks how many rows came back, at
		    			// most the LIMIT of 10000.
		    			tokens[count++] = rs.getString(1); 	       
		    	 }
   	        }
   	        
   	    	if(getLastAccessDate==true)
   	    		updateLastAccessDate(connection, customDataFromTable, macValueFromTable, tokenVaultName);
   	    	
	        return;
	        
		} catch (SQLException e) {
			log(0, e.toString());
			throw e;
		} finally {
			_psc.unuse(cacheKey, CACHE_NAME_GETTOKENBYTOKENPROPERTY_PN, preparedStatement);
			TVMUtilities.cleanupObject(rs);			
		}
	}

	// rangeDateOption: CREATION_DATE_CODE selects by creation date, anything else by last access date
	public void getTokenByRangeDate(Connection connection, String tokenVaultName, 
			String[] customData, String startDate, String endDate, String[] tokens,int rangeDateOption)
	throws SQLException {
		
		int count = 0, i, batchSize;
		ResultSet rs = null;		
		PreparedStatement preparedStatement = null;
		
		int maxRowsToReturn = 10000;

	    String[] customDataList = new String[maxRowsToReturn];
	    byte[][] macValueFromTable = new byte[maxRowsToReturn][] ; 		
		if (customData.length > 1) {
			throw new SQLException("Number of meta data entries should be 0 or 1.");
		}
		
		// As in getTokenByDate, every slot gets the single custom data value, or null, so that
		// each returned MAC value is paired with it for the access update.
		for (i = 0; i < customDataList.length; i++) {
			if (customData.length == 1)
				customDataList[i] = customData[0];
			else
				customDataList[i] = null;
		}

		batchSize = maxRowsToReturn;

		String cacheKey = null;
		// 100 equals CREATION_DATE_CODE; any other value, such as LAST_ACCESS_DATE_CODE, queries
		// lastaccessdate.
		if (rangeDateOption == 100) { // creation date

			if(customData.length == 1 && customData[0] != null && customData[0].length() != 0) {
				cacheKey = _psc.makeKey( connection, CACHE_NAME_GETTOKENBYRANGEDATE_CREATIONDATE_WITH_CUSTOMDATA, tokenVaultName );
			}
			else {
				cacheKey = _psc.makeKey( connection, CACHE_NAME_GETTOKENBYRANGEDATE_CREATIONDATE, tokenVaultName );
			}

		} else {
			
			if(customData.length == 1 && customData[0] != null && customData[0].length() != 0) {
				cacheKey = _psc.makeKey( connection, CACHE_NAME_GETTOKENBYRANGEDATE_LASTACCESSDATE_WITHCUSTOMDATA, tokenVaultName );
			}
			else {
				cacheKey = _psc.makeKey( connection, CACHE_NAME_GETTOKENBYRANGEDATE_LASTACCESSDATE, tokenVaultName );
			}
			
		}

        // dates are yyyy-mm-dd; the range ends at the day after endDate
        String[] startDateParsed = startDate.split("-");
        String[] endDateParsed = endDate.split("-");

        // Both calendars are cleared to local midnight. The query checks >= start and <= the
        // midnight after endDate, so both named days are included in full.
        Calendar start = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        start.clear();
        now.clear();
        start.set(Integer.valueOf(startDateParsed[0]), Integer.valueOf(startDateParsed[1])-1, Integer.valueOf(startDateParsed[2]));
        now.set(Integer.valueOf(endDateParsed[0]), Integer.valueOf(endDateParsed[1])-1, Integer.valueOf(endDateParsed[2]));
       	now.add(Calendar.DATE, 1);

        Date sd = new Date(start.getTimeInMillis());
        Date ed = new Date(now.getTimeInMillis());
        checkIdentifier(tokenVaultName);
		
		try {

			_psc.create(cacheKey);			
			_psc.lock(cacheKey);
			
			// All four cache keys store their statement under the entry "GetTokenByDateRange". The
			// cache key, built from the date option and whether custom data is present, decides
			// which query text a cached statement holds.
			preparedStatement = (PreparedStatement) _psc.get(cacheKey,"GetTokenByDateRange");
			if (customData.length == 1 && customData[0] != null && customData[0].length() != 0) {
				if( preparedStatement == null ) {
					
					if(rangeDateOption==100) { // creation date
						String s = "select \"token\",macvalue from " + tokenVaultName +
						" where creationdate >= ? and creationdate <= ? and customdata = ?" + 
						" limit " + batchSize + " allow filtering";
										
						preparedStatement = connection.prepareStatement(s); 
		   				_psc.put( cacheKey, "GetTokenByDateRange", preparedStatement );

					} else {
						String s = "select \"token\",macvalue from " + tokenVaultName +
						" where lastaccessdate >= ? and lastaccessdate  <= ? and customdata = ?" + 
						" limit " + batchSize + " allow filtering";
						
						preparedStatement = connection.prepareStatement(s); 
						_psc.put( cacheKey, "GetTokenByDateRange", preparedStatement );
					}
				}
				preparedStatement.setString(3, customData[0]);

			}
			else
			{
				if( preparedStatement == null ) {
					if(rangeDateOption==100) { // creation date
						String s = "select \"token\",macvalue from " + tokenVaultName +
						" where creationdate >= ? and creationdate <= ?  and customdata = ''" + 
						" limit " + batchSize + " allow filtering";
						
						preparedStatement = connection.prepareStatement(s); 
		   				_psc.put( cacheKey, "GetTokenByDateRange", preparedStatement );

					} else {						
						String s = "select \"token\",macvalue from " + tokenVaultName +
						" where lastaccessdate >= ? and lastaccessdate <= ? and customdata = ''" +
						" limit " + batchSize + " allow filtering";
						
						preparedStatement = connection.prepareStatement(s); 
						_psc.put( cacheKey, "GetTokenByDateRange", preparedStatement );
					}
				}
			}
				
		} catch( Exception e ) {
       		_psc.unuse( cacheKey, "GetTokenByDateRange", preparedStatement );
			log( 0, e.toString() );
			throw new SQLException( e.getMessage() );
		} finally {
			_psc.unlock( cacheKey );
		}

		try {
		 	// Both bounds are bound as epoch milliseconds, matching how creationdate and
		 	// lastaccessdate are written.
		 	preparedStatement.setLong(1, start.getTimeInMillis());
		 	preparedStatement.setLong(2, now.getTimeInMillis());
        
            preparedStatement.execute();
            
        	rs = preparedStatement.getResultSet(); 
			count = 0;

	        if (rs != null) {
		        while(rs.next()){		       
		        	tokens[count] = rs.getString(1);
		        	macValueFromTable[count] = rs.getBytes(2); // macvalue
		    	 	count++;	       
		    	}
			}

			// Update the lastaccessdate
		    if(updateLastAccessdate==true)
				updateLastAccessDate(connection, customDataList, macValueFromTable, tokenVaultName);
	        
		} catch (SQLException e) {
			log(0, e.toString());
			throw e;
		} finally {
			_psc.unuse(cacheKey, "GetTokenByDateRange", preparedStatement);
			TVMUtilities.cleanupObject(rs);
		}
	}

	public String deleteTokenSQLText(String tableName) {
		System.out.println("In Cassandra deleteTokenSQLText");
		return(null);
	}

	// Deletes all tokens with the given token property, in batches of up to 10000.
	public int deleteTokenByTokenProperty(Connection connection, String tableName, String tokenProperty) throws SQLException
	{				
		int count = 0;
		// The buffer matches the 10000-row LIMIT of getTokenByTokenProperty, so one pass can hold
		// every row that one query returns.
		String[] tokens = new String[10000]; 
		int i;
		String[] customData = new String[1];
		// An empty custom data entry makes getTokenByTokenProperty use the statement without a
		// customdata filter, so matching rows with any custom data are found.
		customData[0] = "";
		
		try {
			
			// Each pass clears the buffer, fetches up to 10000 matching tokens and deletes them.
			// The loop ends when the first slot stays null. It relies on deleted rows no longer
			// matching, so each pass sees new rows.
			for (;;) {
				
				for (i = 0; i < 10000; i++) {
					tokens[i] = null;
				}
						
				getTokenByTokenProperty(connection, tokens, customData, tableName, tokenProperty, false);
				
				if (tokens[0] == null) {
					break;
				}
				
				// deleteTokens returns the drop in the table's row count, and these values are
				// summed over the passes.
				count += deleteTokens(connection, tableName, null, tokens);			
			}
			
		}  catch (Exception e) {
			System.out.println("Exception: " + e.getMessage());
			e.printStackTrace();
			throw new SQLException(e.getMessage(), e);
		}		
		
		return(count);
	}

	
	public int deleteTokens(Connection connection, String tokenVaultName, String[] customData, 
			String[] tokens) throws SQLException {

		PreparedStatement findCipherTextPreparedStament = null;
		PreparedStatement deleteTokenPreparedStament = null;
		int recordCountBeforeDelete = 0;
		int recordCountAfterDelete = 0;
	
	 	try {
					
			// The vault is counted before and after the deletes, and the difference is returned.
			// Rows written or removed by other sessions in between are therefore included in the
			// result.
			String s = "select count(*) from " + checkIdentifier(tokenVaultName);
			Statement stmt = connection.createStatement();
			stmt.execute(s);

			ResultSet resultSet = stmt.getResultSet();
							
			if (resultSet != null) {
		 		recordCountBeforeDelete = resultSet.getInt("count");
		 	}
			
			resultSet.close();							
			stmt.close();
					
			// Cassandra deletes need the full primary key, so each token is first mapped to its
			// (macvalue, customdata) through the token index.
			String selectMacValueCustomDataText ="Select macvalue,customdata from " + tokenVaultName + " where \"token\"=?";
			String deleteTokenText ="delete from " + tokenVaultName +" where macvalue = ? and customdata = ?";							
						
			findCipherTextPreparedStament = connection.prepareStatement(selectMacValueCustomDataText);
			deleteTokenPreparedStament = connection.prepareStatement(deleteTokenText);
											
			// Look up the row key (macvalue, customdata) of each token and delete the row
			for (int i = 0; i < tokens.length; i++) {				
							
				if( tokens[i] != null )
				{
					findCipherTextPreparedStament.setString(1, tokens[i]);
					findCipherTextPreparedStament.execute();
					ResultSet rs = findCipherTextPreparedStament.getResultSet();
					
					if (rs != null) {

						// A token with no stored MAC value has no row to delete and is skipped.
						if(rs.getBytes(1)== null)
							continue;
													
						deleteTokenPreparedStament.setBytes(1,rs.getBytes(1));	

						// A null customdata read back is bound as the empty string, matching how
						// the key column was written.
						if (rs.getString(2) == null)
						   deleteTokenPreparedStament.setString(2, "");
		    			else
		    				deleteTokenPreparedStament.setString(2, rs.getString(2));

						deleteTokenPreparedStament.execute();
					}
					
					rs.close();
				}
			}

			s = "select count(*) from " + tokenVaultName;
			stmt = connection.createStatement();
			stmt.execute(s);

			resultSet = stmt.getResultSet();
							
			if (resultSet != null) {
		 		recordCountAfterDelete = resultSet.getInt("count");
		 	}
						
			resultSet.close();							
			stmt.close();
			
		} catch(Exception e) {
			e.printStackTrace();
			throw new SQLException(e.getMessage());
		} finally {			
			if (findCipherTextPreparedStament != null) findCipherTextPreparedStament.close();
	    	if (deleteTokenPreparedStament != null)deleteTokenPreparedStament.close();					
		}

		// Returns number of records deleted
		return(recordCountBeforeDelete - recordCountAfterDelete);
	}
	
	 
	public void deleteValues (Connection connection, String tableName,
			String[] customData, byte[][] macValues) throws SQLException {
		
		PreparedStatement findCipherTextPreparedStament = null;
		
	 	try {			
			
			// Rows are deleted directly by primary key. customData must be at least as long as
			// macValues, and a null or empty entry matches the empty string.
			String findCipherTextSQLText = "delete from " + checkIdentifier(tableName) + " where macvalue = ? and customdata = ?";
																	    				
			findCipherTextPreparedStament = connection.prepareStatement(findCipherTextSQLText);
														
			for (int i = 0; i < macValues.length; i++) {				
							
				// Delete from tokenvault table
				findCipherTextPreparedStament.setBytes(1, macValues[i]);

				if((customData[i] == null) || (customData[i].length() == 0))
  				{
  					findCipherTextPreparedStament.setString(2, "");
  				}else
  					findCipherTextPreparedStament.setString(2, customData[i]);
  				
  				findCipherTextPreparedStament.execute();

			}	
			
		} catch(Exception e) {
			// Errors are printed and not rethrown, so the caller sees a normal return even when
			// some rows were not deleted.
			System.out.println("Exception: " + e.getMessage());
			e.printStackTrace();		
		} finally {			
			if (findCipherTextPreparedStament != null) findCipherTextPreparedStament.close();
		}
		
	}
	
	public void tokenize(Connection connection, String tokenVaultName, Integer mode, 
			/*in*/  String[] source, 
			/*in*/  String[] customData, byte[][] cipherTexts, byte[][] macValues,
			/*in*/  byte[][] sourceLengthArray,
			/*in/out*/ String[] tokens, 
			   boolean dropVaultUniqueness,
			   String   tokenProperty
			) throws SQLException {

		// err collects row and batch errors from getNonSequentialTokens; this method never reads
		// it back.
		BatchErrorHandler.ErrorHandler err = BatchErrorHandler.Create(false);
		checkIdentifier(tokenVaultName);
		boolean isSequential = false;
		// Mode 2 selects sequential tokens, and every other value selects non-sequential ones. A
		// null mode throws NullPointerException when it is unboxed.
		if (mode == 2) {
			isSequential = true;
		}
		
		try {

			if (isSequential == true) {
				getSequentialTokens(connection, tokenVaultName, customData, cipherTexts, macValues, tokens, tokenProperty);
				
			} else {
				getNonSequentialTokens(connection, tokenVaultName, customData, cipherTexts, macValues, tokens, err, dropVaultUniqueness, tokenProperty);
			}
			return;
			
		} catch (Exception e) {
			// Any exception from either path is rethrown as an SQLException that carries only its
			// message.
			throw new SQLException(e.getMessage());
		}

	}
	
	
	public int updateTokenProperty(Connection connection, String tokenVaultName, String[] tokens, String[] tokenProperty,  boolean update)
	throws SQLException {

		PreparedStatement findCipherTextPreparedStament = null;
		PreparedStatement updateTokenPreparedStament = null;
		ResultSet rs = null;
		int count = 0;
				
		// As in getCipherTextByToken, the row keys of the updated tokens are collected here for a
		// single access-date update at the end.
		String[] customDataFromTable = new String[tokens.length];
		
		byte[][] macValueFromTable= new byte[tokens.length][] ; 		
	 	String tokenPropertyOnly = null;
	 	String key = null;

		try {
												
			String selectMacValueCustomDataText ="Select macvalue,customdata from " + tokenVaultName + " where \"token\"=?";
			String tokenEncTokenAttrText = "update " + checkIdentifier(tokenVaultName) +
			" set tokenproperty = ?, customtokenproperty = ? where macvalue = ? and customdata = ?";
            
			findCipherTextPreparedStament = connection.prepareStatement(selectMacValueCustomDataText);
			updateTokenPreparedStament = connection.prepareStatement(tokenEncTokenAttrText);
						
			for (int i = 0; i < tokens.length; i++) {				
							
				if( tokens[i] != null )
				{
					//  token property is 16 characters, the rest is the custom token property
					if ( (tokenProperty[i].length() > 16) && (tokenProperty[i].length() < 272) ){
						// The split is done per token, and key is reset for short values. Example:
						// a 20-character property gives 16 characters for tokenproperty and 4 for
						// customtokenproperty.
						tokenPropertyOnly = tokenProperty[i].substring(0, 16);
						key = tokenProperty[i].substring(16, tokenProperty[i].length());
					}  else {
						tokenPropertyOnly = tokenProperty[i];
						key = null;
					}
					
					findCipherTextPreparedStament.setString(1, tokens[i]);

					findCipherTextPreparedStament.execute();
					rs = findCipherTextPreparedStament.getResultSet();
					
					// Update the token's row in the tokenvault table
					if (rs != null) {

						if(rs.getBytes(1)== null)
							continue;
						
						updateTokenPreparedStament.setString(1,tokenPropertyOnly);
						
						// An empty or missing custom part is written as null, clearing any earlier
						// customtokenproperty.
						if (key == null || key.length() == 0) {
							updateTokenPreparedStament.setNull(2,Types.VARCHAR);							
						} else {
							updateTokenPreparedStament.setString(2,key);
						}
						
						macValueFromTable[i] = rs.getBytes(1);
						updateTokenPreparedStament.setBytes(3,rs.getBytes(1));

						if (rs.getString(2) == null) {
						   updateTokenPreparedStament.setString(4, "");
						   customDataFromTable[i] = null;
		    			}
		    			else {
		    				updateTokenPreparedStament.setString(4, rs.getString(2));
		    				customDataFromTable[i] = rs.getString(2);
		    			}

						updateTokenPreparedStament.execute();
						// count includes only tokens whose row was found and updated.
						count++;
					}
					
					rs.close();
				}
			}

		    if(updateLastAccessdate==true) {
				updateLastAccessDate(connection, customDataFromTable, macValueFromTable, tokenVaultName);
		    }
		
		} catch(SQLException e) {
			log(0, e.toString());
			throw e;

		} finally {
			if (findCipherTextPreparedStament != null) findCipherTextPreparedStament.close();
	    	if (updateTokenPreparedStament != null) updateTokenPreparedStament.close();	    	
		}
		return(count);
	}
	

	public void tokenizeWithErrors (Connection connection, String tokenVaultName, Integer mode, 
										/*in*/  String[] source, 
										/*in*/  String[] customData, byte[][] macValues, byte[][] cipherTexts,
										/*in*/  byte[][] sourceLengthArray, TmResult output,
										   boolean dropVaultUniqueness,
										   String   tokenProperty
									) throws SQLException{

		// Here err is built around output. The tokens are written into output.output, and
		// err.toTmResult is called only when neither path threw.
		BatchErrorHandler.ErrorHandler err = BatchErrorHandler.Create(true, output);
		checkIdentifier(tokenVaultName);
		boolean isSequential = false;
		
		if (mode == 2) {
			isSequential = true;
		}

		try {			
			if (isSequential == true) {
				getSequentialTokens(connection, tokenVaultName, customData, cipherTexts, macValues, output.output, tokenProperty);			
			} else {
				getNonSequentialTokens(connection, tokenVaultName, customData, cipherTexts, macValues, output.output, err, dropVaultUniqueness, tokenProperty);
			}
			
		}catch (Exception e) {
			throw new SQLException(e.getMessage());
		}

		err.toTmResult(output.output);
	}

	// tokens holds the candidate tokens on input and the assigned tokens (or null) on output
	private void getNonSequentialTokens(
	    Object connection,
		   Object tokenVaultName,
		   Object customData,
		   Object cipherTexts,
		   Object macValues,
		   Object tokens,
	    BatchErrorHandler.ErrorHandler err,
	    boolean updateAccess, String tokenProperty
	    ) throws Exception {

		// The parameters are declared as Object and cast here. The casts throw ClassCastException,
		// which the caller wraps, when given other types.
		Connection conn = (Connection) connection;
		String tokenVaultNameStr = (String) tokenVaultName;		
		String[] customDataStr = (String[])customData;
		byte[][]  cipherTextsByte = (byte[][]) cipherTexts;
		byte[][]  macValuesByte = (byte[][]) macValues;
		String[]  tokensStr = (String[]) tokens;

		String propagated = null;

		PreparedStatement insertTokenStatement = null;
		PreparedStatement findTokenStatement = null;
		PreparedStatement prevTokensStatement = null;		
		
        String tokenPropertyOnly = null;
        String key = null;

	   	try {	
			// token property is 16 characters, the rest is the custom token property
			if ((tokenProperty.length() > 16) && (tokenProperty.length() < 272)) {
				tokenPropertyOnly = tokenProperty.substring(0, 16);
				key = tokenProperty.substring(16, tokenProperty.length());
			} else {
				tokenPropertyOnly = tokenProperty;
			}

			findTokenStatement = conn.prepareStatement("SELECT \"token\" from " + tokenVaultNameStr + " where \"token\" = ?");
			// The insert has nine placeholders in this order: macvalue, customdata, ciphertext,
			// creationdate, lastaccessdate, propagated, token, tokenproperty, customtokenproperty.
			// The setX calls below follow the same order.
			insertTokenStatement = conn.prepareStatement(getNonSequentialTokensSQLTextBiasGet(tokenVaultNameStr));

			// A counter entry for the vault means the vault is sequential
			PreparedStatement preparedStatement = conn.prepareStatement("SELECT colvalue,coldesc from sfnt_counter where coldesc=?");
			// The row name "<vault>_ctr" is the one create increments for sequential vaults. Its
			// presence makes this path refuse the vault.
			preparedStatement.setString(1, tokenVaultNameStr + "_ctr");
			preparedStatement.execute();

			ResultSet rs1 = preparedStatement.getResultSet();
			if(rs1 != null)
			{
				if((rs1.getString(2) != null ) && ((rs1.getString(2)).equalsIgnoreCase(tokenVaultNameStr + "_ctr")))
				{
					rs1.close();
					// This exception is caught by the outer handler below, recorded as a batch
					// error, and the method returns without throwing.
					throw new SQLException("Invalid Vault Type..");
				}
				rs1.close();
			}

			for( int i = 0; i < macValuesByte.length; i++ ) {

				// a candidate token that is already in the vault is rejected
				findTokenStatement.setString(1, tokensStr[i]);
				// A candidate that is already in use is set to null without a row error and no
				// insert is tried for it.
				findTokenStatement.executeQuery();
				ResultSet existingToken = findTokenStatement.getResultSet();
				if (existingToken != null) {
					if (existingToken.getString("token") != null) {
						tokensStr[i] = null;
						existingToken.close();
						continue;
					}
				} else {
					TVMUtilities.cleanupObject(existingToken);
				}

				// (macvalue, customdata) is the primary key, and "if not exists" leaves an
				// existing row untouched, so a MAC value tokenized before keeps its original
				// token.
				insertTokenStatement.setBytes(1, macValuesByte[i]);
				if ((customDataStr[i] != null) && (customDataStr[i].length() != 0))
				{
					insertTokenStatement.setString(2, customDataStr[i]);
				}
				else
				{
					insertTokenStatement.setNull(2, Types.VARCHAR);
				}
				insertTokenStatement.setBytes(3, cipherTextsByte[i]);
				// Creation and last-access dates are both set to the current time at insert; the
				// two calls may differ by a millisecond.
				insertTokenStatement.setLong(4, System.currentTimeMillis());
				insertTokenStatement.setLong(5, System.currentTimeMillis());
				insertTokenStatement.setString(6, propagated);
				insertTokenStatement.setString(7, tokensStr[i]);

				if( tokenPropertyOnly != null && tokenPropertyOnly.length() != 0 )
				{
					insertTokenStatement.setString(8, tokenPropertyOnly);
				}
				else
				{		
					// Without a token property, 16 asterisks are stored. getTokenByTokenProperty
					// finds these rows when given 16 underscores.
					insertTokenStatement.setString(8, "****************");
				}

				if( key != null && key.length() != 0 )
				{ 
					insertTokenStatement.setString(9, key);
				}
				else 
				{
					insertTokenStatement.setNull(9, Types.VARCHAR);
				}

				try {
					insertTokenStatement.execute();

					ResultSet VaultTemp = insertTokenStatement.getResultSet();
					if (VaultTemp != null) {
						// When [applied] is false, Cassandra returns the existing row's columns in
						// the same result. The stored token therefore replaces the candidate, and
						// that row's access date is updated.
						if (VaultTemp.getString("[applied]").equalsIgnoreCase("false"))
						{
							// This mac value has been tokenized before, so return the stored token
							tokensStr[i] = VaultTemp.getString("token");
		    			    if(updateLastAccessdate==true)
		    			    	updateLastAccessDate(conn, customDataStr[i], macValuesByte[i], tokenVaultNameStr);
						}
						VaultTemp.close();
					}
				} catch (Exception e) {
					// A failure on one row sets its token to null and records a row error; the
					// loop goes on with the next row.
					tokensStr[i] = null;
					err.setRowError(i, e.getMessage());
				}
			}//for i

		} catch(Exception e) {
			// Errors outside the per-row try, such as a non-sequential vault or a failed prepare,
			// become one batch error, and the method returns normally.
			System.out.println("Exception: " + e.getMessage());
			e.printStackTrace();
			err.setBatchError(e.getMessage());
			return;
		} finally {
			if (findTokenStatement != null) findTokenStatement.close();
			if (prevTokensStatement != null) prevTokensStatement.close();
			if (insertTokenStatement != null) insertTokenStatement.close();
		}
	} 

	// tokens are taken from the vault's counter in sfnt_counter
	private void getSequentialTokens(
		   Object connection,
		   Object tokenVaultName,
		   Object customData,
		   Object cipherTexts,
		   Object macValues,
		   Object tokens,
		   String tokenProperty
		   ) throws SQLException{

		Connection conn = (Connection) connection;
		String tokenVaultNameStr = (String) tokenVaultName;		
		String[] customDataStr = (String[])customData;
		byte[][]  cipherTextsByte = (byte[][]) cipherTexts;
		byte[][]  macValuesByte = (byte[][]) macValues;
		String[]  tokensStr = (String[]) tokens;

		PreparedStatement insertTokenStatement = null;
		PreparedStatement findTokenStatement = null;
		PreparedStatement prevTokensStatement = null;
		PreparedStatement counterSelectStatement = null;
		PreparedStatement counterIncStatement = null;
		
	    String propagated = null;
	    String counterVal = null;

	    String tokenPropertyOnly = null;
	    String key = null;

	   	try {	
			// token property is 16 characters, the rest is the custom token property
			if ((tokenProperty.length() > 16) && (tokenProperty.length() < 272)) {
				tokenPropertyOnly = tokenProperty.substring(0, 16);
				key = tokenProperty.substring(16, tokenProperty.length());
			} else {
				tokenPropertyOnly = tokenProperty;
			}

			findTokenStatement = conn.prepareStatement("SELECT \"token\" from " + tokenVaultNameStr + " where \"token\" = ?");
			insertTokenStatement = conn.prepareStatement(getNonSequentialTokensSQLTextBiasGet(tokenVaultNameStr));
			// The counter statements are bound once to "<vault>_ctr" and run once per row: a read
			// before each insert, and an increment only after an applied insert.
			counterSelectStatement = conn.prepareStatement("SELECT colvalue from sfnt_counter where coldesc=?");
			counterSelectStatement.setString(1, tokenVaultNameStr + "_ctr");
			counterIncStatement = conn.prepareStatement("UPDATE sfnt_counter set colvalue=colvalue+1 where coldesc=?");
			counterIncStatement.setString(1, tokenVaultNameStr + "_ctr");

			for( int i = 0; i < macValuesByte.length; i++ ) {

				// Caller-supplied tokens are checked for prior use in the same way as in
				// getNonSequentialTokens; a used one yields null and the row is skipped.
				findTokenStatement.setString(1, tokensStr[i]);
				findTokenStatement.executeQuery();
				ResultSet existingToken = findTokenStatement.getResultSet();
				if (existingToken != null) {
					if (existingToken.getString("token") != null) {
						tokensStr[i] = null;
						existingToken.close();
						continue;
					}
				} else {
					TVMUtilities.cleanupObject(existingToken);
				}

				// the current counter value is the next token; a vault without counter is not sequential
				counterSelectStatement.execute();
				ResultSet rs = counterSelectStatement.getResultSet();
				if (rs != null) {
					if (rs.getString(1) == null || rs.getString(1).length() == 0) {
						rs.close();
						throw new SQLException("Invalid Vault Type..");
					}
					counterVal = rs.getString(1);
					rs.close();
				}

				insertTokenStatement.setBytes(1, macValuesByte[i]);
				if ((customDataStr[i] != null) && (customDataStr[i].length() != 0))
				{
					insertTokenStatement.setString(2, customDataStr[i]);
				}
				else
				{
					insertTokenStatement.setNull(2, Types.VARCHAR);
				}
				insertTokenStatement.setBytes(3, cipherTextsByte[i]);
				insertTokenStatement.setLong(4, System.currentTimeMillis());
				insertTokenStatement.setLong(5, System.currentTimeMillis());
				insertTokenStatement.setString(6, propagated);
				// The counter value becomes the token. Example: with the counter at 1111, the row
				// gets token "1111", and the increment after an applied insert makes the next row
				// read 1112.
				insertTokenStatement.setString(7, counterVal);

				if( tokenPropertyOnly != null && tokenPropertyOnly.length() != 0 )
				{
					insertTokenStatement.setString(8, tokenPropertyOnly);
				}
				else
				{		
					insertTokenStatement.setString(8, "****************");
				}

				if( key != null && key.length() != 0 )
				{
					insertTokenStatement.setString(9, key);
				}
				else 
				{
					insertTokenStatement.setNull(9, Types.VARCHAR);
				}

				try {
					insertTokenStatement.execute();

					ResultSet VaultTemp = insertTokenStatement.getResultSet();
					if (VaultTemp != null) {
						// For a MAC value already stored, the old token is returned and the
						// counter is not raised, so the same counter value is offered to the next
						// row.
						if (VaultTemp.getString("[applied]").equalsIgnoreCase("false"))
						{
							// This mac value has been tokenized before, so return the stored token
							tokensStr[i] = VaultTemp.getString("token");
							if(updateLastAccessdate==true)
								updateLastAccessDate(conn, customDataStr[i], macValuesByte[i], tokenVaultNameStr);
						}
						else
						{
							// the counter value was used: advance the counter
							tokensStr[i] = counterVal;
							counterIncStatement.execute();
						}
						VaultTemp.close();
					}
				} catch (Exception e) {
					// A failed row gets a null token. No error record exists in this path, so
					// nothing further is reported for it.
					tokensStr[i] = null;
				}
			}

		} catch(Exception e1) {
			// Exceptions are printed and passed on to tokenize and tokenizeWithErrors.
			System.out.println("Exception: " + e1.getMessage());
			e1.printStackTrace();
			// Exceptions outside the per-row try, including the vault-type check, are rethrown and
			// then wrapped once more by tokenize or tokenizeWithErrors.
			throw new SQLException(e1.getMessage(), e1);
		} finally {
        	if (insertTokenStatement != null) insertTokenStatement.close();
        	if (findTokenStatement != null) findTokenStatement.close();
        	if (prevTokensStatement != null) prevTokensStatement.close();
        	if (counterSelectStatement != null) counterSelectStatement.close();
        	if (counterIncStatement != null) counterIncStatement.close();
        }
	} 

	private String getSequentialTokensSQLText(String tokenVaultName) {
		System.out.println("In Cassandra getSequentialTokensSQLText");
		return(null);
	}

	/*
	 * Rekeys the token vault in bulk. The first call (macValueAndCustomData[0] == null) reads up to
	 * rowCount[0] rows into cipherText; the following call writes the re-encrypted cipherText back.
	 * A rowCount[0] of 0 closes the objects.
	 */
	public void rekey(
        String tokenVaultName,
	    Connection[] connectionHandle,
	    PreparedStatement[] statement,
	    ResultSet[] resultSet,
	    byte[][]  cipherText,
	    String[]  macValueAndCustomData,
	    Integer[] rowCount
	   ) throws SQLException {

		// rowCount[0] carries the batch size in. The method writes back the number of rows read or
		// written; 0 means "close everything" instead.
		Integer bulkRowCount       = rowCount[0];
		ResultSet[] localResultSet = resultSet;

		int i = 0;

		Integer tokenVaultRowCount = 0;
		String sql                 = null;

		PreparedStatement updateStatement = null;
		PreparedStatement getStatement    = null;

		// Check for the number of connections required, error if needed.
		if (connectionHandle.length < 1) {
	    	String errorMessage = "Too few connection entries. 1 required.";
	    	System.err.println(errorMessage);
	        throw new SQLException(errorMessage);
		}

		// Check the statements for required number, error if needed.
		if (statement.length < 3) {
	   	    String errorMessage = "Too few statement handle entries. 3 required.";
		    System.err.println(errorMessage);
	        throw new SQLException(errorMessage);
		}

		// Check for the number of results set required, error if needed.
		if (localResultSet.length < 1) {
	   	    String errorMessage = "Too few result set entries. 1 required.";
		    System.err.println(errorMessage);
	        throw new SQLException(errorMessage);
		}

		// A row count of zero closes the objects
		if (bulkRowCount == 0) {
			if (localResultSet[0] != null) localResultSet[0].close();
			if (statement[0]      != null) statement[0].close();
			if (statement[1]      != null) statement[1].close();
			if (statement[2]      != null) statement[2].close();
			if (connectionHandle[0]   != null) connectionHandle[0].close();
			return;
		}
		
		try {
            // On the first rekey call, when connection is null
			checkIdentifier(tokenVaultName);
			// A null connection marks the first call. It opens the connection, sizes _rowIds to
			// the caller's array and logs the vault's row count. Later calls must pass back the
			// same arrays and use the same instance, because _rowIds lives in this object.
			if (connectionHandle[0] == null) {
				_rowIds = new byte[macValueAndCustomData.length][];

				connectionHandle[0] = getConnection();
				sql = "SELECT COUNT(*) FROM " + tokenVaultName + "";
				
				PreparedStatement preparedStatement = connectionHandle[0].prepareStatement(sql);						
				ResultSet rs = preparedStatement.executeQuery();
								
				if (rs.next()) {
					tokenVaultRowCount = rs.getInt(1);
				}

				rs.close();
				preparedStatement.close();

		        log(0, tokenVaultRowCount.toString() + " TOTAL ROW(S).");
		        log(0, tokenVaultRowCount.toString() + " ROW(S) WILL BE RE-KEYED.");
			}

			// The SELECT and its result set are kept in the caller's arrays. Each read call
			// therefore continues the same cursor where the previous call stopped.
			if (statement[0] == null) {				    
				sql = "SELECT \"token\", ciphertext FROM "+ tokenVaultName; 
				statement[0] = connectionHandle[0].prepareStatement(sql);
				statement[0].execute();
				localResultSet[0] = statement[0].getResultSet();
			}

			if (statement[1] == null) {
		        sql = "UPDATE " +tokenVaultName + " SET ciphertext = ?, " +
		              "keyrotationdate = ? WHERE \"token\" = ?";
			}

			// Read phase, chosen when slot 0 is null. It fills up to bulkRowCount slots with the
			// token bytes in _rowIds, a "1" marker in macValueAndCustomData and the ciphertext.
			// Example: a batch size of 500 with 120 rows left returns 120. The caller must clear
			// slot 0 again before asking for the next batch.
			if(macValueAndCustomData[0] == null){				
			   	i = 0;
			   	// read the next rows; _rowIds keeps their tokens for the update call
			   	while ((i < bulkRowCount) && (localResultSet[0].next())) {
	    		   _rowIds[i] = localResultSet[0].getBytes(1);
	    		   macValueAndCustomData[i] = "1"; 
	    		   cipherText[i]  = localResultSet[0].getBytes(2);
	    		   i++;	    		   
			   	}

		        rowCount[0] = i;

			} else {

				 // Write phase, chosen when slot 0 was marked by the previous read. Each stored
				 // token is mapped back to its row key through the token index, and the row is
				 // updated by primary key.
				 sql = "select macvalue,customdata from "+ tokenVaultName + " where \"token\" = ?";
				
				 getStatement = connectionHandle[0].prepareStatement(sql);
			
				 String updateString = "UPDATE " + tokenVaultName +" SET ciphertext = ? , keyrotationdate = ? WHERE macvalue = ? and customdata = ?";
				 updateStatement     = connectionHandle[0].prepareStatement(updateString);
		
				 // Perform updates	
				 i = 0;
		
				 // The walk stops at the first unmarked slot or at the end of the array, so only
				 // rows marked by the previous read are written.
				 while ((i < macValueAndCustomData.length) &&
					    (macValueAndCustomData[i] != null)) {
		
					 // find the row key of the token read on the previous call
					 getStatement.setString(1,new String(_rowIds[i]));

					 getStatement.execute();

					  ResultSet newLocalResultSet = getStatement.getResultSet();
						 
					  if (newLocalResultSet != null) {
		
						  updateStatement.setBytes(1, cipherText[i]);
		
						  // Set rotated key date
						  updateStatement.setLong (2, System.currentTimeMillis());

						  updateStatement.setBytes(3, newLocalResultSet.getBytes(1)); // mac value
						  
						  if(newLocalResultSet.getString(2) == null)
		   			   	  	{
		   			   	  		updateStatement.setString(4, "");
		   			   	  	} else {
		   			   		    updateStatement.setString(4, newLocalResultSet.getString(2)); // custom data
		   			   	  	}

						   updateStatement.execute();
						   
						   newLocalResultSet.close();
					 }
		
					 i++;
		
				 } // end of while loop through macvalues
		
				 rowCount[0] = i;
			}
						 			
		} catch (SQLException e3) {
			log(0, e3.toString());
			log(0, sql);
			throw e3;
		} finally {
		    if (getStatement != null) getStatement.close();
		    if (updateStatement != null) updateStatement.close();
		}
	}
	

	private Connection getConnection() throws SQLException {

		Connection conn = null; 

		try {
			
			// The driver class is loaded on the first call only. A ClassNotFoundException lands in
			// the generic catch and is wrapped in an SQLException that keeps it as the cause.
			if(!_driverRegistered) {
				Class.forName(_driverClass);
				_driverRegistered = true;
			}
			// Every call opens a new connection. Methods that open one here close it themselves,
			// while methods that receive a Connection leave closing to their caller.
			conn = DriverManager.getConnection(getConnectionString(), _user, _password);

		} catch (SQLException e) {
			log( 0, e.toString() );
			throw e;
		} catch (Exception e) {
			log(0,e.toString());
			throw new SQLException(e.toString(), e);
		}
		
		return(conn); 
	}


	// Returns false if the object already exists.
	private boolean createObject(Statement statement, String sql) throws SQLException {

		try {
			statement.execute(sql);
			return true;
			
		} catch (SQLException e) {
			// The error text is compared in lower case. Any of the three "already exists" messages
			// returns false, and every other SQLException is rethrown.
			if ( e.getMessage().toLowerCase().contains("already existing column family") == true ||
		    	 e.getMessage().toLowerCase().contains("duplicate index name") == true ||
	    		 e.getMessage().toLowerCase().contains("index already exists") == true ) {
				return false;
			} else {
				throw e;
			}
	    }
	}

	
	private boolean createObjectException(Statement statement, String sql) throws SQLException {
		try {
			// Used where an existing table must stop the current step: every error, including
			// "already exists", reaches the caller.
			statement.execute(sql);
			return true;
			
		} catch (SQLException e) {
			throw e;
	    }
	}


	private void setNoCount(Connection conn) {
		System.out.println("In Cassandra setNoCount");
	}


	private void setCount(Connection conn) {
		System.out.println("In Cassandra setCount");
	}


	private Timestamp now() {
		System.out.println("In Cassandra now");
		return(new Timestamp(Calendar.getInstance().getTimeInMillis())); 
	}
	

	private void perf(Timestamp beginTime, Timestamp endTime, long initialRows) {
		System.out.println("In Cassandra perf");
	}
	

	private void log(int level, String text) {
		// The level is not used; every message goes to standard output.
		System.out.println(text);
	}
	
	void printDbProcessId(Connection conn) {
		System.out.println("Cassandra TID: " + Thread.currentThread().toString() + ": " +  getDbProcessId(conn));
	}
	
	String getDbProcessId(Connection conn) {
		String s = null;
		// The value identifies only the current thread; no server process id is asked for.
		s = "Cassandra TID: " + Thread.currentThread().toString();
		return (s);	
	}


	private StringBuilder arrayToTmXml(int rowCount, int maxStringLength, String[] tokens, String[] customData, byte[][] macValues, byte[][] cipherTexts) {

		System.out.println("In Cassandra arrayToTmXml");
		return(null);
	}

	private String byteArrayToHex(byte[] b) {
	    // Each byte becomes two lowercase hex digits. The & 0xff turns a negative byte into 0 to
	    // 255, so -1 gives "ff" rather than a sign-extended value. A 3-byte array gives 6
	    // characters.
	    StringBuilder sb = new StringBuilder(b.length * 2);
	    for (byte t: b)
	    	sb.append(String.format("%02x", t & 0xff));
	    return sb.toString();
	}	
	
	
	/**
	 * CREATION_DATE_CODE has the same value as the literal 100 tested in getTokenByRangeDate.
	 */
	private static final int CREATION_DATE_CODE    = 100;
	private static final int LAST_ACCESS_DATE_CODE = 101;

	
	/**
	 * Token bytes saved by a rekey read call and consumed by the next write call. The field is per
	 * instance, so each rekey sequence on an instance uses this one array.
	 */
	byte[][] _rowIds = null;
	/**
	 * The same 10000 appears as the row limit and buffer size of the date and token-property
	 * queries and of deleteTokenByTokenProperty.
	 */
	private static final int BULK_NUM_TOKEN_LIMIT = 10000;

	/**
	 * A name has one part or two parts joined by a dot. Each part is either letters, digits and
	 * underscores, or a double-quoted string in which a quote is written as two quotes. Examples
	 * that match: ks.tbl, "My Vault", ks."a""b".
	 */
	private static final Pattern CQL_NAME = Pattern.compile(
			"(?:[A-Za-z0-9_]+|\"(?:[^\"]|\"\")+\")(?:\\.(?:[A-Za-z0-9_]+|\"(?:[^\"]|\"\")+\"))?");

	// Accepts a table name, optionally qualified by its keyspace, as written in CQL.
	private static String checkIdentifier(String name) throws SQLException {
		// matches() requires the whole string to fit the pattern, so extra text such as a space or
		// a semicolon fails. The name is returned unchanged, including its quotes and case.
		if (name == null || !CQL_NAME.matcher(name).matches()) {
			throw new SQLException("Invalid table name: " + name);
		}
		return name;
	}
	
	
	private String getNonSequentialTokensSQLTextBiasInsert(String tokenVaultName) {		

		System.out.println("In Cassandra getNonSequentialTokensSQLTextBiasInsert");
		return(null);
	}
	
	private String getNonSequentialTokensSQLTextBiasGet(String tokenVaultName) {
		
		String sql = null;
		
		// A null vault name yields null instead of SQL. Otherwise the insert-if-not-exists text
		// serves both the sequential and the non-sequential tokenize paths.
		if(tokenVaultName != null)
		{	   			
			sql = "insert into " + tokenVaultName + 
			   " (macvalue,customdata,ciphertext,creationdate,lastaccessdate,propagated,\"token\",tokenproperty,customtokenproperty) values" +
			   " (?,?,?,?,?,?,?,?,?) if not exists";
		}
		
		return(sql);
	}

}
