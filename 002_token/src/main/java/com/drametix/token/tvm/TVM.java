package com.drametix.token.tvm;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

/**
 * Base of the token vault management implementations (TVM<DatabaseType>) that TokenVaultManager
 * loads from the token vault management library.
 */
public abstract class TVM {
	protected String _module = "TVM";
	protected String _host;
	protected String _port;
	protected String _database;
	protected String _user;
	protected String _password;
	protected TVMStatementCache _psc;

	public TVM(String host, String port, String database, String user) {
		this(host, port, database, user, 0);
	}

	/**
	 * @param timeout the pool's idle time in seconds; cached statements unused for longer are closed
	 */
	public TVM(String host, String port, String database, String user, long timeout) {
		_host = host;
		_port = port;
		_database = database;
		_user = user;
		_psc = new TVMStatementCache(timeout);
	}

	public void setAuth(String user, String password) {
		_user = user;
		_password = password;
	}

	public void closeStatementCache() {
		_psc.close();
	}

	public Integer getStatementCacheSize() {
		return Integer.valueOf(_psc.size());
	}

	public Integer getStatementCacheParseCount() {
		return Integer.valueOf(_psc.getParseCount());
	}

	/**
	 * Adds every setting of the module's settings file to the properties.
	 */
	protected void readModuleConfig(String fileName, HashMap<String, String> properties) throws IOException {
		Properties p = new Properties();
		InputStream in = new FileInputStream(fileName);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		for (String name : p.stringPropertyNames()) {
			properties.put(name, p.getProperty(name));
		}
	}

	/**
	 * Adds the credentials to the connection properties.
	 */
	protected void getProperties(HashMap<String, String> properties) {
		properties.put("user", _user);
		properties.put("password", _password);
	}

	public abstract void getConnectionProperties(HashMap<String, String> properties) throws IOException;

	public abstract void setTraceInSession(Object first, Object second) throws SQLException;

	public abstract void renameTokenVault(String tokenVaultName, String newName, Boolean millisecFormat,
			Boolean overwrite, Integer operationCode) throws SQLException;
}
