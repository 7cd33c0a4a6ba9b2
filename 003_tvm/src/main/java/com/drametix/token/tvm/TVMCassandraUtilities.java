package com.drametix.token.tvm;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class TVMCassandraUtilities {

    /**
     * Returns true when the version cannot be read. Otherwise returns true only for major version
     * 9 or above.
     */
    static boolean ServerSupportsIncludeInIndex (Connection conn) {
        int[] dbVer = GetDatabaseVersion(conn);
        if (dbVer == null) {
            return true;
        }

        return ((dbVer != null))
                ? dbVer[0] > 8 // INCLUDE keyword was introduced in SQL Server 2005, v9 
                : true; // assume SQL Server if we can't determine the version
    }

    /**
     * Returns {major, minor}, or null if the metadata cannot be read.
     */
    static int[] GetDatabaseVersion (Connection conn) {
        int[] retValue = new int[2];
        try {
            DatabaseMetaData dm = conn.getMetaData();
            retValue[0] = dm.getDatabaseMajorVersion();
            retValue[1] = dm.getDatabaseMinorVersion();
        } catch (SQLException ex) {
            return (null);
        }

        return (retValue);
    }

    /**
     * Close failures are printed and never thrown. An unsupported type raises an SQLException that
     * is caught and printed at once. A Connection is closed only if it is still open.
     */
    static void cleanupObject (Object o) {
        if (o != null) {
            try {
                if (o instanceof ResultSet) {
                    ResultSet rs = (ResultSet)o;
                    rs.close();
                } else if (o instanceof PreparedStatement) {
                    PreparedStatement ps = (PreparedStatement)o;
                    ps.close();
                } else if (o instanceof Connection) {
                    Connection conn = (Connection)o;
                    if (conn.isClosed() == false) {
                        conn.close();
                    }
                } else if (o instanceof Statement) {
                    Statement stmt = (Statement)o;
                    stmt.close();
                } else {
                    throw new SQLException("Unhandled case in cleanupObject: " + o.getClass().getName());
                }
            } catch (SQLException sqle) {
                sqle.printStackTrace();
            } finally {
                o = null;
            }
            
        }
    }

}
