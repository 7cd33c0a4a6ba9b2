package com.drametix.token.tvm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashMap;

import oracle.jdbc.OracleConnection;

/**
 * Token vault access over JDBC. Prepared statements are cached per vault, and the operation
 * counters and the timer add up across calls on the same instance.
 */
public class TVMGenericOracle
{
	private final static int Log2Screen             = 0;
	private final static int Log2File               = 1;

	// The name of the object module
	private final static String _module             = "TVMGenericOracle";

	// The JDBC bridge driver class file name
	private final static String _driverClass        = "oracle.jdbc.OracleDriver";

	private        String _host;
	private        String _port;
	private        String _database;
	private        String _user;
	private        String _password;

	private        long   _opsCreate;
	private        long   _opsInsert;
	private        long   _tvmTime;

	/**
	 * Maps vault name, then statement name, to a prepared statement, so each vault's statements
	 * are compiled only once per instance.
	 */
	private HashMap<String, HashMap<String, PreparedStatement> > _nstStmtMap;

	private long getTotalOps()
	{
		return _opsCreate + _opsInsert;
	}

	/**
	 * Creates the inner map the first time a table is seen. Storing a second handle under the same
	 * statement name replaces the first.
	 */
	private void putStatementHandle(HashMap<String, HashMap<String, PreparedStatement> > theMap, String tableName, String statementName, PreparedStatement statementHandle)
	{
		HashMap<String, PreparedStatement> stmtMap = null;
		stmtMap = theMap.get(tableName);
		if (stmtMap == null)
		{
			stmtMap = new HashMap<String, PreparedStatement>();
		}
		stmtMap.put(statementName, statementHandle);
		theMap.put(tableName, stmtMap);
	}

	/**
	 * The quoted name is matched exactly and is case sensitive, so a vault created without quotes
	 * must be passed in its uppercase form. A null name turns into the quoted text null.
	 */
	private String quoteIdentifier(String name) throws SQLException
	{
		// Oracle quoted identifiers cannot contain double quotation marks or NUL
		if (name != null && (name.indexOf('"') >= 0 || name.indexOf('\0') >= 0))
		{
			throw new SQLException("Invalid table name: " + name);
		}
		return "\"" + name + "\"";
	}

	/**
	 * Returns null both when the table has no entry and when the statement name is absent.
	 */
	private PreparedStatement getStatementHandle(HashMap<String, HashMap<String, PreparedStatement> > theMap, String tableName, String statementName)
	{
		HashMap<String, PreparedStatement> stmtMap = null;
		stmtMap = theMap.get(tableName);
		if (stmtMap == null)
		{
			return null;
		}
		else
		{
			return stmtMap.get(statementName);
		}
	}

	// Constructor
	public TVMGenericOracle(String host, String port, String database, String unused)
	{
		// Save the database connection parameters
		this._host = host;
		this._port = port;
		this._database = database;

		// Initialize the statement map
		this._nstStmtMap = new HashMap<String, HashMap<String, PreparedStatement> >();

		// Initialize the operations counter
		this._opsCreate  = 0;
		this._opsInsert  = 0;
		this._tvmTime    = 0;
	}

	public void setCredentials(String user, String pass)
	{
		// Save the database credentials
		this._user = user;
		this._password = pass;
	}

	// Class Methods
	// ------------------------------------------------------------------------
	public String getConnectionString()
	{
		// Thin-driver SID form. For example, host db1, port 1521 and database orcl give
		// jdbc:oracle:thin:@db1:1521:orcl.
		return "jdbc:oracle:thin:@" + _host + ":" + _port + ":" + _database;
	}

	// Class Methods
	// ------------------------------------------------------------------------
	public String getDriverClass()
	{
		return _driverClass;
	}

	// Class Methods
	// ------------------------------------------------------------------------
	public void debug()
	{
		System.out.println("Nodule      = " + "TVMGenericOracle");
		System.out.println("DriverClass = " + getDriverClass());
		System.out.println("Host        = " + this._host);
		System.out.println("Port        = " + this._port);
		System.out.println("Database    = " + this._database);
		System.out.println("User        = " + this._user);
		System.out.println("Operations  = " + getTotalOps());
		System.out.println("Time        = " + this._tvmTime + " msec");
	}

