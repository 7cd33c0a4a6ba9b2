package com.drametix.token.tvm;

import com.drametix.token.TmResult;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.RAW;

/**
 * An implementation of the token vault manager using an oracle database.
 */
public class TVMOracle extends TVM {


    // Holds the setting for the update last access date property.
    // If true will update the last access date every time the token
    // is queried.
    private static boolean updateLastAccessdate = false;

    /**
     * Retrieves the cipher text for the tokens held in {@code tab.output} into {@code tken}.
     * Any exception raised while doing so is recorded as a batch error in {@code tab}
     * instead of being thrown.
     *
     * @param c    Connection to the database.
     * @param dt   Destination data type.
     * @param flds Field names to retrieve.  This parameter is not used.
     * @param tken Receives the cipher text for each token.
     * @param tab  Holds the tokens to look up and any errors that occur.
     * @throws java.sql.SQLException if a database access error occurs
     */
    public void getCipherTextByTokenWithErrors(Connection c, String dt, String[] flds, byte[][] tken, TmResult tab) throws SQLException {

        try {

            getCipherTextByTokenWithErrors2((OracleConnection) c, dt, flds, tken, tab);

        } catch (Exception e) {

            tab.setBatchError(e.getMessage());
        }

    }

    /**
     * Retrieves the cipher text for the tokens held in {@code tab.output} into {@code tken}.
     * A null token result leaves a null element in {@code tken}.
     *
     * @param c    Connection to the database.
     * @param dt   Destination data type.
     * @param flds Field names to retrieve.  This parameter is not used.
     * @param tken Receives the cipher text for each token.
     * @param tab  Holds the tokens to look up; receives error indexes and messages returned by the database.
     * @throws java.sql.SQLException if a database access error occurs
     */
    private void getCipherTextByTokenWithErrors2(OracleConnection c, String dt, String[] flds, byte[][] tken, TmResult tab) throws SQLException {

        String[] tokens = tab.output;
        OracleCallableStatement cs = null;
        ArrayDescriptor inputTokensArrayDesc;
        ARRAY inputTokensArray;
        Datum[] outputCipherText;
        String[] outputErrArray;
        String[] outputErrIdx;
        String key = _psc.makeKey(c, "getCipherTextByToken", dt);

        // Create array of tokens.
        now();
        inputTokensArrayDesc = ArrayDescriptor.createDescriptor("TM_STRING_TABLE_IT", c);
        inputTokensArray = new ARRAY(inputTokensArrayDesc, c, tokens);

        try {

            // Retrieve or create a prepared statement. Put in the cache if created.
            try {
                _psc.create(key);
                _psc.lock(key);
                cs = (OracleCallableStatement) _psc.get(key, "PLSQL");

                if (cs == null) {

                    cs = (OracleCallableStatement) c.prepareCall(getCipherTextByTokenSQLText(dt));
                    _psc.put(key, "PLSQL", cs);
                }
                _psc.unlock(key);
            } catch (Exception e) {
                _psc.unlock(key);
                _psc.unuse(key, "PLSQL", cs);
                throw new SQLException(e.getMessage());
            }

            // Set the bind variables.
            cs.setArray(1, inputTokensArray);

            // Was the update last access date turned on
            if (updateLastAccessdate)
                cs.setInt(2, 1);
            else
                cs.setInt(2, 0);

            cs.registerOutParameter(3, OracleTypes.ARRAY, "TM_RAW_TABLE_OT");
            cs.registerOutParameter(4, OracleTypes.ARRAY, "TM_STRING_TABLE_OT");
            cs.registerOutParameter(5, OracleTypes.ARRAY, "TM_STRING_TABLE_OT");
            cs.execute();
            c.commit();

        } catch (Exception e) {
            _psc.unuse(key, "PLSQL", cs);
            throw new SQLException(e.getMessage());
        }

        // Get the array of cipher text corresponding to token(s).
        outputCipherText = ((ARRAY) cs.getArray(3)).getOracleArray();

        // Get the array of index corresponding to token(s).
        outputErrIdx = (String[]) ((ARRAY) cs.getArray(4)).getArray();

        // Get the array of error corresponding to token(s).
        outputErrArray = (String[]) ((ARRAY) cs.getArray(5)).getArray();

        _psc.unuse(key, "PLSQL", cs);

        // Set the tab error indexes and messages (if any).
        if (outputErrIdx.length != 0) {
            tab.errorIndex = new Integer[outputErrIdx.length];
            for (int i = 0; i < outputErrIdx.length; i++) {
                tab.errorIndex[i] = new Integer(outputErrIdx[i]);
            }
            tab.statusType = 2;
        }

        if (outputErrArray.length != 0) {
            tab.errorMessage = new String[outputErrArray.length];
            for (int i = 0; i < outputErrArray.length; i++) {
                tab.errorMessage[i] = outputErrArray[i];
            }
            tab.statusType = 2;
        }

        // Set the return value as array of cipher text
        for (int i = 0; i < tokens.length; i++) {

            RAW cipher;

            cipher = (RAW) outputCipherText[i];
            if (cipher != null)
                tken[i] = (byte[]) cipher.toJdbc();
            else
                tken[i] = null;
        }

        now();

        // Set tab's statusType to success.
        tab.statusType = 0;
    }

