package com.drametix.token.tvm;

import com.drametix.token.BatchErrorHandler;
import com.drametix.token.TmResult;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

public class TVMOracle extends TVM {
	

	private static boolean updateLastAccessdate = false;
	private long _opsCreate;
	private long _tvmCreateTime;
	static int  count = 0;
	private static boolean flag_tokenize = false;
	
	/**
	 * updates token property of the token
	 */
	public int updateTokenProperty(Connection connection, String tableName,String[] tokens,
			String[] properties, boolean flag) throws SQLException {
		
		OracleConnection oracleConnection=(OracleConnection)connection;
	    OracleCallableStatement ocStatement = null;
	    // count is reset at the start of each call and then sums the row counts of every
	    // execution; that total is returned.
	    count = 0;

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
			String[] clearText,String[] tokenProperty, byte[][] tokenKeyID, byte[][] paddingKeyID, byte[][] macForToken,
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
		// The returned array replaces tmResult.output and is also copied into the original output
		// array, so a caller holding that array sees the same values.
		ARRAY tokenArray = (ARRAY)ocStatement.getArray(3);
		String[] tokensreturn = null;
		tokensreturn = (String[])tokenArray.getArray();
		tmResult.output=tokensreturn;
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
		
		// The reset comes before toTmResult, so the row errors recorded above are applied last.
		tmResult.statusType=0;	
		_psc.unuse(pscKey, "PLSQL", oStatement);
		if(pv)
			errorHandler.toTmResult(tmResult.output);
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
	
}
