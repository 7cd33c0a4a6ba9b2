package com.drametix.token.auth;

import static org.junit.jupiter.api.Assertions.*;

import com.drametix.token.TokenServiceDob;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TokenServiceAuth from the command line (-DUseGUI=n), as an operator runs it, and the look-up an
 * application makes. Each test has its own store under -DStorageLocation.
 */
public class TokenServiceAuthTest {

	/**
	 * Typed admin password; the trailing newline ends the line as Enter would.
	 */
	static final String ADMIN = "adminpw\n";

	/**
	 * JUnit gives each test a fresh empty folder, so no users carry over between tests.
	 */
	@TempDir
	Path store;

	@BeforeEach
	void commandLineInThisStore() {
		System.setProperty("StorageLocation", store.toString());
		System.setProperty("UseGUI", "n");
		System.setProperty("maskPassword", "n");
	}

	@AfterEach
	void clearSettings() {
		// Cleared so later tests in the same JVM don't inherit this store or mode.
		System.clearProperty("StorageLocation");
		System.clearProperty("UseGUI");
		System.clearProperty("maskPassword");
	}

	/** Runs the tool's main with the given typed lines and returns what it printed. */
	static String run(String typed, String... args) {
		InputStream in = System.in;
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard error goes to the same stream, so error messages are captured in print order
		// with normal output.
		PrintStream p = new PrintStream(printed, true);
		System.setIn(typedLines(typed));
		System.setOut(p);
		System.setErr(p);
		try {
			TokenServiceAuth.main(args);
		} finally {
			System.setIn(in);
			System.setOut(out);
			System.setErr(err);
		}
		return printed.toString();
	}

	/** Keyboard input: each read hands over at most one line, as a terminal does. */
	static InputStream typedLines(String typed) {
		byte[] data = typed.getBytes(StandardCharsets.UTF_8);
		return new InputStream() {
			int pos;

			public int read() {
				// Masking to 0 to 255 keeps -1 meaning only end of input.
				return pos < data.length ? data[pos++] & 0xff : -1;
			}

			public int read(byte[] b, int off, int len) {
				if (pos >= data.length) {
					return -1;
				}
				int n = 0;
				while (n < len && pos < data.length) {
					b[off + n++] = data[pos];
					// Stopping after a newline splits "adminpw\ny\n" into reads of 8 and then 2
					// bytes, so a reader that asks for a large buffer still gets the confirmation
					// as a separate read.
					if (data[pos++] == '\n') {
						break;
					}
				}
				return n;
			}
		};
	}