    /**
     * Retrieves the cipher text to which the specified tokens map.
     *
     * @param c          Connection to the database.
     * @param dt         Destination data type.
     * @param flds       Field names to retrieve.  This parameter is not used.
     * @param tken       Array of tokens to retrieve data for.
     * @param secureData Receives the cipher text for each token.
     * @throws java.sql.SQLException if a database access error occurs or an error is reported
     * @see TmResult
     * @see java.sql.Connection
     */
    public void getCipherTextByToken(Connection c, String dt, String[] flds, String[] tken, byte[][] secureData) throws SQLException {

        TmResult tab = null;
        tab = new TmResult();
        tab.output = tken;
        getCipherTextByTokenWithErrors(c, dt, flds, secureData, tab);

        switch (tab.getStatusType()) {
            case 1:
                throw new SQLException(tab.getBatchErrorMessage());
            case 2:
                throw new SQLException(tab.getErrorMessage()[0]);
            default:
                ;
        }
    }

    /**
     * Returns a PL/SQL script that performs all of the work in the retrieving
     * token(s) that have the MACVALUE column equal to input.
     * A MAC value that is not found yields a null token.
     *
     * @param tbl table name.
     * @return The PL/SQL script that returns the token corresponding to the MACVALUE.
     */
    private String getTokenByMACValueSQLText(String tbl) {
        tbl = quotedTableName(tbl);
        StringBuffer sqltext = new StringBuffer();
        sqltext.append("DECLARE\n");
        sqltext.append("  vmac     TM_RAW_TABLE_IT;\n");
        sqltext.append("  vmeta    TM_STRING_TABLE_IT;\n");
        sqltext.append("  vtoken   TM_STRING_TABLE_OT;\n");
        sqltext.append("  vsqltext VARCHAR2(2000);\n");
        sqltext.append("  updateLastAccessDate NUMBER(1);\n");

        sqltext.append("BEGIN\n");
        sqltext.append("  vmac   := ?;\n");
        sqltext.append("  vmeta  := ?;\n");
        sqltext.append("  updateLastAccessDate := ?;\n");
        sqltext.append("  vtoken := TM_STRING_TABLE_OT();\n");
        sqltext.append("  FOR i IN 1..vmac.COUNT\n");
        sqltext.append("  LOOP\n");
        sqltext.append("    vtoken.extend;\n");
        sqltext.append("    BEGIN\n");
        sqltext.append("      IF vmeta(i) IS NULL THEN\n");
        sqltext.append("        vsqltext := 'SELECT TOKEN ' || \n");
        sqltext.append("                    'FROM \"" + tbl + "\" ' || \n");
        sqltext.append("                    'WHERE MACVALUE = :bv_mac ' || \n");
        sqltext.append("                    'AND CUSTOMDATA IS NULL';\n");
        sqltext.append("        EXECUTE IMMEDIATE vsqltext INTO vtoken(i)\n");
        sqltext.append("        USING vmac(i);\n");
        sqltext.append("      ELSE\n");
        sqltext.append("        vsqltext := 'SELECT TOKEN ' || \n");
        sqltext.append("                    'FROM \"" + tbl + "\" ' || \n");
        sqltext.append("                    'WHERE MACVALUE = :bv_mac ' || \n");
        sqltext.append("                    'AND CUSTOMDATA = :bv_custom';\n");
        sqltext.append("        EXECUTE IMMEDIATE vsqltext INTO vtoken(i)\n");
        sqltext.append("        USING vmac(i), vmeta(i);\n");
        sqltext.append("      END IF;\n");
        sqltext.append("    EXCEPTION\n");
        sqltext.append("      WHEN NO_DATA_FOUND THEN\n");
        sqltext.append("        vtoken(i) := NULL;\n");
        sqltext.append("    END;\n");
        sqltext.append("  END LOOP;\n");
        sqltext.append("  ? := vtoken;\n");
        sqltext.append("  IF( updateLastAccessDate = 1 ) THEN\n");
        sqltext.append("  FOR k IN 1..vtoken.COUNT\n");
        sqltext.append("  LOOP\n");
        sqltext.append(" \t vsqltext := 'UPDATE ' || \n");
        sqltext.append("              ' \"" + tbl + "\" ' || \n");
        sqltext.append("              ' SET LASTACCESSDATE = SYSDATE ' ||\n");
        sqltext.append("              ' WHERE TOKEN = :bv_tok '; \n");
        sqltext.append("  \tEXECUTE IMMEDIATE vsqltext USING vtoken(k); \n");
        sqltext.append("  END LOOP;\n");
        sqltext.append(" END IF;\n");
        sqltext.append("EXCEPTION\n");
        sqltext.append("  WHEN OTHERS THEN\n");
        sqltext.append("    RAISE;\n");
        sqltext.append("END;");

        return sqltext.toString();
    }

