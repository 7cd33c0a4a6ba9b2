package com.drametix.token.tvm;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDriver;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;

/**
 * Oracle operations on token vaults. Most methods open their own connection from _user and
 * _password. The batch methods instead keep connection, statement and result set handles in
 * caller-held arrays so they persist across calls.
 */
public class TVMOracle extends TVM {

	/*
	 * Number of getTokenVaultInfo() calls and the time spent in them.
	 */
	private long _opsGetInfo;
	private long _tvmGetInfoTime;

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
		stmt.executeQuery(query);

		query = "DROP TABLE " + tokenVaultTable;

		if (debugLevel != 0) {
			log(0, query);
		}

		stmt.executeQuery(query);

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

}
