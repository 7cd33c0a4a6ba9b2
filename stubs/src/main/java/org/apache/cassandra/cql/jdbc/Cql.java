// Stands in for a Cassandra server and its JDBC driver (org.apache.cassandra.cql.jdbc, which speaks
// Thrift to Cassandra 1.2-2.2): written for this project from its callers (003_tvm: TVMCassandra,
// TVMCassandraUpgrader), not the vendor's code. The CQL they send runs on an embedded H2 database.
package org.apache.cassandra.cql.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One CQL statement, translated to H2 SQL. The callers' CQL is close to SQL; what differs:
 * <ul>
 * <li>CREATE TABLE / ALTER TABLE ADD: the types blob, text, counter and timestamp become
 * varbinary, varchar, bigint and timestamp with time zone.</li>
 * <li>Errors that the callers read carry Cassandra's words: "Cannot add already existing column
 * family", "Index already exists", "unconfigured columnfamily".</li>
 * <li>SELECT: ALLOW FILTERING is dropped; count(*) is named "count".</li>
 * <li>INSERT writes the row whether or not its primary key is there (an upsert). INSERT ... IF NOT
 * EXISTS writes only a new key and answers one row: [applied] true, or [applied] false with the
 * stored row's columns.</li>
 * <li>UPDATE ... WHERE (the whole primary key) writes the row if it is not there, so
 * {@code SET colvalue = colvalue + n} on a counter that has no row yet makes it n.</li>
 * </ul>
 * Placeholders are numbered in the order they appear in the CQL; each H2 statement made from it
 * binds the values of the ones it uses.
 */
final class Cql {
	private static final Pattern INSERT = Pattern.compile(
			"(?is)insert\\s+into\\s+([\\w.\"]+)\\s*\\((.*?)\\)\\s*values\\s*\\((.*)\\)\\s*(if\\s+not\\s+exists)?");
	private static final Pattern UPDATE = Pattern.compile("(?is)update\\s+([\\w.\"]+)\\s+set\\s+(.*?)\\s+where\\s+(.*)");
	private static final Pattern ASSIGN = Pattern.compile("(?s)\\s*(\"[^\"]+\"|\\w+)\\s*=\\s*(.*?)\\s*");
	private static final Pattern INCREMENT = Pattern.compile("(?s)\\s*(\"[^\"]+\"|\\w+)\\s*([+-])\\s*(.*?)\\s*");
	private static final Pattern MARKER = Pattern.compile("\\?(\\d+)");

	private final Connection h2;
	private final String text; // the CQL, its placeholders written ?1, ?2, ...
	private final Map<String, H2Statement> statements = new HashMap<String, H2Statement>();
	private List<String> primaryKey;

	ResultSet resultSet;
	int updateCount;

	Cql(Connection h2, String cql) {
		this.h2 = h2;
		String t = number(cql).trim();
		if (t.endsWith(";"))
			t = t.substring(0, t.length() - 1).trim();
		this.text = t;
	}

	void execute(Map<Integer, Object[]> params) throws SQLException {
		if (resultSet != null)
			resultSet.close();
		resultSet = null;
		updateCount = 0;
		String verb = text.split("\\s+", 2)[0].toLowerCase();
		try {
			if (verb.equals("select")) {
				String sql = text.replaceAll("(?is)\\s+allow\\s+filtering\\s*$", "")
						.replaceAll("(?i)count\\s*\\(\\s*\\*\\s*\\)(?!\\s+as\\s)", "count(*) AS \"count\"");
				resultSet = CassandraDriver.cursor(bind(sql, params).executeQuery());
			} else if (verb.equals("insert")) {
				insert(params);
			} else if (verb.equals("update")) {
				update(params);
			} else if (text.matches("(?is)(create|alter)\\s+table\\s.*")) {
				run(text.replaceAll("(?i)\\bblob\\b", "varbinary").replaceAll("(?i)\\btext\\b", "varchar")
						.replaceAll("(?i)\\bcounter\\b", "bigint")
						.replaceAll("(?i)\\btimestamp\\b", "timestamp with time zone"), params);
			} else {
				run(text, params);
			}
		} catch (SQLException e) {
			if (e.getErrorCode() == 42101) // table exists
				throw new SQLException("Cannot add already existing column family: " + e.getMessage(), e);
			if (e.getErrorCode() == 42111) // index exists
				throw new SQLException("Index already exists: " + e.getMessage(), e);
			if (e.getErrorCode() == 42102) // no such table
				throw new SQLException("unconfigured columnfamily: " + e.getMessage(), e);
			throw e;
		}
	}

