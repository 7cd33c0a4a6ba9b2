/*
 * Exercises the Cassandra vault end to end: DeleteTable, SetupDB and SetKey build vaults as an
 * operator would, one TokenService shared by all tests tokenizes and looks up values, and the
 * keyspace is read straight over JDBC to check what the tools and the service wrote. T11_VAULT is
 * made once before all tests and shared, so each test inserts values the others do not; tests that
 * need a fresh or sequential vault make one under their own name.
 */
package com.drametix.token;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Cassandra vault (TVMCassandra) made with SetupDB and SetKey and used through TokenService,
 * as an operator and an application do. The surefire settings set DatabaseType to Cassandra; the
 * server and its driver are the stand-in in stubs/ (org.apache.cassandra.cql.jdbc).
 */
public class CassandraVaultTest {
	/**
	 * Shared by every test; made in open with random tokens.
	 */
	static final String VAULT = "T11_VAULT";
	/**
	 * Opened in open and closed in close, so tests must not close it.
	 */
	static TokenService ts;

	/** Drops the vault if it is there, then makes it and sets its keys. */
	static void create(String name, boolean sequential) throws Exception {
		// DeleteTable throws TokenException when the vault does not exist, so create works on a
		// first run and on reruns alike.
		try {
			DeleteTable.main(new String[] {name, "tmowner", "tmpassword"});
		} catch (TokenException e) {
			// not there
		}
		if (sequential)
			SetupDB.main(new String[] {"-tn", name, "-dbu", "tmowner", "-dbp", "tmpassword", "-sequential", "-dlen", "16"});
		else
			SetupDB.main(new String[] {"-tn", name, "-dbu", "tmowner", "-dbp", "tmpassword"});
		// The key names set here are what the first test reads back from sfnt_key_table.
		SetKey.main(new String[] {"tsEncKey", "tsHmacKey", name, "tsuser", "tspassword", "tmowner", "tmpassword"});
	}

	/** The keyspace, through the driver that TVMCassandra loads. */
	static Connection keyspace() throws Exception {
		// Loading the class registers the driver with DriverManager before getConnection.
		Class.forName("org.apache.cassandra.cql.jdbc.CassandraDriver");
		return DriverManager.getConnection("jdbc:cassandra://127.0.0.1:9160/" + System.getProperty("com.drametix.token.DatabaseName"));
	}

	/**
	 * Only the first column of the first row; tests compare "<no row>" to show a row is gone.
	 */
	static String query(String cql) throws Exception {
		try (Connection c = keyspace(); ResultSet rs = c.createStatement().executeQuery(cql)) {
			return rs.next() ? rs.getString(1) : "<no row>";
		}
	}

