package com.drametix.token.tvm;
import com.drametix.token.TmResult;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * This class implements a server that provides a safe interface to
 * a token vault. It also provides some support to allocate token
 * values and perform bulk token operations on collections.
 */
public class TVMOracle extends TVM {

    /**
     * the indicator to account last access date of tokens
     */
    private static boolean updateLastAccessdate = false;

    /**
     * PL/SQL text that supports the tvm sequential token retrieval
     * procedure.
     */
    private String getSequentialTokensSQLText(String tableName) {
	StringBuilder sb = new StringBuilder();
	String sequence = tableName + "_seq";

	sb.append("DECLARE\n");
	sb.append("  TYPE tTokenVaultTable IS TABLE OF\n");
	sb.append("   \"" + tableName + "\"%ROWTYPE\n");
	sb.append("    INDEX BY BINARY_INTEGER;\n");
	sb.append("  tvtab     tTokenVaultTable;\n");
	sb.append("  TYPE tIndexTable IS TABLE OF INTEGER\n");
	sb.append("    INDEX BY BINARY_INTEGER;\n");
	sb.append("  idxtab    tIndexTable;\n");
	sb.append("  vmeta     TM_STRING_TABLE_IT;\n");
	sb.append("  vcipher   TM_RAW_TABLE_IT;\n");
	sb.append("  vmac      TM_RAW_TABLE_IT;\n");
	// The 16 and 255 sizes match the Java split of the token property: 16 characters plus at most
	// 255 gives the limit of 271.
	sb.append("  vtproperty NVARCHAR2(16) ;\n");
	sb.append("  vcustomtproperty NVARCHAR2(255) ;\n");
	sb.append("  veindex   TM_STRING_TABLE_OT;\n");
	sb.append("  vecode    TM_STRING_TABLE_OT;\n");
	sb.append("  vtoken    TM_STRING_TABLE_OT;\n");
	sb.append("  vtokenval NVARCHAR2(2000);\n");
	sb.append("  vsqltext  VARCHAR2(2000);\n");
	sb.append("  vidx      BINARY_INTEGER;\n");
	sb.append("  dmlerrors EXCEPTION;\n");
	// ORA-24381 is what FORALL ... SAVE EXCEPTIONS raises once the whole batch has run with some
	// rows failing.
	sb.append("  PRAGMA    EXCEPTION_INIT(dmlerrors, -24381);\n");
	sb.append("  eidx      INTEGER; -- index of the error record\n");
	sb.append("  ecode     INTEGER; -- error code\n");
	sb.append("  etidx     INTEGER; -- index of the original token\n");
	// PL/SQL identifiers ignore case, so updateLastAccessdate below assigns this same variable.
	sb.append("  updateLastAccessDate NUMBER;");
	sb.append("BEGIN\n");
	// Placeholders 1 to 6 are inputs and 7 to 9 outputs; the order must match the binds in
	// getSequentialTokens.
	sb.append("  vcipher := ?;\n");
	sb.append("  vmac    := ?;\n");
	sb.append("  vmeta   := ?;\n");
	sb.append("  updateLastAccessdate  := ?;\n");
	sb.append("  vtproperty    := ?;\n");
	sb.append("  vcustomtproperty    := ?;\n");
	sb.append("  veindex := TM_STRING_TABLE_OT();\n");
	sb.append("  vecode  := TM_STRING_TABLE_OT();\n");
	sb.append("  vtoken  := TM_STRING_TABLE_OT();\n");
	sb.append("  vidx    := 0;\n");
	// Collections are read from 1; vmeta and vcipher need at least as many entries as vmac, and an
	// empty vmac yields empty outputs.
	sb.append("  FOR i IN 1..vmac.COUNT\n");
	sb.append("  LOOP\n");
	// vtoken grows once per input row, so the output holds one entry per MAC value, in input
	// order.
	sb.append("    vtoken.extend;\n");
	sb.append("    BEGIN\n");
	sb.append("      IF vmeta(i) IS NULL THEN\n");
	sb.append("        vsqltext := 'SELECT TOKEN ' || \n");
	sb.append("                    'FROM \"" + tableName + "\" ' || \n");
	sb.append("                    'WHERE MACVALUE = :bv_mac ' || \n");
	sb.append("                    'AND   CUSTOMDATA IS NULL';\n");
	sb.append("        EXECUTE IMMEDIATE vsqltext INTO vtokenval\n");
	sb.append("        USING vmac(i);\n");
	sb.append("      ELSE\n");
	sb.append("        vsqltext := 'SELECT TOKEN ' || \n");
	sb.append("                    'FROM \"" + tableName + "\" ' || \n");
	sb.append("                    'WHERE MACVALUE = :bv_mac ' || \n");
	sb.append("                    'AND   CUSTOMDATA = :bv_custom ';\n");
	sb.append("        EXECUTE IMMEDIATE vsqltext INTO vtokenval\n");
	sb.append("        USING vmac(i), vmeta(i);\n");
	sb.append("      END IF;\n");
	sb.append("    EXCEPTION\n");
	sb.append("      WHEN NO_DATA_FOUND THEN\n");
	sb.append("        vtokenval := NULL;\n");
	sb.append("    END;\n");
	// A SELECT INTO that raised NO_DATA_FOUND leaves SQL%ROWCOUNT at 0, so a nonzero count means
	// the row already exists and its token is reused instead of a new one being drawn.
	sb.append("    IF(SQL%ROWCOUNT <> 0) THEN\n");
	sb.append("      vtoken(i) := vtokenval;\n");
	sb.append("    \tIF( updateLastAccessDate = 1 ) THEN\n");
	sb.append("   \t   update " + tableName + " set lastaccessdate = sysdate() where token = vtokenval ;\n");
	sb.append("     END IF;\n");
	sb.append("    ELSE\n");
	sb.append("      vsqltext := 'SELECT  \"" + sequence + "\".NEXTVAL ' ||\n");
	sb.append("                  'FROM DUAL';\n");
	// vidx starts at 0 and rises by one per new row, so tvtab stays dense from 0 to vidx-1, as the
	// FORALL over first..last needs.
	sb.append("      EXECUTE IMMEDIATE vsqltext INTO tvtab(vidx).token;\n");
	sb.append("      tvtab(vidx).customdata   := vmeta(i);\n");
	sb.append("      tvtab(vidx).ciphertext   := vcipher(i);\n");
	sb.append("      tvtab(vidx).macvalue     := vmac(i);\n");
	sb.append("      tvtab(vidx).creationdate := sysdate;\n");
	sb.append("      tvtab(vidx).tokenproperty := vtproperty;\n");
	sb.append("      tvtab(vidx).customtokenproperty := vcustomtproperty;\n");
	sb.append("      IF( updateLastAccessDate = 1 ) THEN\n");
	sb.append("      \ttvtab(vidx).lastaccessdate := sysdate;\n");
	sb.append("      END IF;\n");
	sb.append("      vtoken(i)                := tvtab(vidx).token;\n");
	sb.append("      -- save index of the original row in case\n");
	sb.append("      -- we need to handle collisions on token value\n");
	sb.append("      -- or hmac\n");
	// idxtab maps each batch position back to its input row, so bulk errors can update the right
	// vtoken entry.
	sb.append("      idxtab(vidx)             := i;\n");
	sb.append("      vidx                     := vidx + 1;\n");
	sb.append("    END IF;\n");
	sb.append("  END LOOP;\n");
	// Skips the FORALL when every row reused an existing token, leaving tvtab empty.
	sb.append("  IF (vidx > 0) THEN\n");
	sb.append("    BEGIN\n");
	sb.append("      FORALL TIDX IN tvtab.first .. tvtab.last\n");
	sb.append("        SAVE EXCEPTIONS\n");
	sb.append("        INSERT INTO \"" + tableName + "\"\n");
	sb.append("        VALUES tvtab(tidx);\n");
	sb.append("    EXCEPTION\n");
	sb.append("      WHEN DMLERRORS THEN\n");
	sb.append("        FOR ei IN 1..SQL%BULK_EXCEPTIONS.COUNT LOOP\n");
	// SQL%BULK_EXCEPTIONS ERROR_INDEX counts FORALL iterations from 1, while tvtab and idxtab are
	// keyed from 0, so the first failing batch row (ERROR_INDEX 1) maps to eidx 0.
	sb.append("          eidx  := SQL%BULK_EXCEPTIONS(ei).ERROR_INDEX - 1;\n");
	sb.append("          ecode := SQL%BULK_EXCEPTIONS(ei).ERROR_CODE;\n");
	sb.append("          etidx := idxtab(eidx);\n");
	// Error code 1 is a unique-key violation: the row is re-read by MAC value and custom data, and
	// if none is found, the clash was on the token value and the row's token becomes NULL.
	sb.append("          IF ecode = 1 THEN\n");
	sb.append("            BEGIN\n");
	sb.append("              IF vmeta(etidx) IS NULL THEN\n");
	sb.append("                vsqltext := 'SELECT TOKEN '||\n");
	sb.append("                            'FROM \"" + tableName + "\" '||\n");
	sb.append("                            'WHERE MACVALUE = :bv_mac '||\n");
	sb.append("                            'AND   CUSTOMDATA IS NULL ';\n");
	sb.append("                EXECUTE IMMEDIATE vsqltext INTO vtokenval\n");
	sb.append("                USING vmac(etidx);\n");
	sb.append("              ELSE\n");
	sb.append("                vsqltext := 'SELECT TOKEN '||\n");
	sb.append("                            'FROM \"" + tableName + "\" '||\n");
	sb.append("                            'WHERE MACVALUE = :bv_mac '||\n");
	sb.append("                            'AND   CUSTOMDATA = :bv_custom ';\n");
	sb.append("                EXECUTE IMMEDIATE vsqltext INTO vtokenval\n");
	sb.append("                USING vmac(etidx), vmeta(etidx);\n");
	sb.append("              END IF;\n");
	sb.append("            EXCEPTION\n");
	sb.append("              WHEN NO_DATA_FOUND THEN\n");
	sb.append("                vtokenval     := NULL;\n");
	sb.append("                vtoken(etidx) := NULL; -- collision\n");
	sb.append("            END;\n");
	sb.append("            IF(SQL%ROWCOUNT <> 0) THEN\n");
	sb.append("              vtoken(etidx) := vtokenval;\n");
	sb.append("            END IF;\n");
	sb.append("          ELSE\n");
	// Any other error is reported as the batch position eidx and its code as strings; eidx is the
	// insert-batch position, not the input row number.
	sb.append("            veindex.extend;\n");
	sb.append("            vecode.extend;\n");
	sb.append("            veindex(ei) := TO_CHAR(eidx);\n");
	sb.append("            vecode(ei)  := TO_CHAR(ecode);\n");
	sb.append("          END IF;\n");
	sb.append("        END LOOP;\n");
	sb.append("    END;\n");
	sb.append("  END IF;\n");
	sb.append("  ? := vtoken;\n");
	sb.append("  ? := veindex;\n");
	sb.append("  ? := vecode;\n");
	sb.append("EXCEPTION\n");
	sb.append("  WHEN OTHERS THEN\n");
	sb.append("    RAISE;\n");
	sb.append("END;");
	return sb.toString();
    }