    /**
     * Returns the token(s) that have the MACVALUE column equal to input.
     * A MAC value that is not found yields a null token.
     *
     * @param c       Connection to the database.
     * @param tbl     Destination data type.
     * @param flds    Custom data value for each MAC value.
     * @param mcv     Collection of MAC values.
     * @param tkn     Collection of tokens.
     */
    public void getTokenByMACValue(Connection c, String tbl, String[] flds, byte[][] mcv, String[] tkn) throws SQLException {

        OracleConnection oc = (OracleConnection) c;
        OracleCallableStatement cs = null;
        ArrayDescriptor inputMACArrayDesc, inputCustomDataArrayDesc;
        ARRAY inputMACArray, metaArray;
        String[] outMACValArray;
        String key = _psc.makeKey(oc, "getTokenByMACValue", tbl);

        now();

        // Create the arrays of MAC values and custom data.
        inputCustomDataArrayDesc = ArrayDescriptor.createDescriptor("TM_STRING_TABLE_IT", oc);
        inputMACArrayDesc = ArrayDescriptor.createDescriptor("TM_RAW_TABLE_IT", oc);
        inputMACArray = new ARRAY(inputMACArrayDesc, oc, mcv);
        metaArray = new ARRAY(inputCustomDataArrayDesc, oc, flds);

        try {

            // Retrieve or create a prepared statement. Put in the cache if created.
            try {
                _psc.create(key);
                _psc.lock(key);
                cs = (OracleCallableStatement) _psc.get(key, "PLSQL");

                if (cs == null) {
                    cs = (OracleCallableStatement) oc.prepareCall(getTokenByMACValueSQLText(tbl));
                    _psc.put(key, "PLSQL", cs);
                }

                _psc.unlock(key);

            } catch (Exception e) {
                _psc.unlock(key);
                _psc.unuse(key, "PLSQL", cs);
                throw new SQLException(e.getMessage());
            }

            // Set the bind variables.
            cs.setArray(1, inputMACArray);
            cs.setArray(2, metaArray);

            // Was the update last access date turned on
            if (updateLastAccessdate)
                cs.setInt(3, 1);
            else
                cs.setInt(3, 0);


            cs.registerOutParameter(4, OracleTypes.ARRAY, "TM_STRING_TABLE_OT");
            cs.execute();
            oc.commit();

        } catch (Exception e) {
            _psc.unuse(key, "PLSQL", cs);
            log(1, "getTokeByMACValue: " + e.getMessage());
            throw new SQLException(e.getMessage());
        }

        // Get the output array of token(s).
        // This is also an OUT variable for the stored proc.
        outMACValArray = (String[]) ((ARRAY) cs.getArray(4)).getArray();

        _psc.unuse(key, "PLSQL", cs);

        // Set the return value as array of token(s).
        for (int i = 0; i < outMACValArray.length; i++)
            tkn[i] = outMACValArray[i];

        now();
    }

