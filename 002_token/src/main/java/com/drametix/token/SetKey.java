/*
 * Assigns an encryption key and an HMAC key to a token vault by storing their names, the vault
 * name and an optional schema name in the vault info. After Config2 is loaded, the passwords go
 * through TokenServiceDob.processString when the configured password setting is "true". Both keys
 * are then fetched from the key server and checked: the encryption key must be versioned and the
 * HMAC key must not be. ReKey and RotateKey later read CryptoKeyName from this info, and ReKey
 * also reads TokenVaultName.
 */
package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;
import com.ingrian.security.nae.NAEException;
import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAESecretKey;
import com.ingrian.security.nae.NAESession;

import java.util.HashMap;

public class SetKey {
    private static final IngrianLogger logger = new IngrianLogger("ingrian.token.SetKey");

    public static void main(String[] arg) throws TokenException {
        String messg = null;
        String encKey = null;
        String hmacKey = null;
        String tokenVaultName = null;
        String naeUser = null;
        String naePswd = null;
        String dbUser = null;
        String dbPswd = null;
        String schemaName = null;
        int RET_ERROR = -1;

        // Seven or eight arguments are accepted; the eighth, dbOwner, becomes SchemaName.
        if ((arg.length <7)||(arg.length >8)) {
            System.err.println ("Usage: java com.drametix.token.SetKey "+
              "encKey hmacKey dbtable naeUser naePswd dbUser dbPswd [dbOwner]");
            System.exit(RET_ERROR);
        }

        encKey = arg[0];
        hmacKey = arg[1];
        tokenVaultName = arg[2];
        if ((arg[3] == null) || (arg[4] == null)){
            messg = "NAE login info is missing.";
            logger.error("SetKey",messg);
            throw new TokenException(messg);
        }
        if ((arg[5] == null) || (arg[6] == null)){
            messg = "Database login info is missing.";
            logger.error("SetKey",messg);
            throw new TokenException(messg);
        }
        naeUser = arg[3];
        naePswd = arg[4];
        dbUser = arg[5];
        dbPswd = arg[6];
        // With seven arguments schemaName stays null and is stored as null, which HashMap allows.
        if (arg.length == 8){
            schemaName = arg[7];
        }
        Config2.loadConfig();

        // Any failure while processing either password is rethrown as a TokenException with only
        // its message.
        if(Config2.passwordObfuscation.equalsIgnoreCase("true")){

            TokenServiceDob dobject = new TokenServiceDob();

            try {

                if(naePswd != null){
                    naePswd = dobject.processString(naePswd);
                }

                if(dbPswd != null){
                    dbPswd = dobject.processString(dbPswd);
                }

            } catch (Exception e) {
                throw new TokenException(e.getMessage());
            }
        }

        NAESession s = NAESession.getSession(naeUser, naePswd);
        NAESecretKey tempMkey = NAEKey.getSecretKey(encKey, s);
        NAESecretKey hmacNaeKey = NAEKey.getSecretKey(hmacKey, s);
        // The versioning checks talk to the key server. An NAEException here means a bad key name
        // or connection setup, and it becomes a TokenException carrying the original message.
        try {
            if (!tempMkey.isVersioned()){
                messg = "Encryption key must be versioned.";
                logger.error("SetKey",messg);
                throw new TokenException(messg);
            }else if(hmacNaeKey.isVersioned ()){
                messg = "HMAC key cannot be versioned.";
                logger.error("SetKey",messg);
                throw new TokenException(messg);
            }
        } catch (NAEException e1) {
            messg = "One or both provided keys are invalid; or connection " +
                "setup is wrong.  " + e1.getMessage();
            logger.error("SetKey",messg);
            throw new TokenException(messg);
        }
        

        TokenVaultManager tvm = new TokenVaultManager(Config2.databaseLibraryPath, Config2.databaseType);
        tvm.initialize(Config2.hostName, Config2.portNumber, Config2.databaseName, Config2.databaseType);

        tvm.setCredentials(dbUser, dbPswd);
        // All four entries are written in one setTokenVaultInfo call keyed by the vault name.
        HashMap hm = new HashMap(4);
        hm.put("HMACKeyName", hmacKey);
        hm.put("CryptoKeyName", encKey);
        hm.put("SchemaName", schemaName);
        hm.put("TokenVaultName", tokenVaultName);
        tvm.setTokenVaultInfo(tokenVaultName, hm);
    }
}