	/** The obfuscated form that TokenServiceDob's main prints. */
	static String dob(String clear) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			TokenServiceDob.main(new String[] {clear});
		} finally {
			System.setOut(out);
		}
		// trim drops the line end that println adds.
		return printed.toString().trim();
	}

	static LoginInfoPersistent login(String user, String password) throws Exception {
		return new TSAUserManager().getLoginInfoPersistentForUser(user, password.toCharArray());
	}

	@Test
	void initCreatesTheAdminOnceAndRefusesASecondInit() throws Exception {
		String out = run(ADMIN, "-init");
		assertTrue(out.contains("Successfully created the admin account."), out);
		assertFalse(out.contains("already exists"), out);
		assertTrue(Files.exists(store.resolve("tsausers.dat")) && Files.exists(store.resolve("tsadata.dat")));
		new TSAUserManager().validateAdminUser("adminpw".toCharArray());

		// A second init with another password must leave "adminpw" as the admin password.
		assertTrue(run("otherpw\n", "-init").contains("The admin account already exists."));
		new TSAUserManager().validateAdminUser("adminpw".toCharArray());
	}

	@Test
	void initOverADataFileLeftFromAnEarlierInstallation() throws Exception {
		run(ADMIN, "-init");
		// Only the users file is removed, leaving tsadata.dat behind; init must still succeed and
		// the new admin must be able to add users.
		Files.delete(store.resolve("tsausers.dat"));
		String out = run("otherpw\n", "-init");
		assertTrue(out.contains("Successfully created the admin account."), out);
		run("otherpw\n", "-cu", "alice", "alicepw", "naeA", "naeApw", "dbA", "dbApw");
		assertEquals("naeA", login("alice", "alicepw").getNaeUser());
	}

	@Test
	void createTwoUsersThenUpdateOneOnlyWhenConfirmed() throws Exception {
		run(ADMIN, "-init");
		run(ADMIN, "-cu", "alice", "alicepw", "naeA", "naeApw", "dbA", "dbApw");
		// The optional eighth argument is the persistent passphrase.
		run(ADMIN, "-cu", "bob", "bobpw", "naeB", "naeBpw", "dbB", "dbBpw", "phraseB");
		assertEquals("phraseB", new String(login("bob", "bobpw").getPersistentPassphrase()));

		// Creating an existing user asks for confirmation after the admin password; "n" keeps the
		// old record.
		assertTrue(run(ADMIN + "n\n", "-cu", "alice", "x", "naeX", "x", "dbX", "x").contains("Cancelled"));
		assertEquals("naeA", login("alice", "alicepw").getNaeUser());

		run(ADMIN + "y\n", "-cu", "alice", "alicepw2", "naeA2", "naeA2pw", "dbA2", "dbA2pw");
		LoginInfoPersistent alice = login("alice", "alicepw2");
		assertEquals("naeA2", alice.getNaeUser());
		assertEquals("naeA2pw", new String(alice.getNaePassword()));
		assertEquals("dbA2", alice.getDbUser());
		assertEquals("dbA2pw", new String(alice.getDbPassword()));
		assertThrows(TSAException.class, () -> login("alice", "alicepw"));
	}

	@Test
	void obfuscatedPasswordsByDefaultAndClearOnesRefused() throws Exception {
		System.clearProperty("maskPassword");
		run(ADMIN, "-init");
		run(ADMIN, "-cu", "carol", dob("carolpw"), "naeC", dob("naeCpw"), "dbC", dob("dbCpw"), dob("phraseC"));
		LoginInfoPersistent carol = login("carol", "carolpw");
		assertEquals("naeCpw", new String(carol.getNaePassword()));
		assertEquals("dbCpw", new String(carol.getDbPassword()));
		assertEquals("phraseC", new String(carol.getPersistentPassphrase()));

		run(ADMIN, "-rup", "carol", dob("carolpw2"));
		assertEquals("naeC", login("carol", "carolpw2").getNaeUser());

		assertTrue(run(ADMIN, "-cu", "erin", "erinpw", "naeE", dob("naeEpw"), "dbE", dob("dbEpw")).contains("Invalid Password"));
		assertTrue(run(ADMIN, "-rup", "carol", "carolpw3").contains("Invalid Password"));
		assertFalse(new TSAUserManager().hasUser("erin"));
		login("carol", "carolpw2");
	}

	@Test
	void showAllListsTheUsersWithTheirNaeAndDbUsersAndHidesPasswords() {
		run(ADMIN, "-init");
		run(ADMIN, "-cu", "alice", "alicepw", "naeA", "naeApw", "dbA", "dbApw");
		run(ADMIN, "-cu", "bob", "bobpw", "naeB", "naeBpw", "dbB", "dbBpw");
		String out = run(ADMIN, "-sau");
		// The asterisks match the password lengths: six for "naeApw" and five for "dbApw".
		assertTrue(out.contains("User: alice: [NAE User: naeA; NAE Password: ******; DB User: dbA; DB Password: *****]"), out);
		assertTrue(out.contains("User: bob: [NAE User: naeB;"), out);
		assertFalse(out.contains("User: admin") || out.contains("naeApw"), out);
	}

	@Test
	void resetPasswordAndDeleteUser() throws Exception {
		run(ADMIN, "-init");
		run(ADMIN, "-cu", "alice", "alicepw", "naeA", "naeApw", "dbA", "dbApw");
		run(ADMIN, "-cu", "bob", "bobpw", "naeB", "naeBpw", "dbB", "dbBpw");

		run(ADMIN, "-rup", "bob", "bobpw2");
		assertEquals("dbB", login("bob", "bobpw2").getDbUser());
		// An existing user with the wrong password raises TSAException; a deleted user below
		// raises TSAAccountAccessException instead.
		assertThrows(TSAException.class, () -> login("bob", "bobpw"));

		assertTrue(run(ADMIN, "-du", "alice").contains("User has been deleted: alice"));
		assertFalse(new TSAUserManager().hasUser("alice"));
		assertThrows(TSAAccountAccessException.class, () -> login("alice", "alicepw"));
		assertTrue(run(ADMIN, "-du", "admin").contains("Can't delete the admin account"));
		assertTrue(new TSAUserManager().hasAdminUser());
	}

	@Test
	void consistencyCheckPassesAndFindsAUserMissingFromTheUsersFile() throws Exception {
		run(ADMIN, "-init");
		run(ADMIN, "-cu", "alice", "alicepw", "naeA", "naeApw", "dbA", "dbApw");
		assertTrue(run(ADMIN, "-cc").contains("No problems detected."));

		// Restoring this copy after bob is added leaves bob only in the data file, which -cc must
		// report.
		byte[] users = Files.readAllBytes(store.resolve("tsausers.dat"));
		run(ADMIN, "-cu", "bob", "bobpw", "naeB", "naeBpw", "dbB", "dbBpw");
		Files.write(store.resolve("tsausers.dat"), users);
		String out = run(ADMIN, "-cc");
		assertTrue(out.contains("User, 'bob', has an entry in the data container, but not in the users container"), out);
		assertTrue(out.contains("Problems found in data storage"), out);
	}

	@Test
	void wrongAdminPasswordIsRefused() throws Exception {
		run(ADMIN, "-init");
		run(ADMIN, "-cu", "alice", "alicepw", "naeA", "naeApw", "dbA", "dbApw");
		String wrong = "wrongpw\n";
		// With a wrong admin password each command changes and shows nothing.
		run(wrong, "-cu", "carol", "carolpw", "naeC", "naeCpw", "dbC", "dbCpw");
		run(wrong, "-du", "alice");
		assertFalse(run(wrong, "-sau").contains("User: alice"));
		assertFalse(new TSAUserManager().hasUser("carol"));
		assertEquals("naeA", login("alice", "alicepw").getNaeUser());
	}

	@Test
	void applicationGetsTheGluedNaeAndDbUsers() throws Exception {
		run(ADMIN, "-init");
		run(ADMIN, "-cu", "app", "apppw", "naeUser", "naePass", "dbUser", "dbPass", "phrase");

		ITokenServiceAuth auth = new TSAUserManager();
		LoginInfo info = auth.getLoginInfoForUser("app", "apppw".toCharArray());
		assertEquals("naeUser", info.naeUser);
		assertEquals("naePass", new String(info.naePassword));
		assertEquals("dbUser", info.dbUser);
		assertEquals("dbPass", new String(info.dbPassword));
		LoginInfoPersistent persistent = auth.getLoginInfoPersistentForUser("app", "apppw".toCharArray());
		assertEquals("dbUser", persistent.getDbUser());
		assertEquals("phrase", new String(persistent.getPersistentPassphrase()));

		// A wrong password and an unknown user raise different exception types.
		assertThrows(TSAException.class, () -> auth.getLoginInfoForUser("app", "wrongpw".toCharArray()));
		assertThrows(TSAAccountAccessException.class, () -> auth.getLoginInfoForUser("nobody", "apppw".toCharArray()));
	}
}
