package com.drametix.token;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.drametix.token.multisite.ITokenPropagator;
import com.drametix.token.multisite.TokenPropagator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Two sites on the local MariaDB: site 0 is this JVM on database tokenvault, site 1 a child JVM on
 * tokenvault2, since the settings load once per JVM (004_tvm runs each test class in a JVM of its
 * own). Both take their multi-site settings from system properties com.drametix.token.Key with
 * MultiSiteProperties=local. As in TokenServiceTest, insert(a, b, format, luhn) is (value, vault,
 * ...), get(a, b, format) is (token, vault, ...) and deleteValue(a, b) is (value, vault).
 */
public class MultiSiteTest {
	static final String VAULT = "T6_MS";
	static final String[] DB = {"tokenvault", "tokenvault2"};
	static TokenService ts;

	/** The settings of site 0 or 1 that differ from DrameTixToken.properties. */
	static Map<String, String> site(int id) {
		Map<String, String> s = new LinkedHashMap<String, String>();
		s.put("MultiSiteProperties", "local");
		s.put("LocalSiteID", "" + id);
		s.put("DatabaseName", DB[id]);
		s.put("Site." + (1 - id) + ".HostName", "127.0.0.1");
		s.put("Site." + (1 - id) + ".DatabaseName", DB[1 - id]);
		s.put("PartitionedVaults", VAULT);
		s.put("PropagateToSites", "2");
		return s;
	}

	/** Runs main below in a JVM that is site 1 and returns what it prints. */
	static List<String> atSite1(String... args) throws Exception {
		Map<String, String> props = new LinkedHashMap<String, String>();
		for (String key : System.getProperties().stringPropertyNames())
			if (key.startsWith("com.drametix") || key.startsWith("com.ingrian"))
				props.put(key, System.getProperty(key));
		for (Map.Entry<String, String> e : site(1).entrySet())
			props.put("com.drametix.token." + e.getKey(), e.getValue());
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		for (Map.Entry<String, String> e : props.entrySet())
			cmd.add("-D" + e.getKey() + "=" + e.getValue());
		cmd.add(MultiSiteTest.class.getName());
		for (String a : args)
			cmd.add(a);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		List<String> results = new ArrayList<String>();
		for (String line : out.split("\n"))
			if (line.startsWith("= "))
				results.add(line.substring(2));
		return results;
	}

	/** Site 1: "create" makes its vault; "get TOKEN VALUE" prints the value of TOKEN and the token of VALUE. */
	public static void main(String[] args) throws Exception {
		if (args[0].equals("create")) {
			Vaults.create(VAULT, false);
		} else {
			TokenService site1 = Vaults.service();
			System.out.println("= " + site1.get(args[1], VAULT, TokenService.RANDOM_TOKEN));
			System.out.println("= " + site1.getToken(args[2], null, VAULT));
			site1.closeService();
		}
		System.exit(0);
	}

