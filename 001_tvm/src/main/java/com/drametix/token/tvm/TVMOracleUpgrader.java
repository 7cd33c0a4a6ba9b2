/*
 * Brings an Oracle token-vault schema forward by running a fixed chain of step objects, each an
 * inner class implementing ITVMUpgrader, from upgrade(). Each step first calls getSchemaVersion,
 * which infers a version string from the tables and columns present in the connected user's
 * dictionary views, and returns early if the schema already meets its target; otherwise it issues
 * DDL and updates through a Statement and prints each SQL text to standard output. Steps share no
 * fields and pass work on only through the database itself, so each later step sees what earlier
 * ones created. Several steps first collect per-vault ALTER statements, close the query's result
 * set, then run them while passing over chosen Oracle error codes, so a rerun over partly upgraded
 * vaults can continue. Version strings are compared with String.compareTo, which orders these
 * literals because each has single-digit major, minor and patch parts and a three-digit suffix.
 */
package com.drametix.token.tvm;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Holds no state of its own; the step classes are inner (non-static) classes so they can call
 * getSchemaVersion on the enclosing instance.
 */
public class TVMOracleUpgrader 
{
	//******************************************************************************************************
	// PRIVATE FUNCTIONS
	//******************************************************************************************************
	// Get the current schema version
	private String getSchemaVersion(Connection connection, HashMap<String, String> upgradeHints) throws SQLException
	{
		// Probes the dictionary in a fixed order, and each probe is reached only if all earlier
		// ones passed, so the first missing feature decides the result. The highest value it can
		// return is 6.5.0.000. Steps aimed at later versions therefore always get past their
		// up-to-date check and rely on their own queries and tolerated error codes to find the
		// work still left.
		Statement   statement     = null;
		ResultSet   resultSet     = null;
		try
		{
			statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			// USER_TABLES lists only tables owned by the connected user, so the probe reflects the
			// login's own schema.
			resultSet = statement.executeQuery("SELECT TABLE_NAME FROM USER_TABLES WHERE TABLE_NAME = 'SFNT_TOKEN_FORMAT'");
			
			// If the new table is not there then the schema version is 5.3.0
			if (!resultSet.next())
				return "5.3.0.010";
			
			// The IN list passes if either column exists, so a table holding only one of the two
			// still counts as past 5.5.0.
			resultSet = statement.executeQuery("SELECT COLUMN_NAME FROM USER_TAB_COLUMNS WHERE TABLE_NAME = 'SFNT_TOKEN_FORMAT' AND " +
												"  COLUMN_NAME IN ('SPLITTER', 'SPLICER')");
			
			// If the new columns are not there then the schema version is 5.5.0
			if (!resultSet.next())
				return "5.5.0.000";
				
			resultSet = statement.executeQuery("SELECT UTC.DATA_TYPE FROM " +
								"  USER_TAB_COLUMNS UTC, SFNT_KEY_TABLE SKT WHERE " +
								" UTC.TABLE_NAME = SKT.TOKENVAULTNAME AND " +
								"   UTC.COLUMN_NAME = 'TOKEN' AND " +
								"   UTC.DATA_TYPE = 'VARCHAR2'");
			
			// If we discover any token vaults where the token column is VARCHAR2, then we return 5.5.1
			if (resultSet.next())
				return "5.5.1.000";
		
			// As with the earlier probe, any one of the three listed columns is enough to pass.
			resultSet = statement.executeQuery("SELECT COLUMN_NAME FROM USER_TAB_COLUMNS WHERE TABLE_NAME = 'SFNT_TOKEN_FORMAT' AND " +
					"  COLUMN_NAME IN ('CUSTOMTOKENIZER', 'CUSTOMVALIDATOR', 'FORMATWITHVALIDATOR')");
		
			// If the new columns related to custom tokenizers are not there then the schema version is 6.2.0
			if (!resultSet.next())
				return "6.2.0.000";
			
			// Any one of MINLENGTH, MAXLENGTH or FORMATFORTOKEN is enough to reach the final
			// return.
			resultSet = statement.executeQuery("SELECT COLUMN_NAME FROM USER_TAB_COLUMNS WHERE TABLE_NAME = 'SFNT_TOKEN_FORMAT' AND " +
					"  COLUMN_NAME IN ('MINLENGTH', 'MAXLENGTH', 'FORMATFORTOKEN')");
		
	
					// If the new columns related to custom tokenizer limits are not there then the schema version is 6.3.0
					if (!resultSet.next())
						return "6.3.0.000";
			
			
			// Reached only when every probe above found its table, columns or converted vaults.
			return "6.5.0.000";
		}
		
		finally
		{
			
			// Each executeQuery on the same statement already closed the previous result set, as
			// JDBC requires, so only the last one needs closing here.
			if (resultSet != null)
				resultSet.close();

			if (statement != null)
				statement.close();
		}
	}
	
	//******************************************************************************************************
	// PUBLIC FUNCTIONS
	//******************************************************************************************************
	public void upgrade(Connection connection, HashMap<String, String> upgradeHints) throws SQLException
	{
		// Typed as the interface so the loop below can run every step through name() and upgrade()
		// alone.
		ITVMUpgrader[] upgraders;
		
		// The steps must stay in ascending order, because each one calls getSchemaVersion again
		// and relies on the tables and columns added by the steps before it. A step that throws
		// ends the loop.
		upgraders = new ITVMUpgrader[] {
				new TVMOracleUpgrader530To550(), 
				new TVMOracleUpgrader550To551(),
				new TVMOracleUpgrader551To620(),
				new TVMOracleUpgrader620To630(),
				new TVMOracleUpgrader630To650(),
				new TVMOracleUpgrader650To660(),
				new TVMOracleUpgrader660To810(),
				new TVMOracleUpgrader810To830(),
				new TVMOracleUpgrader830To840(),
				new TVMOracleUpgrader840To842(),
				new TVMOracleUpgrader842To843(),
				new TVMOracleUpgrader843To850()};
				
		for (int i = 0; i < upgraders.length; i++)
		{
			ITVMUpgrader upgrader = upgraders[i];
			
			// The name is printed before the step runs, so after a failure the last name in the
			// output identifies the step that threw.
			System.out.println("Executing " + upgrader.name());

			upgrader.upgrade(connection, upgradeHints);
		}
	}
	
	
	//******************************************************************************************************
	// UPGRADE CLASSES
	//******************************************************************************************************
	private class TVMOracleUpgrader530To550 implements ITVMUpgrader
	{
		/**
		 * Returned by name() and printed by the outer loop; every step class keeps its label in a
		 * field like this one.
		 */
		private final static String _name = "TVMOracle 5.3.0 to 5.5.0 Upgrader";
		
