/*
 * Gives a database run-time user access to token tables owned by another schema, using admin
 * credentials. For each of six fixed objects plus the named vault table, it builds a CREATE OR
 * REPLACE SYNONYM in the run-time user's schema and a GRANT from the owner. After Config2 is
 * loaded, all the statements go to TokenVaultManager.exec.
 */
package com.drametix.token;

import java.util.HashMap;

public class RtConfig {
    public static void main(String[] arg) throws TokenException {
        String dbAdminUser = null;
        String dbAdminPswd = null;
        String dbOwner = null;
        String dbUser = null;
        String dbTable = null;
        String sql = null;
        HashMap hm;

        if (arg.length != 5) {
            System.err.println("Usage: java com.drametix.token.RtConfig " +
                "dbAdminUser dbAdminPassword dbOwnerUser dbRuntimeUser tokenVaultName");
            System.exit(-1);
        }
        dbAdminUser = arg[0];
        dbAdminPswd = arg[1];
        dbOwner = arg[2];
        dbUser = arg[3];
        dbTable = arg[4];

        String[] ta = {
          "SFNT_KEY_TABLE", 
          "SFNT_TOKEN_FORMAT",
          "TM_STRING_TABLE_IT",
          "TM_RAW_TABLE_IT",
          "TM_STRING_TABLE_OT",
          "TM_RAW_TABLE_OT",
          dbTable
        };
        // Parallel to ta: entry ix holds the privilege for table ix, so both arrays must keep the
        // same length and order. Only the vault table gets SELECT, INSERT, DELETE.
        String[] pa = {
            "SELECT",
            "SELECT",
            "EXECUTE",
            "EXECUTE",
            "EXECUTE",
            "EXECUTE",
            "SELECT, INSERT, DELETE"
        };
        // k numbers both kinds of statement together. For ix = 0 the synonym is SQL.0 and the
        // grant is SQL.1, so the seven objects yield SQL.0 to SQL.13.
        int k = 0;
        hm = new HashMap();
        for (int ix = 0; ix < ta.length; ix++) {
            String table = ta[ix];
            String priv = pa[ix];

            sql = "CREATE OR REPLACE SYNONYM " +
                    dbUser + "." + table + " FOR " + dbOwner + "." + table;
            hm.put("SQL." + (k++), sql);
            sql = "GRANT " + priv + " ON " + dbOwner + "." + table +
                  " TO " + dbUser;
            hm.put("SQL." + (k++), sql);
        }
        Config2.loadConfig();

        TokenVaultManager tvm = new TokenVaultManager(Config2.databaseLibraryPath, Config2.databaseType);
        tvm.initialize(Config2.hostName, Config2.portNumber, Config2.databaseName, Config2.databaseType);

        // The admin account, not the run-time user, runs the statements.
        tvm.setCredentials(dbAdminUser, dbAdminPswd);
        tvm.exec(hm);
        System.out.println("Run-time user " + dbUser +
                " configured to access token vault " + dbTable);
    }
}