	/** The column of the token's row at a site, or "<no row>". */
	static String at(int site, String column, String token) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + DB[site], Vaults.DB_USER,
				Vaults.DB_PASSWORD); PreparedStatement ps = c.prepareStatement("SELECT " + column + " FROM " + VAULT
				+ " WHERE token = ?")) {
			ps.setString(1, token);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : "<no row>";
		}
	}

	/** A site 0 service made with more settings, which then take their old values again. */
	static TokenService service(String... keysAndValues) throws Exception {
		Map<String, String> old = new LinkedHashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			String key = "com.drametix.token." + keysAndValues[i];
			old.put(key, System.getProperty(key));
			System.setProperty(key, keysAndValues[i + 1]);
		}
		try {
			return Vaults.service();
		} finally {
			for (Map.Entry<String, String> e : old.entrySet())
				if (e.getValue() == null)
					System.clearProperty(e.getKey());
				else
					System.setProperty(e.getKey(), e.getValue());
		}
	}

	/** Picks the site of every new token. */
	public static class PickedSite implements IHashSiteIdGenerator {
		static int site;

		public int hashSiteID() {
			return site;
		}
	}

	@BeforeAll
	static void open() throws Exception {
		for (Map.Entry<String, String> e : site(0).entrySet())
			System.setProperty("com.drametix.token." + e.getKey(), e.getValue());
		Vaults.create(VAULT, false);
		atSite1("create");
		ts = Vaults.service();
	}

	@AfterAll
	static void close() throws Exception {
		ts.closeService();
	}

	@Test
	void aValueIsTokenizedAtItsSiteCopiedAndReadAtTheOther() throws Exception {
		// The code points of the value add up to 787, odd, so the value belongs to site 1 of 2.
		String token = ts.insert("4111111111111111", VAULT, TokenService.RANDOM_TOKEN, false);
		assertEquals("S", at(1, "propagated", token), "made at site 1, which marks it copied");
		assertEquals(token, at(0, "token", token));
		assertEquals(List.of("4111111111111111", token), atSite1("get", token, "4111111111111111"));
	}

	@Test
	void aSiteIdGeneratorClassPicksTheSiteWithinTheSites() throws Exception {
		TokenService picked = service("SiteIdGeneratorClass", PickedSite.class.getName());
		try {
			PickedSite.site = 1;
			// 782, even: site 0 by the sum of the code points.
			String token = picked.insert("5500000000000004", VAULT, TokenService.RANDOM_TOKEN, false);
			assertEquals("S", at(1, "propagated", token));
			PickedSite.site = 2;
			TokenException e = assertThrows(TokenException.class,
					() -> picked.insert("340000000000009", VAULT, TokenService.RANDOM_TOKEN, false));
			assertEquals("Generated site id : 2 is not in permissible range", e.getMessage());
		} finally {
			picked.closeService();
		}
	}

	@Test
	void withoutCopiesGetAndGetTokenAskTheOtherSiteAndGetTokenStoresTheTokenAtTheAskingSite() throws Exception {
		TokenService alone = service("PropagateToSites", "0");
		try {
			// 857, odd: made at site 1 and not copied.
			String token = alone.insert("4012888888881881", VAULT, TokenService.RANDOM_TOKEN, false);
			assertEquals("<no row>", at(0, "token", token));
			assertEquals("4012888888881881", alone.get(token, VAULT, TokenService.RANDOM_TOKEN));
			assertEquals(token, alone.getToken("4012888888881881", null, VAULT));
			// StoreAfterRemoteGet is LocalOnly by default.
			assertEquals(token, at(0, "token", token));
			// 794, even: made at site 0 and not copied; site 1 stores it when getToken finds it here.
			String here = alone.insert("6011111111111117", VAULT, TokenService.RANDOM_TOKEN, false);
			assertEquals("<no row>", at(1, "token", here));
			assertEquals(List.of("6011111111111117", here), atSite1("get", here, "6011111111111117"));
			assertEquals(here, at(1, "token", here));
		} finally {
			alone.closeService();
		}
	}

	@Test
	void getTokenOnAVaultOutsideMultiSiteAsksOnlyTheLocalSite() throws Exception {
		Vaults.create("T6_LOCAL", false);
		TokenService disabled = service("StoreAfterRemoteGet", "Disable");
		try {
			// 787, odd: site 1 would be asked first; the vault is not partitioned, so only here counts.
			assertNull(disabled.getToken("4111111111111111", null, "T6_LOCAL"));
		} finally {
			disabled.closeService();
		}
	}

	@Test
	void deletesReachTheOtherSite() throws Exception {
		String byToken = ts.insert("5105105105105100", VAULT, TokenService.RANDOM_TOKEN, false);
		String byValue = ts.insert("4000000000000002", VAULT, TokenService.RANDOM_TOKEN, false);
		TokenProperty property = new TokenProperty("P09", null, null, null);
		String byProperty = ts.insert("4000000000000010", VAULT, TokenService.RANDOM_TOKEN, false, property);
		assertEquals(1, ts.deleteTokenEx(new String[] {byToken}, VAULT)[1].getRowsUpdated());
		ts.deleteValue("4000000000000002", VAULT);
		assertEquals(1, ts.deleteTokenByTokenProperty(VAULT, property)[1].getRowsUpdated());
		for (String token : new String[] {byToken, byValue, byProperty}) {
			assertEquals("<no row>", at(0, "token", token));
			assertEquals("<no row>", at(1, "token", token));
		}
	}

	@Test
	void updateTokenPropertyReachesTheOtherSite() throws Exception {
		String token = ts.insert("6011000990139424", VAULT, TokenService.RANDOM_TOKEN, false);
		ts.updateTokenProperty(VAULT, new String[] {token}, new TokenProperty("P01", null, null, null));
		assertEquals("P01*************", at(0, "tokenproperty", token));
		assertEquals("P01*************", at(1, "tokenproperty", token));
	}

	@Test
	void searchAndGetTokensByDateFindHereTheCopyOfATokenMadeAtTheOtherSite() throws Exception {
		// Both look only at the local vault; the copy keeps the property and creation date.
		TokenProperty property = new TokenProperty("P02", null, null, null);
		// 771, odd: made at site 1.
		String token = ts.insert("378282246310005", VAULT, TokenService.RANDOM_TOKEN, false, property);
		assertEquals("S", at(1, "propagated", token));
		assertEquals(List.of(token), List.of(ts.getByTokenProperty(VAULT, property)));
		assertTrue(List.of(ts.getTokensByDate(null, Calendar.getInstance(), VAULT)).contains(token));
	}

	@Test
	void deleteFromLocalDeletesTheTokensOnlyFromTheLocalSitesVault() throws Exception {
		// 652, even: made here and copied to site 1.
		String token = ts.insert("4222222222222", VAULT, TokenService.RANDOM_TOKEN, false);
		TokenVaultManager tvm = new TokenVaultManager(Config2.databaseLibraryPath, Config2.databaseType);
		tvm.initialize(Config2.hostName, Config2.portNumber, Config2.databaseName, Config2.databaseType);
		tvm.setCredentials(Vaults.DB_USER, Vaults.DB_PASSWORD);
		ITokenPropagator.RemoteResource local = new ITokenPropagator.RemoteResource();
		local.tvm = tvm;
		TokenPropagator propagator = new TokenPropagator(2, false, "LocalOnly");
		propagator.add(0, local);
		try {
			propagator.deleteFromLocal(new String[] {token}, VAULT, 0);
		} finally {
			tvm.close();
		}
		assertEquals("<no row>", at(0, "token", token));
		assertEquals(token, at(1, "token", token));
	}

	@Test
	void aCopyTheOtherSiteRefusesMarksTheTokenNotCopied() throws Exception {
		// Only site 0 has this vault.
		Vaults.create("T6_HALF", false);
		TokenService half = service("PartitionedVaults", VAULT + ":T6_HALF");
		try {
			// 782, even: made here at site 0.
			String token = half.insert("5500000000000004", "T6_HALF", TokenService.RANDOM_TOKEN, false);
			try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + DB[0], Vaults.DB_USER,
					Vaults.DB_PASSWORD); ResultSet rs = c.createStatement().executeQuery("SELECT propagated FROM T6_HALF")) {
				assertTrue(rs.next());
				assertEquals("E", rs.getString(1), token);
			}
		} finally {
			half.closeService();
		}
	}

	@Test
	void withASiteDownTheInsertStandsAndContinuePropagationOnErrorDecidesWhetherLaterSitesGetIt() throws Exception {
		for (String goOn : new String[] {"false", "true"}) {
			// Sites: 0 here, 1 a closed port, 2 on tokenvault2 (which at(1, ...) reads).
			TokenService three = service("Site.1.PortNumber", "1", "Site.1.c3p0.acquireRetryAttempts", "1",
					"Site.2.HostName", "127.0.0.1", "Site.2.DatabaseName", "tokenvault2", "PropagateToSites", "3",
					"ContinuePropagationOnError", goOn);
			try {
				assertEquals(3, three.noOfConfiguredSite());
				// "300" and "030" add up to 147: site 0 of 3.
				String token = three.insert(goOn.equals("true") ? "030" : "300", VAULT, TokenService.RANDOM_TOKEN, false);
				assertEquals("E", at(0, "propagated", token), "a copy failed");
				assertEquals(goOn.equals("true") ? token : "<no row>", at(1, "token", token));
			} finally {
				three.closeService();
			}
		}
	}
}