		public String name()
		{
			return _name;
		}
		
		/**
		 * Moves a 5.3.0 schema to 5.5.0 in one pass: strips primary and unique constraints and all
		 * indexes from SFNT_KEY_TABLE, adds TOKENVAULTNAME and KEYROTATIONDATE, recreates a unique
		 * index on TABLENAME, creates SFNT_TOKEN_FORMAT and its index, creates four collection
		 * types, and builds a TV$ table with indexes for each vault. Nothing is committed or
		 * rolled back here, so a failure part way leaves whatever DDL already ran in place.
		 */
		public void upgrade(Connection connection, HashMap<String, String> upgradeHints) throws SQLException
		{
			Statement    statement = null, updateStatement = null;
			ResultSet    resultSet = null, vaultResultSet = null;
			
			String      updateStatementText, tokenLength = null, cipherLength = null;
			String      tokenVaultName, tableName, keyVaultTablespace = null;
			
			String schemaVersion = getSchemaVersion(connection, upgradeHints);

			// Validate the current schema
			if (schemaVersion.compareTo("5.5.0.000") >= 0)
			{
				System.out.println("==> 5.5.0: SCHEMA VERSION " + schemaVersion + " APPEARS TO BE UP TO DATE.");
				return;
			}

			statement       = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			// Two statements are needed because loops below keep a result set open on statement
			// while issuing other SQL; running that SQL on statement itself would close the result
			// set being walked.
			updateStatement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
		
			try
			{
				String tablespace = null;
				
				System.out.println("UPGRADING SFNT_KEY_TABLE");
				
				// Find the constraints
				updateStatementText = "SELECT CONSTRAINT_NAME FROM USER_CONSTRAINTS WHERE TABLE_NAME = 'SFNT_KEY_TABLE' AND CONSTRAINT_TYPE IN ('P', 'U')";
				
				try
				{
					resultSet = statement.executeQuery(updateStatementText);
				}
				
				catch(SQLException e)
				{
					System.out.println(updateStatementText + "\n" + e.getMessage());	
					throw e;
				}
		
				// Enumerate the constraints
				String constraintName;
				
				// Constraints go before indexes, because Oracle will not drop an index that
				// enforces a primary key or unique constraint while that constraint exists.
				while (resultSet.next())
				{
					constraintName = resultSet.getString(1);
					
					updateStatementText = "ALTER TABLE SFNT_KEY_TABLE DROP CONSTRAINT " + constraintName;
					System.out.println(updateStatementText);
					
					try
					{
						// Runs on updateStatement so resultSet, which belongs to statement, stays
						// open for the next constraint.
						updateStatement.executeQuery(updateStatementText);
					}
					
					catch(SQLException e) 
					{
						System.out.println(updateStatementText + "\n" + e.getMessage());	
						throw e;
					}
				}
				
				// Drop the indexes on the key table
				updateStatementText = "SELECT INDEX_NAME, TABLESPACE_NAME FROM USER_INDEXES " +
									  " WHERE TABLE_NAME = 'SFNT_KEY_TABLE'";
				
				try
				{
					resultSet = statement.executeQuery(updateStatementText);
				}
				
				catch(SQLException e)
				{
					System.out.println(updateStatementText + "\n" + e.getMessage());	
					throw e;
				}
		
				// Enumerate the indexes
				String indexName;
				
				while (resultSet.next())
				{
					indexName          = resultSet.getString(1);
					// Overwritten on each row, so it ends holding the tablespace of the last index
					// listed. It is reused for the new indexes on SFNT_KEY_TABLE and
					// SFNT_TOKEN_FORMAT; if the table had no index it stays null and the
					// TABLESPACE clause is left off.
					keyVaultTablespace = resultSet.getString(2);
					
					updateStatementText = "DROP INDEX \"" + indexName + "\""; 					
					System.out.println(updateStatementText);
					
					try
					{
						updateStatement.executeQuery(updateStatementText);
					}
					
					catch(SQLException e) 
					{
						System.out.println(updateStatementText + "\n" + e.getMessage());	
						throw e;
					}
				}
				
				resultSet.close();
		
				// Add the column
				updateStatementText = "ALTER TABLE SFNT_KEY_TABLE ADD(" +
										"TOKENVAULTNAME VARCHAR2(30) NULL, " +
										"KEYROTATIONDATE DATE NULL)"; 
				
				// Both new columns are nullable so existing rows can take them; TOKENVAULTNAME is
				// filled per vault near the end of this method.
				System.out.println(updateStatementText);				
						
				try
				{
					statement.executeQuery(updateStatementText);
				}
				
				catch(SQLException e) 
				{
					System.out.println(updateStatementText + "\n" + e.getMessage());	
					throw e;
				}
		
				// Add the index
				updateStatementText = "CREATE UNIQUE INDEX \"SFNT_KEY_TABLE_TN\" ON \"SFNT_KEY_TABLE\"(TABLENAME)";
				
				// Puts the new index in the same tablespace the dropped indexes used, when one was
				// found.
				if (keyVaultTablespace != null)
					updateStatementText += " TABLESPACE \"" + keyVaultTablespace + "\"";
					
				System.out.println(updateStatementText);				
						
				try
				{
					statement.executeQuery(updateStatementText);
				}

				catch(SQLException e) 
				{
					System.out.println(updateStatementText + "\n" + e.getMessage());	
					throw e;
				}

				// Create the formatting table
				System.out.println("CREATING SFNT_TOKEN_FORMAT TABLE");
				updateStatementText = "SELECT TABLESPACE_NAME FROM USER_TABLES " +
									  " WHERE TABLE_NAME = 'SFNT_KEY_TABLE'";
				
				System.out.println(updateStatementText);
				
				try
				{
					resultSet = statement.executeQuery(updateStatementText);
				}
				
				catch(SQLException e)
				{
					System.out.println(updateStatementText + "\n" + e.getMessage());	
					throw e;
				}
				
				// The row is read without checking next(), since SFNT_KEY_TABLE was altered just
				// above and must be listed in USER_TABLES.
				resultSet.next();
				tablespace = resultSet.getString(1);
				resultSet.close();
				
				updateStatementText  = "CREATE TABLE SFNT_TOKEN_FORMAT\n" +
										"(\n" +
										"  FORMATID          NUMBER(3)    NOT NULL,\n" +
										"  FORMATDESCRIPTION VARCHAR2(30) NULL,\n" +
										"  LEADPOSITIONS     NUMBER(3)    NOT NULL,\n" +
										"  TRAILPOSITIONS    NUMBER(3)    NOT NULL,\n" +
										"  LEADMASK          VARCHAR2(30) NULL,\n" +
										"  LUHNCHECK         NUMBER(1)    NOT NULL,\n" +
										"  TOKENLENGTH       NUMBER(3)    NOT NULL\n" +
										")";
				
				// The format table goes into SFNT_KEY_TABLE's tablespace when USER_TABLES reports
				// one, and into the user's default tablespace otherwise.
				if (tablespace != null)
					updateStatementText += " TABLESPACE " + tablespace;
				
				System.out.println(updateStatementText);				
						
				try
				{
					statement.executeQuery(updateStatementText);
				}

				
				catch(SQLException e) 
				{
					System.out.println(updateStatementText + "\n" + e.getMessage());	
					throw e;
				}
				
				updateStatementText  = "CREATE UNIQUE INDEX \"SFNT_TOKEN_FORMAT_TF\"\n" + 
									   " ON \"SFNT_TOKEN_FORMAT\"(FORMATID)";
					
				if (keyVaultTablespace != null)
					updateStatementText += " TABLESPACE \"" + keyVaultTablespace + "\"";
				
				System.out.println(updateStatementText);				
				
				try
				{
					statement.executeQuery(updateStatementText);
				}
				
				catch(SQLException e) 
				{
					System.out.println(updateStatementText + "\n" + e.getMessage());	
					throw e;
				}
				
				// Create the bulk I/O support types
				System.out.println("CREATING BULK I/O TYPES");
				// The two string types created here are later replaced by
				// TVMOracleUpgrader551To620 with NVARCHAR2(4000) versions; the RAW types are not
				// redefined by any later step.
				updateStatementText  = "CREATE TYPE TM_STRING_TABLE_IT AS TABLE OF VARCHAR2(2000)";
				
				System.out.println(updateStatementText);
				
				try
				{
					statement.executeQuery(updateStatementText);
				}

				catch(SQLException e) 
				{
					System.out.println(updateStatementText + "\n" + e.getMessage());	
					throw e;
				}
				
				updateStatementText  = "CREATE TYPE TM_RAW_TABLE_IT AS TABLE OF RAW(2000)";
				
				System.out.println(updateStatementText);
				
				try
				{
					statement.executeQuery(updateStatementText);
				}

				catch(SQLException e) 
				{
					System.out.println(updateStatementText + "\n" + e.getMessage());	
					throw e;
				}
				
				updateStatementText  = "CREATE TYPE TM_STRING_TABLE_OT IS VARRAY(10000) OF VARCHAR2(2000)";
				
				System.out.println(updateStatementText);
				
				try
				{
					statement.executeQuery(updateStatementText);
				}
								
				catch(SQLException e) 
				{
					System.out.println(updateStatementText + "\n" + e.getMessage());	
					throw e;
				}
				
				updateStatementText  = "CREATE TYPE TM_RAW_TABLE_OT IS VARRAY(10000) OF RAW(2000)";
				
				System.out.println(updateStatementText);
				
				try
				{
					statement.executeQuery(updateStatementText);
				}
								
				catch(SQLException e) 
				{
					System.out.println(updateStatementText + "\n" + e.getMessage());	
					throw e;
				}
				
				System.out.println("UPGRADING TOKEN VAULT STRUCTURES");
				
				updateStatementText  = "SELECT TABLENAME FROM SFNT_KEY_TABLE ORDER BY 1";
				 
				 System.out.println(updateStatementText);
				
					try
					{
						// vaultResultSet stays open on statement for the whole loop, which is why
						// every per-vault query and DDL below runs on updateStatement.
						vaultResultSet =statement.executeQuery(updateStatementText);
					}
				
					catch(SQLException e) 
					{
						System.out.println(updateStatementText + "\n" + e.getMessage());	
						throw e;
					}	
					
					// Iterate over the vaults
					while (vaultResultSet.next())
					{
						tableName      = vaultResultSet.getString(1);
						// Example: a vault table CARDS gets a new table TV$CARDS. The old table is
						// left in place and no rows are copied in this step.
						tokenVaultName = "TV$" + tableName;
						
						System.out.println("UPGRADING TOKEN VAULT " + tableName + " ==> " + tokenVaultName + ".");
						
						 // Look up for the tablespace
						 updateStatementText = "SELECT TABLESPACE_NAME FROM USER_TABLES WHERE TABLE_NAME = '" + tableName + "'";
						 
						 System.out.println(updateStatementText);
						
						 try
						 {
							resultSet = updateStatement.executeQuery(updateStatementText);
						 }
						
						 catch(SQLException e) 
						 {
							 System.out.println(updateStatementText + "\n" + e.getMessage());	
							 throw e;
						 }
						
						 // A TABLENAME with no table owned by this user is skipped, and its
						 // TOKENVAULTNAME stays null.
						 if (!resultSet.next())
							 continue;

						 tablespace = resultSet.getString(1);
						 resultSet.close();
						 
						 // Look up for the index tablespace
						 updateStatementText = "SELECT TABLESPACE_NAME FROM USER_INDEXES WHERE TABLE_NAME = '" + tableName + "' AND ROWNUM < 2";
						 
						 // ROWNUM < 2 keeps just one index row, so the vault's indexes all go into
						 // that one index's tablespace; a vault table without any index is skipped
						 // by the check below.
						 System.out.println(updateStatementText);
						
						 try
						 {
							resultSet = updateStatement.executeQuery(updateStatementText);
						 }
						
						 catch(SQLException e) 
						 {
							 System.out.println(updateStatementText + "\n" + e.getMessage());	
							 throw e;
						 }
						
						 if (!resultSet.next())
							 continue;

						 keyVaultTablespace = resultSet.getString(1);
						 resultSet.close();
						 
						 // Determine the size of the token and cipher columns
						 updateStatementText = "SELECT COLUMN_NAME, TO_CHAR(DATA_LENGTH) FROM USER_TAB_COLUMNS WHERE TABLE_NAME = '" + tableName + "' " +
											   		 "AND COLUMN_NAME IN ('TOKEN', 'CIPHERTEXT')";
						 
						 System.out.println(updateStatementText);
						
						 try
						 {
							resultSet = updateStatement.executeQuery(updateStatementText);
						 }
						
						 catch(SQLException e) 
						 {
							 System.out.println(updateStatementText + "\n" + e.getMessage());	
							 throw e;
						 }
						
						 String columnName, columnLength;
						 
						 while (resultSet.next())
						 {
							 columnName   = resultSet.getString(1);
							 columnLength = resultSet.getString(2);
							 
							 // TOKEN is always sized 2000 in the new table whatever its old
							 // length; only CIPHERTEXT keeps its measured size. Example:
							 // CIPHERTEXT with DATA_LENGTH 48 gives RAW(48) next to VARCHAR2(2000)
							 // for TOKEN.
							 if (columnName.compareTo("TOKEN") == 0)
								 tokenLength = "2000";
							 
							 else
								 if (columnName.compareTo("CIPHERTEXT") == 0)
									 cipherLength = columnLength;
						 }
						 
						 resultSet.close();
						 
						 // Create the new table
						 updateStatementText =  "CREATE TABLE \"" + tokenVaultName + "\"" + "\n" +
						 						"(\n" +
						 						"  CUSTOMDATA      VARCHAR2(256),\n" +
						 						"  MACVALUE        RAW(100)     NOT NULL,\n" +
						 						"  TOKEN           VARCHAR2(" + tokenLength  + ") NOT NULL,\n" +
						 						"  CIPHERTEXT      RAW(" + cipherLength + ")      NOT NULL,\n" +
						 						"  CREATIONDATE    DATE         NOT NULL,\n" +
						 						"  KEYROTATIONDATE DATE         NULL\n" +
						 						") TABLESPACE " + tablespace;
						 // The vault table goes into the old table's tablespace, while its indexes
						 // below go into the old table's index tablespace.
						 System.out.println(updateStatementText);
						 
						try
						{
							updateStatement.executeQuery(updateStatementText);
						}
										
						catch(SQLException e) 
						{
							System.out.println(updateStatementText + "\n" + e.getMessage());	
							throw e;
						}
						 						
						 updateStatementText =  "CREATE INDEX \"" + tokenVaultName + "_CD\"\n" +
						 						"  ON \"" + tokenVaultName + "\"(CREATIONDATE) TABLESPACE " + keyVaultTablespace;
						 System.out.println(updateStatementText);
						
							try
							{
								updateStatement.executeQuery(updateStatementText);
							}
											
							catch(SQLException e) 
							{
								System.out.println(updateStatementText + "\n" + e.getMessage());	
								throw e;
							}
						 updateStatementText =  "CREATE INDEX \"" + tokenVaultName + "_RD\"\n" +
						 						"  ON \"" + tokenVaultName + "\"(KEYROTATIONDATE) TABLESPACE " + keyVaultTablespace;
						 System.out.println(updateStatementText);
						 
							try
							{
								updateStatement.executeQuery(updateStatementText);
							}
											
							catch(SQLException e) 
							{
								System.out.println(updateStatementText + "\n" + e.getMessage());	
								throw e;
							}
						 // This _TK unique index on TOKEN is the one TVMOracleUpgrader650To660
						 // later names in USING INDEX when it adds the vault's primary key.
						 updateStatementText =  "CREATE UNIQUE INDEX \"" + tokenVaultName + "_TK\"\n" + 
						 						"  ON \"" +  tokenVaultName + "\"(TOKEN) TABLESPACE " + keyVaultTablespace;
						 System.out.println(updateStatementText);
						 
							try
							{
								updateStatement.executeQuery(updateStatementText);
							}
											
							catch(SQLException e) 
							{
								System.out.println(updateStatementText + "\n" + e.getMessage());	
								throw e;
							}
						 updateStatementText =  "CREATE UNIQUE INDEX \"" + tokenVaultName + "_CT\"\n" + 
						 						"  ON \"" + tokenVaultName + "\"(TOKEN, CUSTOMDATA) TABLESPACE " + keyVaultTablespace;
						 System.out.println(updateStatementText);
						 
						try
						{
							updateStatement.executeQuery(updateStatementText);
						}
										
						catch(SQLException e) 
						{
							System.out.println(updateStatementText + "\n" + e.getMessage());	
							throw e;
						}
						 
						 // This index has no TABLESPACE clause, so Oracle places it in the user's
						 // default tablespace.
						 updateStatementText =  "CREATE UNIQUE INDEX \"" + tokenVaultName + "_CM\"\n" +
						 						"  ON \"" + tokenVaultName + "\"(MACVALUE, CUSTOMDATA)";
						 System.out.println(updateStatementText);
						 
						 try
						 {
							updateStatement.executeQuery(updateStatementText);
						 }
										
						 catch(SQLException e) 
						 {
							 System.out.println(updateStatementText + "\n" + e.getMessage());	
							 throw e;
						 }
						 
						 // Links the old table to its new TV$ table; getSchemaVersion and every
						 // later step find vault tables only through this TOKENVAULTNAME value.
						 updateStatementText = "UPDATE SFNT_KEY_TABLE SET TOKENVAULTNAME = '" + tokenVaultName + "' WHERE TABLENAME = '" + tableName + "'";						
						 System.out.println(updateStatementText);
						 
						 try
						 {
							updateStatement.executeQuery(updateStatementText);
						 }
										
						 catch(SQLException e) 
						 {
							 System.out.println(updateStatementText + "\n" + e.getMessage());	
							 throw e;
						 }
					}
					
					vaultResultSet.close();
			}
			
			finally
			{
				// Closing both statements also closes any result set still open on them.
				statement.close();
				updateStatement.close();
			}
		}
	}
	