    /**
     * Allocates sequential tokens for the given rows, reusing existing tokens
     * where the MAC value and custom data already exist in the vault.
     * 
     * @param conn
     *            the Oracle connection
     * @param tableName
     *            the token vault table
     * @param meta
     *            custom data per row
     * @param cipher
     *            cipher text per row
     * @param mac
     *            MAC value per row
     * @param res
     *            receives the tokens, error indexes, error messages and status
     * @param tokenProperty
     *            the token property, split into standard and custom part
     * @throws SQLException
     */
    private void getSequentialTokens(OracleConnection conn, String tableName, String meta[], byte[][] cipher,
	    byte[][] mac, TmResult res, String tokenProperty) throws SQLException {
	String tokenValuesTable[] = res.output;
	String tokens[] = null;
	String errorIndex[] = null;
	String errorMessage[] = null;

	OracleCallableStatement opstmt = null;

	String statement = "PLSQL";

	// The SQL text embeds the table name, so the cached statement is keyed per connection and
	// table.
	String key = _psc.makeKey(conn, "getSequentialTokens", tableName);

	ArrayDescriptor descMeta = ArrayDescriptor.createDescriptor("TM_STRING_TABLE_IT", conn);
	ArrayDescriptor descCipher = ArrayDescriptor.createDescriptor("TM_RAW_TABLE_IT", conn);

	ARRAY metavalues = new ARRAY(descMeta, conn, meta);
	ARRAY cipherWrapper = new ARRAY(descCipher, conn, cipher);
	ARRAY macWrapper = new ARRAY(descCipher, conn, mac);

	String tp[] = new String[2];
	// A property of 17 to 271 characters is split, e.g. 20 characters into the first 16 and the
	// last 4; otherwise the whole string goes to parameter 5 and parameter 6 is bound as NULL.
	if (tokenProperty.length() > 16 && tokenProperty.length() < 272) {
	    tp[0] = tokenProperty.substring(0, 16);
	    tp[1] = tokenProperty.substring(16, tokenProperty.length());
	}
	try {
	    try {
		// The lock keeps two callers from preparing and caching the same statement at once; the
		// catch unlocks so a failure does not leave the key locked.
		_psc.create(key);
		_psc.lock(key);
		// get the SQL statement from the cache
		opstmt = (OracleCallableStatement) _psc.get(key, statement);
		if (opstmt == null) {
		    opstmt = (OracleCallableStatement) conn.prepareCall(getSequentialTokensSQLText(tableName));
		    _psc.put(key, statement, opstmt);
		}
		_psc.unlock(key);
	    } catch (Exception ex) {
		_psc.unlock(key);
		_psc.unuse(key, statement, opstmt);
		throw new SQLException(ex.getMessage());
	    }

	    opstmt.setArray(1, cipherWrapper);
	    opstmt.setArray(2, macWrapper);
	    opstmt.setArray(3, metavalues);
	    if (updateLastAccessdate)
		opstmt.setInt(4, 1);
	    else
		opstmt.setInt(4, 0);

	    if (tokenProperty.length() > 16 && tokenProperty.length() < 272) {
		opstmt.setString(5, tp[0]);
		opstmt.setString(6, tp[1]);
	    } else {
		opstmt.setString(5, tokenProperty);
		opstmt.setNull(6, java.sql.Types.VARCHAR);
	    }

	    opstmt.registerOutParameter(7, OracleTypes.ARRAY, "TM_STRING_TABLE_OT");
	    opstmt.registerOutParameter(8, OracleTypes.ARRAY, "TM_STRING_TABLE_OT");
	    opstmt.registerOutParameter(9, OracleTypes.ARRAY, "TM_STRING_TABLE_OT");
	    opstmt.execute();
	    // Inserted rows are committed before the out arrays are read.
	    conn.commit();
	} catch (Exception ex) {
	    _psc.unuse(key, statement, opstmt);
	    throw new SQLException(ex.getMessage());
	}

	ARRAY arrToken = ((ARRAY) (opstmt.getArray(7)));
	tokens = (String[]) arrToken.getArray();
	arrToken = ((ARRAY) (opstmt.getArray(8)));
	errorIndex = (String[]) arrToken.getArray();
	arrToken = ((ARRAY) (opstmt.getArray(9)));
	errorMessage = (String[]) arrToken.getArray();

	_psc.unuse(key, statement, opstmt);

	// Any error record sets statusType 2.
	if (errorIndex.length != 0) {
	    res.errorIndex = new Integer[errorIndex.length];
	    for (int i = 0; i < errorIndex.length; i++) {
		res.errorIndex[i] = new Integer(errorIndex[i]);
	    }
	    res.statusType = 2;
	}
	if (errorMessage.length != 0) {
	    res.errorMessage = new String[errorMessage.length];
	    for (int i = 0; i < errorMessage.length; i++) {
		res.errorMessage[i] = errorMessage[i];
	    }
	    res.statusType = 2;
	}

	// res.output must hold at least one slot per input row; rows that lost a token-value clash
	// come back as null.
	for (int i = 0; i < tokens.length; i++) {
	    tokenValuesTable[i] = tokens[i];
	}
	// only a run without error records counts as full success
	if (errorIndex.length == 0 && errorMessage.length == 0)
	    res.statusType = 0;
	return;
    }