	@BeforeAll
	static void open() throws Exception {
		// Places the key file where the com.ingrian.stub.KeyFile property points, replacing any
		// earlier copy, before create runs SetKey.
		Files.copy(new File("stubs/nae-keys.properties").toPath(), new File(System.getProperty("com.ingrian.stub.KeyFile")).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		create(VAULT, false);
		ts = new TokenService("tsuser", "tspassword".toCharArray(), "tmowner", "tmpassword".toCharArray());
	}

	@AfterAll
	static void close() throws Exception {
		ts.closeService();
	}

	@Test
	void setupDbCreatesBothKindsOfVaultAndSetKeyRecordsTheKeys() throws Exception {
		// Makes a second, sequential vault; T11_VAULT's keys are checked too.
		create("T11_TOOLS_SEQ", true);
		assertEquals("tsEncKey", query("SELECT enckey FROM sfnt_key_table WHERE tablename = 'T11_VAULT'"));
		assertEquals("tsHmacKey", query("SELECT hmackey FROM sfnt_key_table WHERE tablename = 'T11_TOOLS_SEQ'"));
		// The sequential vault's counter: 16 ones added to what a vault of that name left.
		String counter = query("SELECT colvalue FROM sfnt_counter WHERE coldesc = 'T11_TOOLS_SEQ_ctr'");
		// A multiple of 1111111111111111, for example 2222222222222222 after a second run.
		assertEquals(0, Long.parseLong(counter) % 1111111111111111L, counter);
		// Keys once set are not overwritten.
		TokenException e = assertThrows(TokenException.class, () -> SetKey.main(new String[] {"tsEncKey", "tsHmacKey",
				VAULT, "tsuser", "tspassword", "tmowner", "tmpassword"}));
		// open already set T11_VAULT's keys, so SetKey refuses.
		assertEquals("Keys have already been set for token vault T11_VAULT.", e.getMessage());
	}

	@Test
	void deleteTableDropsTheVault() throws Exception {
		create("T11_DEL", false);
		DeleteTable.main(new String[] {"T11_DEL", "tmowner", "tmpassword"});
		// Cassandra keeps unquoted table names in lower case, so the schema is searched for
		// t11_del.
		assertEquals("<no row>", query("SELECT enckey FROM sfnt_key_table WHERE tablename = 'T11_DEL'"));
		assertEquals("<no row>", query("SELECT column_name FROM system.schema_columns WHERE columnfamily_name = 't11_del' ALLOW FILTERING"));
	}

	@Test
	void tokenizeDetokenizeAndFindByValue() throws Exception {
		String token = ts.insert("4111111111111111", VAULT, TokenService.RANDOM_TOKEN, false);
		// Tokenizing the same value again gives back the same token.
		assertEquals(token, ts.insert("4111111111111111", VAULT, TokenService.RANDOM_TOKEN, false));
		assertEquals("4111111111111111", ts.get(token, VAULT, TokenService.RANDOM_TOKEN));
		assertEquals(token, ts.getToken("4111111111111111", null, VAULT));
		// An unknown value gives null, not an exception.
		assertNull(ts.getToken("4111111111111112", null, VAULT));
		// Custom data is part of the row key: the same value with it is another row.
		String withData = ts.insert("4111111111111111", "branch7", VAULT, TokenService.RANDOM_TOKEN, false);
		assertNotEquals(token, withData);
		assertEquals(withData, ts.getToken("4111111111111111", "branch7", VAULT));
	}

	@Test
	void sequentialTokensComeFromTheCounter() throws Exception {
		create("T11_SEQ", true);
		// The counter holds the next token before any insert.
		long next = Long.parseLong(query("SELECT colvalue FROM sfnt_counter WHERE coldesc = 'T11_SEQ_ctr'"));
		String[] tokens = ts.insert(new String[] {"alpha", "beta", "alpha"}, "T11_SEQ", TokenService.SEQUENTIAL_TOKEN, false);
		// The repeated "alpha" reuses its token and takes no new number, so three values advance
		// the counter by two.
		assertArrayEquals(new String[] {"" + next, "" + (next + 1), "" + next}, tokens);
		assertEquals("beta", ts.get(tokens[1], "T11_SEQ", TokenService.SEQUENTIAL_TOKEN));
		assertEquals("" + (next + 2), query("SELECT colvalue FROM sfnt_counter WHERE coldesc = 'T11_SEQ_ctr'"));
	}

	@Test
	void getTokenUpdatesTheLastAccessDateWhenTheFirstValueIsNotFound() throws Exception {
		String token = ts.insert("6011111111111117", VAULT, TokenService.RANDOM_TOKEN, false);
		try (Connection c = keyspace();
				ResultSet row = c.createStatement().executeQuery("SELECT macvalue FROM t11_vault WHERE \"token\" = '" + token + "'");
				PreparedStatement old = c.prepareStatement("UPDATE t11_vault SET lastaccessdate = ? WHERE macvalue = ? AND customdata = ''")) {
			assertTrue(row.next());
			old.setLong(1, 0);
			old.setBytes(2, row.getBytes(1));
			old.executeUpdate();
		}
		// Results follow the input order, with null for the value not found; the first value
		// failing must still let the second's access date be updated.
		assertArrayEquals(new String[] {null, token}, ts.getToken(new String[] {"6011111111111125", "6011111111111117"}, null, VAULT));
		// A date of 0 would read as 1970; anything else shows the lookup rewrote it.
		assertFalse(query("SELECT lastaccessdate FROM t11_vault WHERE \"token\" = '" + token + "'").startsWith("1970"));
	}

	@Test
	void deleteATokenAndAValue() throws Exception {
		String[] tokens = ts.insert(new String[] {"5555666677778888", "5555666677778880"}, VAULT, TokenService.RANDOM_TOKEN, false);
		ts.deleteToken(tokens[0], VAULT);
		ts.deleteValue("5555666677778880", VAULT);
		// With true the batch get returns output with null for missing tokens instead of failing.
		assertArrayEquals(new String[] {null, null}, ts.get(tokens, VAULT, TokenService.RANDOM_TOKEN, true).getOutput());
		assertNull(ts.getToken("5555666677778880", null, VAULT));
	}

	@Test
	void updateAndSearchByTokenProperty() throws Exception {
		String[] tokens = ts.insert(new String[] {"6011000000000004", "3530111333300000"}, VAULT, TokenService.RANDOM_TOKEN, false);
		TokenProperty active = new TokenProperty("P01", "ACTV", null, null);
		ts.updateTokenProperty(VAULT, new String[] {tokens[0]}, active);
		assertArrayEquals(new String[] {tokens[0]}, ts.getByTokenProperty(VAULT, active));
		// A property no token has gives an empty array.
		assertArrayEquals(new String[0], ts.getByTokenProperty(VAULT, new TokenProperty("P02", null, null, null)));
	}

	@Test
	void searchByDate() throws Exception {
		String token = ts.insert("378282246310005", VAULT, TokenService.RANDOM_TOKEN, false);
		assertTrue(Arrays.asList(ts.getTokensByDate(null, Calendar.getInstance(), VAULT)).contains(token));
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		List<String> found = Arrays.asList(ts.getTokensByDate(null, yesterday, tomorrow, VAULT, TokenService.CREATION_DATE));
		assertTrue(found.contains(token));
		// A range of yesterday only misses a token last accessed today.
		found = Arrays.asList(ts.getTokensByDate(null, yesterday, yesterday, VAULT, TokenService.LAST_ACCESS_DATE));
		assertFalse(found.contains(token));
	}

	@Test
	void upgradeAddsTheCustomTokenPropertyToAnOlderVault() throws Exception {
		create("T11_UPG", false);
		try (Connection c = keyspace(); Statement s = c.createStatement()) {
			// Drops the index and column so T11_UPG looks like a vault made before the custom
			// token property.
			s.execute("DROP INDEX t11_upg_ctp");
			s.execute("ALTER TABLE t11_upg DROP customtokenproperty");
		}
		Config2.loadConfig();
		TokenVaultManager tvm = new TokenVaultManager(Config2.databaseLibraryPath, Config2.databaseType);
		tvm.initialize(Config2.hostName, Config2.portNumber, Config2.databaseName, Config2.databaseType);
		tvm.setCredentials("tmowner", "tmpassword");
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Captures what upgrade prints; the finally restores System.out and closes the manager
		// even if upgrade throws.
		System.setOut(new PrintStream(buf, true));
		try {
			tvm.upgrade(new HashMap());
		} finally {
			System.setOut(out);
			tvm.close();
		}
		assertTrue(buf.toString().contains("Table: T11_UPG is upgraded successfully"), buf.toString());
		// The shared vault already has the column and is only reported.
		assertTrue(buf.toString().contains("Table: T11_VAULT is already updated"), buf.toString());
		// The query succeeding on an empty table shows the column is back.
		assertEquals("<no row>", query("SELECT customtokenproperty FROM t11_upg"));
	}
}