	private class TVMOracleUpgrader550To551 implements ITVMUpgrader
	{
		private final static String _name = "TVMOracle 5.5.0 to 5.5.1 Upgrader";
		
		public String name()
		{
			return _name;
		}
		
		/**
		 * Adds the SPLITTER and SPLICER columns; afterwards getSchemaVersion no longer reports
		 * 5.5.0.000.
		 */
		public void upgrade(Connection connection, HashMap<String, String> upgradeHints) throws SQLException
		{
			Statement statement     = null;
			String      updateStatementText;
			
			String currentSchemaVersion = getSchemaVersion(connection, upgradeHints);
			
			if (currentSchemaVersion.compareTo("5.5.1.000") >= 0)
			{
				System.out.println("==> 5.5.1: SCHEMA VERSION " + currentSchemaVersion + " APPEARS TO BE UP TO DATE.");
				return;
			}
			
			statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			System.out.println("UPGRADING SFNT_TOKEN_FORMAT TABLE");
			updateStatementText = "ALTER TABLE SFNT_TOKEN_FORMAT ADD (SPLITTER VARCHAR2(2000) NULL, " +
													" SPLICER  VARCHAR2(2000) NULL)";
			System.out.println(updateStatementText);
		
			try
			{
				statement.executeQuery(updateStatementText);
			}
		
			catch(SQLException e) 
			{
				System.out.println(e.getMessage());
				throw e;
			}
		
			finally
			{
				// Runs on both success and failure, so the statement is closed on every path after
				// it is created.
				statement.close();
			}
		}
	}

