/*
 * Upgrades an existing MySQL token-vault schema in place by running a fixed chain of version-step
 * upgraders against one JDBC connection. Each step first asks getSchemaVersion for the current
 * level and returns early when that level is already at or past its target. A step that proceeds
 * finds the vault tables named in sfnt_key_table.tokenvaultname that lack a given column. It then
 * issues ALTER or CREATE statements, or asks TVMMySQLUtilities to recreate per-vault functions.
 * Steps share the connection and the caller's settings map, and they must run oldest first because
 * later steps assume the columns earlier ones add.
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
import java.util.List;

/**
 * The step upgraders are inner, non-static classes so they can call getSchemaVersion on the
 * enclosing instance, which is why they are built inside upgrade rather than on their own.
 */
public class TVMMySQLUpgrader
{

      private String getSchemaVersion(Connection con,
                                      HashMap<String, String> ht) throws SQLException {
            ResultSet obcs = null;
            
         String userName = ht.get("DatabaseUserName");
         String dbName = null;
         String tableName = "%";
         DatabaseMetaData dmd = con.getMetaData();

         try {
            // The schema pattern "%" matches the table in any schema the driver reports. Only
            // whether a row comes back matters here, not its contents.
            obcs = dmd.getColumns(null, tableName, "sfnt_token_format", "formatfortoken");
            if( !obcs.next() ) {
               return "6.3.0.000";
            }
            return "6.5.0.000";
         } finally {
            if( obcs != null ) obcs.close();
         }
      }


      /**
       * Runs every step upgrader in array order on the caller's connection and settings map. An
       * SQLException from any step propagates out and the remaining steps are not run.
       */
      public void upgrade(Connection con, HashMap<String, String> ht) throws SQLException {
         SQLException sqle = null;

         
//------------------------------ add upgrade processing here as release newer schemas ------------------
//
// Each upgrader runs in order and skips itself when the schema is already current.
//
         ITVMUpgrader[] upgradePlugins = {   
            new TVMMySQLUpgraderxxxTo630(),
            new TVMMySQLUpgrader630To650(),
            new TVMMySQLUpgrader650To660(),
            new TVMMySQLUpgrader660To810(),
            new TVMMySQLUpgrader810To830(),
            new TVMMySQLUpgrader830To840(),
            new TVMMySQLUpgrader840To842(),
            new TVMMySQLUpgrader842To843(),
            new TVMMySQLUpgrader843To850()
        };
        
        // Order matters: for example, the 6.5.0 to 6.6.0 step relies on the columns added by the
        // 6.3.0 to 6.5.0 step. New steps belong at the end of the array.
        for( int i = 0; i < upgradePlugins.length; i++ ) {
           upgradePlugins[i].upgrade( con, ht );
        }
         
//------------------------------ end upgrader processing ------------------

      }

   /**
    * Returns true when the metadata query yields at least one row. A failure while closing the
    * result set is printed and does not change the answer.
    */
   private boolean doesTableExist(DatabaseMetaData dmd, String tableName, String tableType)
      throws SQLException
   {
      boolean tableExists = false;
      ResultSet rs = null;
      
      rs = dmd.getTables(null, tableName, tableType, null);
      if( rs.next() ) tableExists = true;
      try {
         rs.close();
      } catch(SQLException sqle) {
         System.out.println( sqle.getMessage() );
      }
      return tableExists;
   }
      
   /**
    * First step of the chain. It only compares versions and then returns.
    */
   private class TVMMySQLUpgraderxxxTo630 implements ITVMUpgrader {

      private final static String _name= "TVMMySQL Upgrader";
      public TVMMySQLUpgraderxxxTo630() {}
      
      public String name() { return _name; }

      public void upgrade(Connection con, HashMap<String, String> ht) throws SQLException {
         Statement stmt= null;
         SQLException sqle = null;
         String s = null;
         
         String schemaVersion = getSchemaVersion(con, ht);
         if( schemaVersion.compareTo("6.3.0.000") >= 0 ) {
            System.out.println("==> 6.3.0: SCHEMA VERSION " + schemaVersion + " APPEARS TO BE UP TO DATE.");
            return;
         }

      }
   }

   private class TVMMySQLUpgrader630To650 implements ITVMUpgrader {

      private final static String _name= "TVMMySQL Upgrader";
      public TVMMySQLUpgrader630To650() {}
      
      public String name() { return _name; }

