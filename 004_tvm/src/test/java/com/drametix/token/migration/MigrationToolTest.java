/*
 * Runs the migration tool and its DataGenerator as separate JVMs, using shipped sample settings
 * edited per test, then checks their CSV, fixed-width or table output. sample copies a settings
 * file into the temp folder with keys set or removed. run starts the tool through javaCommand,
 * gathers merged output on a reader thread, answers terminal prompts when asked and waits up to 60
 * seconds. read parses output with the tool's own CsvTokenizer. Outputs are checked against the
 * vault through TokenService, against tsEncKey through the IngrianProvider cipher, and against
 * tables through JDBC.
 */
package com.drametix.token.migration;

import static org.junit.jupiter.api.Assertions.*;

import com.drametix.token.TokenService;
import com.drametix.token.Vaults;
import com.ingrian.security.nae.Base64;
import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAESession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The migration tool runs as an operator runs it: com.drametix.token.migration.main in a JVM of
 * its own (its settings and several worker maps are static, one job per JVM), with the shipped
 * sample settings, and must finish, so a worker that never shuts down fails the test instead of
 * hanging it. -dtd asks for the database logins on the terminal, so it runs under script(1).
 */
@Timeout(120)
public class MigrationToolTest {
	/**
	 * Resolved relative to the working directory, both for settings and for the cards.csv and
	 * mask-db.sql inputs.
	 */
	static final String SAMPLES = "002_token/conf/migration/";
	/**
	 * Key manager login as KEY=VALUE arguments; DS_DB adds the database login for runs that reach
	 * a vault.
	 */
	static final String[] DS = {"DSU=" + Vaults.NAE_USER, "DSP=" + Vaults.NAE_PASSWORD};
	static final String[] DS_DB = {"DSU=" + Vaults.NAE_USER, "DSP=" + Vaults.NAE_PASSWORD,
			"DBU=" + Vaults.DB_USER, "DBP=" + Vaults.DB_PASSWORD};

	/**
	 * A new folder for each test; every child JVM also receives it as java.io.tmpdir.
	 */
	@TempDir
	File dir;

	@BeforeAll
	static void keyFile() throws Exception {
		// Loading Vaults lays down the key manager's key file that the tool's JVM reads.
		Class.forName(Vaults.class.getName());
	}

	@Test
	void dataGeneratorRowsDecryptUnderTheNamedKey() throws Exception {
		// Rows come in batch-then-row order, so with two batches of three, index 5 is Batch 1, Row
		// 2.
		List<String[]> rows = generate(2, 3);
		assertEquals(6, rows.size());
		Security.addProvider(new IngrianProvider());
		// doFinal returns the cipher to its initialized state, so one cipher decrypts every row:
		// field 3 read as hex and field 4 read as Base64 must both give field 2.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "IngrianProvider");
		cipher.init(Cipher.DECRYPT_MODE, NAEKey.getSecretKey("tsEncKey",
				NAESession.getSession(Vaults.NAE_USER, Vaults.NAE_PASSWORD.toCharArray())));
		assertArrayEquals(new String[] {"Batch 1", "Row 2", "0000000100000002"}, Arrays.copyOf(rows.get(5), 3));
		for (String[] f : rows) {
			assertEquals(8, f.length);
			assertEquals(f[2], new String(cipher.doFinal(IngrianProvider.hex2ByteArray(f[3]))));
			assertEquals(f[2], new String(cipher.doFinal(Base64.decode(f[4]))));
		}
	}