	private class TVMOracleUpgrader551To620 implements ITVMUpgrader
	{
		private final static String _name = "TVMOracle 5.5.1 to 6.2.0 Upgrader";
		
		public String name()
		{
			return _name;
		}
		
		/**
		 * Widens each vault still holding a VARCHAR2 TOKEN to NVARCHAR2 and redefines the string
		 * collection types. Once no vault's TOKEN is VARCHAR2, getSchemaVersion stops reporting
		 * 5.5.1.000.
		 */
		public void upgrade(Connection connection, HashMap<String, String> upgradeHints) throws SQLException
		{
			Statement       statement     = null;
			ResultSet       resultSet     = null;
			String			tokenVault;

			// The statement is created before the version check, so each exit path below closes it
			// explicitly.
			statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);

			String          schemaVersion;
			try
			{
				schemaVersion = getSchemaVersion(connection, upgradeHints);
			}
			catch (SQLException e)
			{
				statement.close();
				throw e;
			}

			if (schemaVersion.compareTo("6.2.0.000") >= 0)
			{
				System.out.println("==> 6.2.0: SCHEMA VERSION " + schemaVersion + " APPEARS TO BE UP TO DATE.");
				statement.close();
				return;
			}
			
			System.out.println("==> 6.2.0: SCHEMA VERSION " + schemaVersion + " REQUIRES UPGRADE.");
			
