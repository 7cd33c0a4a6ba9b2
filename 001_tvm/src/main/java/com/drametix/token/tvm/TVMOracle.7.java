package com.drametix.token.tvm;

import com.drametix.token.TmResult;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.concurrent.locks.Lock;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * Oracle-backed vault writer that stores batches of non-sequential tokens through one cached
 * PL/SQL block per connection and table.
 */
public class TVMOracle extends TVM {
	private static boolean updateLastAccessdate = false;
	private static boolean  s_regulateThread = false;
	private long _opsCreate = 0;
	private long _tvmCreateTime =0;
	private static final Lock _inslock;

    /**
     * Builds the anonymous block bound by getNonSequentialTokens. The eight IN binds come first,
     * in the order of set calls 1 to 8, then the three OUT tables 9 to 11, so reordering any "?"
     * here shifts every index there.
     */
    private String getNonSequentialTokensSQLText(String tableName) {
        StringBuilder sql = new StringBuilder();
		sql.append("DECLARE\n");
        sql.append("  TYPE tTokenVaultTable IS TABLE OF\n");
        sql.append("   \"" + tableName + "\"%ROWTYPE\n");
        sql.append("    INDEX BY BINARY_INTEGER;\n");
        sql.append("  tvtab     tTokenVaultTable;\n");
        sql.append("  TYPE tIndexTable IS TABLE OF INTEGER\n");
        sql.append("    INDEX BY BINARY_INTEGER;\n");
        sql.append("  idxtab    tIndexTable;\n");
        sql.append("  vcipher   TM_RAW_TABLE_IT;\n");
        sql.append("  vmac      TM_RAW_TABLE_IT;\n");
        sql.append("  vstoken   TM_STRING_TABLE_IT;\n");
        sql.append("  vmeta     TM_STRING_TABLE_IT;\n");
        sql.append("  vecode    TM_STRING_TABLE_OT;\n");
        sql.append("  veindex   TM_STRING_TABLE_OT;\n");
        sql.append("  vtoken    TM_STRING_TABLE_OT;\n");
        sql.append("  vtproperty  NVARCHAR2(16);\n");
        sql.append("  vcustomtproperty  NVARCHAR2(255);\n");
        sql.append("  vtokenval NVARCHAR2(2000);\n");
        sql.append("  vsqltext  VARCHAR2(2000);\n");
        sql.append("  vidx      BINARY_INTEGER;\n");
        sql.append("  dmlerrors EXCEPTION;\n");
        // ORA-24381 is what FORALL ... SAVE EXCEPTIONS raises once the whole batch has run, so
        // failed rows can be handled one by one.
        sql.append("  PRAGMA    EXCEPTION_INIT(dmlerrors, -24381);\n");
        sql.append("  eidx      INTEGER; -- index of the error record\n");
        sql.append("  ecode     INTEGER; -- error code\n");
        sql.append("  etidx     INTEGER; -- index of the original token\n");
        sql.append("  flag      NVARCHAR2(20);\n");

        sql.append("  updateLastAccessDate NUMBER(1);\n");
        sql.append("BEGIN\n");
        sql.append("  vcipher := ?;\n");
        sql.append("  vmac    := ?;\n");
        sql.append("  vstoken := ?;\n");
        sql.append("  vmeta   := ?;\n");
        sql.append("  flag    := ?;\n");
        sql.append("  updateLastAccessDate    := ?;\n");
        sql.append("  vtproperty := ?;\n");
        sql.append("  vcustomtproperty := ?;\n");
        sql.append("  vecode  := TM_STRING_TABLE_OT();\n");
        sql.append("  veindex := TM_STRING_TABLE_OT();\n");
        sql.append("  vtoken  := TM_STRING_TABLE_OT();\n");
        sql.append("  vidx    := 0;\n");
        // Each input yields exactly one vtoken slot. It holds the token already stored for this
        // MAC and custom data, NULL if the proposed token value is already taken, or the proposed
        // token once it is queued for insert.
        sql.append("  FOR i IN 1..vmac.COUNT\n");
        sql.append("  LOOP\n");
        sql.append("    vtoken.extend;\n");
        sql.append("    BEGIN\n");
        sql.append("      IF vmeta(i) IS NULL THEN\n");
        sql.append("        vsqltext := 'SELECT TOKEN '||\n");
        sql.append("                    'FROM \""+ tableName + "\" '||\n");
        sql.append("                    'WHERE MACVALUE = :bv_mac '||\n");
        sql.append("                    'AND   CUSTOMDATA IS NULL ';\n");
        sql.append("        EXECUTE IMMEDIATE vsqltext INTO vtokenval\n");
        sql.append("        USING vmac(i);\n");
        sql.append("      ELSE\n");
        sql.append("        vsqltext := 'SELECT TOKEN '||\n");
        sql.append("                    'FROM \""+ tableName + "\" '||\n");
        sql.append("                    'WHERE MACVALUE = :bv_mac '||\n");
        sql.append("                    'AND   CUSTOMDATA = :bv_custom ';\n");
        sql.append("        EXECUTE IMMEDIATE vsqltext INTO vtokenval\n");
        sql.append("        USING vmac(i), vmeta(i);\n");
        sql.append("      END IF;\n");
        sql.append("    EXCEPTION\n");
        sql.append("      WHEN NO_DATA_FOUND THEN\n");
        sql.append("        vtokenval := NULL;\n");
        sql.append("    END;\n");
        // SELECT INTO leaves ROWCOUNT at 1 on a hit and 0 after NO_DATA_FOUND, which selects
        // between reusing the stored token and trying the new one.
        sql.append("    IF(SQL%ROWCOUNT <> 0) THEN\n");
        sql.append("      vtoken(i) := vtokenval;\n");
        sql.append("    \tIF( updateLastAccessDate = 1 ) THEN\n");
        sql.append("      update "+ tableName + " set lastaccessdate = sysdate() where token = vtokenval ;commit;\n");
        sql.append("     END IF;\n");
        sql.append("    ELSE\n");
        sql.append("      BEGIN\n");
        sql.append("        vsqltext := 'SELECT TOKEN '||\n");
        sql.append("                    'FROM \""+ tableName + "\" '||\n");
        sql.append("                    'WHERE TOKEN = :bv_token';\n");
        sql.append("        EXECUTE IMMEDIATE vsqltext INTO vtokenval\n");
        sql.append("        USING vstoken(i);\n");
        sql.append("      EXCEPTION\n");
        sql.append("        WHEN NO_DATA_FOUND THEN\n");
        sql.append("          vtoken(i) := vstoken(i);\n");
        sql.append("      END;\n");
        sql.append("      IF(SQL%ROWCOUNT <> 0) THEN\n");
        sql.append("        vtoken(i) := NULL;\n");
        sql.append("      ELSE\n");
        sql.append("        tvtab(vidx).customdata   := vmeta(i);\n");
        sql.append("        tvtab(vidx).ciphertext   := vcipher(i);\n");
        sql.append("        tvtab(vidx).macvalue     := vmac(i);\n");
        sql.append("        tvtab(vidx).token        := vstoken(i);\n");
        sql.append("        tvtab(vidx).creationdate := sysdate;\n");
        sql.append("        tvtab(vidx).propagated   := flag;\n");
        sql.append("        tvtab(vidx).tokenproperty := vtproperty;\n");
        sql.append("        tvtab(vidx).customtokenproperty := vcustomtproperty;\n");
        sql.append("        IF(updateLastAccessDate = 1 ) THEN\n");
        sql.append("      \t  tvtab(vidx).lastaccessdate   := sysdate;\n");
        sql.append("        END IF;\n");
        sql.append("        -- save index of the original row in case\n");
        sql.append("        -- we need to handle collisions on token value\n");
        sql.append("        -- or hmac\n");
        // tvtab is packed from 0 while inputs run from 1, so idxtab maps each queued row back to
        // its input position.
        sql.append("        idxtab(vidx)             := i;\n");
        sql.append("        vidx                     := vidx + 1;\n");
        sql.append("      END IF;\n");
        sql.append("    END IF;\n");
        sql.append("  END LOOP;\n");
        sql.append("  IF (vidx > 0) THEN\n");
        sql.append("    BEGIN\n");
        sql.append("      FORALL TIDX IN tvtab.first .. tvtab.last\n");
        sql.append("        SAVE EXCEPTIONS\n");
        sql.append("        INSERT INTO \""+ tableName + "\"\n");
        sql.append("        VALUES tvtab(tidx);\n");
        sql.append("    EXCEPTION\n");
        sql.append("      WHEN DMLERRORS THEN\n");
        sql.append("        FOR ei IN 1..SQL%BULK_EXCEPTIONS.COUNT LOOP\n");
        // ERROR_INDEX counts FORALL iterations from 1 and tvtab starts at 0. For example, a
        // failure on the first queued row gives ERROR_INDEX 1 and eidx 0.
        sql.append("          eidx  := SQL%BULK_EXCEPTIONS(ei).ERROR_INDEX - 1;\n");
        sql.append("          ecode := SQL%BULK_EXCEPTIONS(ei).ERROR_CODE;\n");
        sql.append("          etidx := idxtab(eidx);\n");
        // Error code 1 is a unique-constraint violation, meaning another session inserted the same
        // MAC or token first. The winner's token is looked up again, and NULL is returned if the
        // MAC matches nothing.
        sql.append("          IF ecode = 1 THEN\n");
        sql.append("            BEGIN\n");
        sql.append("              IF vmeta(etidx) IS NULL THEN\n");
        sql.append("                vsqltext := 'SELECT TOKEN '||\n");
        sql.append("                            'FROM \""+ tableName + "\" '||\n");
        sql.append("                            'WHERE MACVALUE = :bv_mac '||\n");
        sql.append("                            'AND   CUSTOMDATA IS NULL ';\n");
        sql.append("                EXECUTE IMMEDIATE vsqltext INTO vtokenval\n");
        sql.append("                USING vmac(etidx);\n");
        sql.append("              ELSE\n");
        sql.append("                vsqltext := 'SELECT TOKEN '||\n");
        sql.append("                            'FROM \""+ tableName + "\" '||\n");
        sql.append("                            'WHERE MACVALUE = :bv_mac '||\n");
        sql.append("                            'AND   CUSTOMDATA = :bv_custom ';\n");
        sql.append("                EXECUTE IMMEDIATE vsqltext INTO vtokenval\n");
        sql.append("                USING vmac(etidx), vmeta(etidx);\n");
        sql.append("              END IF;\n");
        sql.append("            EXCEPTION\n");
        sql.append("              WHEN NO_DATA_FOUND THEN\n");
        sql.append("                vtokenval     := NULL;\n");
        sql.append("                vtoken(etidx) := NULL; -- collision\n");
        sql.append("            END;\n");
        sql.append("            IF(SQL%ROWCOUNT <> 0) THEN\n");
        sql.append("              vtoken(etidx) := vtokenval;\n");
        sql.append("            END IF;\n");
        sql.append("          ELSE\n");
        sql.append("            vecode.extend;\n");
        sql.append("            veindex.extend;\n");
        sql.append("            vecode(ei)  := TO_CHAR(ecode);\n");
        // Reported indexes are converted to 0-based positions in the Java input arrays.
        sql.append("            veindex(ei) := TO_CHAR(etidx - 1);\n");
        sql.append("          END IF;\n");
        sql.append("        END LOOP;\n");
        sql.append("    END;\n");
        sql.append("  END IF;\n");
        sql.append("  ? := vtoken;\n");
        sql.append("  ? := veindex;\n");
        sql.append("  ? := vecode;\n");
        sql.append("EXCEPTION\n");
        sql.append("  WHEN OTHERS THEN\n");
        sql.append("    RAISE;\n");
        sql.append("END;");

        return sql.toString();
    }