      public void upgrade(Connection con, HashMap<String, String> ht) throws SQLException
      {
         Statement stmt= null;
         SQLException sqle = null;
         String s = null;
         ResultSet rs = null;
         
         String strURL = con.getMetaData().getURL();
         String[] strURLArray = strURL.split("[/?]");
         

         String schemaVersion = getSchemaVersion(con, ht);
         if( schemaVersion.compareTo("6.5.0.000") >= 0 ) {
            System.out.println("==> 6.5.0: SCHEMA VERSION " + schemaVersion + " APPEARS TO BE UP TO DATE.");
            return;
         }

         stmt= con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);

         System.out.println("UPGRADING SFNT_TOKEN_FORMAT TABLE");

         // Add the columns minlength, maxlength and formatfortoken to sfnt_token_format
         String addColSQL = "ALTER TABLE sfnt_token_format ADD (minlength SMALLINT NULL,"+
                            "  maxlength SMALLINT NULL,"+
                            "  formatfortoken SMALLINT NULL)";
         try {
            // If this ALTER fails, the error is printed, the statement is closed and the exception
            // is rethrown, so no vault table is touched.
            stmt.execute(addColSQL);
         }
         catch(SQLException e) {
            System.out.println(e.getMessage());
            stmt.close();
            throw e;
         }

         // Command list for tokenvault tables
         List tvCommands = new ArrayList();

         // Selects vault tables, matched through sfnt_key_table.tokenvaultname, that have no
         // propagated column in the URL's database. Tables already upgraded are left out, so a
         // repeated run finds nothing to do for them.
         String strSQL = "SELECT DISTINCT table_name FROM information_schema.columns isc, sfnt_key_table skt\n" +
                         "WHERE isc.table_name = skt.tokenvaultname AND\n" +
                         "  isc.table_name NOT IN (\n" +
                         "    select isc_sub.table_name    FROM information_schema.columns isc_sub\n"+
                         "    WHERE    isc_sub.column_name = 'propagated' and isc_sub.table_schema ='"+strURLArray[3]+"'"+")\n"+
                         "ORDER BY 1";

         try {
            System.out.println("Executing: " +strSQL);
            rs = stmt.executeQuery(strSQL);

            while(rs.next()) {
               // Two commands are queued per table in the result order: the column addition first,
               // then the lock table named by appending "_LOCK".
               tvCommands.add("ALTER TABLE "+rs.getString(1)+ " ADD COLUMN propagated NVARCHAR(20) NULL");
               tvCommands.add("CREATE TABLE "+rs.getString(1)+ "_LOCK ( LOCKER char NULL )");
            }
        }
        catch(SQLException e) {
            stmt.close();
            throw e;
        }
        finally {
           if( rs != null ) rs.close();
           rs = null;
        }


