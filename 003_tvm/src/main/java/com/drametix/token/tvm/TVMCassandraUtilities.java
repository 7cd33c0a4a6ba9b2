/*
 * Reads the database server's major and minor version through JDBC metadata and uses the major
 * version to decide index support.
 */
package com.drametix.token.tvm;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class TVMCassandraUtilities {

    /**
     * An unknown version counts as supported; otherwise the major version must be 9 or higher, so
     * 8 gives false.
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
     * Returns {major, minor}, or null on a metadata error.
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

}
