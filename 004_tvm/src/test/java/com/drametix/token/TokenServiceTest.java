/*
 * Covers TokenService's core paths on T4_VAULT, which is created once before all tests and closed
 * after them, plus a sequential vault, T4_SEQ, made inside its own test. Single-value calls return
 * a string or throw TokenException. The batch overloads used here with a trailing true return a
 * TmResult instead: a bad row is marked by index and message, and the other rows still get
 * results. One test builds a second service under a key file with local crypto on and checks that
 * each service finds the rows the other wrote.
 */
package com.drametix.token;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ingrian.security.nae.NAESession;

/**
 * Tokenize, detokenize, look up and mask through TokenService on a MySQL vault made with SetupDB
 * and SetKey, as an application does. The public names mislead: insert(tag, prefix, tokenID, cs)
 * is (value, vault, format, luhnCheck), get(value, tag, maskType) is (token, vault, format) and
 * getToken(a, b, c) is (value, customData, vault).
 */
public class TokenServiceTest {
	static final String VAULT = "T4_VAULT";
	static TokenService ts;

	@BeforeAll
	static void open() throws Exception {
		Vaults.create(VAULT, false);
		ts = Vaults.service();
	}

	@AfterAll
	static void close() throws Exception {
		ts.closeService();
	}

	@Test
	void tokenizeGivesOneTokenPerValueAndTheSameTokenForTheSameValue() throws Exception {
		// A 16-digit value gives a 16-digit token that differs from the value; inserting the value
		// again returns the existing token rather than a new row.
		String token = ts.insert("4111111111111111", VAULT, TokenService.RANDOM_TOKEN, false);
		assertEquals(16, token.length());
		assertNotEquals("4111111111111111", token);
		assertEquals(token, ts.insert("4111111111111111", VAULT, TokenService.RANDOM_TOKEN, false));
		// The same value with custom data is another row.
		String withData = ts.insert("4111111111111111", "branch7", VAULT, TokenService.RANDOM_TOKEN, false);
		assertNotEquals(token, withData);
		assertEquals(withData, ts.getToken("4111111111111111", "branch7", VAULT));
		String[] tokens = ts.insert(new String[] {"5500000000000004", "340000000000009"}, VAULT,
				TokenService.RANDOM_TOKEN, false);
		assertArrayEquals(new String[] {"5500000000000004", "340000000000009"},
				ts.get(tokens, VAULT, TokenService.RANDOM_TOKEN));
	}

	@Test
	void batchTokenizeReportsABadValueAsARowError() throws Exception {
		// The null at index 1 fails only its own row: the error index and message name row 1,
		// output[1] stays null, and row 2 is still tokenized.
		TmResult r = ts.insert(new String[] {"6011000000000004", null, "3530111333300000"}, null, VAULT,
				TokenService.RANDOM_TOKEN, false, true);
		assertTrue(r.getStatusRowError());
		assertArrayEquals(new Integer[] {1}, r.getErrorIndex());
		assertEquals("Value cannot be null.", r.getErrorMessage()[0]);
		assertNull(r.getOutput()[1]);
		assertEquals("3530111333300000", ts.get(r.getOutput()[2], VAULT, TokenService.RANDOM_TOKEN));
	}

	@Test
	void detokenizeGivesTheValueOrItsMask() throws Exception {
		String token = ts.insert("4012888888881881", VAULT, TokenService.RANDOM_TOKEN, false);
		assertEquals("4012888888881881", ts.get(token, VAULT, TokenService.RANDOM_TOKEN));
		// MASK_TOKEN returns the stored value with all but its last four characters as X, so
		// 4012888888881881 gives XXXXXXXXXXXX1881.
		assertEquals("XXXXXXXXXXXX1881", ts.get(token, VAULT, TokenService.MASK_TOKEN));
	}

	@Test
	void batchDetokenizeReportsAnUnknownTokenAsARowError() throws Exception {
		String token = ts.insert("4222222222222", VAULT, TokenService.RANDOM_TOKEN, false);
		// A token of thirteen zeros is not in the vault, so row 0 is the error and row 1 still
		// detokenizes.
		TmResult r = ts.get(new String[] {"0000000000000", token}, VAULT, TokenService.RANDOM_TOKEN, true);
		assertTrue(r.getStatusRowError());
		assertArrayEquals(new Integer[] {0}, r.getErrorIndex());
		assertArrayEquals(new String[] {null, "4222222222222"}, r.getOutput());
	}

	@Test
	void getTokenFindsAStoredValueAndNullForAnOther() throws Exception {
		String token = ts.insert("378282246310005", VAULT, TokenService.RANDOM_TOKEN, false);
		assertEquals(token, ts.getToken("378282246310005", null, VAULT));
		// A value that was never stored gives null, whereas get on an unknown token throws.
		assertNull(ts.getToken("never stored", null, VAULT));
	}