	void close() throws SQLException {
		if (resultSet != null)
			resultSet.close();
		for (H2Statement s : statements.values())
			s.ps.close();
		statements.clear();
	}

	private void insert(Map<Integer, Object[]> params) throws SQLException {
		Matcher m = INSERT.matcher(text);
		if (!m.matches())
			throw new SQLException("Cannot read the INSERT: " + text);
		String table = m.group(1);
		List<String> cols = split(m.group(2));
		List<String> vals = split(m.group(3));
		String insert = "INSERT INTO " + table + " (" + m.group(2) + ") VALUES (" + m.group(3) + ")";
		List<String> key = primaryKey(table);
		StringBuilder where = new StringBuilder();
		StringBuilder set = new StringBuilder();
		for (int i = 0; i < cols.size(); i++) {
			StringBuilder to = key.contains(name(cols.get(i))) ? where : set;
			to.append(to.length() == 0 ? "" : to == where ? " AND " : ", ").append(cols.get(i)).append(" = ").append(vals.get(i));
		}
		if (m.group(4) != null) {
			try {
				updateCount = run(insert, params);
				resultSet = CassandraDriver.cursor(bind("SELECT TRUE AS \"[applied]\"", params).executeQuery());
			} catch (SQLException e) {
				if (e.getErrorCode() != 23505) // duplicate key
					throw e;
				resultSet = CassandraDriver.cursor(
						bind("SELECT FALSE AS \"[applied]\", t.* FROM " + table + " t WHERE " + where, params).executeQuery());
			}
			return;
		}
		try {
			updateCount = run(insert, params);
		} catch (SQLException e) {
			if (e.getErrorCode() != 23505)
				throw e;
			if (set.length() > 0)
				updateCount = run("UPDATE " + table + " SET " + set + " WHERE " + where, params);
		}
	}

	private void update(Map<Integer, Object[]> params) throws SQLException {
		updateCount = run(text, params);
		if (updateCount > 0)
			return;
		Matcher m = UPDATE.matcher(text);
		if (!m.matches())
			return;
		String table = m.group(1);
		List<String> cols = new ArrayList<String>();
		List<String> vals = new ArrayList<String>();
		for (String cond : m.group(3).split("(?i)\\s+and\\s+")) {
			Matcher c = ASSIGN.matcher(cond);
			if (!c.matches())
				return;
			cols.add(c.group(1));
			vals.add(c.group(2));
		}
		List<String> names = new ArrayList<String>();
		for (String c : cols)
			names.add(name(c));
		List<String> key = primaryKey(table);
		if (!(names.containsAll(key) && key.containsAll(names)))
			return; // not a row key: Cassandra would refuse it; nothing to write
		for (String a : split(m.group(2))) {
			Matcher s = ASSIGN.matcher(a);
			if (!s.matches())
				return;
			String value = s.group(2);
			Matcher inc = INCREMENT.matcher(value);
			if (inc.matches() && name(inc.group(1)).equals(name(s.group(1))))
				value = (inc.group(2).equals("-") ? "-" : "") + "(" + inc.group(3) + ")"; // a new counter starts at 0
			cols.add(s.group(1));
			vals.add(value);
		}
		try {
			updateCount = run("INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES (" + String.join(", ", vals)
					+ ")", params);
		} catch (SQLException e) {
			if (e.getErrorCode() != 23505) // written meanwhile by another statement
				throw e;
			updateCount = run(text, params);
		}
	}

	/** The primary key's column names, in order. */
	private List<String> primaryKey(String table) throws SQLException {
		if (primaryKey != null)
			return primaryKey;
		String schema = h2.getSchema();
		int dot = table.lastIndexOf('.');
		if (dot >= 0) {
			schema = name(table.substring(0, dot));
			table = table.substring(dot + 1);
		}
		TreeMap<Short, String> cols = new TreeMap<Short, String>();
		try (ResultSet rs = h2.getMetaData().getPrimaryKeys(null, schema, name(table))) {
			while (rs.next())
				cols.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
		}
		if (cols.isEmpty())
			throw new SQLException("unconfigured columnfamily " + name(table));
		return primaryKey = new ArrayList<String>(cols.values());
	}

	private int run(String sql, Map<Integer, Object[]> params) throws SQLException {
		PreparedStatement ps = bind(sql, params);
		return ps.execute() ? 0 : ps.getUpdateCount();
	}