	/**
	 * Inserts or resolves tokens for parallel arrays cipher, mac and customData. result.output
	 * supplies the proposed tokens and receives the final ones in place, with a null element
	 * marking a token-value collision.
	 */
	private void getNonSequentialTokens(
			OracleConnection oracleConn, 
			String tableName,
			String[] customData, 
			byte[][] cipher,
			byte[][] mac, 
			TmResult result,
			boolean isPropagated,
			String tokenProperty) throws SQLException {

        String        vpropagated = null;
        String[]        vtoken = (String[])result.output;

		ARRAY           vtokenAry = null;
        ARRAY           vtokenOutAry = null;
        ARRAY           verridxAry = null;
        ARRAY           verrmsgAry = null;        
        ARRAY           vcustomdataAry = null;
        ARRAY           vcipherAry = null;
        ARRAY           vmacAry = null;
        
        OracleCallableStatement vstmt = null;
		String 			key;

		// The cached statement is keyed by connection and table, because the table name is
		// compiled into the SQL text.
		key = _psc.makeKey(oracleConn, "getNonSequentialTokens", tableName);

		Timestamp vTimestampStart = now();

        ArrayDescriptor vstringad = 
            ArrayDescriptor.createDescriptor("TM_STRING_TABLE_IT", oracleConn);
        ArrayDescriptor vrawad = 
            ArrayDescriptor.createDescriptor("TM_RAW_TABLE_IT", oracleConn);
        
        vtokenAry = new ARRAY(vstringad, oracleConn, vtoken);
        vcustomdataAry = new ARRAY(vstringad, oracleConn, customData);
        vcipherAry = new ARRAY(vrawad, oracleConn, cipher);
        vmacAry = new ARRAY(vrawad, oracleConn, mac);
	
		// A property of 17 to 271 characters is split into the first 16, which fit NVARCHAR2(16),
		// and the rest. For example, 20 characters become 16 and 4. Any other length is bound
		// whole to parameter 7, with NULL for 8. A null tokenProperty throws here, before any lock
		// is taken.
		String[] tokenPropertyStr = new String[2];

        // a longer property is split into the standard (16 chars) and the custom part
        if ( (tokenProperty.length() > 16) && ( tokenProperty.length() < 16+256) ) {
			tokenPropertyStr[0] = tokenProperty.substring(0,16);
			tokenPropertyStr[1] = tokenProperty.substring(16,tokenProperty.length());
		}

        // The propagated column gets "P" for propagated rows and NULL otherwise.
        if (isPropagated)
	       	vpropagated = "P";

		try {

			// The lock is static, so when regulation is on, executions are serialized across all
			// instances. Every exit path below must release it.
			if (s_regulateThread) _inslock.lock();

			try {
				_psc.create(key);
				// Cache lookup and insert happen under the per-key lock, so two threads cannot
				// both prepare and store a statement for the same key.
				_psc.lock(key);
				vstmt = 
						(OracleCallableStatement) _psc.get(key, "PLSQL");
				if (vstmt == null) {
					vstmt = (OracleCallableStatement)
						oracleConn.prepareCall(getNonSequentialTokensSQLText(
							tableName));
					_psc.put(key, "PLSQL", vstmt);
				}
				_psc.unlock(key);
			} catch (Exception e) {
				_psc.unlock(key);
				_psc.unuse(key, "PLSQL", vstmt);

				if (s_regulateThread) _inslock.unlock();

				throw new SQLException(e.getMessage());
			}
            vstmt.setArray(1, vcipherAry);
            vstmt.setArray(2, vmacAry);
            vstmt.setArray(3, vtokenAry);
            vstmt.setArray(4, vcustomdataAry);
            vstmt.setString(5, vpropagated);

			// The block reads 1 as "stamp lastaccessdate" on both reused and newly inserted rows,
			// and any other value leaves it unset.
			if(updateLastAccessdate) {
			  vstmt.setInt(6,1);
			} else {
			  vstmt.setInt(6,0);
			}

            if ( (tokenProperty.length() > 16) && ( tokenProperty.length() < 16+256) ) {
				vstmt.setString(7, tokenPropertyStr[0]);
                vstmt.setString(8, tokenPropertyStr[1]);
			} else {
                vstmt.setString(7, tokenProperty );
                vstmt.setNull(8, java.sql.Types.VARCHAR );
			}
            vstmt.registerOutParameter(9, OracleTypes.ARRAY, "TM_STRING_TABLE_OT");
            vstmt.registerOutParameter(10, OracleTypes.ARRAY, "TM_STRING_TABLE_OT");
            vstmt.registerOutParameter(11, OracleTypes.ARRAY, "TM_STRING_TABLE_OT");

            vstmt.execute();
            // This commits the batch insert. Lastaccessdate updates on reused tokens are already
            // committed inside the block.
            oracleConn.commit();

			if (s_regulateThread) _inslock.unlock();

		} catch (Exception e) {
			_psc.unuse(key, "PLSQL", vstmt);

			if (s_regulateThread) _inslock.unlock();

			throw new SQLException(e.getMessage());
		}

		vtokenOutAry = (ARRAY) vstmt.getArray(9);
		String[] tokenOutArray = (String[]) vtokenOutAry.getArray();

		verridxAry = (ARRAY) vstmt.getArray(10);
		String[] vErrIdxOutArray = (String[]) verridxAry.getArray();

		verrmsgAry = (ARRAY) vstmt.getArray(11);
		String[] vErrMsgOutArray = (String[]) verrmsgAry.getArray();

        // Indexes and codes arrive as strings from TM_STRING_TABLE_OT. Any entry marks the batch
        // as partially failed with status 2.
        if ( vErrIdxOutArray.length != 0 ) {
			result.errorIndex = new Integer[vErrIdxOutArray.length];
            for (int i = 0; i < vErrIdxOutArray.length; i++)
                result.errorIndex[i] = new Integer(vErrIdxOutArray[i]);
			result.statusType = 2;
		}

        if ( vErrMsgOutArray.length != 0 ) {
			result.errorMessage = new String[vErrMsgOutArray.length];
			for (int i = 0; i < vErrMsgOutArray.length; i++)
				result.errorMessage[i] = (String) vErrMsgOutArray[i];
			result.statusType = 2;
		}

		// The output table has one entry per input MAC, so this overwrites result.output position
		// by position.
		for (int i = 0; i < tokenOutArray.length; i++) {
			vtoken[i] = (String) tokenOutArray[i];
		}

		Timestamp vTimestampEnd = now();
		// This counts every returned entry, including tokens that already existed, and adds the
		// elapsed milliseconds of the call.
		_opsCreate += tokenOutArray.length;
		_tvmCreateTime += (vTimestampEnd.getTime() - vTimestampStart.getTime());

		result.statusType = 0;
		_psc.unuse(key, "PLSQL", vstmt);
    }
}
