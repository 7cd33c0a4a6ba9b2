/*
 * Exercises TokenService work beyond plain tokenize and detokenize against one vault, T5_JOBS,
 * which setUp recreates once before all tests and tearDown closes after them. All tests share the
 * static service and vault. Each test uses values that no other test here inserts, so one test's
 * rows don't turn up in another's searches or deletes. Results whose order isn't fixed are
 * compared as sorted sets. Some tests reach below the service: JDBC to backdate rows, a
 * TokenVaultManager from VaultToolsTest for searches that fill a caller's array, and the platform
 * MBean server for the service's counters.
 */
package com.drametix.token;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * TokenService's jobs besides tokenize and detokenize, through new TokenService on a MySQL vault:
 * tokenizing with a caller's validator or generator, masking, deleting by token and by value,
 * token properties, searching by date, the JMX bean and tvmCtrl. This class runs in its own JVM
 * (surefire reuseForks=false), so the JMX bean is the one of its service.
 */
public class TokenServiceJobsTest {
	/**
	 * create drops the table first, so each run starts from an empty vault.
	 */
	static final String VAULT = "T5_JOBS";
	static TokenService ts;

	@BeforeAll
	static void setUp() throws Exception {
		Vaults.create(VAULT, false);
		ts = Vaults.service();
	}

	@AfterAll
	static void tearDown() throws Exception {
		ts.closeService();
	}

	/**
	 * Sorted copy, so results compare regardless of order; set() with no arguments is the empty
	 * set.
	 */
	static Set<String> set(String... tokens) {
		return new TreeSet<String>(Arrays.asList(tokens));
	}

	@Test
	void tokenizeWithACallersValidator() throws Exception {
		// Accepts only tokens that start with 9; insert keeps generating until one passes, so a
		// 16-digit value yields a 9 followed by fifteen more digits.
		ITokenValidator leadingNine = token -> token.startsWith("9");
		String token = ts.insert("4000000000000002", null, VAULT, TokenService.RANDOM_TOKEN, false, leadingNine);
		assertTrue(token.matches("9\\d{15}"), token);
		TmResult batch = ts.insert(new String[] {"4000000000000010", "4000000000000028"}, null, VAULT,
				TokenService.RANDOM_TOKEN, false, leadingNine, false);
		assertTrue(batch.getStatusOk());
		for (String t : batch.getOutput())
			assertTrue(t.matches("9\\d{15}"), t);
		assertEquals("4000000000000010", ts.get(batch.getOutput()[0], VAULT, TokenService.RANDOM_TOKEN));
		// A validator that accepts nothing stops the generation after 1000 tokens.
		TokenException e = assertThrows(TokenException.class,
				() -> ts.insert("4000000000000036", null, VAULT, TokenService.RANDOM_TOKEN, false, token2 -> false));
		assertEquals("The custom ITokenValidator implementation has failed to accept as valid, a token after 1000 attempts.",
				e.getMessage());
	}

	@Test
	void tokenizeWithACallersGenerator() throws Exception {
		// Prefixing G makes tokens predictable, so exact values can be asserted: 123 gives G123,
		// and 456 gives G456.
		ITokenGenerator prefixed = value -> "G" + value;
		assertEquals("G123", ts.insert("123", null, VAULT, prefixed));
		TmResult batch = ts.insert(new String[] {"456", "789"}, null, VAULT, prefixed, false);
		assertArrayEquals(new String[] {"G456", "G789"}, batch.getOutput());
		assertEquals("789", ts.get("G789", VAULT, TokenService.RANDOM_TOKEN));
	}

	@Test
	void maskNumbersSequentiallyOrUsesAGenerator() throws Exception {
		// Sequential masks count up from the start value; repeats share a mask.
		String[] values = {"alpha", "beta", "alpha"};
		// alpha gets 0100 and beta 0101, and the repeated alpha reuses 0100 instead of taking
		// 0102; the start value keeps its leading zero and its width of four.
		assertArrayEquals(new String[] {"0100", "0101", "0100"}, ts.mask(values, TokenService.SEQUENTIAL_TOKEN, "0100", false));
		assertArrayEquals(new String[] {"Mbeta", "Malpha"}, ts.mask(new String[] {"beta", "alpha"}, value -> "M" + value));
		// Given a class name, mask uses that format class; Reverser's output is R plus the
		// reversed value, so alpha gives Rahpla.
		assertArrayEquals(new String[] {"Rahpla", "Rateb", "Rahpla"}, ts.mask(values, CustomFormatClasses.Reverser.class.getName()));
	}