			// The script runs in insertion order: the two CREATE OR REPLACE TYPE statements first,
			// then one ALTER per vault in vault-name order.
			Vector<String>	updateScript  = new Vector<String>();

			// Build the upgrade script
			// Bulk I/O Types
			updateScript.add("CREATE OR REPLACE TYPE TM_STRING_TABLE_IT AS TABLE OF NVARCHAR2(4000)");
			updateScript.add("CREATE OR REPLACE TYPE TM_STRING_TABLE_OT IS VARRAY(10000) OF NVARCHAR2(4000)");
			
			// Enumerate the token vaults
			String query = "" + 
				"SELECT   DISTINCT SKT.TOKENVAULTNAME " +
				"FROM     USER_TAB_COLUMNS UTC, " + 
				"SFNT_KEY_TABLE SKT " + 
				"WHERE    UTC.TABLE_NAME = SKT.TOKENVAULTNAME AND " + 
				"     UTC.COLUMN_NAME = 'TOKEN' AND " + 
		       	"     UTC.DATA_TYPE = 'VARCHAR2' " +
	       	 	"ORDER BY SKT.TOKENVAULTNAME";
			
			try
			{
				resultSet = statement.executeQuery(query);
				
				while (resultSet.next())
				{
					tokenVault = resultSet.getString(1);  
					// Example: vault TV$CARDS adds ALTER TABLE "TV$CARDS" MODIFY(TOKEN
					// NVARCHAR2(2000), CUSTOMDATA NVARCHAR2(1000)).
					updateScript.add("ALTER TABLE \"" + tokenVault + "\"" + " MODIFY(TOKEN NVARCHAR2(2000)," + " CUSTOMDATA NVARCHAR2(1000))");
				}
			}
		
			catch (SQLException e)
			{
				statement.close();
				throw e;
			}

			// The whole result is read into updateScript first, because running the script on the
			// same statement would close this result set.
			resultSet.close();

			// Execute the update
			resultSet = null;
			
			// No error code is tolerated here; the first failure closes the statement and stops
			// the remaining statements, leaving earlier ones applied.
			for (int i = 0; i < updateScript.size(); i++)
			{
				String sql = (String)updateScript.get(i);
				
				System.out.println(sql);
				
				try
				{
					statement.executeQuery(sql);
				}
			
				catch(SQLException e)
				{
					statement.close();
					throw e;
				}
			}
			
			if (resultSet != null)
				resultSet.close();
			