	@Test
	void maskMakesTokensWithoutStoringThem() throws Exception {
		// mask(values, formatId, initSeq, luhnCheck): the same value gets the same mask.
		String[] masks = ts.mask(new String[] {"5105105105105100", "5105105105105100"}, TokenService.LAST_FOUR_TOKEN,
				null, false);
		assertEquals(masks[0], masks[1]);
		assertTrue(masks[0].endsWith("5100"));
		assertNotEquals("5105105105105100", masks[0]);
		// Masking stores nothing, so the value still has no token.
		assertNull(ts.getToken("5105105105105100", null, VAULT));
	}

	@Test
	void localAndDirectCryptoGiveTheSameMac() throws Exception {
		// The key manager stand-in re-reads its key file when it changes: a copy that says
		// localCrypto=true makes a new service MAC through TmAsyncCrypto.
		String keyFile = System.getProperty("com.ingrian.stub.KeyFile");
		File local = new File(new File(keyFile).getParentFile(), "T4-local-crypto.properties");
		Files.writeString(local.toPath(), Files.readString(new File(keyFile).toPath())
				.replace("localCrypto=false", "localCrypto=true"));
		// Made by ts while the key file still says localCrypto=false.
		String direct = ts.insert("6200000000000005", VAULT, TokenService.RANDOM_TOKEN, false);
		String viaEngine;
		// The property is set before the second service is built; finally puts the original path
		// back and deletes the copy whatever happens, so isLocalCrypto reads false again below.
		System.setProperty("com.ingrian.stub.KeyFile", local.getPath());
		try {
			assertTrue(NAESession.isLocalCrypto());
			TokenService lts = Vaults.service();
			try {
				// The local-crypto service finds the row ts wrote; the last assertion checks the
				// reverse.
				assertEquals(direct, lts.getToken("6200000000000005", null, VAULT));
				viaEngine = lts.insert("6759649826438453", VAULT, TokenService.RANDOM_TOKEN, false);
			} finally {
				lts.closeService();
			}
		} finally {
			System.setProperty("com.ingrian.stub.KeyFile", keyFile);
			local.delete();
		}
		assertFalse(NAESession.isLocalCrypto());
		assertEquals(viaEngine, ts.getToken("6759649826438453", null, VAULT));
	}

	@Test
	void aSequentialVaultNumbersItsTokens() throws Exception {
		Vaults.create("T4_SEQ", true);
		// Tokens rise with insert order: as numbers, alpha's token is below beta's, which is below
		// gamma's.
		String[] tokens = ts.insert(new String[] {"alpha", "beta", "gamma"}, "T4_SEQ", TokenService.SEQUENTIAL_TOKEN, false);
		assertTrue(Long.parseLong(tokens[0]) < Long.parseLong(tokens[1]));
		assertTrue(Long.parseLong(tokens[1]) < Long.parseLong(tokens[2]));
		assertEquals("beta", ts.get(tokens[1], "T4_SEQ", TokenService.SEQUENTIAL_TOKEN));
	}

	@Test
	void aLargeBatchIsTokenizedOnTheThreadPool() throws Exception {
		String[] values = new String[2500];
		for (int i = 0; i < values.length; ++i)
			values[i] = "T4-" + i;
		String[] tokens = ts.insert(values, VAULT, TokenService.RANDOM_TOKEN, false);
		// The 2500 distinct values T4-0 to T4-2499 must come back in input order.
		assertArrayEquals(values, ts.get(tokens, VAULT, TokenService.RANDOM_TOKEN));
	}

	@Test
	void anUnknownTokenAnEmptyBatchAndABadFormatAreRefused() throws Exception {
		assertEquals("Invalid token", assertThrows(TokenException.class,
				() -> ts.get("0000000000000000", VAULT, TokenService.RANDOM_TOKEN)).getMessage());
		assertEquals("No values passed in.", assertThrows(TokenException.class,
				() -> ts.insert(new String[0], VAULT, TokenService.RANDOM_TOKEN, false)).getMessage());
		assertEquals("No tokens passed in.", assertThrows(TokenException.class,
				() -> ts.get(new String[0], VAULT, TokenService.RANDOM_TOKEN)).getMessage());
		assertEquals("Invalid format value: 50", assertThrows(TokenException.class,
				() -> ts.insert("4111111111111111", VAULT, 50, false)).getMessage());
		// With the TmResult overload, format 0 is reported as a batch error in the result rather
		// than thrown.
		TmResult r = ts.insert(new String[] {"4111111111111111"}, null, VAULT, 0, false, true);
		assertTrue(r.getStatusBatchError());
		assertEquals("Invalid format: 0", r.getBatchErrorMessage());
	}
}