    private Timestamp now() {
	Calendar c = Calendar.getInstance();
	return new Timestamp(c.getTimeInMillis());
    }

    private void perf(Timestamp begin, Timestamp end, long maxRowCount) {
	perf(null, begin, end, maxRowCount);
    }

    private void perf(String label, Timestamp begin, Timestamp end, long maxRowCount) {
	long msecond = end.getTime() - begin.getTime();
	long second = msecond / 1000;
	// Whole seconds round down and are clamped to 1 to avoid division by zero, e.g. 2500 rows in
	// 999 ms report 2500 ops/sec.
	second = (second == 0) ? 1 : second;
	long opspersecond = maxRowCount / second;
	String msg = null;
	if (label != null) {
	    msg = _module + "(" + label + "): " + String.valueOf(maxRowCount) + " ops, " + msecond + " msecond(s), "
		    + opspersecond + " ops/sec.";
	} else {
	    msg = _module + ": " + String.valueOf(maxRowCount) + " ops, " + msecond + " msecond(s), " + opspersecond
		    + " ops/sec.";
	}
	log(1, msg);
    }

    private void log(int level, String msg) {
	switch (level) {
	case 0:
	    System.out.println(msg);
	    break;
	case 1:
	    System.out.println(msg);
	    break;
	default:
	    System.out.println(msg);
	}
    }

