/*
 * Generates and installs the MySQL stored functions that insert into or look up tokens in a token
 * vault table, and reads the server version through JDBC metadata. Both create methods build the
 * function name with getMySQLTokenizeFunctionName, which quotes it through getObjectName. They add
 * the COMMENT and other characteristics through addFunctionCharacteristics, then run the DROP and
 * the CREATE in that order on a single Statement. The only shared state is the name-length
 * constant.
 */
package com.drametix.token.tvm;

import com.drametix.token.TokenService;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;

class TVMMySQLUtilities
{
	/**
	 * MySQL's limit on identifier length, which the function name must fit within once the prefix
	 * is added.
	 */
	private static final int MAX_FUNCTIONNAME_LENGTH = 64;


	/**
	 * Reports true for version 5.1 or newer, and also when the version can't be read. For example,
	 * 5.0 gives false, while 5.1 and 8.0 give true.
	 */
	static boolean serverSupportsTablespaces(Connection sqlConnection)
	{
		int[] versionArray = getDatabaseVersion(sqlConnection);

		return (versionArray!=null)?(versionArray[0]>5 || (versionArray[0]==5 && versionArray[1]>=1)):true;  // >= 5.1
	}

	/**
	 * Returns {major, minor} from the driver metadata, or null if the metadata call throws, so
	 * callers must check for null before indexing.
	 */
	static int[] getDatabaseVersion(Connection sqlConnection)
	{
		int[] rval = new int[2];
		DatabaseMetaData dmd = null;

		try
		{
			dmd = sqlConnection.getMetaData();
			rval[0] = dmd.getDatabaseMajorVersion();
			rval[1] = dmd.getDatabaseMinorVersion();
		}
		catch (SQLException ex)
		{
			// A half-filled array is never returned; any metadata failure yields null.
			rval = null;
		}

		return rval;
	}

	/**
	 * Returns the server's full product version text, or null when the metadata can't be read.
	 */
	static String getDatabaseVersionAsString(Connection sqlConnection)
	{
		DatabaseMetaData dmd = null;
		String rval = null;

		try
		{
			dmd = sqlConnection.getMetaData();
			rval = dmd.getDatabaseProductVersion();
		}
		catch (SQLException ex)
		{
			rval = null;
		}

		return rval;
	}

	
	/**
	 * Uses the same quoted name as the CREATE, so the drop removes the function the create methods
	 * install; the ";;" terminator matches the one ending the CREATE text.
	 */
	static String getDropFunctionSql(String schema, String name) throws SQLException
	{
		String functionName = getMySQLTokenizeFunctionName(schema, name);
		return "DROP FUNCTION IF EXISTS " + functionName + ";;\n";
	}

