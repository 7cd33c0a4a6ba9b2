/*
 * Starts a key rotation for one token vault: it creates a new version of the vault's encryption
 * key on the key server and sets the vault's KeyRotationDate to "START". The arguments give the
 * table and both sets of credentials. After Config2 is loaded, the passwords go through
 * TokenServiceDob.processString when the configured password setting is "true". The vault must
 * have an encryption key and no rotation marker. Tokens are not re-encrypted here, and the closing
 * message says the rotation must be completed before another can start.
 */
package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;
import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAESecretKey;
import com.ingrian.security.nae.NAESession;

import java.util.HashMap;

public class RotateKey {
    private static final IngrianLogger logger = new IngrianLogger("ingrian.token.RotateKey");

    public static void main(String[] arg) throws TokenException {
        String messg = null;
        String dbTable = null;
        String naeUser = null;
        String naePswd = null;
        String dbUser = null;
        String dbPswd = null;
        int RET_ERROR = -1;

        if (arg.length != 5) {
            System.err.println("Usage: java com.drametix.token.RotateKey " +
                "dbtable naeUser naePassword dbUser dbPswd");
            System.exit(RET_ERROR);
        }

        dbTable = arg[0];
        if ((arg[1] == null) || (arg[2] == null)){
            messg = "NAE login info is missing.";
            logger.error("RotateKey",messg);
            throw new TokenException(messg);
        }
        if ((arg[3] == null) || (arg[4] == null)){
            messg = "Database login info is missing.";
            logger.error("RotateKey",messg);
            throw new TokenException(messg);
        }
        // Must run before the password setting below is read, because that field is filled here.
        Config2.loadConfig();
        naeUser = arg[1];
        naePswd = arg[2];
        dbUser = arg[3];
        dbPswd = arg[4];

        if(Config2.passwordObfuscation.equalsIgnoreCase("true")){

            TokenServiceDob dobject = new TokenServiceDob();

            try {

                if(naePswd != null){
                    naePswd = dobject.processString(naePswd);
                }

                if(dbPswd != null){
                    dbPswd = dobject.processString(dbPswd);
                }

                // If either password fails processString, it is treated as invalid. This
                // TokenException, like any other error in the block, is rethrown with only its
                // message.
                if ((naePswd == null || dbPswd == null)){
                    messg = "Invalid database/keysecure password.";
                    logger.error("RotateKey",messg);
                    throw new TokenException(messg);
                }
                    

            } catch (Exception e) {
                throw new TokenException(e.getMessage());
            }
        }

        NAESession s = NAESession.getSession(naeUser, naePswd);

        TokenVaultManager tvm = new TokenVaultManager(Config2.databaseLibraryPath, Config2.databaseType);
        tvm.initialize(Config2.hostName, Config2.portNumber, Config2.databaseName, Config2.databaseType);
        
        tvm.setCredentials(dbUser, dbPswd);

        HashMap hm = new HashMap();
        tvm.getTokenVaultInfoExt(null, dbTable, hm);
        String ckey = (String)hm.get("CryptoKeyName");
        if (ckey == null) {
            messg = "Encryption key is not set for " + dbTable + " table.";
            logger.error("RotateKey",messg);
            throw new TokenException(messg);
        }

        String krdate = (String)hm.get("KeyRotationDate");
        // Any stored marker, whatever its value, blocks a new rotation.
        if (krdate != null) {
            messg = "Key rotation is currently active for " + 
                dbTable + " table.";
            logger.error("RotateKey",messg);
            throw new TokenException(messg);
        }

        NAESecretKey sk = NAEKey.getSecretKey(ckey, s);
        // A null key is reported the same way as a missing key name.
        if (sk == null) {
            messg = "Encryption key is not set for " + dbTable + " table.";
            logger.error("RotateKey",messg);
            throw new TokenException(messg);
        }
        // The version number comes from the key server and is printed as keyName.version.
        int version = sk.generateVersion();
        System.out.println("CREATED KEY VERSION " + ckey + "." + version);

        //// Set key rotation date in the vault info
        hm.put("KeyRotationDate", "START");
        // The marker is written only after the new version exists.
        tvm.setTokenVaultInfo(dbTable, hm);
        System.out.println("KEY ROTATION HAS BEEN RECORDED " + 
                "FOR TOKEN VAULT " + dbTable + ".");
        System.out.println("KEY ROTATION MUST BE COMPLETED BEFORE KEYS " + 
                "CAN BE ROTATED AGAIN.");
    }
}
