package com.drametix.token.tvm;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * Oracle implementation of TVM. Each operation runs an anonymous PL/SQL block and passes arrays as
 * the TM_STRING_TABLE_IT or TM_RAW_TABLE_IT collection types. One prepared statement is cached per
 * connection, operation and table.
 */
public class TVMOracle extends TVM {

	/**
	 * Static, so it is shared by all instances. When true, lookups pass 1 and the block sets
	 * LASTACCESSDATE = SYSDATE on every returned token.
	 */
	private static boolean updateLastAccessdate;

	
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
		buf.append("  IF vmeta(1) IS NULL THEN\n");
		buf.append("      IF customTokenProperty IS NULL THEN\n");
		buf.append("          vsqltext := 'SELECT TOKEN ' || \n");
		buf.append("                     'FROM "+tName+" ' || \n");
		buf.append("                     'WHERE TOKENPROPERTY LIKE :bv_tokenProperty '|| \n");
		buf.append("                     'AND ROWNUM < 10001';\n");
		buf.append("            EXECUTE IMMEDIATE vsqltext \n");
		buf.append("            BULK COLLECT INTO vtoken \n");
		buf.append("            USING tokenProperty ;\n");
		buf.append("      ELSE\n");
		buf.append("         vsqltext := 'SELECT TOKEN ' || \n");
		buf.append("                     'FROM "+tName+" ' || \n");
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
		buf.append("                     'FROM "+tName+" ' || \n");
		buf.append("                     'WHERE TOKENPROPERTY LIKE :bv_tokenProperty '|| \n");
		buf.append("                     'AND CUSTOMDATA = :bv_custom ' || \n");
		buf.append("                     'AND ROWNUM < 10001';\n");
		buf.append("       EXECUTE IMMEDIATE vsqltext \n");
		buf.append("       BULK COLLECT INTO vtoken \n");
		buf.append("       USING  tokenProperty,vmeta(1) ;\n");
		buf.append("      ELSE\n");
		buf.append("         vsqltext := 'SELECT TOKEN ' || \n");
		buf.append("                     'FROM "+tName+" ' || \n");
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
}
