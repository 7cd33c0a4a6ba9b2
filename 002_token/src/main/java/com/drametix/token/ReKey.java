/*
 * Re-encrypts the tokens of one token vault in batches, as the step that completes a key rotation.
 * It takes the table, key-server user and database user from the arguments, asks for both
 * passwords and a confirmation, and loads Config2. It then opens a TokenVaultManager and looks up
 * the vault's key name, rotation marker and vault name. KeyRotationDate is set to "START" when
 * absent and to "STOP" at the end; if it is already set, the run resumes. Each batch makes two
 * TokenVaultManager.rekey calls, one to fetch tokens and one to write them back.
 */
package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;
import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAESecretKey;
import com.ingrian.security.nae.NAESession;

import java.security.GeneralSecurityException;
import java.security.Security;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;

import javax.crypto.Cipher;

public class ReKey {
    private static final IngrianLogger logger = new IngrianLogger("ingrian.token.ReKey");

    public static void main(String[] arg) throws TokenException, GeneralSecurityException {
        String messg = null;
        String dbTable = null;
        String naeUser = null;
        String naePswd = null;
        String dbUser = null;
        String dbPswd = null;
        int RET_ERROR = -1;

        // Exactly three arguments are accepted; passwords are never taken from the command line
        // here.
        if (arg.length != 3) {
            System.err.println("Usage: java com/drametix/token/ReKey " +
                "dbtable naeUser dbUser");
            System.exit(RET_ERROR);
        }

        dbTable = arg[0];
        naeUser = arg[1];
        dbUser = arg[2];

        // Utils.readPassword is tried first. An empty or null answer ends the program with a
        // message rather than a nonzero exit status.
        try {
            char[] ch = null;
            ch = Utils.readPassword("Enter NAE password: ");
            if((ch == null) || (ch.length == 0)){
                System.out.println("ERROR: Missing required parameter - NAE password.");
                return;
            }
            naePswd = new String(ch);

            ch = Utils.readPassword("Enter database password: ");
            if((ch == null) || (ch.length == 0)){
                System.out.println("ERROR: Missing required parameter - database password.");
                return;
            }
            dbPswd = new String(ch);
        } catch (Exception e) {
            System.out.print("WARNING: The password will not be masked!");

            System.out.print("Enter NAE password: ");
            naePswd = Utils.PrompterTool.getInput();
            if(naePswd.trim().length() == 0){
                System.out.println("ERROR: Missing required parameter - NAE password.");
                return;
            }
 
            System.out.print("Enter database password: ");
            dbPswd = Utils.PrompterTool.getInput();
            if(dbPswd.trim().length() == 0){
                System.out.println("ERROR: Missing required parameter - database password.");
                return;
            }

        }
        System.out.println("ReKey Operation Parameters: " + "\n" +
            "  Table Name         = " + dbTable + "\n" +
            "  NAE User Name      = " + naeUser + "\n" +
            "  Database User Name = " + dbUser);

        // Only choice 1 proceeds; any other answer cancels before anything is changed.
        if (Utils.PrompterTool.promptChoice("Run the ReKey operation? ", 
            3) != 1) {
            System.out.println("ReKey operation has been canceled.");
            return;
        }

        // The key-server session is opened before Config2 is loaded, so a bad login fails before
        // any properties file is read.
        NAESession s = NAESession.getSession(naeUser, naePswd.toCharArray());

        Config2.loadConfig();
        TokenVaultManager tvm = new TokenVaultManager(Config2.databaseLibraryPath, Config2.databaseType);
        tvm.initialize(Config2.hostName, Config2.portNumber, Config2.databaseName, Config2.databaseType);
        
        tvm.setCredentials(dbUser, dbPswd);
    
        HashMap hm = new HashMap();
        tvm.getTokenVaultInfoExt(null, dbTable, hm);
        String ckey = (String)hm.get("CryptoKeyName");
        String krdate = (String)hm.get("KeyRotationDate");
        String tokenVaultName = (String)hm.get("TokenVaultName");

        // Without a configured encryption key there is nothing to re-encrypt.
        if (ckey == null) {
            messg = "Encryption key is not set for " + dbTable + " table.";
            logger.error("ReKey",messg);
            throw new TokenException(messg);
        }

        NAESecretKey sk = NAEKey.getSecretKey(ckey, s);
        // The provider must be registered before Cipher.getInstance asks for it by name; otherwise
        // the lookup throws.
        Security.addProvider(new IngrianProvider());
        // Both ciphers use the same key: encoder1 decrypts each stored token and encoder2 encrypts
        // the result again.
        Cipher encoder1 = Cipher.getInstance("AES/CBC/PKCS5Padding",
            "IngrianProvider");
        encoder1.init(Cipher.DECRYPT_MODE, sk);
        Cipher encoder2 = Cipher.getInstance("AES/CBC/PKCS5Padding",
            "IngrianProvider");
        encoder2.init(Cipher.ENCRYPT_MODE, sk);

        // These holders are passed to every rekey call, so the fetch, write-back and final calls
        // all see the same connection, statement and result-set slots.
        Connection[] conn1 = new Connection[1];
        for (int i = 0; i < conn1.length; i++) {
            conn1[i] = null;
        }
        PreparedStatement[] stm1 = new PreparedStatement[3];
        for (int i = 0; i < stm1.length; i++) {
            stm1[i] = null;
        }
        ResultSet[] rs1 = new ResultSet[1];
        for (int i = 0; i < rs1.length; i++) {
            rs1[i] = null;
        }
        // Batch size: each fetch asks for at most 1000 rows, and the token and key-version arrays
        // are sized to match.
        Integer ix = 1000;

        byte[][] tokens = new byte[ix.intValue()][];
        String[] desiredKeyVersion = new String[ix.intValue()];
        Integer[] rc = new Integer[1];
        Integer numProcessed = new Integer(0);
        Timestamp ts1 = null;
        Timestamp ts2 = null;

        // A null marker means a fresh run, so START is stored first. Otherwise the stored value is
        // printed and the run continues.
        if (krdate == null) {
            System.out.println("STARTING KEY ROTATION");
            hm.put("KeyRotationDate", "START");
            tvm.setTokenVaultInfo(dbTable, hm);
        } else {
            System.out.println("RESUMING KEY ROTATION STARTED ON " + 
                krdate);
        }
        ts1 = new Timestamp(Calendar.getInstance().getTimeInMillis());
        // The loop runs while a batch comes back full. With 2500 rows it handles 1000, 1000 and
        // 500 and stops. With exactly 2000 rows, the third fetch returns 0 and the break ends the
        // loop.
        do
        {
            // Clears both arrays so entries left over from an earlier batch are not passed on.
            for (int i = 0; i < ix.intValue(); i++) {
               tokens[i] = null;
               desiredKeyVersion[i] = null;
            }
            // rc[0] carries the requested count into rekey and the row count back out. A result of
            // 0 ends the loop before any cipher work.
            rc[0] = ix;

            tvm.rekey(tokenVaultName, conn1, stm1, rs1, 
                tokens, desiredKeyVersion, rc);
            if (rc[0].intValue() == 0)
                break;

            Integer iy = new Integer(0);
            // Only the first rc[0] entries are used. Each is decrypted and re-encrypted in place,
            // so tokens holds the new ciphertext for the write-back call.
            while (iy.intValue() < rc[0].intValue()) {
                byte[] ba1 = encoder1.doFinal(tokens[iy.intValue()]);
                tokens[iy.intValue()] = encoder2.doFinal(ba1);

                iy = new Integer(iy.intValue() + 1);
            }

            // The same call again, now with the re-encrypted tokens. Its rc[0] is printed, added
            // to the total and tested by the loop condition.
            tvm.rekey(tokenVaultName, conn1, stm1, rs1, 
                tokens, desiredKeyVersion, rc);

            System.out.println(rc[0] + " ROW(S) PROCESSED.");
            numProcessed = new Integer(numProcessed.intValue() + 
                rc[0].intValue());
        } while (rc[0].intValue() >= ix.intValue());

        // One last rekey call, with null arrays and a count of 0, follows the final batch and
        // comes before the summary and the STOP marker.
        rc[0] = new Integer(0);
        tvm.rekey(tokenVaultName, conn1, stm1, rs1, 
            (byte[][])null, (String[])null, rc);
        ts2 = new Timestamp(Calendar.getInstance().getTimeInMillis());
        System.out.println("REKEY " + dbTable + " " + 
            "STARTED: " + ts1.toString());
        System.out.println(numProcessed + " TOTAL ROWS(S) COMMITTED.");
        System.out.println("REKEY " + dbTable + " " + 
            "ENDED: " + ts2.toString());

        // Recording STOP is the last step. A run that stops earlier leaves START in place, and
        // running again takes the resume path.
        hm.put("KeyRotationDate", "STOP");
        tvm.setTokenVaultInfo(dbTable, hm);
        System.out.println("KEY ROTATION COMPLETION HAS BEEN RECORDED");
    }
}