	/** The H2 statement for sql (placeholders ?n), prepared once, with the values of its placeholders. */
	private PreparedStatement bind(String sql, Map<Integer, Object[]> params) throws SQLException {
		H2Statement s = statements.get(sql);
		if (s == null) {
			s = new H2Statement(h2, sql);
			statements.put(sql, s);
		}
		for (int j = 0; j < s.map.length; j++) {
			Object[] set = params.get(s.map[j]);
			if (set == null)
				throw new SQLException("Parameter " + s.map[j] + " is not set");
			Method method = (Method) set[0];
			Object[] args = ((Object[]) set[1]).clone();
			args[0] = j + 1;
			int type = s.types[j];
			if (method.getName().equals("setNull") && (args[1].equals(Types.VARCHAR) || args[1].equals(Types.CHAR)
					|| args[1].equals(Types.NVARCHAR) || args[1].equals(Types.LONGVARCHAR)))
				s.ps.setString(j + 1, ""); // the driver binds null as an empty value
			else if (method.getName().equals("setLong") && type == Types.TIMESTAMP_WITH_TIMEZONE)
				s.ps.setObject(j + 1, Instant.ofEpochMilli((Long) args[1]).atOffset(ZoneOffset.UTC));
			else {
				try {
					method.invoke(s.ps, args);
				} catch (InvocationTargetException e) {
					throw e.getTargetException() instanceof SQLException ? (SQLException) e.getTargetException()
							: new SQLException(e.getTargetException());
				} catch (IllegalAccessException e) {
					throw new SQLException(e);
				}
			}
		}
		return s.ps;
	}

	/** An H2 statement; map[j] is the CQL placeholder bound at its (j+1)th parameter. */
	private static final class H2Statement {
		final PreparedStatement ps;
		final int[] map;
		final int[] types;

		H2Statement(Connection h2, String sql) throws SQLException {
			StringBuilder out = new StringBuilder();
			List<Integer> found = new ArrayList<Integer>();
			Matcher m = MARKER.matcher(sql);
			int at = 0;
			for (int[] span : outsideQuotes(sql)) {
				m.region(span[0], span[1]);
				while (m.find()) {
					out.append(sql, at, m.start()).append('?');
					found.add(Integer.valueOf(m.group(1)));
					at = m.end();
				}
			}
			out.append(sql.substring(at));
			ps = h2.prepareStatement(out.toString());
			map = new int[found.size()];
			types = new int[found.size()];
			ParameterMetaData meta = map.length == 0 ? null : ps.getParameterMetaData();
			for (int j = 0; j < map.length; j++) {
				map[j] = found.get(j);
				types[j] = meta.getParameterType(j + 1);
			}
		}
	}

	/** The CQL with its placeholders numbered: ?1, ?2, ... */
	private static String number(String cql) {
		StringBuilder out = new StringBuilder();
		int n = 0;
		int at = 0;
		for (int[] span : outsideQuotes(cql)) {
			for (int i = span[0]; i < span[1]; i++) {
				if (cql.charAt(i) == '?') {
					out.append(cql, at, i + 1).append(++n);
					at = i + 1;
				}
			}
		}
		return out.append(cql.substring(at)).toString();
	}

	/** The spans of text outside '...' and "..." (where '' and "" stand for the quote). */
	private static List<int[]> outsideQuotes(String s) {
		List<int[]> spans = new ArrayList<int[]>();
		int start = 0;
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '\'' || c == '"') {
				spans.add(new int[] {start, i});
				int j = i + 1;
				while (j < s.length() && !(s.charAt(j) == c && (j + 1 >= s.length() || s.charAt(j + 1) != c)))
					j += s.charAt(j) == c ? 2 : 1;
				i = j + 1;
				start = Math.min(i, s.length());
			} else {
				i++;
			}
		}
		spans.add(new int[] {start, s.length()});
		return spans;
	}

	/** The list split at its top-level commas. */
	private static List<String> split(String list) {
		List<String> parts = new ArrayList<String>();
		int depth = 0;
		int from = 0;
		for (int[] span : outsideQuotes(list)) {
			for (int i = span[0]; i < span[1]; i++) {
				char c = list.charAt(i);
				if (c == '(')
					depth++;
				else if (c == ')')
					depth--;
				else if (c == ',' && depth == 0) {
					parts.add(list.substring(from, i).trim());
					from = i + 1;
				}
			}
		}
		parts.add(list.substring(from).trim());
		return parts;
	}

	/** A name as CQL (and H2 here) stores it: "Quoted" as written, others in lower case. */
	private static String name(String s) {
		s = s.trim();
		return s.startsWith("\"") ? s.substring(1, s.length() - 1).replace("\"\"", "\"") : s.toLowerCase();
	}
}