	/**
	 * Installs a function for callers that supply their own token. An existing row with the same
	 * macvalue and customdata wins and its token is returned. If the supplied token already
	 * belongs to another row, the function returns NULL. Otherwise it inserts the row and returns
	 * the supplied token. Throws SQLException if the name is too long or if either the drop or the
	 * create fails.
	 */
	static void createNonSequentialMySQLFunction(Connection sqlConn, String schema, String name, boolean isDebug) throws SQLException
	{
		String functionName = getMySQLTokenizeFunctionName(schema, name);
		
		String dropFunctionSql = getDropFunctionSql(schema, name);
	
		StringBuilder functionQuery = new StringBuilder();
		functionQuery.append("CREATE FUNCTION " + functionName + "(\n");
		functionQuery.append("  token NVARCHAR(255),\n");
		functionQuery.append("  customdata NVARCHAR(255),\n");
		functionQuery.append("  ciphertext VARBINARY(275),\n");
		functionQuery.append("  propagated NVARCHAR(20),\n");
		functionQuery.append("  macvalue VARBINARY(255),\n");
		functionQuery.append("   updateLastAccessDate BIT(1),\n");
		functionQuery.append("   tokenproperty NVARCHAR(16),\n");
		functionQuery.append("   customtokenproperty NVARCHAR(255))\n\n");
		functionQuery.append(" RETURNS NVARCHAR(255)\n\n");

		addFunctionCharacteristics(functionQuery, "Non-sequential token vault");

		functionQuery.append("\nBEGIN\n\n");
		functionQuery.append("  DECLARE outToken NVARCHAR(255);\n");
		functionQuery.append("  DECLARE duplicateKey INT DEFAULT 0;\n" );
		functionQuery.append("  DECLARE unknownError INT DEFAULT 0;\n\n" );
		
		// CONTINUE handlers let the function keep running after a failed INSERT, so the flags can
		// be checked afterwards. Error 1062 (duplicate key) is kept apart from all other errors.
		functionQuery.append("  DECLARE CONTINUE HANDLER FOR 1062 SET duplicateKey = 1;");
		functionQuery.append("  DECLARE CONTINUE HANDLER FOR SQLEXCEPTION SET unknownError = 1;");
        
		functionQuery.append("  SELECT tt.token INTO outToken FROM " + name + " tt WHERE tt.macvalue = macvalue AND tt.customdata = customdata;\n");
		functionQuery.append("  IF outToken IS NOT NULL THEN\n");
		functionQuery.append("    RETURN outToken;\n");
		functionQuery.append("  END IF;\n\n");

		// Reaching this point means no row matched the data. A non-null result here means the
		// token is already taken, so NULL signals the collision.
		functionQuery.append("  SELECT tt.token INTO outToken FROM " + name + " tt WHERE token = tt.token;\n\n");

		functionQuery.append("  IF outToken IS NOT NULL THEN\n");
		functionQuery.append("    RETURN NULL;\n");
		functionQuery.append("  END IF;\n\n");
		
		functionQuery.append(" IF(updateLastAccessDate = 1) THEN\n");
		functionQuery.append("   INSERT INTO " + name + " (token, ciphertext, macvalue, customdata, creationdate, propagated, lastaccessdate, tokenproperty,customtokenproperty)\n");
		functionQuery.append("    VALUES ( token, ciphertext, macvalue, customdata, NOW(), propagated, NOW(), tokenproperty,customtokenproperty);\n\n");
		functionQuery.append("  ELSE\n");
		functionQuery.append("   INSERT INTO " + name + " (token, ciphertext, macvalue, customdata, creationdate, propagated, tokenproperty,customtokenproperty)\n");
		functionQuery.append("    VALUES ( token, ciphertext, macvalue, customdata, NOW(), propagated, tokenproperty,customtokenproperty);\n\n");
		functionQuery.append("  END IF;\n\n");
		// A duplicate key means another row with this data was inserted between the first lookup
		// and this INSERT, so the stored token is returned instead.
		functionQuery.append("  IF duplicateKey = 1 THEN\n");
		functionQuery.append("    SELECT tt.token INTO outToken FROM " + name + " tt WHERE tt.macvalue = macvalue AND tt.customdata = customdata;\n" );
		functionQuery.append("    RETURN outToken;\n" );
		functionQuery.append("  END IF;\n\n" );
		
		functionQuery.append("  IF unknownError = 1 THEN\n");
		functionQuery.append("    RETURN NULL;\n");
		functionQuery.append("  END IF;\n\n");
		
		functionQuery.append("  RETURN token;\n\n");
		functionQuery.append("END ;;");
		
		String functionSql = functionQuery.toString();
		if (isDebug)
		{
			TVMUtilities.log(0, "DEBUG: Executing: " + functionSql);
		}

		Statement sqlStatement = null;
	
		// The statement is closed here before rethrowing, because the second try is never reached
		// and its finally block won't run. Only the message text of the original exception is
		// kept.
		try
		{
			sqlStatement = sqlConn.createStatement();
			//	Drop any existing function
			sqlStatement.executeUpdate(dropFunctionSql);
		}
		catch (SQLException ex)
		{
			TVMUtilities.cleanupObject(sqlStatement);
			throw new SQLException("Failed dropping an existing MySQL non-sequential token function: " + ex.getLocalizedMessage());
        }
        
        // Runs after the drop, since CREATE FUNCTION fails when a function with that name already
        // exists. The finally block closes the statement whether or not the create succeeds.
        try
        {
            sqlStatement.executeUpdate(functionSql);                
       }
        catch (SQLException ex)
		{
			throw new SQLException("Failed creating MySQL non-sequential token function: " + ex.getLocalizedMessage());
        }
        finally
        {
			TVMUtilities.cleanupObject(sqlStatement);
        }
	}