	@Test
	void tokenizeDecryptsColumnsAndTokenizesThemIntoTheVault() throws Exception {
		Vaults.create("T8_TOKENIZE", false);
		// generate leaves dir/generated.csv, the file the settings below name as input.
		List<String[]> input = generate(3, 3);
		File out = new File(dir, "tokenized.csv");
		// Batch size 2 splits the nine rows into five batches, so output order across batches is
		// checked too.
		File settings = sample("tokenize", "Input.FilePath", new File(dir, "generated.csv").getPath(),
				"Output.FilePath", out.getPath(), "Tokenizer.Column3.TokenVault", "T8_TOKENIZE",
				"Tokenizer.Column4.TokenVault", "T8_TOKENIZE", "Threads.BatchSize", "2");

		String log = run(null, settings.getPath(), "-t", DS_DB[0], DS_DB[1], DS_DB[2], DS_DB[3]);
		assertTrue(log.contains("MIGRATION SUCCEEDED"), log);
		List<String[]> rows = read(out);
		assertEquals(input.size(), rows.size());
		TokenService ts = Vaults.service();
		for (int i = 0; i < rows.size(); i++) {
			String[] r = rows.get(i);
			assertEquals(6, r.length);
			assertEquals(input.get(i)[2], r[2]);
			assertNotEquals(r[2], r[3]);
			// Each token stands in the vault for the decrypted row key.
			assertArrayEquals(new String[] {r[2], r[2]}, ts.get(new String[] {r[3], r[4]}, "T8_TOKENIZE", 1));
		}
		ts.closeService();
	}

	@Test
	void detokenizePutsTheClearValuesBack() throws Exception {
		Vaults.create("T8_DETOKENIZE", false);
		String[] clear = {"4111111111111111", "5500000000000004", "340000000000009", "6011000000000004", "3530111333300000"};
		TokenService ts = Vaults.service();
		// The input file copies the six-field layout that tokenize writes: batch, row, clear
		// value, two token columns and a custom field.
		String[] tokens = ts.insert(clear, "T8_DETOKENIZE", 1, false);
		ts.closeService();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < clear.length; i++)
			text.append("Batch 0,Row " + i + "," + clear[i] + "," + tokens[i] + "," + tokens[i] + ",Custom " + i + "\n");
		File in = new File(dir, "tokenized.csv");
		Files.write(in.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		File out = new File(dir, "detokenized.csv");
		File settings = sample("detokenize", "Input.FilePath", in.getPath(), "Output.FilePath", out.getPath(),
				"DeTokenizer.Column3.TokenVault", "T8_DETOKENIZE", "DeTokenizer.Column4.TokenVault", "T8_DETOKENIZE",
				"Threads.BatchSize", "2");

		String log = run(null, settings.getPath(), "-d", DS_DB[0], DS_DB[1], DS_DB[2], DS_DB[3]);
		assertTrue(log.contains("MIGRATION SUCCEEDED"), log);
		List<String[]> rows = read(out);
		assertEquals(clear.length, rows.size());
		for (int i = 0; i < clear.length; i++)
			assertArrayEquals(new String[] {"Batch 0", "Row " + i, clear[i], clear[i], clear[i], "Custom " + i}, rows.get(i));
	}

	@Test
	void maskFileMasksEachColumnByItsFormat() throws Exception {
		File out = new File(dir, "cards-masked.csv");
		// Input stays as the sample's, compared below with cards.csv; batch size 3 puts the ten
		// rows into four batches.
		File settings = sample("mask-file", "Output.FilePath", out.getPath(), "Threads.BatchSize", "3");

		String log = run(null, settings.getPath(), "-ftf", DS[0], DS[1]);
		assertTrue(log.contains("MASKING SUCCEEDED"), log);
		List<String[]> in = read(new File(SAMPLES + "cards.csv"));
		List<String[]> rows = read(out);
		assertEquals(10, rows.size());
		HashSet<String> digits = new HashSet<String>();
		for (int i = 0; i < rows.size(); i++) {
			String card = in.get(i)[0], masked = rows.get(i)[0];
			assertNotEquals(card, masked);
			// Card masks keep characters 0-5 and from 12 onward, change the middle, and still pass
			// the Luhn check.
			assertEquals(card.substring(0, 6) + card.substring(12), masked.substring(0, 6) + masked.substring(12));
			assertTrue(luhn(masked), masked);
			// Sequential masks number the rows from StartToken in file order, across batches.
			assertEquals(String.valueOf(5000 + i), rows.get(i)[1]);
			// Column 2 is copied; column 3 is a single digit masked at random.
			assertEquals(in.get(i)[2], rows.get(i)[2]);
			assertEquals(1, rows.get(i)[3].length());
			digits.add(rows.get(i)[3]);
		}
		// Ten different digits masked at random collide almost surely; the writer masks a
		// collision again, so no two inputs share a masked value.
		assertEquals(10, digits.size());
	}

