/*
 * Runs the vault administration tools through their main methods, then looks over JDBC at what
 * they left in the tokenvault database: tables, column types and the vault's row in
 * sfnt_key_table. A tool's refusal arrives as a TokenException carrying its message.
 * TokenServiceJobsTest also uses the static helpers db and manager.
 */
package com.drametix.token;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * The vault tools run from their own main against MariaDB, as an operator runs them.
 */
public class VaultToolsTest {

	static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/tokenvault", Vaults.DB_USER, Vaults.DB_PASSWORD);
	}

	/**
	 * Reads one column of the vault's row in sfnt_key_table; <no row> comes back when there is no
	 * row, so a missing row can be told apart from a null column.
	 */
	static String keyTableValue(String column, String vault) throws Exception {
		try (Connection c = db(); ResultSet rs = c.createStatement()
				.executeQuery("SELECT " + column + " FROM sfnt_key_table WHERE tablename = '" + vault + "'")) {
			return rs.next() ? rs.getString(1) : "<no row>";
		}
	}

	/**
	 * True when JDBC metadata lists a table of this name in the tokenvault catalog.
	 */
	static boolean tableExists(String name) throws Exception {
		try (Connection c = db(); ResultSet rs = c.getMetaData().getTables("tokenvault", null, name, null)) {
			return rs.next();
		}
	}

	@Test
	void setupDbCreatesBothKindsOfVaultAndSetKeyRecordsTheKeys() throws Exception {
		// One vault of each kind; SetKey records tsEncKey and tsHmacKey for both, and one key is
		// checked per vault.
		Vaults.create("TT_TOOLS", false);
		Vaults.create("TT_TOOLS_SEQ", true);
		assertTrue(tableExists("TT_TOOLS"));
		assertEquals("tsEncKey", keyTableValue("enckey", "TT_TOOLS_SEQ"));
		assertEquals("tsHmacKey", keyTableValue("hmackey", "TT_TOOLS"));
		try (Connection c = db(); ResultSet rs = c.getMetaData().getColumns("tokenvault", null, "TT_TOOLS_SEQ", "token")) {
			assertTrue(rs.next());
			// A sequential vault keeps integer tokens; any type name containing INT passes.
			assertTrue(rs.getString("TYPE_NAME").toUpperCase().contains("INT"), "a sequential vault numbers its tokens");
		}
	}

	@Test
	void setupDbRefusesABadNameAndAMissingPassword() {
		TokenException e = assertThrows(TokenException.class,
				() -> SetupDB.main(new String[] {"-tn", "TT-BAD", "-dbu", Vaults.DB_USER, "-dbp", Vaults.DB_PASSWORD}));
		assertTrue(e.getMessage().contains("letters, numbers and underscores"));
		// No -dbp is given, so the missing password is refused.
		e = assertThrows(TokenException.class, () -> SetupDB.main(new String[] {"-tn", "TT_NOPW", "-dbu", Vaults.DB_USER}));
		assertTrue(e.getMessage().contains("Database login info"));
	}

	@Test
	void setKeyRefusesANonVersionedEncryptionKey() throws Exception {
		Vaults.create("TT_TOOLS_KEYS", false);
		TokenException e = assertThrows(TokenException.class, () -> SetKey.main(new String[] {"tsHmacKey", "tsHmacKey",
				"TT_TOOLS_KEYS", Vaults.NAE_USER, Vaults.NAE_PASSWORD, Vaults.DB_USER, Vaults.DB_PASSWORD}));
		assertEquals("Encryption key must be versioned.", e.getMessage());
	}

	@Test
	void tsListListsTheStorageAreas() throws Exception {
		Vaults.create("TT_TOOLS", false);
		TsList.main(new String[] {Vaults.DB_USER, Vaults.DB_PASSWORD});
		// MariaDB reports no tablespaces in information_schema.files, so TsList prints none; the
		// metadata it reads still counts them and finds the key table.
		TokenVaultManager tvm = manager();
		HashMap<String, String> info = new HashMap<String, String>();
		// Fills the map passed in with string results, which are read below.
		tvm.getDatabaseMetaInfo(null, info);
		tvm.close();
		assertEquals("0", info.get("TableStorageAreaCount"));
		assertEquals("true", info.get("KeyTableExists"));
	}

	/**
	 * loadConfig must come first, because the constructor and initialize read Config2's fields;
	 * the caller closes the manager.
	 */
	static TokenVaultManager manager() throws Exception {
		Config2.loadConfig();
		TokenVaultManager tvm = new TokenVaultManager(Config2.databaseLibraryPath, Config2.databaseType);
		tvm.initialize(Config2.hostName, Config2.portNumber, Config2.databaseName, Config2.databaseType);
		tvm.setCredentials(Vaults.DB_USER, Vaults.DB_PASSWORD);
		return tvm;
	}

	@Test
	void rotateKeyAddsAVersionAndMarksTheVault() throws Exception {
		Vaults.create("TT_TOOLS_ROT", false);
		// System.out is captured to read RotateKey's report and is put back in finally even if
		// main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			RotateKey.main(new String[] {"TT_TOOLS_ROT", Vaults.NAE_USER, Vaults.NAE_PASSWORD, Vaults.DB_USER, Vaults.DB_PASSWORD});
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString().contains("CREATED KEY VERSION tsEncKey."), buf.toString());
		// A non-null value means the vault's row now has a rotation date.
		assertNotNull(keyTableValue("keyrotationdate", "TT_TOOLS_ROT"));
		// A second rotation is refused while the first is active.
		TokenException e = assertThrows(TokenException.class, () -> RotateKey.main(new String[] {"TT_TOOLS_ROT",
				Vaults.NAE_USER, Vaults.NAE_PASSWORD, Vaults.DB_USER, Vaults.DB_PASSWORD}));
		assertTrue(e.getMessage().contains("Key rotation is currently active"));
	}

	@Test
	void deleteTableDropsTheVault() throws Exception {
		Vaults.create("TT_TOOLS_DEL", false);
		DeleteTable.main(new String[] {"TT_TOOLS_DEL", Vaults.DB_USER, Vaults.DB_PASSWORD});
		assertFalse(tableExists("TT_TOOLS_DEL"));
		// The vault's row in sfnt_key_table was removed along with the table.
		assertEquals("<no row>", keyTableValue("enckey", "TT_TOOLS_DEL"));
	}

	@Test
	void upgradeRestoresAMissingColumnAndKeepsASequentialVaultWorking() throws Exception {
		Vaults.create("TT_TOOLS_UPG", false);
		Vaults.create("TT_TOOLS_UPG_SEQ", true);
		try (Connection c = db()) {
			// Dropping customtokenproperty gives upgrade a column to restore.
			c.createStatement().execute("ALTER TABLE TT_TOOLS_UPG DROP COLUMN customtokenproperty");
		}
		TokenVaultManager tvm = manager();
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			// upgrade prints the SQL it runs, which is how the ALTER is seen.
			tvm.upgrade(new HashMap());
		} finally {
			System.setOut(out);
			tvm.close();
		}
		assertTrue(buf.toString().contains("ALTER TABLE TT_TOOLS_UPG ADD COLUMN customtokenproperty"), buf.toString());
		try (Connection c = db(); ResultSet rs = c.getMetaData().getColumns("tokenvault", null, "TT_TOOLS_UPG", "customtokenproperty")) {
			assertTrue(rs.next());
		}
		// After upgrade, both vaults, including the untouched sequential one, still round-trip
		// values.
		TokenService ts = Vaults.service();
		try {
			String token = ts.insert("alpha", "TT_TOOLS_UPG_SEQ", TokenService.SEQUENTIAL_TOKEN, false);
			assertEquals("alpha", ts.get(token, "TT_TOOLS_UPG_SEQ", TokenService.SEQUENTIAL_TOKEN));
			token = ts.insert("4111111111111111", "TT_TOOLS_UPG", TokenService.RANDOM_TOKEN, false);
			assertEquals("4111111111111111", ts.get(token, "TT_TOOLS_UPG", TokenService.RANDOM_TOKEN));
		} finally {
			ts.closeService();
		}
	}
}
