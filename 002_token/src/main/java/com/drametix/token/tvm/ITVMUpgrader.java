package com.drametix.token.tvm;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * One step of a token vault schema upgrade, run in order by the TVM upgraders.
 */
public interface ITVMUpgrader {
	public String name();

	public void upgrade(Connection con, HashMap<String, String> ht) throws SQLException;
}