	// ------------------------------------------------------------------------
	public void install(Object dbInfo) throws SQLException
	{
		HashMap installInfo = (HashMap)dbInfo;
		return;
	}

	public void uninstall(Object dbInfo) throws SQLException
	{
		HashMap uninstallInfo = (HashMap)dbInfo;
		return;
	}

	// ------------------------------------------------------------------------

	public void create(Object obj) throws SQLException
	{
		HashMap createInfo = (HashMap)obj;
		return;
	}

	public void drop(Object obj) throws SQLException
	{
		HashMap dropInfo = (HashMap)obj;
		return;
	}

	public void getSessionInfo(Object obj) throws SQLException
	{
		OracleConnection con = (OracleConnection)obj;
		int sid = 0;
		int sno = 0;

		String str = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;

		/* determine current session's information */
		str = "SELECT SID, SERIAL# FROM V$SESSION " +
		      " WHERE SID = (SELECT SID FROM V$MYSTAT WHERE ROWNUM = 1)";

		// V$MYSTAT holds rows only for the current session, so any single row gives its SID. The
		// session needs select access to both views.
		pstmt = con.prepareStatement(str);
		rset = pstmt.executeQuery();

		if (rset.next())
		{
			sid = Integer.parseInt(rset.getString(1));
			sno = Integer.parseInt(rset.getString(2));
			rset.close();
		}
		else
		{
			rset.close();
			pstmt.close();
			throw new SQLException("Failed to determine sid.");
		}
		pstmt.close();

		/* Print the session id info */
    System.out.println("ORACLE Session Information:");
    System.out.println("  TYPE    = " + con);
		System.out.println("  SID     = " + sid);
		System.out.println("  SERIAL# = " + sno);
	}

	// ------------------------------------------------------------------------
	public void getTokenVaultInfo(Object connObj, Object tvNameObj, Object valuesObj) throws SQLException
	{
		Connection con        = (Connection)connObj;
		String vaultName      = (String)tvNameObj;
		HashMap tvmInfoValues = (HashMap)valuesObj;

		ResultSet rset            = null;
		PreparedStatement pstmt   = null;
		String sql                = "";
		String key1               = "";
		String key2               = "";
		String iv                 = "";
		String keyRotationDate    = "";
		String tokenVaultName     = "";

		// Matches on either the table name or the vault name column. When several rows match, only
		// the first one returned is used, and no ORDER BY decides which.
		sql = "SELECT ENCKEY, HMACKEY, TO_CHAR(KEYROTATIONDATE, 'DD-MON-YYYY HH24:MI:SS'), TOKENVAULTNAME FROM SFNT_KEY_TABLE WHERE TABLENAME = ? OR TOKENVAULTNAME = ?";

		try
		{
			pstmt = con.prepareStatement(sql);

			// Pass the table name or new token vault name to the prepared statement
			pstmt.setString(1,vaultName);
			// The same name is also matched against the token vault name column
			pstmt.setString(2,vaultName);

			// Query the key
			rset = pstmt.executeQuery();

			// Return the key names, key rotation date and token vault name
			if (rset.next())
			{
				// ENCKEY and HMACKEY must not be NULL here. Calling trim on null throws, and the
				// catch below rethrows that as an SQLException.
				key1 = rset.getString(1);
				key1 = key1.trim();

				key2 = rset.getString(2);
				key2 = key2.trim();

				keyRotationDate = rset.getString(3);
				if (keyRotationDate != null) { keyRotationDate = keyRotationDate.trim(); }

				// Not trimmed, unlike the key names, and may be null.
				tokenVaultName = rset.getString(4);

				// When no row matches, nothing is put, and the map keeps whatever entries it
				// already had.
				tvmInfoValues.put("CryptoKeyName"  , key1);
				tvmInfoValues.put("HMACKeyName"    , key2);
				tvmInfoValues.put("KeyRotationDate", keyRotationDate);
				tvmInfoValues.put("TokenVaultName" , tokenVaultName);
			}
		}
		catch (Exception e)
		{
			log(Log2Screen,"ERROR GETTING TOKEN VAULT INFO " + e.getMessage());
			if (rset != null) { try { rset.close(); } catch (SQLException ce) { } }
			if (pstmt != null) { try { pstmt.close(); } catch (SQLException ce) { } }
			// Every exception, runtime ones included, leaves as an SQLException that carries only
			// the message text.
			SQLException se = new SQLException(e.getMessage());
			throw se;
		}

		rset.close();
		pstmt.close();
		return;
	}

