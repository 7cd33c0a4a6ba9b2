// Stands in for a Cassandra server and its JDBC driver (org.apache.cassandra.cql.jdbc, which speaks
// Thrift to Cassandra 1.2-2.2): written for this project from its callers (003_tvm: TVMCassandra,
// TVMCassandraUpgrader), not the vendor's code. The CQL they send runs on an embedded H2 database.
package org.apache.cassandra.cql.jdbc;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Connects jdbc:cassandra://host:port/keyspace[?options] to one H2 file database, the "cluster",
 * in the folder named by the system property org.apache.cassandra.stub.Dir (default
 * target/cassandra-standin in the working directory), so a vault outlives the program that made
 * it. Host, port, options, user and password are ignored; a keyspace is an H2 schema, made on first
 * use. Names fold to lower case as in CQL. The database is opened by one program (JVM) at a time.
 * <p>
 * Cassandra's meaning kept where the callers rely on it (see Cql for the statements):
 * <ul>
 * <li>a result set already stands on its first row before next() is called, and next() then
 * returns that row first; with no row its getters return null (0, false);</li>
 * <li>setNull binds an empty value: '' for text columns, NULL for the others;</li>
 * <li>setLong on a timestamp binds milliseconds since the epoch;</li>
 * <li>the keyspace "system" has the view schema_columns (keyspace_name, columnfamily_name,
 * column_name, type).</li>
 * </ul>
 */
public class CassandraDriver implements Driver {
	private static final String PREFIX = "jdbc:cassandra:";
	private static final Set<String> initialized = new HashSet<String>();