    /**
     * Returns a PL/SQL script that performs all of the work
     * of retrieving token(s) whose CREATIONDATE is on or before the given end date.
     * Returns no more than 10000 tokens.
     *
     * @param tbl String Table name.
     * @return String PL/SQL script
     */
    private String getTokenByDateSQLText(String tbl) {
        tbl = quotedTableName(tbl);
        StringBuffer sqltext = new StringBuffer();
        sqltext.append("DECLARE\n");
        sqltext.append("  venddt   TM_STRING_TABLE_IT;\n");
        sqltext.append("  vmeta    TM_STRING_TABLE_IT;\n");
        sqltext.append("  vtoken   TM_STRING_TABLE_OT;\n");
        sqltext.append("  vsqltext VARCHAR2(2000);\n");
        sqltext.append("  updateLastAccessDate NUMBER(1);\n");
        sqltext.append("BEGIN\n");
        sqltext.append("  venddt := ?;\n");
        sqltext.append("  vmeta  := ?;\n");
        sqltext.append("  updateLastAccessDate := ?;\n");
        sqltext.append("  vtoken := TM_STRING_TABLE_OT();\n");
        sqltext.append("  IF vmeta(1) IS NULL THEN\n");
        sqltext.append("    vsqltext := 'SELECT TOKEN ' || \n");
        sqltext.append("                'FROM \"" + tbl + "\" ' || \n");
        sqltext.append("                'WHERE TRUNC(CREATIONDATE, ''DDD'') <= ' || \n");
        sqltext.append("                'TO_DATE(:bv_enddt, ''YYYY-MM-DD'') ' || \n");
        sqltext.append("                'AND CUSTOMDATA IS NULL ' ||\n");
        sqltext.append("                'AND ROWNUM < 10001';\n");
        sqltext.append("    EXECUTE IMMEDIATE vsqltext\n");
        sqltext.append("    BULK COLLECT INTO vtoken\n");
        sqltext.append("    USING venddt(1);\n");
        sqltext.append("  ELSE\n");
        sqltext.append("    vsqltext := 'SELECT TOKEN ' || \n");
        sqltext.append("                'FROM \"" + tbl + "\" ' || \n");
        sqltext.append("                'WHERE TRUNC(CREATIONDATE, ''DDD'') <= ' || \n");
        sqltext.append("                'TO_DATE(:bv_enddt, ''YYYY-MM-DD'') ' || \n");
        sqltext.append("                'AND CUSTOMDATA = :bv_custom ' || \n");
        sqltext.append("                'AND ROWNUM < 10001';\n");
        sqltext.append("    EXECUTE IMMEDIATE vsqltext\n");
        sqltext.append("    BULK COLLECT INTO vtoken\n");
        sqltext.append("    USING venddt(1), vmeta(1);\n");
        sqltext.append("  END IF;\n");
        sqltext.append("  ? := vtoken;\n");
        sqltext.append("  IF( updateLastAccessDate = 1) THEN\n");
        sqltext.append("  FOR k IN 1..vtoken.COUNT\n");
        sqltext.append("  LOOP\n");
        sqltext.append(" \t vsqltext := 'UPDATE ' || \n");
        sqltext.append("              ' \"" + tbl + "\" ' || \n");
        sqltext.append("              ' SET LASTACCESSDATE = SYSDATE ' ||\n");
        sqltext.append("              ' WHERE TOKEN = :bv_tok '; \n");
        sqltext.append("  \tEXECUTE IMMEDIATE vsqltext \n");
        sqltext.append("     \t\t   USING vtoken(k);\n");
        sqltext.append("  END LOOP;\n");
        sqltext.append("  END IF;\n");
        sqltext.append("EXCEPTION\n");
        sqltext.append("  WHEN OTHERS THEN\n");
        sqltext.append("    RAISE;\n");
        sqltext.append("END;");

        return sqltext.toString();
    }


