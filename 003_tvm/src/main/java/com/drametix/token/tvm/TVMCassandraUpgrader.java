/*
 * Brings a token vault database's schema forward and creates new vault tables over JDBC. upgrade
 * runs a fixed array of upgrader steps in order, each given the same connection and parameter map.
 * The single step adds a customtokenproperty column and index to each vault table listed in
 * sfnt_key_table that lacks it. createTokenVault queues SQL statements inside a transaction, runs
 * them one by one on a single Statement, and rolls back if any fails. getSchemaVersion and
 * doesTableExist infer a schema version from the tables and columns the metadata reports, and
 * quoteName and quoteQualifiedName bracket-quote identifiers for the generated SQL.
 */
package com.drametix.token.tvm;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

public class TVMCassandraUpgrader
{
    /**
     * Gets the version the Key Management tables for this instance of the Token
     * Vault are at, or latest version if there are no prior Key Management
     * tables.
     *
     * @param conn
     * @return - Schema Version
     * @throws SQLException
     */
    private String getSchemaVersion (Connection conn, HashMap<String, String> parms) throws SQLException {
        DatabaseMetaData meta = null;
        String schema = null;
        ResultSet rs = null;
        String UserID = null;

        UserID = parms.get("DatabaseUserName");
        // A schema pattern of % matches every schema, so a table found in any schema counts. JDBC
        // metadata also treats the table and column names as LIKE patterns, in which each _
        // matches any single character.
        schema = "%";

        meta = conn.getMetaData();

        if (doesTableExist(meta, schema, "customtokenproperty") == false) {
            return ("8.4.2.000");
        }

        if (doesTableExist(meta, schema, "tokenproperty") == false) {
            return ("8.4.0.000");
        }

        try {
            rs = meta.getColumns(null, schema, "sfnt_token_format", "splitter");
            if (rs.next() == false) {
                rs.close();
                return ("5.5.0.000");
            }
        } finally {
            TVMUtilities.cleanupObject(rs);
        }

        try {
            rs = meta.getColumns(null, schema, "sfnt_token_format", "customtokenizer");
            if (rs.next() == false) {
                rs.close();
                return ("5.5.1.000");
            }
        } finally {
            TVMUtilities.cleanupObject(rs);
        }

        try {
            rs = meta.getColumns(null, schema, "sfnt_token_format", "formatfortoken");
            if (rs.next() == false) {
                rs.close();
                return ("6.3.0.000");
            } else {
                return ("6.5.0.000");
            }
        } finally {
            TVMUtilities.cleanupObject(rs);
        }

    }

    /**
     * Upgrades the TokenVault database to the latest version of the TVM
     *
     * @param conn
     * @throws SQLException
     */
    public void upgrade (Connection conn, HashMap<String, String> parms) throws SQLException {

        // Upgraders run in array order against the same connection and parms; an exception from
        // one stops the rest, since nothing here catches it.
        ITVMUpgrader[] upgraders = new ITVMUpgrader[1];

        upgraders[0] = new TVMCassandraUpgrader.TVMCassandraUpgrader840To842();

        for (int i = 0; i < upgraders.length; i++) {
            ITVMUpgrader upgrader = upgraders[i];
            System.out.println("Executing " + upgrader.name());

            // do the upgrade
            upgrader.upgrade(conn, parms);
        }

        return;
    }

    /**
     * Adds the customtokenproperty column, and an index on it, to each vault table named in
     * sfnt_key_table, skipping tables that system.schema_columns already shows with that column.
     */
    private class TVMCassandraUpgrader840To842 implements ITVMUpgrader {

        private static final String _name = "TVMCassandra 8.4.0 ==> 8.4.2 Upgrader";

        @Override
        public String name() {
            return _name;
        }