	public void getCipherTextByToken(Object connObj, Object tvNameObj, Object customDataObj, Object tokensObj, Object valuesObj) throws SQLException
	{
		OracleConnection con  = (OracleConnection)connObj;
		String vaultName      = (String)tvNameObj;
		String[] customData   = (String[])customDataObj;
		String[] tokens       = (String[])tokensObj;
		byte[][] cipherValues = (byte[][])valuesObj;

		/* This method is not implemented */
		return;
	}

	public void getTokenByMACValue(Object connObj, Object tvNameObj, Object customDataObj, Object macValuesObj, Object tokensObj) throws SQLException
	{
		OracleConnection con = (OracleConnection)connObj;
		String vaultName     = (String)tvNameObj;
		String[] customData  = (String[])customDataObj;
		byte[][] cipherMACs  = (byte[][])macValuesObj;
		String[] tokens      = (String[])tokensObj;
		throw new SQLException("getTokenByMACValue is not implemented.");
	}

	public void getTokensByDate(Object connObj, Object tvNameObj, Object customDataObj, Object fromDateObj, Object toDateObj, Object tokensObj) throws SQLException
	{
		/* This method is not implemented */
		OracleConnection con = (OracleConnection)connObj;
		String vaultName     = (String)tvNameObj;
		String[] customData  = (String[])customDataObj;
		String fromDate      = (String)fromDateObj;
		String toDate        = (String)toDateObj;
		String[] dateTokens  = (String[])tokensObj;
		return;
	}

	public void deleteTokens(Object connObj, Object tvNameObj, Object customDataObj, Object tokensObj) throws SQLException
	{
		/* This method is not implemented */
		OracleConnection con = (OracleConnection)connObj;
		String vaultName     = (String)tvNameObj;
		String[] customData  = (String[])customDataObj;
		String[] tokens      = (String[])tokensObj;
		return;
	}

	public void deleteValues(Object connObj, Object tvNameObj, Object customDataObj, Object cipherMacObj)
	{
		// Convert the arguments back into their usable form
		OracleConnection con  = (OracleConnection)connObj;
		String vaultName      = (String)tvNameObj;
		String[] customData   = (String[])customDataObj;
		byte[][] cipherValues = (byte[][])cipherMacObj;
		return;
	}

	/**
	 * Mode 2 selects sequential tokens. Any other value, including 0 and 1, selects non-sequential
	 * tokens. A null mode throws at intValue.
	 */
	public void tokenize(Object connObj, Object tvNameObj, Object modeObj, Object customDataObj, Object cipherObj, Object macObj, Object tokensObj) throws SQLException
	{
		// Convert the arguments back into their usable form
		OracleConnection con  = (OracleConnection)connObj;
		String vaultName      = (String)tvNameObj;
		Integer mode          = (Integer)modeObj;
		String[] customData   = (String[])customDataObj;
		byte[][] cipherValues = (byte[][])cipherObj;
		byte[][] cipherMACs   = (byte[][])macObj;
		String[] tokens       = (String[])tokensObj;

		// Are we using sequential (mode 2) or non-sequential tokenization?
		if (mode.intValue() == 2)
		{
			getSequentialTokens(connObj, tvNameObj, customDataObj, cipherObj, macObj, tokensObj);
		}
		else
		{
			// Perform a non-sequential tokenization
			getNonSequentialTokens(connObj, tvNameObj, customDataObj, cipherObj, macObj, tokensObj);
		}
	}

