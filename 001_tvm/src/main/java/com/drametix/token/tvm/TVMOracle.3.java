package com.drametix.token.tvm;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDriver;
import oracle.jdbc.OraclePreparedStatement;

/**
 * Token Vault Management - Oracle specific data tier methods
 */

public class TVMOracle extends TVM
{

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

}