    /**
     * Returns a PL/SQL script that retrieves up to 10000 tokens whose creation date
     * (access type 100) or last access date falls within a start and end date.
     *
     * @param tbl String Table name.
     * @return String PL/SQL script
     */
    private String getTokenByRangeDateSQLText(String tbl) {
        tbl = quotedTableName(tbl);
        StringBuffer sqltext = new StringBuffer();
        sqltext.append("DECLARE\n");
        sqltext.append("  access_type    INTEGER;\n");
        sqltext.append("  vstartdt   TM_STRING_TABLE_IT;\n");
        sqltext.append("  venddt   TM_STRING_TABLE_IT;\n");
        sqltext.append("  vmeta    TM_STRING_TABLE_IT;\n");
        sqltext.append("  vtoken   TM_STRING_TABLE_OT;\n");
        sqltext.append("  vsqltext VARCHAR2(2000);\n");
        sqltext.append("  CREATION_DATE constant number := 100;\n");
        sqltext.append("  updateLastAccessDate NUMBER(1);\n");
        sqltext.append("BEGIN\n");
        sqltext.append("  access_type   := ?; \n");
        sqltext.append("  vstartdt := ?;\n");
        sqltext.append("  venddt := ?;\n");
        sqltext.append("  vmeta  := ?;\n");
        sqltext.append("  updateLastAccessDate := ?;\n");
        sqltext.append("  vtoken := TM_STRING_TABLE_OT();\n");
        sqltext.append("  IF vmeta(1) IS NULL  THEN\n");
        sqltext.append("  IF (  access_type = CREATION_DATE ) THEN\n");
        sqltext.append("    vsqltext := 'SELECT TOKEN ' || \n");
        sqltext.append("                'FROM \"" + tbl + "\" ' || \n");
        sqltext.append("                'WHERE TRUNC( CREATIONDATE , ''DDD'') >=' || \n");
        sqltext.append("                ' TO_DATE(:bv_startdt, ''YYYY-MM-DD'') AND TRUNC( CREATIONDATE, ''DDD'') <= TO_DATE(:bv_enddt, ''YYYY-MM-DD'') ' || \n");
        sqltext.append("                'AND CUSTOMDATA IS NULL ' ||\n");
        sqltext.append("                'AND ROWNUM < 10001';\n");
        sqltext.append("  ELSE \n ");
        sqltext.append("    vsqltext := 'SELECT TOKEN ' || \n");
        sqltext.append("                'FROM \"" + tbl + "\" ' || \n");
        sqltext.append("                'WHERE TRUNC( LASTACCESSDATE , ''DDD'') >=' || \n");
        sqltext.append("                ' TO_DATE(:bv_startdt, ''YYYY-MM-DD'') AND TRUNC( LASTACCESSDATE, ''DDD'') <= TO_DATE(:bv_enddt, ''YYYY-MM-DD'') ' || \n");
        sqltext.append("                'AND CUSTOMDATA IS NULL ' ||\n");
        sqltext.append("                'AND ROWNUM < 10001';\n");
        sqltext.append("  END IF;\n");
        sqltext.append("    EXECUTE IMMEDIATE vsqltext\n");
        sqltext.append("    BULK COLLECT INTO vtoken\n");
        sqltext.append("    USING vstartdt(1),venddt(1);\n");
        sqltext.append("  ELSE\n");
        sqltext.append("  IF (  access_type = CREATION_DATE ) THEN\n");
        sqltext.append("    vsqltext := 'SELECT TOKEN ' || \n");
        sqltext.append("                'FROM \"" + tbl + "\" ' || \n");
        sqltext.append("                'WHERE TRUNC (CREATIONDATE, ''DDD'') >= ' || \n");
        sqltext.append("                ' TO_DATE(:bv_startdt, ''YYYY-MM-DD'') AND TRUNC( CREATIONDATE, ''DDD'')  <= TO_DATE(:bv_enddt, ''YYYY-MM-DD'') ' || \n");
        sqltext.append("                'AND CUSTOMDATA = :bv_custom ' || \n");
        sqltext.append("                'AND ROWNUM < 10001';\n");
        sqltext.append("  ELSE \n ");
        sqltext.append("    vsqltext := 'SELECT TOKEN ' || \n");
        sqltext.append("                'FROM \"" + tbl + "\" ' || \n");
        sqltext.append("                'WHERE TRUNC( LASTACCESSDATE , ''DDD'') >=' || \n");
        sqltext.append("                ' TO_DATE(:bv_startdt, ''YYYY-MM-DD'') AND TRUNC( LASTACCESSDATE, ''DDD'') <= TO_DATE(:bv_enddt, ''YYYY-MM-DD'') ' || \n");
        sqltext.append("                'AND CUSTOMDATA = :bv_custom  ' ||\n");
        sqltext.append("                'AND ROWNUM < 10001';\n");
        sqltext.append("  END IF;\n");
        sqltext.append("    EXECUTE IMMEDIATE vsqltext\n");
        sqltext.append("    BULK COLLECT INTO vtoken\n");
        sqltext.append("    USING vstartdt(1),venddt(1), vmeta(1);\n");
        sqltext.append("  END IF;\n");
        sqltext.append("  ? := vtoken;\n");
        sqltext.append("  IF( updateLastAccessDate = 1) THEN\n");
        sqltext.append("  FOR k IN 1..vtoken.COUNT\n");
        sqltext.append("  LOOP\n");
        sqltext.append(" \t vsqltext := 'UPDATE ' || \n");
        sqltext.append("              ' \"" + tbl + "\" ' || \n");
        sqltext.append("              ' SET LASTACCESSDATE = SYSDATE ' ||\n");
        sqltext.append("              ' WHERE TOKEN = :bv_tok '; \n");
        sqltext.append("  \tEXECUTE IMMEDIATE vsqltext \n");
        sqltext.append("     \t\t   USING vtoken(k);\n");
        sqltext.append("  END LOOP;\n");
        sqltext.append("  END IF;\n");
        sqltext.append("EXCEPTION\n");
        sqltext.append("  WHEN OTHERS THEN\n");
        sqltext.append("    RAISE;\n");
        sqltext.append("END;");

        return sqltext.toString();
    }