	// Helper functions
	// ------------------------------------------------------------------------
	private void getNonSequentialTokens(Object connObj, Object tvNameObj, Object customDataObj, Object cipherObj, Object macObj, Object tokensObj) throws SQLException
	{
		// Convert the arguments back into their usable form
		Connection con        = (Connection)connObj;
		// For each index, an existing token for the same MAC and custom data is reused. Otherwise
		// the token the caller proposed in tokens[i] is inserted, unless that token already exists
		// with the same custom data, in which case tokens[i] becomes null. All arrays are indexed
		// together and must be at least as long as cipherMACs.
		String vaultName      = (String)tvNameObj;
		String[] customData   = (String[])customDataObj;
		byte[][] cipherValues = (byte[][])cipherObj;
		byte[][] cipherMACs   = (byte[][])macObj;
		String[] tokens       = (String[])tokensObj;

		// Variables used in the tokenizer logic below
		PreparedStatement create                = null;
		PreparedStatement insert                = null;
		PreparedStatement insertCustomData      = null;
		PreparedStatement checkMac              = null;
		PreparedStatement checkToken            = null;
		PreparedStatement checkMacCustomData    = null;
		PreparedStatement checkTokenCustomData  = null;
		ResultSet         rset                  = null;
		Integer           total                 = 0;
		Integer           count                 = 0;
		String            sql                   = null;
		String            lastStatement         = null;
		// A batch runs once count goes past this value, so each full batch holds 1001 rows. Rows
		// left over are sent after the loop.
		Integer           batchSize             = 1000;
		Timestamp         ts1                   = now();

		// Prepare the statements for this vault once and cache them by vault name.
		if (getStatementHandle(_nstStmtMap, vaultName, "Insert") == null)
		{
			// Quoting runs before any prepare, so an invalid name throws before anything is
			// cached.
			String vaultIdent = quoteIdentifier(vaultName);

			// Compile prepared statements into the prepared statement map
			// Check if the token exists
			sql = "SELECT TOKEN FROM " + vaultIdent + " WHERE " +
			      "MACVALUE = HEXTORAW(?) AND CUSTOMDATA IS NULL";

			// HEXTORAW turns the bound hex string back into RAW so it can be compared with
			// MACVALUE.
			checkMac = con.prepareStatement(sql);
			putStatementHandle(_nstStmtMap, vaultName, "CheckMac", checkMac);

			// Check if the token exists for custom data
			sql = "SELECT TOKEN FROM " + vaultIdent + " WHERE " +
			      "MACVALUE = HEXTORAW(?) AND CUSTOMDATA = ?";

			// In SQL, CUSTOMDATA = ? never matches a NULL column, which is why rows without custom
			// data need the separate IS NULL statements.
			checkMacCustomData = con.prepareStatement(sql);
			putStatementHandle(_nstStmtMap, vaultName, "CheckMacCustomData", checkMacCustomData);

			// Check if a collision occurs when writing value to the database
			sql = "SELECT TOKEN FROM " + vaultIdent + " WHERE TOKEN = ? AND CUSTOMDATA IS NULL";
			checkToken = con.prepareStatement(sql);
			putStatementHandle(_nstStmtMap, vaultName, "CheckToken", checkToken);

			// Check if a collision occurs when writing value to the database for custom data
			sql = "SELECT TOKEN FROM " + vaultIdent + " WHERE TOKEN = ? AND CUSTOMDATA = ?";
			checkTokenCustomData = con.prepareStatement(sql);
			putStatementHandle(_nstStmtMap, vaultName, "CheckTokenCustomData", checkTokenCustomData);

			// Insert token, CUSTOMDATA and MAC value
			sql = "INSERT INTO " + vaultIdent + "(CUSTOMDATA, MACVALUE, TOKEN, CIPHERTEXT, CREATIONDATE) " +
			      "VALUES(?, ?, ?, ?, SYSDATE)";
			// CREATIONDATE comes from the database server clock and is not bound.
			insert = con.prepareStatement(sql);
			putStatementHandle(_nstStmtMap, vaultName, "Insert", insert);
		}
		else
		{
			// Retrieve the cached prepared statements
			checkMac               = getStatementHandle(_nstStmtMap, vaultName, "CheckMac");
			checkMacCustomData     = getStatementHandle(_nstStmtMap, vaultName, "CheckMacCustomData");
			checkToken             = getStatementHandle(_nstStmtMap, vaultName, "CheckToken");
			checkTokenCustomData   = getStatementHandle(_nstStmtMap, vaultName, "CheckTokenCustomData");
			insert                 = getStatementHandle(_nstStmtMap, vaultName, "Insert"); 
		}

		// Drop any rows left queued on the cached statement by an earlier call
		insert.clearBatch();

		// Look for any existing tokens
		for (int i = 0; i < cipherMACs.length; i++)
		{
			// Convert the mac value to hex string
			String hexValue = TVMUtilities.byteArray2Hex(cipherMACs[i]);

			// Check if the token exists when CUSTOMDATA is provided or not
			if (customData[i] != null)
			{
				// The CUSTOMDATA is provided.
				// Check if the token exists when CUSTOMDATA is provided.
				// Use a prepared statement to figure out if a token already exists or not
				checkMacCustomData.setString(1, hexValue);
				checkMacCustomData.setString(2, customData[i]);
				rset = checkMacCustomData.executeQuery();
			}
			else
			{
				// The CUSTOMDATA is not provided.
				// Check if the token exists when CUSTOMDATA is not provided.
				// Use a prepared statement to figure out if a token already exists or not
				checkMac.setString(1, hexValue);
				rset = checkMac.executeQuery();
			}

			// Only the first matching row is read.
			if (rset.next())
			{
				// Pull the token value from the Resultset
				tokens[i] = rset.getString(1);
				// A NULL TOKEN in the row would throw here.
				tokens[i] = tokens[i].trim();
				total++;
				// Reused tokens count as create operations. Queued inserts are counted separately.
				_opsCreate++;

				// Close the result set
				rset.close();
			}
			else
			{
				// Not found. Close the result set since it was empty.
				rset.close();

				// Compare the token to the one from the caller
				if (customData[i] != null)
				{
					// CUSTOMDATA is provided.
					// Check if the token already exists when CUSTOMDATA is provided.
					checkTokenCustomData.setString(1, tokens[i]);
					checkTokenCustomData.setString(2, customData[i]);
					rset = checkTokenCustomData.executeQuery();
				}
				else
				{
					// CUSTOMDATA is not provided.
					// Check if the token already exists when CUSTOMDATA is not provided.
					checkToken.setString(1, tokens[i]);
					rset = checkToken.executeQuery();
				}
				boolean tokenExists = rset.next();
				rset.close();

				// A collision leaves tokens[i] null, which lets the caller see which values
				// received no token.
				if (tokenExists == true)
				{
					// The token is already taken by another value.
					// We are returning NULL instead of creating a duplicate token.
					tokens[i] = null;
				}
				else
				{
					// Add the record to the batch and execute it when we reach a pre-defined
					// threshold, or on the last record.
					if (customData[i] == null)
					{
						// The VARCHAR null makes the row store NULL, so later lookups find it
						// through the IS NULL statements.
						insert.setNull(1, Types.VARCHAR); // customData
					}
					else
					{
						insert.setString(1, customData[i]); // customData
					}
					insert.setBytes(2, cipherMACs[i]);  // MAC
					insert.setString(3, tokens[i]);   // Token
					insert.setBytes(4, cipherValues[i]); // CipherText    
					// Queued rows are not visible to the lookups above until the batch runs. Two
					// entries in one call with the same MAC or the same token therefore both pass
					// the checks.
					insert.addBatch();
					_opsInsert++;

					// Are we processing a batch set of values?
					if (++count > batchSize)
					{
						// Execute the current batch set
						insert.executeBatch();
						count = 0;
					}
				}
			}
		}
		// Sends the rows left after the last full batch. Whether they are committed depends on the
		// connection's auto-commit setting.
		if (count > 0)
		{
			insert.executeBatch();
		}
		Timestamp ts2 = now();
		// Elapsed milliseconds accumulate over calls and are printed by debug().
		_tvmTime = _tvmTime + (ts2.getTime() - ts1.getTime());
		return;
	}