	@Test
	void deleteByTokenAndByValue() throws Exception {
		String[] values = {"6011000000000001", "6011000000000002", "6011000000000003", "6011000000000004",
				"6011000000000005", "6011000000000006"};
		// Six values give each delete form its own row: a token with a count, a token without, two
		// tokens at once, a value, and a value in an array.
		String[] tokens = ts.insert(values, VAULT, TokenService.RANDOM_TOKEN, false);
		assertEquals(1, ts.deleteTokenEx(tokens[0], VAULT)[0].getRowsUpdated());
		ts.deleteToken(tokens[1], VAULT);
		assertEquals(2, ts.deleteTokenEx(new String[] {tokens[2], tokens[3]}, VAULT)[0].getRowsUpdated());
		ts.deleteValue(values[4], VAULT);
		ts.deleteValue(new String[] {values[5]}, VAULT);
		// After the six deletes every lookup is null, which equals a fresh six-slot String array.
		assertArrayEquals(new String[values.length], ts.getToken(values, null, VAULT));
		// A token that is no longer in the vault deletes nothing.
		assertEquals(0, ts.deleteTokenEx(tokens[0], VAULT)[0].getRowsUpdated());
		// A value is deleted only under its own custom data.
		String withData = ts.insert("6011000000000007", "branch7", VAULT, TokenService.RANDOM_TOKEN, false);
		// The same value without custom data is a separate row with another token, and deleting
		// under branch7 must leave it.
		String without = ts.insert("6011000000000007", VAULT, TokenService.RANDOM_TOKEN, false);
		ts.deleteValue("6011000000000007", "branch7", VAULT);
		assertNull(ts.getToken("6011000000000007", "branch7", VAULT));
		assertEquals(without, ts.getToken("6011000000000007", null, VAULT));
		assertNotEquals(withData, without);
	}

	@Test
	void deletesRefuseAnEmptyBatch() {
		TokenException e = assertThrows(TokenException.class, () -> ts.deleteToken(new String[0], VAULT));
		assertEquals("No tokens passed in.", e.getMessage());
		e = assertThrows(TokenException.class, () -> ts.deleteValue(new String[0], VAULT));
		assertEquals("No values passed in.", e.getMessage());
	}

	@Test
	void tokenPropertiesAreSetSearchedAndDeletedBy() throws Exception {
		// Each search and delete below passes a TokenProperty with one field set, and the expected
		// sets show rows matched on that field alone: ACTV in the second position, P01 in the
		// first.
		String active = ts.insert("3530111333300000", VAULT, TokenService.RANDOM_TOKEN, false,
				new TokenProperty("P01", "ACTV", null, null));
		String plain = ts.insert("3530111333300001", VAULT, TokenService.RANDOM_TOKEN, false);
		TokenProperty actv = new TokenProperty(null, "ACTV", null, null);
		assertEquals(set(active), set(ts.getByTokenProperty(VAULT, actv)));
		// plain gains ACTV too, plus gold in the fifth position, so the ACTV search then finds
		// both tokens and the gold search finds only plain.
		SiteBean[] updated = ts.updateTokenProperty(VAULT, new String[] {plain}, new TokenProperty("P02", "ACTV", null, null, "gold"));
		assertEquals(1, updated[0].getRowsUpdated());
		assertEquals(set(active, plain), set(ts.getByTokenProperty(VAULT, actv)));
		assertEquals(set(plain), set(ts.getByTokenProperty(VAULT, new TokenProperty(null, null, null, null, "gold"))));
		// Deleting by P01 removes only active; plain carries P02, so it remains and still
		// detokenizes.
		assertEquals(1, ts.deleteTokenByTokenProperty(VAULT, new TokenProperty("P01", null, null, null))[0].getRowsUpdated());
		assertEquals(set(plain), set(ts.getByTokenProperty(VAULT, actv)));
		assertEquals("3530111333300001", ts.get(plain, VAULT, TokenService.RANDOM_TOKEN));
	}

	@Test
	void tokensAreFoundByCreationAndLastAccessDate() throws Exception {
		String old = ts.insert("6759000000000001", "dates", VAULT, TokenService.RANDOM_TOKEN, false);
		String fresh = ts.insert("6759000000000002", "dates", VAULT, TokenService.RANDOM_TOKEN, false);
		// One token was created ten days ago; the other was last used ten days ago.
		try (Connection c = VaultToolsTest.db(); PreparedStatement s = c.prepareStatement("UPDATE " + VAULT
				+ " SET creationdate = NOW() - INTERVAL 10 DAY WHERE token = ?")) {
			s.setString(1, old);
			s.executeUpdate();
			c.createStatement().executeUpdate("UPDATE " + VAULT + " SET lastaccessdate = NOW() - INTERVAL 10 DAY WHERE token = '"
					+ fresh + "'");
		}
		// old was created ten days back, before both dates; fresh was created today, after
		// fiveDaysAgo.
		Calendar today = Calendar.getInstance();
		Calendar fiveDaysAgo = Calendar.getInstance();
		fiveDaysAgo.add(Calendar.DATE, -5);
		// A search marks what it finds as accessed, so the last access search goes first.
		assertEquals(set(old), set(ts.getTokensByDate("dates", today, today, VAULT, TokenService.LAST_ACCESS_DATE)));
		assertEquals(set(fresh), set(ts.getTokensByDate("dates", today, today, VAULT, TokenService.CREATION_DATE)));
		// By one date: the tokens created up to that day.
		assertEquals(set(old), set(ts.getTokensByDate("dates", fiveDaysAgo, VAULT)));
		assertEquals(set(old, fresh), set(ts.getTokensByDate("dates", today, VAULT)));
		assertEquals(set(), set(ts.getTokensByDate("other", today, VAULT)));
		// 99 is neither CREATION_DATE nor LAST_ACCESS_DATE, so the range search refuses it; the
		// message text is compared exactly.
		TokenException e = assertThrows(TokenException.class, () -> ts.getTokensByDate("dates", today, today, VAULT, 99));
		assertEquals("Inavlid column to search in TokenVault", e.getMessage());
	}