    /**
     * Returns the token(s) whose CREATIONDATE is on or before the given end date.
     * Returns no more than 10000 tokens.
     *
     * @param c       Connection Connection to database.
     * @param tbl     String Destination data type.
     * @param flds    String[] Custom data values, 0 or 1 entries.
     * @param startdt String start date.  This parameter is not used.
     * @param enddt   String end date in YYYY-MM-DD format.
     * @param tkn     String[] Array of tokens.
     */
    public void getTokenByDate(Connection c, String tbl, String[] flds, String startdt, String enddt, String[] tkn)
            throws SQLException {

        OracleConnection oc = (OracleConnection) c;
        OracleCallableStatement cs = null;
        ArrayDescriptor inputEndDateDesc;
        ARRAY inputEndDateArray, metaArray;
        String[] outEndDateArr;
        String[] endDate = {enddt};
        String key = _psc.makeKey(oc, "getTokenByDate", tbl);

        if (endDate.length != 1)
            throw new SQLException("Exactly one end date value required.");

        if (flds.length > 1)
            throw new SQLException("Number of meta data entries should be 0 or 1.");

        now();

        // Create the arrays of end date and custom data.
        inputEndDateDesc = ArrayDescriptor.createDescriptor("TM_STRING_TABLE_IT", oc);
        inputEndDateArray = new ARRAY(inputEndDateDesc, oc, endDate);
        metaArray = new ARRAY(inputEndDateDesc, oc, flds);

        try {

            // Retrieve or create a prepared statement. Put in the cache if created.
            try {
                _psc.create(key);
                _psc.lock(key);
                cs = (OracleCallableStatement) _psc.get(key, "PLSQL");

                if (cs == null) {
                    cs = (OracleCallableStatement) oc.prepareCall(getTokenByDateSQLText(tbl));
                    _psc.put(key, "PLSQL", cs);
                }

                _psc.unlock(key);

            } catch (Exception e) {
                _psc.unlock(key);
                _psc.unuse(key, "PLSQL", cs);
                throw new SQLException(e.getMessage());
            }

            // Set the bind variables.
            cs.setArray(1, inputEndDateArray);
            cs.setArray(2, metaArray);

            // Was the update last access date turned on
            if (updateLastAccessdate)
                cs.setInt(3, 1);
            else
                cs.setInt(3, 0);

            cs.registerOutParameter(4, OracleTypes.ARRAY, "TM_STRING_TABLE_OT");
            cs.execute();
            oc.commit();

        } catch (Exception e) {
            _psc.unuse(key, "PLSQL", cs);
            log(1, "getTokenByDate: " + e.getMessage());
            throw new SQLException(e.getMessage());
        }

        // Get the output array of token(s).
        // This is also an OUT variable for the stored proc.
        outEndDateArr = (String[]) ((ARRAY) cs.getArray(4)).getArray();

        _psc.unuse(key, "PLSQL", cs);

        // Set the return value as array of token(s).
        for (int i = 0; i < outEndDateArr.length; i++)
            tkn[i] = outEndDateArr[i];

        now();
    }

    /**
     * Prepares a table name for use as a quoted identifier inside a PL/SQL string literal.
     * Oracle quoted identifiers cannot contain double quotation marks or the null character;
     * single quotes are doubled for the enclosing literal.
     *
     * @param tbl table name.
     * @return the table name as it is placed in the PL/SQL text.
     */
    private static String quotedTableName(String tbl) {
        String name = String.valueOf(tbl);
        if (name.indexOf('"') >= 0 || name.indexOf('\u0000') >= 0)
            throw new IllegalArgumentException("Invalid table name: " + name);
        return name.replace("'", "''");
    }


}