	/**
	 * Installs a function for vaults whose tokens come from the table itself. No token parameter
	 * is taken. A repeat of known macvalue and customdata returns the existing token, refreshing
	 * lastaccessdate when asked. New data is inserted without a token column, and the
	 * auto-increment id is returned. The drop, create and cleanup steps are the same as in the
	 * non-sequential method.
	 */
	static void createSequentialMySQLFunction(Connection sqlConn, String schema, String name, boolean isDebug) throws SQLException
	{
		String functionName = getMySQLTokenizeFunctionName(schema, name);
		
		String dropFunctionSql = getDropFunctionSql(schema, name);
	
		StringBuilder functionQuery = new StringBuilder();
		functionQuery.append("CREATE FUNCTION " + functionName + "(\n");
		functionQuery.append("  customdata NVARCHAR(255),\n");
		functionQuery.append("  ciphertext VARBINARY(275),\n");
		functionQuery.append("  macvalue VARBINARY(255),\n");
		functionQuery.append("   updateLastAccessDate BIT(1),\n");
		functionQuery.append("   tokenproperty NVARCHAR(16),\n");
		functionQuery.append("   customtokenproperty NVARCHAR(255))\n\n");
		functionQuery.append(" RETURNS NVARCHAR(255)\n\n");

		addFunctionCharacteristics(functionQuery, "Sequential token vault");

		functionQuery.append("\nBEGIN\n\n");
		functionQuery.append("  DECLARE outToken NVARCHAR(255) DEFAULT NULL;\n");
		functionQuery.append("  DECLARE duplicateKey INT DEFAULT 0;\n");
		functionQuery.append("  DECLARE unknownError INT DEFAULT 0;\n\n");

		functionQuery.append("  DECLARE CONTINUE HANDLER FOR 1062 SET duplicateKey = 1;\n");
		functionQuery.append("  DECLARE CONTINUE HANDLER FOR SQLEXCEPTION SET unknownError = 1;\n\n");

		// lastaccessdate is touched only on a hit when the flag is set; a miss sets it in the
		// INSERT below instead.
		functionQuery.append("  SELECT tt.token INTO outToken FROM " + name + " tt WHERE tt.macvalue = macvalue AND tt.customdata = customdata;\n");
		functionQuery.append("  IF outToken IS NOT NULL THEN\n");
		functionQuery.append("     IF(updateLastAccessDate = 1) THEN\n");
		functionQuery.append("      UPDATE  " + name + " tt SET lastaccessdate = NOW() WHERE tt.token = outToken;\n");
		functionQuery.append("     END IF;\n\n");
		
		functionQuery.append("    RETURN outToken;\n");
		functionQuery.append("  END IF;\n\n");

		functionQuery.append(" IF(updateLastAccessDate = 1) THEN\n");
		functionQuery.append("  INSERT INTO " + name + " ( ciphertext, macvalue, customdata, creationdate, lastaccessdate, tokenproperty,customtokenproperty)\n");
		functionQuery.append("    VALUES ( ciphertext, macvalue, customdata, NOW(), NOW(), tokenproperty,customtokenproperty);\n\n");
		
		functionQuery.append(" ELSE\n");
		functionQuery.append("  INSERT INTO " + name + " ( ciphertext, macvalue, customdata, creationdate, tokenproperty,customtokenproperty)\n");
		functionQuery.append("    VALUES ( ciphertext, macvalue, customdata, NOW(), tokenproperty,customtokenproperty);\n\n");
		functionQuery.append(" END IF;\n\n");
		
		functionQuery.append("  IF duplicateKey = 1 THEN\n");
		functionQuery.append("    SELECT tt.token INTO outToken FROM " + name + " tt WHERE tt.macvalue = macvalue AND tt.customdata = customdata;\n" );
		functionQuery.append("    RETURN outToken;\n" );
		functionQuery.append("  END IF;\n\n" );
		
		functionQuery.append("  IF unknownError = 1 THEN\n");
		functionQuery.append("    RETURN NULL;\n");
		functionQuery.append("  END IF;\n\n");

		// LAST_INSERT_ID() gives the auto-increment value produced by this function's INSERT,
		// which serves as the new token.
		functionQuery.append("  RETURN LAST_INSERT_ID();\n\n");
		functionQuery.append("END ;;");

		String functionSql = functionQuery.toString();
		if (isDebug)
		{
			TVMUtilities.log(0, "DEBUG: Executing: " + functionSql);
		}

		Statement sqlStatement = null;
	
		try
		{
			sqlStatement = sqlConn.createStatement();
			//	Drop any existing function
			sqlStatement.executeUpdate(dropFunctionSql);
		}
		catch (SQLException ex)
		{
			TVMUtilities.cleanupObject(sqlStatement);
			throw new SQLException("Failed dropping an existing MySQL non-sequential token function: " + ex.getLocalizedMessage());
        }
        
        try
        {
            sqlStatement.executeUpdate(functionSql);                
       }
        catch (SQLException ex)
		{
			throw new SQLException("Failed creating MySQL non-sequential token function: " + ex.getLocalizedMessage());
        }
        finally
        {
			TVMUtilities.cleanupObject(sqlStatement);
        }
	}
		