	@Test
	void theVaultsDateSearchesTakeAnEmptyCustomDataArray() throws Exception {
		String token = ts.insert("6759000000000003", VAULT, TokenService.RANDOM_TOKEN, false);
		String today = new java.sql.Date(System.currentTimeMillis()).toString();
		TokenVaultManager tvm = VaultToolsTest.manager();
		try {
			// No entry searches the tokens without custom data, as a null entry does.
			String[] found = new String[10000];
			tvm.getTokenByDate(null, VAULT, new String[0], null, today, found);
			assertTrue(Arrays.asList(found).contains(token));
			found = new String[10000];
			tvm.getTokenByRangeDate(null, VAULT, new String[0], today, today, found, TokenService.CREATION_DATE);
			assertTrue(Arrays.asList(found).contains(token));
		} finally {
			tvm.close();
		}
	}

	@Test
	void theVaultsTokenPropertySearchMatchesTheCustomData() throws Exception {
		TokenProperty cdat = new TokenProperty(null, "CDAT", null, null);
		String withData = ts.insert("3530111333300002", "props", VAULT, TokenService.RANDOM_TOKEN, false, cdat);
		ts.insert("3530111333300003", VAULT, TokenService.RANDOM_TOKEN, false, cdat);
		TokenVaultManager tvm = VaultToolsTest.manager();
		try {
			String[] found = new String[10000];
			tvm.getTokenByTokenProperty(null, found, new String[] {"props"}, VAULT, cdat.searchCriteria());
			// One hit: slot 0 holds withData and slot 1 stays null, so the row that has the
			// property but no custom data was left out.
			assertEquals(Arrays.asList(withData, null), Arrays.asList(found).subList(0, 2));
		} finally {
			tvm.close();
		}
	}

	@Test
	void theJmxBeanReportsTheServiceAndTvmCtrlTheStatementCache() throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("com.drametix.token:type=TokenServiceInfo");
		assertEquals(TokenService.getVersion(), server.getAttribute(name, "TokenManagerVersion"));
		String token = ts.insert("371449635398431", VAULT, TokenService.RANDOM_TOKEN, false);
		ts.get(token, VAULT, TokenService.RANDOM_TOKEN);
		assertTrue((Integer) server.getAttribute(name, "BatchInsertOpsPerSecond") > 0);
		assertTrue((Integer) server.getAttribute(name, "BatchGetOpsPerSecond") > 0);
		assertTrue((Integer) server.getAttribute(name, "TVMStatementCacheSize") > 0);
		assertTrue((Integer) server.getAttribute(name, "ThreadPoolRemainingQueueCapacity") > 0);
		// A generated token that another value holds is a collision; after the retries the value
		// is refused.
		long collisions = (Long) server.getAttribute(name, "InsertCollisionsCount");
		// The generator always returns the token already held by 371449635398431, so every attempt
		// collides.
		TokenException e = assertThrows(TokenException.class, () -> ts.insert("371449635398432", null, VAULT, value -> token));
		assertEquals("Unable to generate a unique token after 10 retries.", e.getMessage());
		// One refused insert adds 11 collisions: the first attempt plus the 10 retries named in
		// the message.
		assertEquals(collisions + 11, (Long) server.getAttribute(name, "InsertCollisionsCount"));

		// tvmCtrl reads request keys that have empty values and answers by adding result keys to
		// the same map, named without the get prefix.
		HashMap<String, String> ctrl = new HashMap<String, String>();
		ctrl.put("getStatementCacheSize", "");
		ctrl.put("getStatementCacheParseCount", "");
		ts.tvmCtrl(ctrl);
		assertTrue(Integer.parseInt(ctrl.get("StatementCacheSize")) > 0, ctrl.toString());
		assertTrue(Integer.parseInt(ctrl.get("StatementCacheParseCount")) > 0, ctrl.toString());
	}
}