	static {
		try {
			DriverManager.registerDriver(new CassandraDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		String rest = url.substring(PREFIX.length());
		if (rest.startsWith("//"))
			rest = rest.substring(2);
		int slash = rest.indexOf('/');
		String keyspace = slash < 0 ? "" : rest.substring(slash + 1);
		int q = keyspace.indexOf('?');
		if (q >= 0)
			keyspace = keyspace.substring(0, q);
		if (!keyspace.matches("[A-Za-z0-9_]*"))
			throw new SQLException("Invalid keyspace: " + keyspace);

		String dir = System.getProperty("org.apache.cassandra.stub.Dir", "target/cassandra-standin");
		String path = new File(dir, "cassandra").getAbsolutePath();
		Properties login = new Properties();
		login.setProperty("user", "sa");
		login.setProperty("password", "");
		Connection h2 = new org.h2.Driver().connect("jdbc:h2:file:" + path + ";DATABASE_TO_LOWER=TRUE;TRACE_LEVEL_FILE=0", login);
		try (Statement s = h2.createStatement()) {
			synchronized (initialized) {
				if (initialized.add(path)) {
					s.execute("CREATE SCHEMA IF NOT EXISTS system");
					s.execute("CREATE VIEW IF NOT EXISTS system.schema_columns AS SELECT table_schema AS keyspace_name,"
							+ " table_name AS columnfamily_name, column_name, data_type AS type FROM information_schema.columns");
				}
				if (keyspace.length() > 0)
					s.execute("CREATE SCHEMA IF NOT EXISTS " + keyspace);
			}
			if (keyspace.length() > 0)
				s.execute("SET SCHEMA " + keyspace);
		} catch (SQLException e) {
			h2.close();
			throw e;
		}
		return connection(h2);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 2;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	/** The H2 connection, but statements run CQL. */
	private static Connection connection(final Connection h2) {
		return (Connection) Proxy.newProxyInstance(CassandraDriver.class.getClassLoader(), new Class[] {Connection.class},
				new InvocationHandler() {
					public Object invoke(Object self, Method m, Object[] a) throws Throwable {
						String n = m.getName();
						if (n.equals("createStatement"))
							return statement(self, h2, null);
						if (n.equals("prepareStatement"))
							return statement(self, h2, new Cql(h2, (String) a[0]));
						Object same = objectMethod(self, m, a, "CassandraConnection");
						return same != null ? same : call(m, h2, a);
					}
				});
	}

	/** A Statement, or a PreparedStatement when cql is given; parameters are kept until it runs. */
	private static Statement statement(final Object connection, final Connection h2, final Cql prepared) {
		InvocationHandler handler = new InvocationHandler() {
			private final Map<Integer, Object[]> params = new TreeMap<Integer, Object[]>();
			private Cql current = prepared;
			private boolean closed;

			public Object invoke(Object self, Method m, Object[] a) throws Throwable {
				String n = m.getName();
				if (n.startsWith("execute") && !n.endsWith("Batch")) {
					if (a != null && a.length > 0) {
						if (current != null && current != prepared)
							current.close();
						current = new Cql(h2, (String) a[0]);
						current.execute(new TreeMap<Integer, Object[]>());
					} else {
						current.execute(params);
					}
					if (n.equals("executeQuery"))
						return current.resultSet;
					if (n.equals("execute"))
						return current.resultSet != null;
					return n.equals("executeLargeUpdate") ? (Object) Long.valueOf(current.updateCount) : current.updateCount;
				}
				if (n.startsWith("set") && a != null && a.length >= 2 && a[0] instanceof Integer
						&& m.getDeclaringClass() == PreparedStatement.class) {
					params.put((Integer) a[0], new Object[] {m, a});
					return null;
				}
				if (n.equals("clearParameters")) {
					params.clear();
					return null;
				}
				if (n.equals("getResultSet"))
					return current == null ? null : current.resultSet;
				if (n.equals("getUpdateCount"))
					return current == null || current.resultSet != null ? -1 : current.updateCount;
				if (n.equals("close")) {
					if (current != null)
						current.close();
					if (prepared != null)
						prepared.close();
					closed = true;
					return null;
				}
				if (n.equals("isClosed"))
					return closed;
				if (n.equals("getConnection"))
					return connection;
				Object same = objectMethod(self, m, a, "CassandraStatement");
				if (same != null)
					return same;
				if (n.startsWith("execute") || n.equals("addBatch") || n.startsWith("getParameterMetaData")
						|| n.equals("getMetaData"))
					throw new SQLFeatureNotSupportedException("Not in the Cassandra stand-in: " + n);
				// Options (timeouts, fetch size, warnings, ...) mean nothing here.
				return empty(m.getReturnType());
			}
		};
		return (Statement) Proxy.newProxyInstance(CassandraDriver.class.getClassLoader(),
				new Class[] {prepared == null ? Statement.class : PreparedStatement.class}, handler);
	}

	/** Cassandra's cursor: it stands on the first row before next(), whose first call keeps it there. */
	static ResultSet cursor(final ResultSet rs) throws SQLException {
		final boolean[] state = {rs.next(), true}; // on a row; next() not called yet
		return (ResultSet) Proxy.newProxyInstance(CassandraDriver.class.getClassLoader(), new Class[] {ResultSet.class},
				new InvocationHandler() {
					public Object invoke(Object self, Method m, Object[] a) throws Throwable {
						String n = m.getName();
						if (n.equals("next")) {
							if (state[1]) {
								state[1] = false;
								return state[0];
							}
							return state[0] = rs.next();
						}
						if (!state[0] && n.startsWith("get") && a != null && a.length > 0)
							return empty(m.getReturnType());
						if (!state[0] && n.equals("wasNull"))
							return true;
						Object same = objectMethod(self, m, a, "CassandraResultSet");
						return same != null ? same : call(m, rs, a);
					}
				});
	}

	private static Object objectMethod(Object self, Method m, Object[] a, String name) {
		if (m.getName().equals("equals") && a != null && a.length == 1)
			return self == a[0];
		if (m.getName().equals("hashCode") && a == null)
			return System.identityHashCode(self);
		if (m.getName().equals("toString") && a == null)
			return name + "@" + Integer.toHexString(System.identityHashCode(self));
		if (m.getName().equals("isWrapperFor"))
			return ((Class<?>) a[0]).isInstance(self);
		if (m.getName().equals("unwrap") && ((Class<?>) a[0]).isInstance(self))
			return self;
		return null;
	}

	static Object call(Method m, Object target, Object[] a) throws Throwable {
		try {
			return m.invoke(target, a);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}

	static Object empty(Class<?> type) {
		if (type == boolean.class)
			return false;
		if (type == int.class)
			return 0;
		if (type == long.class)
			return 0L;
		if (type == double.class)
			return 0d;
		if (type == float.class)
			return 0f;
		if (type == short.class)
			return (short) 0;
		if (type == byte.class)
			return (byte) 0;
		return null;
	}
}
