package com.drametix.token;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A vault named in the setting NonIdempotentVaults gives a new token each time a value is
 * tokenized. The settings load once per JVM; this class runs in its own JVM (surefire
 * reuseForks=false) and sets the key as a system property before the first load. The vault name
 * has mixed case, as the setting may.
 */
public class NonIdempotentTest {
	static final String VAULT = "T5_NonIdem";
	static final String IDEMPOTENT = "T5_IDEM";
	static TokenService ts;

	static {
		System.setProperty("com.drametix.token.NonIdempotentVaults", "t5_otherVault:" + VAULT);
	}

	@BeforeAll
	static void setUp() throws Exception {
		Vaults.create(VAULT, false);
		Vaults.create(IDEMPOTENT, false);
		ts = Vaults.service();
	}

	@AfterAll
	static void tearDown() throws Exception {
		ts.closeService();
	}

	@Test
	void theSameValueGetsANewTokenEachTimeAndEachDetokenizes() throws Exception {
		String value = "4111111111111111";
		String first = ts.insert(value, VAULT, TokenService.RANDOM_TOKEN, false);
		String second = ts.insert(value, VAULT, TokenService.RANDOM_TOKEN, false);
		String[] batch = ts.insert(new String[] {value, value}, VAULT, TokenService.RANDOM_TOKEN, false);
		assertEquals(4, new java.util.HashSet<String>(java.util.Arrays.asList(first, second, batch[0], batch[1])).size());
		assertArrayEquals(new String[] {value, value, value, value},
				ts.get(new String[] {first, second, batch[0], batch[1]}, VAULT, TokenService.RANDOM_TOKEN));
		// A vault that is not named stays idempotent.
		assertEquals(ts.insert(value, IDEMPOTENT, TokenService.RANDOM_TOKEN, false),
				ts.insert(value, IDEMPOTENT, TokenService.RANDOM_TOKEN, false));
	}

	@Test
	void lookupsByValueAreRefused() {
		TokenException e = assertThrows(TokenException.class, () -> ts.getToken("4111111111111111", null, VAULT));
		assertEquals("getToken operation is not supported for the non-idempotent token vault: " + VAULT, e.getMessage());
		e = assertThrows(TokenException.class, () -> ts.deleteValue("4111111111111111", VAULT));
		assertEquals("deleteValue operation is not supported for the non-idempotent token vault: " + VAULT, e.getMessage());
		e = assertThrows(TokenException.class, () -> ts.getTokensByDate(null, Calendar.getInstance(), VAULT));
		assertEquals("getTokensByDate operation is not supported for the non-idempotent token vault: " + VAULT, e.getMessage());
	}
}