         // The commands are collected before any is executed, so the same statement is not reused
         // for DDL while its query result is still open.
         for(int i=0; i<tvCommands.size(); i++) {
            String str = (String)tvCommands.get(i);
            System.out.println(str);
            try {
                TVMUtilities.log(0,"EXECUTING: " + str);
                stmt.execute(str);
            }
            catch (SQLException e) {
                // Only vendor error code 1050 is skipped and the loop moves on. Any other code is
                // printed to stderr, the statement is closed and the exception is rethrown, which
                // stops the rest of the chain.
                if (e.getErrorCode() == 1050) {
                    continue;//continue installation
                }
                else {
                    System.err.println("ERROR: " + e.getLocalizedMessage() + "ERROR CODE: " + e.getErrorCode());
                    stmt.close();
                    throw e;// rethrow exception
                }
            }
         }
         if( rs != null ) rs.close();
         if( stmt != null ) stmt.close();
      }
   }

   /**
    * Drops the existing function for each selected vault table and then recreates it. The
    * non-sequential form is used when the table has an id column, and the sequential form
    * otherwise.
    */
   private class TVMMySQLUpgrader650To660 implements ITVMUpgrader {

      private final static String _name= "TVMMySQL Upgrader";
      public TVMMySQLUpgrader650To660() {}

      public String name() { return _name; }

      public void upgrade(Connection con, HashMap<String, String> ht) throws SQLException
      {
         Statement stmt= null;
         SQLException sqle = null;
         String s = null;
         ResultSet rs = null;

         List scmdFuncsToDrop = new ArrayList();
         List tvNamesList = new ArrayList();
         PreparedStatement ps = null;
         ResultSet rset = null;

         String schemaVersion = getSchemaVersion(con, ht);
         if( schemaVersion.compareTo("6.6.0.000") >= 0 ) {
            System.out.println("==> 6.6.0: SCHEMA VERSION " + schemaVersion + " APPEARS TO BE UP TO DATE.");
            return;
         }

         stmt= con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);

         // Selects every vault table that has at least one column not named id, which in practice
         // is any vault table with columns. The names are collected first and processed
         // afterwards.
         String command = "SELECT DISTINCT table_name FROM information_schema.columns isc, sfnt_key_table skt\n" +
            "WHERE isc.table_name = skt.tokenvaultname AND\n" +
            "  isc.table_name IN (\n" +
            "    select isc_sub.table_name    FROM information_schema.columns isc_sub\n" +
            "    WHERE    isc_sub.column_name != 'id' )\n" +
            "ORDER BY 1";

         try {
            ps = con.prepareStatement(command);
            rs = ps.executeQuery();
            while( rs.next() ) {
               tvNamesList.add( rs.getString(1) );
               // Builds one drop statement per table up front, so all drops are complete before
               // any function is recreated.
               scmdFuncsToDrop.add( TVMMySQLUtilities.getDropFunctionSql(null, rs.getString(1)) );
            }
         } 
         catch(SQLException e) {
            // Errors from this query are printed, and the upgrade stops before anything is
            // dropped or recreated.
            e.printStackTrace();
            stmt.close();
            throw e;
         }
         finally {
            if( ps != null ) ps.close();
            ps = null;
         }

//       Drop old scueidon functions
         for(int i=0; i<scmdFuncsToDrop.size(); i++) {
            String str = (String)scmdFuncsToDrop.get(i);
            try {
               stmt.execute(str);
            }
            catch (SQLException e) {
               // As in the other loops, vendor code 1050 is skipped and any other failure closes
               // the statement and is rethrown. At that point no function has been recreated yet.
               if (e.getErrorCode() == 1050) {
                  continue;//continue installation
               }
               else {
                  System.err.println("ERROR: " + e.getLocalizedMessage() + "ERROR CODE: " + e.getErrorCode());
                  stmt.close();
                  throw e;// rethrow exception
               }
            }
         }

         // Create scueidon functions using new format
         for (int i = 0; i < tvNamesList.size(); i++) {
            String str = (String)tvNamesList.get(i);
            try {
               // Looks up an id column on this exact table through JDBC metadata. A row means the
               // column exists, and that decides which function form is created.
               rset = con.getMetaData().getColumns(null,null,str, "id");
               boolean hasId = rset.next();
               rset.close();
               if( hasId ) {
                  TVMMySQLUtilities.createNonSequentialMySQLFunction(con,
                                                                     null,
                                                                     str,
                                                                     false);
               }
               else {
                  TVMMySQLUtilities.createSequentialMySQLFunction(con,
                                                                   null,
                                                                   str,
                                                                   false);
               }
            }
            catch (SQLException e) {
                if (e.getErrorCode() == 1050) {
                    continue;//continue installation
                }
                else {
                    System.err.println("ERROR: " + e.getLocalizedMessage() + "ERROR CODE: " + e.getErrorCode());
                    throw e;// rethrow exception
                }
            } 
            finally {
               // A finally block also runs on continue and on rethrow, so every table's work is
               // committed before the next table starts or before the error leaves the method.
               // Closing stmt here is harmless for later tables, because the creation calls take
               // the connection and not this statement.
               stmt.close();
               con.commit();
            }
         }
         if( stmt != null ) stmt.close();

      }
   }

   /**
    * Adds a nullable lastaccessdate datetime column to every vault table in the URL's database
    * that does not have one yet.
    */
   private class TVMMySQLUpgrader660To810 implements ITVMUpgrader {

      private final static String _name= "TVMMySQL Upgrader 6.6.0 to 8.1.0";
      public TVMMySQLUpgrader660To810() {}

      public String name() { return _name; }

      public void upgrade(Connection con, HashMap<String, String> ht) throws SQLException
      {
         Statement stmt= null;
         SQLException sqle = null;
         String s = null;
         ResultSet rs = null;

         String strURL = con.getMetaData().getURL();
         String[] strURLArray = strURL.split("[/?]");

         String schemaVersion = getSchemaVersion(con, ht);
         if( schemaVersion.compareTo("8.1.0.000") >= 0 ) {
            System.out.println("==> 6.5.0: SCHEMA VERSION " + schemaVersion + " APPEARS TO BE UP TO DATE.");
            return;
         }

         stmt= con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);

         List commands = new ArrayList();

         // Same vault-table query as the 6.5.0 step, but keyed on the lastaccessdate column.
         // Tables that already have it are excluded, which makes reruns add nothing to them.
         String strSQL = "SELECT DISTINCT table_name FROM information_schema.columns isc, sfnt_key_table skt\n" +
                         "WHERE isc.table_name = skt.tokenvaultname AND\n" +
                         "  isc.table_name NOT IN (\n" +
                         "    select isc_sub.table_name    FROM information_schema.columns isc_sub\n"+
                         "    WHERE    isc_sub.column_name = 'lastaccessdate' and isc_sub.table_schema ='"+strURLArray[3]+"'"+")\n"+
                         "ORDER BY 1";

         try {

            System.out.println(_name + "\n");
            System.out.println("Executing: " +strSQL);
            rs = stmt.executeQuery(strSQL);

            while(rs.next()) {
               // The table name comes straight from the result set into the DDL text, one ALTER
               // per table.
               commands.add("ALTER TABLE "+rs.getString(1)+ " ADD COLUMN lastaccessdate datetime NULL");
            }
        }
        catch(SQLException e) {
            stmt.close();
            throw e;
        }
        finally {
           if( rs != null ) rs.close();
           rs = null;
        }


//       Loop through the commands and execute them.
        for(int i=0; i<commands.size(); i++) {
            String str = (String)commands.get(i);
            System.out.println(str);
            try {
                TVMUtilities.log(0,"EXECUTING: " + str);
                stmt.execute(str);
            }
            catch (SQLException e) {
                // This step skips vendor code 1060 instead of 1050. Other codes close the
                // statement and are rethrown.
                if (e.getErrorCode() == 1060) {
                    continue;//continue installation
                }
                else {
                    System.err.println("ERROR: " + e.getLocalizedMessage() + "ERROR CODE: " + e.getErrorCode());
                    stmt.close();
                    throw e;// rethrow exception
                }
            }
        }
        if( stmt != null ) stmt.close();
      }
   }

   /**
    * Adds a required 16-character tokenproperty column to each vault table that lacks it. Existing
    * rows are filled from the column's default.
    */
   private class TVMMySQLUpgrader810To830 implements ITVMUpgrader {

      private final static String _name= "TVMMySQL Upgrader 8.1.0 to 8.3.0";
      public TVMMySQLUpgrader810To830() {}

      public String name() { return _name; }

      public void upgrade(Connection con, HashMap<String, String> ht) throws SQLException
      {
         Statement stmt= null;
         SQLException sqle = null;
         String s = null;
         ResultSet rs = null;

         String strURL = con.getMetaData().getURL();
         String[] strURLArray = strURL.split("[/?]");

         String schemaVersion = getSchemaVersion(con, ht);
         if( schemaVersion.compareTo("8.3.0.000") >= 0 ) {
            System.out.println("==> 6.5.0: SCHEMA VERSION " + schemaVersion + " APPEARS TO BE UP TO DATE.");
            return;
         }

         stmt= con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);

         List commands = new ArrayList();

         String strSQL = "SELECT DISTINCT table_name FROM information_schema.columns isc, sfnt_key_table skt\n" +
                         "WHERE isc.table_name = skt.tokenvaultname AND\n" +
                         "  isc.table_name NOT IN (\n" +
                         "    select isc_sub.table_name    FROM information_schema.columns isc_sub\n"+
                         "    WHERE    isc_sub.column_name = 'tokenproperty' and isc_sub.table_schema ='"+strURLArray[3]+"' "+")\n"+
                         "ORDER BY 1";

         try {

            System.out.println(_name + "\n");
            System.out.println("Executing: " +strSQL);
            rs = stmt.executeQuery(strSQL);

            while(rs.next()) {
               // NOT NULL with a DEFAULT lets the ALTER succeed on tables that already hold rows.
               // Each existing row gets the 16-asterisk default, which exactly fills nvarchar(16).
               commands.add("ALTER TABLE "+rs.getString(1)+ " ADD COLUMN tokenproperty nvarchar(16) NOT NULL DEFAULT '****************'");
            }
        }
        catch(SQLException e) {
            stmt.close();
            throw e;
        }
        finally {
           if( rs != null ) rs.close();
           rs = null;
        }

        // An empty list means every vault table already has tokenproperty. The loop below then
        // does nothing apart from this message.
        if( commands.size() == 0 ) {
           System.out.println("==> 8.1.0: SCHEMA VERSION 8.3.0.000 APPEARS TO BE UP TO DATE.");
        }

//       Loop through the commands and execute them.
        for(int i=0; i<commands.size(); i++) {
            String str = (String)commands.get(i);
            System.out.println(str);
            try {
                TVMUtilities.log(0,"EXECUTING: " + str);
                stmt.execute(str);
            }
            catch (SQLException e) {
                if (e.getErrorCode() == 1060) {
                    continue;//continue installation
                }
                else {
                    System.err.println("ERROR: " + e.getLocalizedMessage() + "ERROR CODE: " + e.getErrorCode());
                    stmt.close();
                    throw e;// rethrow exception
                }
            }
        }
        if( stmt != null ) stmt.close();
      }
   }

   /**
    * Makes no schema changes. It only checks the version and prints progress messages.
    */
   private class TVMMySQLUpgrader830To840 implements ITVMUpgrader {

      private final static String _name= "TVMMySQL 8.3.0 to 8.4.0 Upgrader";
      public TVMMySQLUpgrader830To840() {}

      public String name() { return _name; }

      public void upgrade(Connection con, HashMap<String, String> ht) throws SQLException
      {
         ResultSet rs = null;

         String schemaVersion = getSchemaVersion(con, ht);
         if( schemaVersion.compareTo("8.4.0.000") > 0 ) {
            System.out.println("==> 6.5.0: SCHEMA VERSION " + schemaVersion + " APPEARS TO BE UP TO DATE.");
            return;
         }
        System.out.println("Executing: " + name());
        System.out.println("==> 8.3.0: SCHEMA VERSION 8.4.0.000 APPEARS TO BE UP TO DATE.");

      }
   }

   /**
    * Adds a nullable customtokenproperty nvarchar(255) column to each vault table in the URL's
    * database that does not have one yet.
    */
   private class TVMMySQLUpgrader840To842 implements ITVMUpgrader {

      private final static String _name= "TVMMySQL 8.4.0 to 8.4.2 Upgrader";
      public TVMMySQLUpgrader840To842() {}

      public String name() { return _name; }

      public void upgrade(Connection con, HashMap<String, String> ht) throws SQLException
      {
         Statement stmt= null;
         SQLException sqle = null;
         String s = null;
         ResultSet rs = null;

         String strURL = con.getMetaData().getURL();
         String[] strURLArray = strURL.split("[/?]");

         String schemaVersion = getSchemaVersion(con, ht);
         if( schemaVersion.compareTo("8.4.2.000") >= 0 ) {
            System.out.println("==> 6.5.0: SCHEMA VERSION " + schemaVersion + " APPEARS TO BE UP TO DATE.");
            return;
         }

         stmt= con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);

         List commands = new ArrayList();

         // Selects vault tables without customtokenproperty. Excluding tables that already have
         // the column keeps the step repeatable.
         String strSQL = "SELECT DISTINCT table_name FROM information_schema.columns isc, sfnt_key_table skt\n" +
                         "WHERE isc.table_name = skt.tokenvaultname AND\n" +
                         "  isc.table_name NOT IN (\n" +
                         "    select isc_sub.table_name    FROM information_schema.columns isc_sub\n"+
                         "    WHERE    isc_sub.column_name = 'customtokenproperty' and isc_sub.table_schema ='"+strURLArray[3]+"' "+")\n"+
                         "ORDER BY 1";

         try {

            System.out.println(_name + "\n");
            System.out.println("Executing: " +strSQL);
            rs = stmt.executeQuery(strSQL);

            while(rs.next()) {
               commands.add("ALTER TABLE "+rs.getString(1)+ " ADD COLUMN customtokenproperty nvarchar(255) NULL ");
            }
        }
        catch(SQLException e) {
            stmt.close();
            throw e;
        }
        finally {
           if( rs != null ) rs.close();
           rs = null;
        }

        // No table lacks the column, so the step reports the target level and the execution loop
        // below runs zero times.
        if( commands.size() == 0 ) {
           System.out.println("==> 8.4.0: SCHEMA VERSION 8.4.2.000 APPEARS TO BE UP TO DATE.");
        }


//       Loop through the commands and execute them.
        for(int i=0; i<commands.size(); i++) {
            String str = (String)commands.get(i);
            System.out.println(str);
            try {
                TVMUtilities.log(0,"EXECUTING: " + str);
                stmt.execute(str);
            }
            catch (SQLException e) {
                if (e.getErrorCode() == 1060) {
                    continue;//continue installation
                }
                else {
                    System.err.println("ERROR: " + e.getLocalizedMessage() + "ERROR CODE: " + e.getErrorCode());
                    stmt.close();
                    throw e;// rethrow exception
                }
            }
        }
        if( stmt != null ) stmt.close();



      }
   }

   /**
    * Recreates the non-sequential function for each vault table in the URL's database that has no
    * column named token. It changes functions and adds no columns.
    */
   private class TVMMySQLUpgrader842To843 implements ITVMUpgrader {

      private final static String _name= "TVMMySQL 8.4.2 to 8.4.3 Upgrader";
      public TVMMySQLUpgrader842To843() {}

      public String name() { return _name; }

      public void upgrade(Connection con, HashMap<String, String> ht) throws SQLException
      {
         Statement stmt= null;
         SQLException sqle = null;
         String s = null;
         ResultSet rs = null;

         String strURL = con.getMetaData().getURL();
         String[] strURLArray = strURL.split("[/?]");

         String schemaVersion = getSchemaVersion(con, ht);
         if( schemaVersion.compareTo("8.4.3.000") >= 0 ) {
            System.out.println("==> 6.5.0: SCHEMA VERSION " + schemaVersion + " APPEARS TO BE UP TO DATE.");
            return;
         }

         stmt= con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);

         List commands = new ArrayList();

         String strSQL = "SELECT DISTINCT table_name FROM information_schema.columns isc, sfnt_key_table skt\n" +
                         "WHERE isc.table_name = skt.tokenvaultname AND\n" +
                         "  isc.table_name NOT IN (\n" +
                         "    select isc_sub.table_name    FROM information_schema.columns isc_sub\n"+
                         "    WHERE    isc_sub.column_name = 'token' and isc_sub.table_schema ='"+strURLArray[3]+"' "+")\n"+
                         "ORDER BY 1;\n";

         try {

            System.out.println(_name + "\n");
            System.out.println("Executing: " +strSQL);
            rs = stmt.executeQuery(strSQL);
            while(rs.next()) {
               // The creation call runs on the same connection while this result set is still
               // open. Each returned table name goes straight to the utility with the same null
               // and false arguments used by the 6.6.0 step.
               TVMMySQLUtilities.createNonSequentialMySQLFunction(con,
                                                                  null,
                                                                  rs.getString(1),
                                                                  false);
           }
        }
        catch(SQLException e) {
            throw e;
        }
        finally {
           if( rs != null ) rs.close();
           rs = null;
           // Closing the statement in finally covers both success and the rethrow path, so no
           // separate close follows.
           if( stmt != null ) stmt.close();
        }

        // The commands list is never filled in this step, so this message prints whenever the
        // method runs past the version check.
        if( commands.size() == 0 ) {
           System.out.println("==> 8.4.2: SCHEMA VERSION 8.4.3.000 APPEARS TO BE UP TO DATE.");
        }
      }
   }

   /**
    * Makes no schema changes. It only checks the version with a strict comparison and prints
    * progress messages, so it is a placeholder step at the end of the chain.
    */
   private class TVMMySQLUpgrader843To850 implements ITVMUpgrader {

      private final static String _name= "TVMMySQL 8.4.3 to 8.5.0 Upgrader";
      public TVMMySQLUpgrader843To850() {}

      public String name() { return _name; }

      public void upgrade(Connection con, HashMap<String, String> ht) throws SQLException
      {
         ResultSet rs = null;

         String schemaVersion = getSchemaVersion(con, ht);
         if( schemaVersion.compareTo("8.5.0.000") > 0 ) {
            System.out.println("==> 6.5.0: SCHEMA VERSION " + schemaVersion + " APPEARS TO BE UP TO DATE.");
            return;
         }

        System.out.println("Executing: " + name());
        System.out.println("==> 8.4.3: SCHEMA VERSION 8.5.0.000 APPEARS TO BE UP TO DATE.");
      }
   }

}
