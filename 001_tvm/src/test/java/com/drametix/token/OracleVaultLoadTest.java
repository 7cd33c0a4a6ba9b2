package com.drametix.token;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * The Oracle vault as TokenVaultManager loads it from 001_tvm. No Oracle server runs here: nothing
 * connects except RtConfig, whose connection a recording driver answers.
 */
public class OracleVaultLoadTest {

	/**
	 * Null when the property is unset; every TokenVaultManager built for Oracle here takes this
	 * path.
	 */
	static final String LIB = System.getProperty("com.drametix.token.DatabaseLibraryPath");

	static {
		// The URL the first test expects is assembled from these four values.
		System.setProperty("com.drametix.token.DatabaseType", "Oracle");
		System.setProperty("com.drametix.token.HostName", "127.0.0.1");
		System.setProperty("com.drametix.token.PortNumber", "1");
		System.setProperty("com.drametix.token.DatabaseName", "ORCL");
	}

	@Test
	void rtConfigHandsItsFourteenSynonymsAndGrantsToOracleExec() throws Exception {
		RecordingDriver driver = new RecordingDriver();
		// The driver answers only oracle thin URLs, so RtConfig's connection lands here.
		DriverManager.registerDriver(driver);
		try {
			RtConfig.main(new String[] {"sysadm", "adminpw", "TMOWNER", "TMUSER", "TV_ORA"});
		} finally {
			// Deregistering in finally keeps the recording driver out of DriverManager for later
			// tests, even if main throws.
			DriverManager.deregisterDriver(driver);
		}
		assertEquals("jdbc:oracle:thin:@127.0.0.1:1:ORCL", driver.url);
		// The login Properties carry the first argument as the user.
		assertEquals("sysadm", driver.login.getProperty("user"));
		// The list records only executeQuery calls, so SQL sent through execute or executeUpdate
		// would not be counted here.
		assertEquals(14, driver.run.size());
		assertEquals("CREATE OR REPLACE SYNONYM TMUSER.SFNT_KEY_TABLE FOR TMOWNER.SFNT_KEY_TABLE", driver.run.get(0));
		assertEquals("GRANT EXECUTE ON TMOWNER.TM_RAW_TABLE_OT TO TMUSER", driver.run.get(11));
		// The grant names the fifth argument, TV_ORA, as the table.
		assertEquals("GRANT SELECT, INSERT, DELETE ON TMOWNER.TV_ORA TO TMUSER", driver.run.get(13));
	}

	@Test
	void initializeConnectsToNothingAndTheUrlNamesASidOrAService() throws Exception {
		TokenVaultManager tvm = new TokenVaultManager(LIB, "Oracle");
		// A plain database name gives the SID form host:port:SID.
		tvm.initialize("db1", "1521", "ORCL", "Oracle", null, null, "60");
		assertEquals("jdbc:oracle:thin:@db1:1521:ORCL", tvm.getConnectionString());
		// The "service:" prefix switches to the service form //host:port/service, without the
		// prefix.
		tvm.initialize("db1", "1521", "service:ORCLPDB", "Oracle", null, null, "60");
		assertEquals("jdbc:oracle:thin:@//db1:1521/ORCLPDB", tvm.getConnectionString());

		TokenVaultManager ssl = new TokenVaultManager(LIB, "OracleSSL");
		ssl.initialize("db1", "2484", "ORCLPDB", "OracleSSL", null, null, "60");
		// The SSL class builds a descriptor rather than a host:port URL.
		assertTrue(ssl.getConnectionString().contains("(PROTOCOL=tcps)(HOST=db1)(PORT=2484))"));
		// Declared in TVM, two classes above TVMOracleSSL.
		assertEquals(Integer.valueOf(0), ssl.getStatementCacheSize());
	}

	@Test
	void bothOracleClassesResolveEveryVaultMethodAsTheMySqlVaultDoes() throws Exception {
		Map<String, Method> mysql = resolved(new TokenVaultManager("004_tvm/target/004_tvm-8.5.0.000.jar", "MySQL"));
		for (String impl : new String[] {"Oracle", "OracleSSL"}) {
			// Only names the MySQL vault resolves are checked, so an extra Oracle-only name never
			// fails this test.
			Map<String, Method> oracle = resolved(new TokenVaultManager(LIB, impl));
			for (String name : mysql.keySet()) {
				assertNotNull(oracle.get(name), "TVM" + impl + " resolves " + name);
				// TVMMySQL has no exec: only RtConfig calls it, with Oracle synonyms.
				if (mysql.get(name) != null)
					assertEquals(mysql.get(name).getReturnType(), oracle.get(name).getReturnType(), name);
			}
		}
	}

	/**
	 * Calls every entry of the manager's two method tables once through its own lookup, with no
	 * instance and no login, so the call fails after the lookup and nothing runs or connects.
	 */
	@SuppressWarnings("unchecked")
	static Map<String, Method> resolved(TokenVaultManager tvm) throws Exception {
		// Reads the manager's private method tables by reflection and returns each name with the
		// Method its cachedMethod holds after one call.
		Map<String, Method> found = new HashMap<String, Method>();
		for (String table : new String[] {"methodsByName", "connectionMethodsByName"}) {
			java.lang.reflect.Field f = TokenVaultManager.class.getDeclaredField(table);
			f.setAccessible(true);
			Map<String, MethodEntry> entries = (Map<String, MethodEntry>) f.get(tvm);
			for (String name : entries.keySet()) {
				try {
					if (table.equals("methodsByName")) {
						Method m = TokenVaultManager.class.getDeclaredMethod("invokeMethod", String.class, Object[].class);
						m.setAccessible(true);
						// The null fills the Object[] parameter; an exception raised inside the
						// call arrives wrapped in InvocationTargetException and is swallowed,
						// while any other reflection failure propagates.
						m.invoke(tvm, name, null);
					} else {
						Method m = TokenVaultManager.class.getDeclaredMethod("invokeRawConnectionMethod", String.class, Connection.class, Object[].class);
						m.setAccessible(true);
						m.invoke(tvm, name, null, null);
					}
				} catch (InvocationTargetException expected) {
				}
				// A null here means the lookup found nothing, which fails assertNotNull in the
				// caller.
				found.put(name, entries.get(name).cachedMethod);
			}
		}
		return found;
	}

	/** Answers the Oracle thin URL with a connection that records the SQL run on it. */
	static class RecordingDriver implements Driver {
		String url;
		Properties login;
		final List<String> run = new ArrayList<String>();

		/**
		 * Returning null for a foreign URL lets DriverManager try its other drivers; url and login
		 * keep only the last connection accepted.
		 */
		public Connection connect(String url, Properties info) {
			if (!acceptsURL(url)) return null;
			this.url = url;
			this.login = info;
			// Every Statement method returns null; executeQuery first records its SQL text.
			Statement st = (Statement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Statement.class},
					(p, m, a) -> {
						if (m.getName().equals("executeQuery")) run.add((String) a[0]);
						return null;
					});
			// Every createStatement overload returns the one recording statement, so all SQL of
			// the connection lands in run.
			return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Connection.class},
					(p, m, a) -> m.getName().equals("createStatement") ? st : null);
		}
		public boolean acceptsURL(String url) { return url.startsWith("jdbc:oracle:thin:"); }
		public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }
		public int getMajorVersion() { return 1; }
		public int getMinorVersion() { return 0; }
		public boolean jdbcCompliant() { return false; }
		public Logger getParentLogger() { return null; }
	}
}
