package com.drametix.token;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SearchPurgeUtility on the shipped sample settings. Its main reads the passwords from the console,
 * which a test has not, so the test does what main does after those prompts: it sets the two
 * passwords, loads the settings and runs the search or purge on a TokenService. Both end in
 * System.exit(0), which is stopped here.
 */
public class SearchPurgeUtilityTest {
	static final String VAULT = "T7_SPU";

	@TempDir
	Path dir;

	/** Runs the tool on the sample settings with these changes; returns the output file, then deletes it. */
	String run(String... keyValues) throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream("002_token/conf/SearchPurgeUtility.properties")) {
			p.load(in);
		}
		p.setProperty("TokenVaultName", VAULT);
		p.setProperty("OutFilePath", dir.resolve("out.txt").toString());
		for (int i = 0; i < keyValues.length; i += 2)
			p.setProperty(keyValues[i], keyValues[i + 1]);
		String settings = dir.resolve("settings.properties").toString();
		try (FileOutputStream out = new FileOutputStream(settings)) {
			p.store(out, null);
		}
		set("naePassword", Vaults.NAE_PASSWORD);
		set("dbPassword", Vaults.DB_PASSWORD);
		call("loadProperties", String.class, settings);
		TokenService ts = Vaults.service();
		SecurityManager sm = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			call(p.getProperty("Operation").equals("Search") ? "runSearch" : "runPurge", TokenService.class, ts);
			fail("the tool ends with System.exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(sm);
			ts.closeService();
		}
		Path out = p.getProperty("OutFilePath").isEmpty() ? Path.of(System.getProperty("user.dir"), "Output.csv")
				: Path.of(p.getProperty("OutFilePath"));
		String text = Files.readString(out);
		Files.delete(out);
		return text;
	}

	static void set(String field, String value) throws Exception {
		Field f = SearchPurgeUtility.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	static void call(String method, Class<?> type, Object arg) throws Exception {
		Method m = SearchPurgeUtility.class.getDeclaredMethod(method, type);
		m.setAccessible(true);
		try {
			m.invoke(null, arg);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	String tokenFile(String... tokens) throws Exception {
		return Files.write(dir.resolve("tokens.txt"), (String.join("\n", tokens) + "\n").getBytes()).toString();
	}

	@Test
	void searchByTokenWritesTheValuesAndADateSearchThatMatchesNothingSaysSo() throws Exception {
		Vaults.create(VAULT, false);
		TokenService ts = Vaults.service();
		String[] tokens = ts.insert(new String[] {"4111111111111111", "5500000000000004"}, VAULT, TokenService.RANDOM_TOKEN, false);
		ts.closeService();
		assertEquals("Value : 4111111111111111\nValue : 5500000000000004\n", run("InFilePath", tokenFile(tokens)));
		// With no OutFilePath the output is Output.csv in the working folder.
		assertEquals("no token found\n", run("Criteria", "Date", "EndDate", "2000-01-01", "OutFilePath", ""));
	}

	@Test
	void aValueSearchOfMoreThanOneBatchTakesTheCustomDataOfEachLine() throws Exception {
		Vaults.create(VAULT, false);
		TokenService ts = Vaults.service();
		String token = ts.insert("4111111111111111", VAULT, TokenService.RANDOM_TOKEN, false);
		ts.closeService();
		// Batches are 10000 lines: line 10001 has no custom data, line 1 (same place, first batch) has.
		String[] lines = new String[10001];
		Arrays.fill(lines, "4111111111111111");
		lines[0] = "4111111111111111,branch7";
		String[] out = run("Criteria", "Value", "InFilePath", tokenFile(lines)).split("\n");
		assertEquals(10001, out.length);
		assertEquals("Invalid/Null Value or empty value found.", out[0]);
		assertEquals(token, out[10000]);
	}

	@Test
	void purgeByTokenDeletesTheTokens() throws Exception {
		Vaults.create(VAULT, false);
		TokenService ts = Vaults.service();
		String[] tokens = ts.insert(new String[] {"4111111111111111", "5500000000000004", "340000000000009"}, VAULT,
				TokenService.RANDOM_TOKEN, false);
		String out = run("Operation", "Purge", "InFilePath", tokenFile(tokens[0], tokens[1]));
		assertTrue(out.startsWith("Site 0: Rows Deleted : 2\n"), out);
		TmResult r = ts.get(tokens, VAULT, TokenService.RANDOM_TOKEN, true);
		ts.closeService();
		assertArrayEquals(new Integer[] {0, 1}, r.getErrorIndex());
		assertEquals("340000000000009", r.getOutput()[2]);
	}
}