	// Helper functions
	// ------------------------------------------------------------------------
	private void getSequentialTokens(Object connObj, Object tvNameObj, Object customDataObj, Object cipherObj, Object macObj, Object tokensObj) throws SQLException
	{
		// Convert the arguments back into their usable form
		Connection con        = (Connection)connObj;
		// New MACs get their tokens from the table's _seq sequence, and existing MACs reuse their
		// token. The lookup only sees rows with NULL CUSTOMDATA, and customData is never read
		// here.
		String tableName      = (String)tvNameObj;
		String[] customData   = (String[])customDataObj;
		byte[][] cipherValues = (byte[][])cipherObj;
		byte[][] cipherMACs   = (byte[][])macObj;
		String[] tokens       = (String[])tokensObj;

		// Variables used in the tokenizer logic below
		PreparedStatement insert  = null;
		PreparedStatement checkTokenStmt = null;
		PreparedStatement nextVal = null;
		ResultSet         rset    = null;
		Integer           total   = 0;
		Integer           count   = 0;
		String            sql     = "";
		Timestamp         ts1;
		Timestamp         ts2;

		// Set up the timer for performance measuring
		ts1 = now();

		// Prepare the insert, lookup and sequence statements for the table.
		try
		{
			sql = "INSERT INTO " + quoteIdentifier(tableName) + " (TOKEN, CIPHERTEXT, MACVALUE, CREATIONDATE) " + "VALUES(?, ?, ?, SYSDATE)";
			insert = con.prepareStatement(sql);

			sql = "SELECT TOKEN FROM " + quoteIdentifier(tableName) + " WHERE " +
			      "MACVALUE = HEXTORAW(?) AND CUSTOMDATA IS NULL";
			checkTokenStmt = con.prepareStatement(sql);

			// The suffix is quoted together with the name, so table VAULT uses the sequence
			// "VAULT_seq" exactly, lowercase part included.
			sql = "SELECT " + quoteIdentifier(tableName + "_seq") + ".NEXTVAL FROM DUAL";
			nextVal = con.prepareStatement(sql);

			// Look for any existing tokens
			for (int i = 0; i < cipherMACs.length; i++)
			{
				// Use a prepared statement to figure out if a token already exists or not
				checkTokenStmt.setString(1, TVMUtilities.byteArray2Hex(cipherMACs[i]));
				rset = checkTokenStmt.executeQuery();
				if (rset.next())
				{
					// Pull the value from the Resultset
					tokens[i] = rset.getString(1);
					tokens[i] = tokens[i].trim();
					total++;
					_opsCreate++;
				}
				else
				{
					// What is the next sequence?
					rset = nextVal.executeQuery();

					if (rset.next())
					{
						// Each NEXTVAL moves the sequence forward even if the batch later fails, so
						// numbers can be skipped.
						tokens[i] = rset.getString(1);
						tokens[i] = tokens[i].trim();
						insert.setString(1, tokens[i]); // StartSeq#
						insert.setBytes(2, cipherValues[i]); // CipherText
						insert.setBytes(3, cipherMACs[i]); // MAC
						insert.addBatch();
						_opsInsert++;
						// All new rows go into a single batch that runs after the loop, with no size
						// limit. Repeated MACs within one call each get their own number.
						count++;
					}
					else
					{
						// No record retrieved from sequence.
						throw new SQLException("No data fetched from sequence.");
					}
				}
			}

			// Write the records in the batch to the table
			if (count > 0)
			{
				insert.executeBatch();
			}
		}
		finally
		{
			// Release the statements prepared for this call
			if (insert != null) { insert.close(); }
			if (checkTokenStmt != null) { checkTokenStmt.close(); }
			if (nextVal != null) { nextVal.close(); }
		}
		// Stop the timer
		ts2 = now();
		_tvmTime = _tvmTime + (ts2.getTime() - ts1.getTime());
	}