        @Override
        public void upgrade(Connection conn, HashMap<String, String> parms) throws SQLException {

            ResultSet rs        = null;
            ResultSet rs1       = null;
            PreparedStatement ps    = null;
            PreparedStatement ps1   = null;
            PreparedStatement ps2   = null;
            Statement st           = null;

            // Any exception is printed and rethrown. The first failure ends the loop over the
            // remaining vaults and fails the upgrade.
            try {
              // The allow filtering clause lets the query filter on column_name and
              // columnfamily_name; the single ? is bound to each vault's table name.
              String strTest = "select * from system.schema_columns " +
                               "where column_name = 'customtokenproperty' " +
                               "and columnfamily_name=?" +
                               " allow filtering";
              String selectTableNames = "select tokenvaultname from sfnt_key_table";
              st = conn.createStatement();
              ps = conn.prepareStatement(strTest);
              st.execute(selectTableNames);
              rs = st.getResultSet();
              while (rs.next())
              {
                  // The table name is lowercased only for this lookup; the ALTER and CREATE INDEX
                  // below use it as read from sfnt_key_table.
                  ps.setString(1, rs.getString(1).toLowerCase());
                  ps.execute();
                  rs1 = ps.getResultSet();
                  // JDBC getResultSet returns null when the execution produced no result set, and
                  // that case is reported as already updated.
                  if (rs1 != null)
                  {
                    if (rs1.getString(1) != null)
                    {
                      System.out.println("Table: " + rs.getString(1) + " is already updated ");
                    }
                    else
                    {
                      // ps1 and ps2 are closed right after each use because they are reassigned
                      // for every vault that needs the change, so the finally block only sees the
                      // last ones. The index takes the table name plus _ctp, so vault tv1 gets
                      // index tv1_ctp.
                      ps1 = conn.prepareStatement("alter table " + rs.getString(1) + " add customtokenproperty text");
                      ps1.execute();
                      ps1.close();
                      ps2 = conn.prepareStatement("create index " + rs.getString(1) + "_ctp on " + rs.getString(1) + " (customtokenproperty)");
                      ps2.execute();
                      ps2.close();
                      System.out.println("Table: " + rs.getString(1) + " is upgraded successfully");
                    }
                  }
                  else
                  {
                    System.out.println("Table: " + rs.getString(1) + " is already updated ");
                  }
              }
            }
            catch (Exception e)
            {
              System.out.println(e.getMessage());
              e.printStackTrace();
              throw e;
            }
            finally {
                // Closes each resource that was opened, whichever step failed; the null checks
                // cover failures that happen before a resource was created.
                if (rs != null)
                {
                    rs.close();
                }
                if (rs1 != null)
                {
                    rs1.close();
                }
                if (ps != null)
                {
                    ps.close();
                }
                if (ps1 != null)
                {
                    ps1.close();
                }
                if (ps2 != null)
                {
                    ps2.close();
                }
                if (st != null)
                {
                    st.close();
                }
            }

        }
    }

