package com.drametix.token.tvm;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Helpers shared by the TVM implementations and the core.
 */
public class TVMUtilities {

	/**
	 * Level 0 is the screen, 1 the log file; both are written to standard output.
	 */
	public static void log(int level, String text) {
		System.out.println(text);
	}

	public static String byteArray2Hex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte t : b) {
			sb.append(String.format("%02x", t & 0xff));
		}
		return sb.toString();
	}

	/**
	 * A table exists where the schema names a schema, or a catalog on databases that have no
	 * schemas (MySQL); a null schema means the connection's own.
	 */
	public static boolean doesTableExist(DatabaseMetaData meta, String schema, String table) throws SQLException {
		ResultSet rs = null;
		try {
			if (meta.supportsSchemasInTableDefinitions()) {
				rs = meta.getTables(null, schema, table, null);
			} else {
				rs = meta.getTables(schema != null ? schema : meta.getConnection().getCatalog(), null, table, null);
			}
			return rs.next();
		} finally {
			cleanupObject(rs);
		}
	}

	/**
	 * A token vault is a table that has the token, macvalue and ciphertext columns.
	 */
	public static boolean isTmTable(Connection connection, String schema, String table) throws SQLException {
		DatabaseMetaData meta = connection.getMetaData();
		ResultSet rs = null;
		int found = 0;
		try {
			if (meta.supportsSchemasInTableDefinitions()) {
				rs = meta.getColumns(null, schema, table, null);
			} else {
				rs = meta.getColumns(schema != null ? schema : connection.getCatalog(), null, table, null);
			}
			while (rs.next()) {
				String column = rs.getString("COLUMN_NAME");
				if (column.equalsIgnoreCase("token") || column.equalsIgnoreCase("macvalue")
						|| column.equalsIgnoreCase("ciphertext")) {
					found++;
				}
			}
		} finally {
			cleanupObject(rs);
		}
		return found == 3;
	}

    /**
     * Close failures are printed and never thrown. An unsupported type raises an SQLException that
     * is caught and printed at once. A Connection is closed only if it is still open.
     */
    public static void cleanupObject (Object o) {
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
