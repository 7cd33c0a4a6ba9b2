package com.drametix.token;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * ReKey run from its own main after RotateKey. There is no console under a test, so ReKey reads
 * the two passwords and the confirmation from System.in, as it does when input is piped.
 */
public class ReKeyTest {
	static final String[] VALUES = {"4111111111111111", "5500000000000004", "340000000000009"};

	/** Makes the vault, tokenizes VALUES and rotates its key; returns the tokens. */
	static String[] rotatedVault(String vault) throws Exception {
		Vaults.create(vault, false);
		TokenService ts = Vaults.service();
		String[] tokens = ts.insert(VALUES, vault, TokenService.RANDOM_TOKEN, false);
		ts.closeService();
		RotateKey.main(new String[] {vault, Vaults.NAE_USER, Vaults.NAE_PASSWORD, Vaults.DB_USER, Vaults.DB_PASSWORD});
		return tokens;
	}

	static void reKey(String vault, String answer) throws Exception {
		InputStream in = System.in;
		System.setIn(new ByteArrayInputStream((Vaults.NAE_PASSWORD + "\n" + Vaults.DB_PASSWORD + "\n" + answer + "\n").getBytes()));
		try {
			ReKey.main(new String[] {vault, Vaults.NAE_USER, Vaults.DB_USER});
		} finally {
			System.setIn(in);
		}
	}

	/** The ciphertexts of the vault in hex, by id, and last the key table's rotation date. */
	static List<String> state(String vault) throws Exception {
		List<String> s = new ArrayList<String>();
		try (Connection c = VaultToolsTest.db(); ResultSet rs = c.createStatement()
				.executeQuery("SELECT HEX(ciphertext) FROM `" + vault + "` ORDER BY id")) {
			while (rs.next())
				s.add(rs.getString(1));
		}
		s.add(VaultToolsTest.keyTableValue("keyrotationdate", vault));
		return s;
	}

	@Test
	void reKeyReencryptsEveryTokenAndRecordsTheEnd() throws Exception {
		String[] tokens = rotatedVault("T7_REKEY");
		List<String> before = state("T7_REKEY");
		assertNotNull(before.get(3), "RotateKey marks the rotation");
		reKey("T7_REKEY", "y");
		List<String> after = state("T7_REKEY");
		for (int i = 0; i < 3; i++)
			assertNotEquals(before.get(i), after.get(i));
		assertNull(after.get(3), "STOP clears the rotation date");
		TokenService ts = Vaults.service();
		assertArrayEquals(VALUES, ts.get(tokens, "T7_REKEY", TokenService.RANDOM_TOKEN));
		ts.closeService();
	}

	@Test
	void reKeyCanceledAtThePromptLeavesTheVault() throws Exception {
		rotatedVault("T7_REKEY_NO");
		List<String> before = state("T7_REKEY_NO");
		reKey("T7_REKEY_NO", "n");
		assertEquals(before, state("T7_REKEY_NO"));
	}
}