	/**
	 * Only the epoch milliseconds are used, so the default time zone has no effect on the result.
	 */
	private Timestamp now()
	{
		Calendar cal = Calendar.getInstance();
		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * For example, 5000 elements in 2500 ms gives secs = 2 and 2500 ops/sec. Integer division
	 * truncates.
	 */
	private void perf(Timestamp ts1, Timestamp ts2, long total)
	{
		// Calculate elasped time in seconds and milliseconds
		long time1 = ts1.getTime();
		long time2 = ts2.getTime();
		long diff  = (time2 - time1);
		// Whole seconds, truncated. The check below counts anything under one second as one
		// second, for example 800 ms, so the division never divides by zero.
		long secs  = diff / 1000;

		// Set secs to 1 if less than 1 second
		if (secs == 0) { secs = 1; }

		// Calculate Ops/Sec
		long tps = (total / secs);
		System.out.println(total + " element(s), " + diff + " msecond(s), " + tps + " ops/sec.");
	}

	/**
	 * Every level prints to standard output.
	 */
	private void log(int level, String msg)
	{
		switch(level)
		{
			case(Log2Screen)   : { System.out.println(msg); break; }
			case(Log2File)     : { System.out.println(msg); break; }
			default            : { System.out.println(msg); }
		}
	}
}