    /**
     * Create a new token vault.
     *
     * @param conn - DB connection
     * @param vaultName - Name of the vault to create
     * @param sourceTable - Name of the existing table (if any) to copy rows
     * from
     * @param sequential - Whether or not this vault is sequential
     * @param tokenLength - Maximum length for new token
     * @param ciphertextLength - Maximum size for new ciphertext
     * @param macLength - Maximum size for new MAC signature
     * @throws SQLException
     */
    public void createTokenVault(Connection conn, String vaultName, String sourceTable,
            Boolean sequential, int tokenLength, int ciphertextLength, int macLength) throws SQLException {
        // Statements are queued in execution order: BEGIN TRANSACTION, the table, five indexes,
        // the optional identity-insert toggle around the copy, then COMMIT. Nothing is executed
        // until the list is complete, so the tokenLength check throws before any SQL runs.
        Statement st = null;
        ArrayList<String> sqls = new ArrayList<>();

        String vault = quoteName(vaultName);
        String source = quoteQualifiedName(sourceTable);
        // The quoted names are also placed inside the EXEC('...') string literal below, so single
        // quotes are doubled there: a vault named o'x becomes [o''x].
        String vaultInExec = vault.replace("'", "''");
        String sourceInExec = source.replace("'", "''");

        sqls.add(sqls.size(), "BEGIN TRANSACTION");

        String createTable;
        // sequential is unboxed here, so a null Boolean throws NullPointerException before any SQL
        // runs.
        if (sequential) {
            String identString = "1";
            // Tokens are bigint values, whose maximum 9223372036854775807 has 19 digits; a
            // 19-digit all-ones seed, 1111111111111111111, still fits below it.
            if (tokenLength > 19) {
                // token can't be bigger than 19 digits
                throw new SQLException("Maximum length for sequential vaults is 19.");
            }

            // initialize identString with length tokenLength
            for (int i = 0; i < tokenLength - 1; i++) {
                identString += "1";
            }
            // For tokenLength 4 the loop appends three ones, giving seed 1111, so the identity
            // column issues 1111, 1112 and so on. A tokenLength of 1 or less leaves the seed at 1.
            createTable = "create table "
                    + vault
                    + "\n("
                    + "\n  token           bigint Identity ("
                    + identString
                    + ",1) NOT NULL UNIQUE"
                    + ",\n  ciphertext      varbinary("
                    + ciphertextLength + ") NOT NULL"
                    + ",\n  macvalue        varbinary(100) NOT NULL"
                    + ",\n  creationdate    datetime NOT NULL"
                    + ",\n  keyrotationdate datetime NULL"
                    + ",\n  customdata      nvarchar(256))";
        } else {
            // Non-sequential tokens are stored as nvarchar(2000) whatever tokenLength is.
            createTable = "create table "
                    + vault
                    + "\n("
                    + "\n  token           nvarchar("
                    + 2000 + ") NOT NULL UNIQUE"
                    + ",\n  ciphertext      varbinary("
                    + ciphertextLength + ") NOT NULL"
                    + ",\n  macvalue        varbinary(100) NOT NULL"
                    + ",\n  creationdate    datetime NOT NULL"
                    + ",\n  keyrotationdate datetime NULL"
                    + ",\n  customdata      nvarchar(256))";
        }
        sqls.add(sqls.size(), createTable);

        // Index names are built from the raw vault name plus a suffix and then quoted as a whole,
        // so vault v gets index [v_cd].
        String createCreationDateIndex = "CREATE INDEX "
                + quoteName(vaultName + "_cd")
                + "\n  ON "
                + vault + "(creationdate)";

        sqls.add(sqls.size(), createCreationDateIndex);


        String createRotationDateIndex = "CREATE INDEX "
                + quoteName(vaultName + "_rd")
                + "\n  ON "
                + vault + "(keyrotationdate)";

        sqls.add(sqls.size(), createRotationDateIndex);

        String plaintextIndex
                = "CREATE UNIQUE INDEX "
                + quoteName(vaultName + "_tk")
                + "\n  ON "
                + vault + "(token)";

        sqls.add(sqls.size(), plaintextIndex);

        // Both unique composite indexes pair a column with customdata, so a given token, or a
        // given MAC, can appear only once per customdata value.
        String tokenCustomdataIndex = "CREATE UNIQUE INDEX "
                + quoteName(vaultName + "_ct")
                + "\n  ON "
                + vault + "(token, customdata)";
        sqls.add(sqls.size(), tokenCustomdataIndex);

        String macCustomdataIndex = "CREATE UNIQUE INDEX "
                + quoteName(vaultName + "_cm")
                + "\n  ON "
                + vault + "(macvalue, customdata)";
        sqls.add(sqls.size(), macCustomdataIndex);

        String identityInsertOn = "SET IDENTITY_INSERT " + vault + " ON";
        // IDENTITY_INSERT must be ON for the copy to write explicit values into the identity token
        // column, and it is turned OFF again afterwards. Non-sequential vaults have no identity
        // column, so both toggles are left out for them.
        if (sequential) {
            sqls.add(sqls.size(), identityInsertOn);
        }

        String copyFromExisting;
        if (sequential) {
            // The copy runs only if the source table has at least one row; for sequential vaults
            // the source tokens are cast to BIGINT to match the identity column.
            copyFromExisting = "IF EXISTS (SELECT * FROM "
                    + source + ")\n"
                    + "EXEC('INSERT INTO "
                    + vaultInExec + " (token, ciphertext, macvalue, "
                    + "creationdate, keyrotationdate, customdata) "
                    + "SELECT CAST(token AS BIGINT), ciphertext, macvalue, creationdate, "
                    + "keyrotationdate, customdata FROM "
                    + sourceInExec + " "
                    + "WITH (HOLDLOCK TABLOCKX)')";
        } else {
            copyFromExisting = "IF EXISTS (SELECT * FROM "
                    + source + ")\n"
                    + "EXEC('INSERT INTO "
                    + vaultInExec + " (token, ciphertext, macvalue, "
                    + "creationdate, keyrotationdate, customdata) "
                    + "SELECT token, ciphertext, macvalue, creationdate, "
                    + "keyrotationdate, customdata FROM "
                    + sourceInExec + " "
                    + "WITH (HOLDLOCK TABLOCKX)')";
        }
        // With no source table, the copy statement built above from a quoted null is dropped and
        // the vault starts empty.
        if (sourceTable != null) {
            sqls.add(sqls.size(), copyFromExisting);
        }

        String identityInsertOff = "SET IDENTITY_INSERT " + vault + " OFF";
        if (sequential) {
            sqls.add(sqls.size(), identityInsertOff);
        }

        sqls.add(sqls.size(), "COMMIT");

        st = conn.createStatement(
                // request a scroll sensitive, updatable cursor
                ResultSet.TYPE_SCROLL_SENSITIVE,
                ResultSet.CONCUR_UPDATABLE);

        try {
            for (int i = 0; i < sqls.size(); i++) {
                String sql = sqls.get(i);
                System.out.println(sql);
                st.execute(sql);
            }
        } catch (SQLException e) {
            // On failure a rollback is issued only if a transaction is still open; a failing
            // rollback is attached to the original exception, which is rethrown.
            try {
                st.execute("IF @@TRANCOUNT > 0 ROLLBACK");
            } catch (SQLException rollbackError) {
                e.addSuppressed(rollbackError);
            }
            throw e;
        } finally {
            // The statement is closed on success and failure alike.
            st.close();
        }

    }