	/**
	 * The length check covers only the prefixed name, not the schema. For example, a 61-character
	 * name becomes 65 characters and is rejected, with a message giving 64 - 4 = 60 as the
	 * maximum.
	 */
	static String getMySQLTokenizeFunctionName(String schema, String name) throws SQLException
	{
		String functionPrefix = "TMF_";
		String functionName = functionPrefix + name;
		if (functionName.length() > MAX_FUNCTIONNAME_LENGTH) throw new SQLException("Token vault name too long: Max name length is " + (MAX_FUNCTIONNAME_LENGTH - functionPrefix.length()) + " characters");

		return getObjectName(schema, functionName, true);
	}

	/**
	 * With the flag set, each part is wrapped in backticks. For example, schema "s" and name
	 * "TMF_v" give `s`.`TMF_v`. Without it, they give s.TMF_v. A null schema leaves only the name.
	 */
	static String getObjectName(String schema, String name, boolean useOpenCloseAdministrative)
	{
		String tableFullName = null;

		if (useOpenCloseAdministrative)
		{
			if (schema != null)
			{
				tableFullName = "`" + schema + "`.`" + name + "`";
			}
			else
			{
				tableFullName = "`" + name + "`";
			}
		}
		else
		{
			if (schema != null)
			{
				tableFullName = schema + "." + name;
			}
			else
			{
				tableFullName = name;
			}
		}

		return tableFullName;
	}

	/**
	 * Appends the characteristics between RETURNS and BEGIN, which is where the callers invoke it.
	 * The COMMENT line is empty if building its text failed.
	 */
	private static void addFunctionCharacteristics(StringBuilder functionQuery, String functionDetails)
	{
		functionQuery.append(addCommentCharacteristic(functionDetails));
		functionQuery.append("  NOT DETERMINISTIC\n");
		functionQuery.append("  MODIFIES SQL DATA\n");
	}

	/**
	 * Builds a COMMENT clause holding the service version, the given description and the creation
	 * time, formatted as year.month.day, "at", time and zone. The function details and version are
	 * put inside single quotes without escaping.
	 */
	static String addCommentCharacteristic(String functionDetails)
	{
		String functionSql = "";
		
		try
		{		
			SimpleDateFormat sdf = null;
			Calendar calendar = null;
			Date date = null;

			sdf = new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss z");
			calendar = Calendar.getInstance();
			date = new Date(calendar.getTimeInMillis());
			functionSql += "  COMMENT '";
			functionSql += TokenService.getVersion();
			functionSql += ". ";
			functionSql += functionDetails;
			functionSql += " created on ";
			functionSql += sdf.format(date);
			functionSql += "'\n";
		}
		catch (Exception ex)
		{
			// Any failure is logged and turned into an empty string, so function creation goes on
			// without a COMMENT instead of aborting.
			TVMUtilities.log(0, "Error generating text for COMMENT: " + ex.getLocalizedMessage());
			functionSql = "";
		}
		
		return functionSql;
	}
}