	@Test
	void maskFileKeepsPositionalFieldsInPlace() throws Exception {
		// card 0-15, account 16-19, name 20-29 and one digit at 30 (ends inclusive); the card of
		// the second line has 15 digits and the third line ends after the name.
		String[] lines = {"41111111111111111001alice     0", "340000000000009 1002bob       1",
				"41111111111111371003carol", "55000000000000041004dave      3"};
		File in = new File(dir, "cards.txt");
		Files.write(in.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		File out = new File(dir, "cards-masked.txt");
		// Ends are inclusive, so Column0 from 0 to 15 is 16 characters and Column3 from 30 to 30
		// is one.
		File settings = sample("mask-file", "Input.Type", "Positional", "Input.FilePath", in.getPath(),
				"Input.Column0.Start", "0", "Input.Column0.End", "15", "Input.Column1.Start", "16", "Input.Column1.End", "19",
				"Input.Column2.Start", "20", "Input.Column2.End", "29", "Input.Column3.Start", "30", "Input.Column3.End", "30",
				"TokenSeparator", "false", "Output.FilePath", out.getPath(), "Threads.BatchSize", "2");

		String log = run(null, settings.getPath(), "-ftf", DS[0], DS[1]);
		assertTrue(log.contains("MASKING SUCCEEDED"), log);
		List<String> rows = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
		assertEquals(lines.length, rows.size());
		for (int i = 0; i < lines.length; i++) {
			// Each line is padded with spaces to 31 characters, the full layout width, so a short
			// line compares like a full one.
			String line = String.format("%-31s", lines[i]), masked = rows.get(i);
			// Every field keeps its width, and a field past the end of a short line stays empty.
			assertEquals(31, masked.length(), masked);
			// For the 15-digit card the field is 340000000000009 plus a space, so the kept tail,
			// positions 12-15, is 009 followed by that space.
			assertEquals(line.substring(0, 6) + line.substring(12, 16), masked.substring(0, 6) + masked.substring(12, 16));
			// The account field takes 5000 plus the line index and is four characters wide.
			assertEquals(String.valueOf(5000 + i), masked.substring(16, 20));
			assertEquals(line.substring(20, 30), masked.substring(20, 30));
		}
		// The third line ends after the name, so its field at position 30 is written as a single
		// space.
		assertEquals(" ", rows.get(2).substring(30));
	}

	@Test
	void maskDbMasksTheSourceTableIntoTheDestination() throws Exception {
		try (Connection c = db(); Statement s = c.createStatement()) {
			String sql = new String(Files.readAllBytes(new File(SAMPLES + "mask-db.sql").toPath()), StandardCharsets.UTF_8);
			// The sample SQL runs statement by statement: lines starting with -- are blanked,
			// MIG_CARDS becomes T8_CARDS, and the text is split on semicolons, skipping blank
			// pieces.
			for (String part : sql.replaceAll("(?m)^--.*$", "").replace("MIG_CARDS", "T8_CARDS").split(";"))
				if (part.trim().length() > 0)
					s.execute(part);
		}
		File settings = sample("mask-db", "Source.TableName", "T8_CARDS", "Destination.TableName", "T8_CARDS_MASKED",
				"Threads.BatchSize", "2");
		// Prompts and answers alternate; run waits for each prompt text and types the entry after
		// it.
		String[] logins = {"Source DataBase user name", Vaults.DB_USER, "Source Database password", Vaults.DB_PASSWORD,
				"Destination Database user name", Vaults.DB_USER, "Destination Database password", Vaults.DB_PASSWORD};

		String log = run(logins, settings.getPath(), "-dtd", DS[0], DS[1]);
		assertTrue(log.contains("MASKING SUCCEEDED"), log);
		Map<Integer, String[]> source = table("T8_CARDS"), masked = table("T8_CARDS_MASKED");
		assertEquals(source.keySet(), masked.keySet());
		HashSet<String> accounts = new HashSet<String>();
		for (Integer id : source.keySet()) {
			String card = source.get(id)[0], m = masked.get(id)[0];
			assertNotEquals(card, m);
			assertEquals(card.substring(0, 6) + card.substring(12), m.substring(0, 6) + m.substring(12));
			assertTrue(luhn(m), m);
			// Names are copied; account is masked sequentially from 7000, so the five rows hold
			// 7000 to 7004 in some order.
			assertEquals(source.get(id)[1], masked.get(id)[1]);
			accounts.add(masked.get(id)[2]);
		}
		assertEquals(new HashSet<String>(List.of("7000", "7001", "7002", "7003", "7004")), accounts);
	}

	@Test
	void maskDbKeepsAnEmptyTimestamp() throws Exception {
		try (Connection c = db(); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS T8_STAMPS");
			s.execute("DROP TABLE IF EXISTS T8_STAMPS_MASKED");
			// Row 2's NULL must still be NULL in the copy, not a masked value.
			s.execute("CREATE TABLE T8_STAMPS (id INT, seen TIMESTAMP NULL)");
			s.execute("CREATE TABLE T8_STAMPS_MASKED LIKE T8_STAMPS");
			s.execute("INSERT INTO T8_STAMPS VALUES (1, '2023-11-14 22:13:20'), (2, NULL)");
		}
		// Only seen is masked: it becomes Column0 with RANDOM_TOKEN and no Luhn check, and every
		// Column1 key is removed.
		File settings = sample("mask-db", "Source.TableName", "T8_STAMPS", "Destination.TableName", "T8_STAMPS_MASKED",
				"Source.Column0", "seen", "Source.Column1", null, "Mask.Column0.TokenFormat", "RANDOM_TOKEN",
				"Mask.Column0.LuhnCheck", "false", "Mask.Column1.TokenFormat", null, "Mask.Column1.LuhnCheck", null,
				"Mask.Column1.StartToken", null);
		String[] logins = {"Source DataBase user name", Vaults.DB_USER, "Source Database password", Vaults.DB_PASSWORD,
				"Destination Database user name", Vaults.DB_USER, "Destination Database password", Vaults.DB_PASSWORD};

		String log = run(logins, settings.getPath(), "-dtd", DS[0], DS[1]);
		assertTrue(log.contains("MASKING SUCCEEDED"), log);
		try (Connection c = db(); ResultSet rs = c.createStatement().executeQuery("SELECT id, seen FROM T8_STAMPS_MASKED ORDER BY id")) {
			assertTrue(rs.next());
			assertNotNull(rs.getTimestamp(2));
			assertTrue(rs.next());
			assertNull(rs.getTimestamp(2));
			assertFalse(rs.next());
		}
	}

	@Test
	void maskDbMasksALaterColumnAfterOneWithoutAMask() throws Exception {
		try (Connection c = db(); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS T8_PLAIN");
			s.execute("DROP TABLE IF EXISTS T8_PLAIN_MASKED");
			s.execute("CREATE TABLE T8_PLAIN (id INT, card VARCHAR(19), name VARCHAR(20), account BIGINT)");
			s.execute("CREATE TABLE T8_PLAIN_MASKED LIKE T8_PLAIN");
			s.execute("INSERT INTO T8_PLAIN VALUES (1, '4111111111111111', 'alice', 1001), (2, '4111111111111129', 'bob', 1002)");
		}
		// Removing Column0's mask keys copies the card unchanged, while the account column after
		// it still gets 7000 and 7001.
		File settings = sample("mask-db", "Source.TableName", "T8_PLAIN", "Destination.TableName", "T8_PLAIN_MASKED",
				"Mask.Column0.TokenFormat", null, "Mask.Column0.LuhnCheck", null);
		String[] logins = {"Source DataBase user name", Vaults.DB_USER, "Source Database password", Vaults.DB_PASSWORD,
				"Destination Database user name", Vaults.DB_USER, "Destination Database password", Vaults.DB_PASSWORD};

		String log = run(logins, settings.getPath(), "-dtd", DS[0], DS[1]);
		assertTrue(log.contains("MASKING SUCCEEDED"), log);
		Map<Integer, String[]> masked = table("T8_PLAIN_MASKED");
		assertEquals("4111111111111111", masked.get(1)[0]);
		assertEquals(new HashSet<String>(List.of("7000", "7001")), new HashSet<String>(List.of(masked.get(1)[2], masked.get(2)[2])));
	}

	@Test
	void aQuotedFieldMayEndInAnEscapedQuote() throws Exception {
		// What the tool writes for the value a,b" (ColumnBatch.buildRowText).
		CsvTokenizer tok = new CsvTokenizer(",", "\"", "\\");
		// Comma separator, double-quote quote character and backslash escape; the quoted first
		// field ends in an escaped quote just before its closing quote.
		tok.setLine("\"a,b\\\"\",c");
		assertEquals("a,b\"", tok.nextField());
		assertEquals("c", tok.nextField());
		// Returns null once the line is used up, and read stops on that.
		assertNull(tok.nextField());
	}

	@Test
	void badFlagsAndSettingsAreRefusedWithTheirMessages() throws Exception {
		// -x is not a known operation, so the usage text prints and the tool stops before its
		// welcome banner.
		String log = run(null, SAMPLES + "mask-file.properties", "-x", DS[0], DS[1]);
		assertTrue(log.contains("Please provide operation flag") && log.contains("For File-to-File\t: -ftf"), log);
		assertFalse(log.contains("WELCOME"), log);

		// A null value removes Input.Type from the sample.
		log = run(null, sample("tokenize", "Input.Type", null).getPath(), "-t", DS_DB[0], DS_DB[1], DS_DB[2], DS_DB[3]);
		assertTrue(log.contains("java.lang.Exception: Input.Type must be specified."), log);

		// A masked column without its Luhn setting stops the masking thread; the others shut down.
		File out = new File(dir, "never.csv");
		log = run(null, sample("mask-file", "Mask.Column3.LuhnCheck", null, "Output.FilePath", out.getPath()).getPath(),
				"-ftf", DS[0], DS[1]);
		assertTrue(log.contains("Missing or invalid luhn check value for column 3. Expected true or false."), log);
		assertTrue(log.contains("MASKING FAILED"), log);
		// The failed masking leaves no output file.
		assertFalse(out.exists());
	}

	/** A shipped sample with the given keys set (or removed, for null) and written to dir. */
	File sample(String name, String... keyValues) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(SAMPLES + name + ".properties")) {
			p.load(in);
		}
		for (int i = 0; i < keyValues.length; i += 2) {
			if (keyValues[i + 1] == null)
				p.remove(keyValues[i]);
			else
				p.setProperty(keyValues[i], keyValues[i + 1]);
		}
		// Stored under the sample's name in dir, so a second call for the same sample within one
		// test replaces the first.
		File f = new File(dir, name + ".properties");
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, null);
		}
		return f;
	}

	/** Runs DataGenerator into dir/generated.csv and returns its rows. */
	List<String[]> generate(int batches, int rows) throws Exception {
		// DataGenerator prints its rows, which go to generated.csv, with stderr going to
		// generator.err; its arguments are the key manager login, the key name, the batch count
		// and the rows per batch.
		File out = new File(dir, "generated.csv");
		Process p = new ProcessBuilder(javaCommand("com.drametix.token.migration.DataGenerator", Vaults.NAE_USER,
				Vaults.NAE_PASSWORD, "tsEncKey", String.valueOf(batches), String.valueOf(rows)))
				.redirectOutput(out).redirectError(new File(dir, "generator.err")).start();
		// Requires the generator to end within 60 seconds with exit code 0 before its rows are
		// read.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), "DataGenerator did not finish");
		assertEquals(0, p.exitValue());
		return read(out);
	}

	/**
	 * Runs the tool's main and returns what it printed. With prompts, it runs on a terminal and
	 * each prompt (every other entry) is answered with the entry after it.
	 */
	String run(String[] prompts, String... args) throws Exception {
		List<String> cmd = javaCommand("com.drametix.token.migration.main", args);
		if (prompts != null) {
			// Each argument is single-quoted for the shell, with an inner quote closed, escaped
			// and reopened. The command then runs under script -qec with /dev/null as the
			// typescript, so the tool gets a terminal and its exit code is passed back.
			StringBuilder line = new StringBuilder();
			for (String s : cmd)
				line.append(" '").append(s.replace("'", "'\\''")).append("'");
			cmd = List.of("script", "-qec", line.toString(), "/dev/null");
		}
		// stderr is merged into stdout so the log holds both in order.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// A StringBuffer, because the reader thread appends while this thread searches it.
		StringBuffer log = new StringBuffer();
		Thread reader = new Thread(() -> {
			try (InputStream in = p.getInputStream()) {
				byte[] b = new byte[4096];
				// read gives -1 at end of stream, which ends the loop.
				for (int n; (n = in.read(b)) > 0;)
					log.append(new String(b, 0, n, StandardCharsets.UTF_8));
			} catch (Exception e) {
				log.append(e);
			}
		});
		reader.start();
		try {
			int from = 0;
			for (int i = 0; prompts != null && i < prompts.length; i += 2) {
				// Polls every 50 ms and fails at once, with the log so far, if the tool exits
				// before the prompt appears.
				while (log.indexOf(prompts[i], from) < 0) {
					assertTrue(p.isAlive(), "no prompt " + prompts[i] + ":\n" + log);
					Thread.sleep(50);
				}
				// from moves past the matched prompt, so each answer waits for new output.
				from = log.indexOf(prompts[i], from) + prompts[i].length();
				p.getOutputStream().write((prompts[i + 1] + "\n").getBytes(StandardCharsets.UTF_8));
				p.getOutputStream().flush();
			}
			// destroyForcibly in finally kills the child whether it ended, timed out or an
			// assertion failed.
			assertTrue(p.waitFor(60, TimeUnit.SECONDS), "the tool did not finish:\n" + log);
		} finally {
			p.destroyForcibly();
		}
		// Gives the reader up to 10 seconds to drain whatever output is left.
		reader.join(10000);
		return log.toString();
	}

	/** The java command for a class on this test's classpath and with its settings. */
	List<String> javaCommand(String mainClass, String... args) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		// The settings file names, database library path and key file location are passed on, so
		// the child reads the same settings this JVM reads.
		for (String key : new String[] {"com.drametix.DrameTixToken_Properties_Conf_Filename",
				"com.drametix.SfntDbp_Properties_Conf_Filename", "com.drametix.token.DatabaseLibraryPath",
				"com.ingrian.stub.KeyFile"})
			cmd.add("-D" + key + "=" + System.getProperty(key));
		// -dtd stages its batches in the temporary folder.
		cmd.add("-Djava.io.tmpdir=" + dir.getPath());
		cmd.add(mainClass);
		cmd.addAll(List.of(args));
		return cmd;
	}

	static List<String[]> read(File f) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			// A new tokenizer per line, with the same separator, quote and escape that the tool
			// writes.
			CsvTokenizer tok = new CsvTokenizer(",", "\"", "\\");
			tok.setLine(line);
			List<String> fields = new ArrayList<String>();
			for (String v; (v = tok.nextField()) != null;)
				fields.add(v);
			rows.add(fields.toArray(new String[0]));
		}
		return rows;
	}

	static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/tokenvault", Vaults.DB_USER, Vaults.DB_PASSWORD);
	}

	/** id to {card, name, account}. */
	static Map<Integer, String[]> table(String name) throws Exception {
		Map<Integer, String[]> rows = new TreeMap<Integer, String[]>();
		// A TreeMap keyed by id, so both tables' key sets compare as sorted ids.
		try (Connection c = db(); ResultSet rs = c.createStatement().executeQuery("SELECT id, card, name, account FROM " + name)) {
			while (rs.next())
				rows.put(rs.getInt(1), new String[] {rs.getString(2), rs.getString(3), rs.getString(4)});
		}
		return rows;
	}

	/**
	 * Counting from the rightmost digit, every second digit is doubled, minus 9 if above 9, and
	 * the number is valid when the sum is a multiple of 10. For 4111111111111111, the eight
	 * undoubled 1s give 8, the seven doubled 1s give 14 and the doubled 4 gives 8, for a valid
	 * total of 30.
	 */
	static boolean luhn(String digits) {
		int sum = 0;
		for (int i = 0; i < digits.length(); i++) {
			int d = digits.charAt(digits.length() - 1 - i) - '0';
			sum += (i % 2 == 1) ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
		}
		return sum % 10 == 0;
	}
}