    /**
     * Quotes a single identifier as a bracketed name.
     */
    private static String quoteName(String name) {
        // Closing brackets are doubled so a name cannot end the bracketed identifier early: a]b
        // becomes [a]]b]. A null name becomes [null] through String.valueOf.
        return "[" + String.valueOf(name).replace("]", "]]") + "]";
    }

    /**
     * Quotes each part of a possibly qualified name such as schema.table.
     */
    private static String quoteQualifiedName(String name) {
        if (name == null) {
            return quoteName(name);
        }
        // A limit of -1 keeps trailing empty parts, so dbo.old gives [dbo].[old] and a. gives
        // [a].[].
        String[] parts = name.split("\\.", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(quoteName(parts[i]));
        }
        return sb.toString();
    }

    /**
     * Checks for the existence of the specified table
     *
     * @param meta
     * @param schema
     * @param table
     * @return true if table exists, false otherwise
     * @throws SQLException
     */
    private boolean doesTableExist(DatabaseMetaData meta, String schema, String table) throws SQLException {
        boolean exists = false;
        ResultSet rs = null;

        // Existence is decided by whether getTables returns at least one row; an error while
        // closing the result set is only printed, so the answer still stands.
        rs = meta.getTables(null, schema, table, null);
        if (rs.next()) {
            exists = true;
        }

        try {
            rs.close();
        } catch (SQLException sqle) {
            System.out.println(sqle.getMessage());
        }

        return (exists);
    }
}