			if (statement != null)
				statement.close();
		}
	}
	
	private class TVMOracleUpgrader620To630 implements ITVMUpgrader
	{
		private final static String _name = "TVMOracle 6.2.0 to 6.3.0 Upgrader";
		
		public String name()
		{
			return _name;
		}
		
		/**
		 * Adds CUSTOMTOKENIZER, CUSTOMVALIDATOR and FORMATWITHVALIDATOR; afterwards
		 * getSchemaVersion reports at least 6.3.0.000.
		 */
		public void upgrade(Connection connection, HashMap<String, String> upgradeHints) throws SQLException
		{
			Statement statement = null;

			String      updateStatementText;
			
			String currentSchemaVersion = getSchemaVersion(connection, upgradeHints);
			
			if (currentSchemaVersion.compareTo("6.3.0.000") >= 0)
			{
				System.out.println("==> 6.3.0: SCHEMA VERSION " + currentSchemaVersion + " APPEARS TO BE UP TO DATE.");
				return;
			}
	
			statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			System.out.println("UPGRADING SFNT_TOKEN_FORMAT TABLE");
			updateStatementText = "ALTER TABLE SFNT_TOKEN_FORMAT" +
									" ADD (CUSTOMTOKENIZER VARCHAR2(2000) NULL, " +
									" CUSTOMVALIDATOR VARCHAR2(2000) NULL, " + 
									" FORMATWITHVALIDATOR NUMBER(3) NULL)";
			System.out.println(updateStatementText);
		
			try
			{
				statement.executeQuery(updateStatementText);
			}
		
			catch(SQLException e) 
			{
				System.out.println(e.getMessage());
				throw e;
			}
		
			finally
			{
				statement.close();
			}
		}
	}

	private class TVMOracleUpgrader630To650 implements ITVMUpgrader
	{
		private final static String _name = "TVMOracle 6.3.0 to 6.5.0 Upgrader";
		
		public String name()
		{
			return _name;
		}
	
		/**
		 * Adds three length-related columns to SFNT_TOKEN_FORMAT, then gives each vault lacking it
		 * a PROPAGATED column and a companion _LOCK table.
		 */
		public void upgrade(Connection connection, HashMap<String, String> upgradeHints) throws SQLException
		{
			Statement       statement        = null;
			String           updateStatementText;
			String          currentSchemaVersion = getSchemaVersion(connection, upgradeHints);
			// Skip if the schema is already at 6.5.0 or later
			if (currentSchemaVersion.compareTo("6.5.0.000") >= 0)
			{
				System.out.println("==> 6.5.0: SCHEMA VERSION " + currentSchemaVersion + " APPEARS TO BE UP TO DATE.");
				return;
			}
		
			statement      = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
		
			// Add three columns to the token format table
			System.out.println("UPGRADING SFNT_TOKEN_FORMAT TABLE");
			updateStatementText = "ALTER TABLE SFNT_TOKEN_FORMAT" +
									" ADD (MINLENGTH NUMBER(3) NULL, " +
								       	                  " MAXLENGTH NUMBER(3) NULL, " + 
                               						   " FORMATFORTOKEN NUMBER(3) NULL)";
			System.out.println(updateStatementText);
			try
			{
				// A failure here closes the statement and stops the step before any vault is
				// touched.
				statement.executeQuery(updateStatementText);
			}
			catch(SQLException e) 
			{
				statement.close();
				System.out.println(e.getMessage());
				throw e;
			}
			
			// There is a new table needed for each existing token vault which is a lock table.
			
			ArrayList<String>	updateScript = new ArrayList<String>();
			// MINUS yields vault names from SFNT_KEY_TABLE whose table has no PROPAGATED column,
			// sorted by name. A name with no matching table also appears, since it is absent from
			// the second query. Null names collapse to one null row, skipped below.
			String query = "SELECT SKT.TOKENVAULTNAME FROM SFNT_KEY_TABLE SKT\n" +
			               "MINUS\n" +
			               "SELECT DISTINCT UTC.TABLE_NAME FROM USER_TAB_COLUMNS UTC, SFNT_KEY_TABLE SKT\n" +
			               "WHERE SKT.TOKENVAULTNAME = UTC.TABLE_NAME AND " +
	      	 				"UTC.COLUMN_NAME = 'PROPAGATED' ORDER BY 1";
			// statement2 is the same object as statement, so resultSet must be fully read and
			// closed before the script runs on statement.
			Statement statement2 = statement;
			ResultSet resultSet;
			try
			{
				resultSet = statement2.executeQuery(query);
				
				// For each token vault that is lacking this column
				// Add the extra column and the lock table
				//
				while (resultSet.next())
				{
					if (resultSet.getString(1) == null)
						continue;
					// Example: vault TV$CARDS adds ALTER TABLE "TV$CARDS" ADD PROPAGATED
					// NVARCHAR2(20) NULL and CREATE TABLE "TV$CARDS_LOCK" ( LOCKER CHAR NULL ).
					updateScript.add("ALTER TABLE \"" + resultSet.getString(1) + "\"" + " ADD PROPAGATED NVARCHAR2(20) NULL");
					updateScript.add("CREATE TABLE \"" + resultSet.getString(1) + "_LOCK\" ( LOCKER CHAR NULL )");
				}
			}
			
			catch (SQLException e)
			{
				statement.close();
				throw e;
			}
			
			resultSet.close();
		
			// Execute the update - tolerate dupes
			resultSet = null;
			
			for (int i = 0; i < updateScript.size(); i++)
			{
				String sql = (String)updateScript.get(i);
				
				System.out.println(sql);
				
				try
				{
					// Error 955 is passed over so that a rerun can go past a _LOCK table that
					// already exists; any other code closes the statement and rethrows, keeping
					// whatever ran earlier.
					statement.executeQuery(sql);
				}
			
				catch(SQLException e)
				{
					// Duplicate object name error code
					if (e.getErrorCode() != 955)
					{
						statement.close();
						throw e;
					}
				}
			}
			
			if (resultSet != null)
				resultSet.close();
			
			if (statement != null)
				statement.close();
		}
	}
	

	private class TVMOracleUpgrader650To660 implements ITVMUpgrader
	{
		private final static String _name = "TVMOracle 6.5.0 to 6.6.0 Upgrader";
		
		public String name()
		{
			return _name;
		}
		
		/**
		 * Adds to each vault a primary key on TOKEN named after the vault with a _PK suffix, built
		 * on the _TK unique index that the 5.3.0 step created.
		 */
		public void upgrade(Connection connection, HashMap<String, String> upgradeHints) throws SQLException
		{
			Statement   statement    = null;
			
			String      tblName,
						tkName ;
			String		updateStatementText;
			String      userSchemaName = upgradeHints.get("TokenVaultSchemaName");
			String 		currentSchemaVersion = getSchemaVersion(connection, upgradeHints);
			String query = ""
				+ "SELECT SKT.TOKENVAULTNAME FROM SFNT_KEY_TABLE SKT";
			
			if (currentSchemaVersion.compareTo("6.6.0.000") > 0)
			{
				System.out.println("==> 6.6.0: SCHEMA VERSION " + currentSchemaVersion + " APPEARS TO BE UP TO DATE.");
				return;
			}
			
			ResultSet  resultSet;
			statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			ArrayList<String> primaryKeys = new ArrayList<String>(); 
			try
			{
				resultSet = statement.executeQuery(query);
				// add the keys all to memory
				while (resultSet.next())
				{
					tblName = resultSet.getString(1);  
					tkName = tblName +"_PK"; 
					if (tblName == null)
						continue;
					// Example: vault TV$CARDS gives ALTER TABLE "TV$CARDS" ADD CONSTRAINT
					// "TV$CARDS_PK" PRIMARY KEY (TOKEN) USING INDEX "TV$CARDS_TK".
					primaryKeys.add("ALTER TABLE \"" + tblName + "\"" + " ADD CONSTRAINT "+" \""+ tkName + "\"" 
					+" "+" PRIMARY KEY (TOKEN) USING INDEX "+" \""+ tblName +"_TK\"");					
				}
			}
		
			catch (SQLException e)
			{
				statement.close();
				throw e;
			}
		
			resultSet.close();
			// Now apply the primary keys
			System.out.println("APPLYING PRIMARY KEY... ");
			for (int i = 0; i < primaryKeys.size(); i++)
			{
				updateStatementText = primaryKeys.get(i);
				System.out.println(updateStatementText);
				
				try
				{
					statement.executeQuery(updateStatementText);
				}
			
			catch(SQLException e) 
			{
				
				// Errors 2260 and 1418 are passed over silently and the loop moves to the next
				// vault; any other code is printed, the statement is closed, and the error is
				// rethrown.
				if( e.getErrorCode() != 2260  && 
					e.getErrorCode() != 1418 )  // can skip this error  ORA-02260,1418
				{
					statement.close();
					System.out.println(e.getLocalizedMessage());	
					throw e;
				}
				
			}
			}
			statement.close();
		
		}
	}
	

	private class TVMOracleUpgrader660To810 implements ITVMUpgrader
	{
		private final static String _name = "TVMOracle 6.6.0 to 8.1.0 Upgrader";
		
		public String name()
		{
			return _name;
		}
		
		/**
		 * For each vault lacking LASTACCESSDATE, widens CIPHERTEXT to RAW(2000) and adds
		 * LASTACCESSDATE.
		 */
		public void upgrade(Connection connection, HashMap<String, String> upgradeHints) throws SQLException
		{
			Statement statement = null;
			ResultSet resultSet = null;
			
			String currentSchemaVersion = getSchemaVersion(connection, upgradeHints);
			
			if (currentSchemaVersion.compareTo("8.1.0.000") >= 0)
			{
				System.out.println("==> 8.1.0: SCHEMA VERSION " + currentSchemaVersion + " APPEARS TO BE UP TO DATE.");
				return;
			}
			statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			ArrayList<String> modifyTokenVaultTable = new ArrayList<String>();
	
			// Vaults that already have LASTACCESSDATE are left out, so a vault finished on an
			// earlier run is not altered again. A vault whose MODIFY succeeded but whose ADD
			// failed is listed again and gets the MODIFY once more.
			String query = "SELECT SKT.TOKENVAULTNAME FROM SFNT_KEY_TABLE SKT\n" +
			               "MINUS\n" +
			             "SELECT DISTINCT UTC.TABLE_NAME FROM USER_TAB_COLUMNS UTC, SFNT_KEY_TABLE SKT\n" +
			               "WHERE SKT.TOKENVAULTNAME = UTC.TABLE_NAME AND " +
	      	 				"UTC.COLUMN_NAME = 'LASTACCESSDATE' ORDER BY 1";
			try
			{
				resultSet = statement.executeQuery(query);
				// collect the statements for each token vault
				while (resultSet.next())
				{
					if (resultSet.getString(1) == null)
						continue;
					modifyTokenVaultTable.add("ALTER TABLE \"" + resultSet.getString(1) + "\"" + " MODIFY CIPHERTEXT " + "RAW(2000)");					
					modifyTokenVaultTable.add("ALTER TABLE \"" + resultSet.getString(1) + "\"" + " ADD LASTACCESSDATE "+"DATE NULL");					
				}
			}
			catch (SQLException e)
			{
				System.out.println("Halting upgrade : cause :" +e.getLocalizedMessage());
				statement.close();
				throw e;
			}finally
			{
				// Runs on both the success and failure paths, so the result set is closed before
				// the script reuses the statement.
				if( resultSet != null)
				{
					resultSet.close();
				    resultSet = null;
				}
			}
			
			// Now do the modifications
			String updateStatementText;
			// Statements run in pairs per vault, MODIFY before ADD, in vault-name order.
			for (int i = 0; i < modifyTokenVaultTable.size(); i++)
			{
				updateStatementText = modifyTokenVaultTable.get(i);
				System.out.println(updateStatementText);
				
				try
				{
					statement.executeQuery(updateStatementText);
				}
			
				catch(SQLException e) 
				{
					if( e.getErrorCode() != 1430 ) // skip if the column is already added
					{
						statement.close();
						throw e;
					}
				}
			}
			
			
			if (statement != null)
				statement.close();
		}
	}
	private class TVMOracleUpgrader810To830 implements ITVMUpgrader {
		private final static String _name = "TVMOracle 8.1.0 to 8.3.0 Upgrader";

		public String name() {
			return _name;
		}// name

		/**
		 * Adds TOKENPROPERTY to each vault lacking it. Giving the NOT NULL column a DEFAULT lets
		 * Oracle add it to a table that already has rows, since existing rows take the default:
		 * sixteen asterisks, which fill NVARCHAR2(16) exactly.
		 */
		public void upgrade(Connection connection,
				HashMap<String, String> upgradeHints) throws SQLException {
			Statement statement = null;
			ResultSet resultSet = null;

			String currentSchemaVersion = getSchemaVersion(connection,
					upgradeHints);

			if (currentSchemaVersion.compareTo("8.3.0.000") >= 0) {
				System.out
						.println("==> 8.3.0: SCHEMA VERSION "
								+ currentSchemaVersion
								+ " APPEARS TO BE UP TO DATE.");
				return;
			}

			statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_UPDATABLE);

			ArrayList<String> updateScript = new ArrayList<String>();
			/*
			 * get the list of token vaults that has to be modified
			 */
			String query = "SELECT SKT.TOKENVAULTNAME FROM SFNT_KEY_TABLE SKT\n"
					+ "MINUS\n"
					+ "SELECT DISTINCT UTC.TABLE_NAME FROM USER_TAB_COLUMNS UTC, SFNT_KEY_TABLE SKT\n"
					+ "WHERE SKT.TOKENVAULTNAME = UTC.TABLE_NAME AND "
					+ "UTC.COLUMN_NAME = 'TOKENPROPERTY' ORDER BY 1";
			try {
				resultSet = statement.executeQuery(query);
				// collect the statements for each token vault
				while (resultSet.next()) {
					if (resultSet.getString(1) == null)
						continue;
					// Example: vault TV$CARDS gives ALTER TABLE "TV$CARDS" ADD TOKENPROPERTY
					// NVARCHAR2(16) DEFAULT '****************' NOT NULL.
					updateScript.add("ALTER TABLE \"" + resultSet.getString(1) + "\""
							+ " ADD TOKENPROPERTY "
							+ "NVARCHAR2(16) DEFAULT '****************' NOT NULL");
				}
			} catch (SQLException e) {
				System.out.println("Halting upgrade : cause :"
						+ e.getLocalizedMessage());
				statement.close();
				throw e;
			} finally {
				if (resultSet != null) {
					resultSet.close();
					resultSet = null;
				}
			}// finally

			// Now do the modifications
			String updateStatementText;
			for (int i = 0; i < updateScript.size(); i++) {
				updateStatementText = updateScript.get(i);
				System.out.println(updateStatementText);

				try {
					statement.executeQuery(updateStatementText);
				}// try
				catch (SQLException e) {
					if (e.getErrorCode() != 1430) // skip if the column is
													// already added
					{
						statement.close();
						throw e;
					}
				}// catch
			}// for

			if (statement != null)
				statement.close();
		}// upgrade
	}// TVMOracleUpgrader810To830

	
	private class TVMOracleUpgrader830To840 implements ITVMUpgrader { 
		private final static String _name = "TVMOracle 8.3.0 to 8.4.0 Upgrader";
		public String name() { 
			return _name; 
		}
		public void upgrade
			(Connection connection,HashMap <String, String> upgradeHints)
		throws SQLException {
			Statement statement = null; 
			
			/**
			 * get the current schema version and upgrade if necessary
			 */
			String currentSchemaVersion = getSchemaVersion(connection, upgradeHints);
			
			if (currentSchemaVersion.compareTo("8.4.0.000") >= 0) {
					System.out.println("==> 8.4.0: SCHEMA VERSION " +
							currentSchemaVersion + " APPEARS TO BE UP TO DATE.");
						return;
			}
			
			statement = connection.createStatement
				(ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
			
			// OR REPLACE lets this statement run again when the type already exists; any error is
			// printed and rethrown without an error-code filter.
			String dyn_sql=" CREATE OR REPLACE TYPE TM_INTEGER_TABLE_OT "
				+ "IS VARRAY(10000) OF INTEGER ";
			
			try {
				System.out.println(dyn_sql);
				statement.executeQuery(dyn_sql);
					} 
			catch (SQLException e) {
				System.out.println(e.getLocalizedMessage());
				statement.close();
				throw e;
			}
			
			if (statement != null)
				statement.close();
		}//upgrade	
	}//TVMOracleUpgrader830To840
	/**
	 * Support TVM CustomTokenProperty
	 *
	 */
	private class TVMOracleUpgrader840To842 implements ITVMUpgrader
	{
		private final static String _name = "TVMOracle 8.4.0 to 8.4.2 Upgrader";
		public String name() 
		{ 
			return _name; 
		}
	
		/**
		 * Adds a nullable CUSTOMTOKENPROPERTY NVARCHAR2(255) column to each vault lacking it,
		 * using the same collect-then-alter pattern and tolerated error code as the 6.6.0 to 8.1.0
		 * step.
		 */
		public void upgrade( Connection connection,
				HashMap<String, String> upgradeHints
		) throws SQLException
		{
			Statement statement = null; 
			ResultSet resultSet = null;
	
			String currentSchemaVersion = getSchemaVersion( connection, upgradeHints );
	
			if( currentSchemaVersion.compareTo( "8.4.2.000") >= 0 )
			{
					System.out.println( "==> 8.4.2: SCHEMA VERSION " +
						currentSchemaVersion + " APPEARS TO BE UP TO DATE." );
						return;
			}
	
			statement = connection.createStatement(
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
			ArrayList<String> modifyList = new ArrayList<String>();
			
			/*
			 * get the list of token vaults that has to be modified
			*/
	
			String query = "SELECT SKT.TOKENVAULTNAME FROM SFNT_KEY_TABLE SKT\n" +
		            		"MINUS\n" +
		            		"SELECT DISTINCT UTC.TABLE_NAME FROM USER_TAB_COLUMNS UTC, SFNT_KEY_TABLE SKT\n" +
		               		"WHERE SKT.TOKENVAULTNAME = UTC.TABLE_NAME AND " +
		               		"UTC.COLUMN_NAME = 'CUSTOMTOKENPROPERTY' ORDER BY 1";
			try	
			{
				// The MINUS query leaves out vaults that already have CUSTOMTOKENPROPERTY, so
				// reruns only reach vaults still missing it.
				resultSet = statement.executeQuery( query );
				// collect the statements for each token vault
				while (resultSet.next())
				{
					if (resultSet.getString(1) == null)
						continue;
					modifyList.add("ALTER TABLE \"" + resultSet.getString(1) + "\""
							+ " ADD CUSTOMTOKENPROPERTY "
							+ "NVARCHAR2(255) NULL");
				}// while
			}// try
			catch (SQLException e)
			{
				System.out.println("Halting upgrade : cause :" +e.getLocalizedMessage());
				statement.close();
				throw e;
			}finally
			{
				if( resultSet != null)
				{
					resultSet.close();
					resultSet = null;
				}
			}// finally
	
			// Now do the modifications
			String updateStatementText;
			for( int i = 0; i < modifyList.size(); i++)
			{
				updateStatementText = modifyList.get( i );
				System.out.println( updateStatementText );
				try	{
					statement.executeQuery( updateStatementText );
				}// try
				catch(SQLException e) 
				{
					if( e.getErrorCode() != 1430 ) 	// skip if the column is already added
					{
						statement.close();
						throw e;
					}
				}// catch
			}// for
	
			if( statement != null )
				statement.close();
		}//upgrade	
	}// TVMOracleUpgrader840To842 class
	
	private class TVMOracleUpgrader842To843 implements ITVMUpgrader
	{
		private final static String _name = "TVMOracle 8.4.2 to 8.4.3 Upgrader";
		public String name() 
		{ 
			return _name; 
		}
	
		/**
		 * Changes nothing in the database; both branches only print a message, so the step
		 * succeeds for any version getSchemaVersion returns.
		 */
		public void upgrade( Connection connection,
				HashMap<String, String> upgradeHints
		) throws SQLException
		{
			String currentSchemaVersion = getSchemaVersion( connection, upgradeHints );
	
			if( currentSchemaVersion.compareTo( "8.4.3.000") >= 0 )
			{
					System.out.println( "==> 8.4.2: SCHEMA VERSION " +
									 currentSchemaVersion + " APPEARS TO BE UP TO DATE." );
					return;
			}
	
			System.out.println( "==> 8.4.2: SCHEMA VERSION " + 
					"8.4.3.000" + " APPEARS TO BE UP TO DATE." );
	
		}//upgrade	
	}// TVMOracleUpgrader842To843 class
	
	private class TVMOracleUpgrader843To850 implements ITVMUpgrader
	{
		private final static String _name = "TVMOracle 8.4.3 to 8.5.0 Upgrader";
		public String name() 
		{ 
			return _name; 
		}
	
		/**
		 * Like the step above, it makes no schema change and only prints a message, whichever
		 * branch is taken.
		 */
		public void upgrade( Connection connection,
				HashMap<String, String> upgradeHints
		) throws SQLException
		{
			String currentSchemaVersion = getSchemaVersion( connection, upgradeHints );
	
			if( currentSchemaVersion.compareTo( "8.5.0.000") >= 0 )
			{
					System.out.println( "==> 8.4.3: SCHEMA VERSION " +
									 currentSchemaVersion + " APPEARS TO BE UP TO DATE." );
					return;
			}
	
			System.out.println( "==> 8.4.3: SCHEMA VERSION " + 
					"8.5.0.000" + " APPEARS TO BE UP TO DATE." );
	
		}//upgrade	
	}// TVMOracleUpgrader843To850 class

}