    /**
     * Switches the SQL trace in the current session on or off
     * 
     * @param server
     *            the JDBC server connection handle
     * @param traceStatus
     *            the trace status [on|off]
     * @throws SQLException
     *             if the trace status is invalid or a statement fails
     */
    public void setTraceInSession(Object server, Object traceStatus) throws SQLException {
	Connection conn = (Connection) server;
	String SQLtext[] = null;
	String inTraceStatus = (String) traceStatus;
	PreparedStatement ps = null;
	int traceMode = 0;

	// The match is exact and case-sensitive; anything but "on" or "off" throws.
	if (inTraceStatus.compareTo("on") == 0) // "on"|"off"
	    traceMode = 1;
	else if (inTraceStatus.compareTo("off") == 0) // "on"|"off"
	    traceMode = 0;
	else
	    throw new SQLException("Invalid trace mode: " + inTraceStatus);

	if (traceMode != 0) {
	    SQLtext = new String[2];
	    // The trace file identifier is set before tracing starts so the new trace file carries it.
	    SQLtext[0] = "ALTER SESSION SET tracefile_identifier = 'TokenManager'";
	    SQLtext[1] = "ALTER SESSION SET sql_trace = true";
	} else {
	    SQLtext = new String[1];
	    SQLtext[0] = "ALTER SESSION SET sql_trace = false";
	}

	for (int i = 0; i < SQLtext.length; i++) {
	    ps = conn.prepareStatement(SQLtext[i]);
	    ps.execute();
	    ps.close();
	}
    }

    private void checkPermissions(Connection conn, HashMap<String, String> sysPrivs) throws SQLException {
    }
}
