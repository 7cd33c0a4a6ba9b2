/*
 * Checks each token format against one vault, with one shared TokenService for all tests. setUp
 * drops the vault, rebuilds it, sets its keys, and only then opens the service, which tearDown
 * closes. Each test tokenizes through the service, checks the token's shape with a regular
 * expression, and most also detokenize it back to the value. Formats made by createNewFormat get
 * an int id, which is used just like a built-in format constant.
 */
package com.drametix.token;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.drametix.token.unicode.CustomCodePointBlock;
import com.drametix.token.unicode.CustomCodePointBlockJoyoKanji;

/**
 * Token formats through TokenService: the built-in ones, the four kinds createNewFormat makes, and
 * the code point blocks of the Unicode setting. The vault's token column is 255 wide, so the SHA-2
 * tokens fit. This class runs in its own JVM (surefire reuseForks=false), so the setting below is
 * in place when the settings load.
 */
public class TokenFormatsTest {
	/**
	 * Dropped and rebuilt in setUp, so rows from an earlier run never reach these tests.
	 */
	static final String VAULT = "T5_FMT";
	/**
	 * Set once in setUp and used by every test.
	 */
	static TokenService ts;

	static {
		// The static initializer runs when the class loads, before setUp, so the first settings
		// load sees this path, which is relative to the working folder.
		System.setProperty("com.drametix.token.UnicodeCodePointProperties", "002_token/conf/UnicodeCodePoints.properties");
	}

	@BeforeAll
	static void setUp() throws Exception {
		Vaults.drop(VAULT);
		// The order is table, then keys, then service, because the service is opened on a vault
		// that already has its keys.
		SetupDB.main(new String[] {"-tn", VAULT, "-dbu", Vaults.DB_USER, "-dbp", Vaults.DB_PASSWORD, "-tokenSize", "255"});
		SetKey.main(new String[] {"tsEncKey", "tsHmacKey", VAULT, Vaults.NAE_USER, Vaults.NAE_PASSWORD, Vaults.DB_USER, Vaults.DB_PASSWORD});
		ts = Vaults.service();
	}

	@AfterAll
	static void tearDown() throws Exception {
		ts.closeService();
	}

	/** Tokenizes with the format; the custom data keeps each call its own vault row. */
	static String tokenize(String value, int format, String customData) throws TokenException {
		return ts.insert(value, customData, VAULT, format, false);
	}

	static boolean passesLuhn(String digits) {
		int sum = 0;
		// Walks from the rightmost digit; n counts positions from the right, so every odd n is
		// doubled.
		for (int i = digits.length() - 1, n = 0; i >= 0; i--, n++) {
			int d = digits.charAt(i) - '0';
			// Subtracting 9 sums the digits of a doubled digit, e.g. 7 doubles to 14, and 14 - 9 =
			// 5 = 1 + 4. For 4111111111111111 the kept ones give 8, the seven doubled ones give 14
			// and the doubled 4 gives 8, so the sum is 30 and the card passes.
			sum += n % 2 == 0 ? d : (d * 2 > 9 ? d * 2 - 9 : d * 2);
		}
		return sum % 10 == 0;
	}

	@Test
	void builtInFormatsMakeTokensOfTheirShapeAndDetokenize() throws Exception {
		String card = "4111111111111111";
		// Insertion order keeps the loop, and so the first failing format, the same on every run.
		Map<Integer, String[]> cases = new LinkedHashMap<Integer, String[]>();
		cases.put(TokenService.RANDOM_TOKEN, new String[] {card, "\\d{16}"});
		cases.put(TokenService.LAST_FOUR_TOKEN, new String[] {card, "\\d{12}1111"});
		cases.put(TokenService.FIRST_SIX_TOKEN, new String[] {card, "411111\\d{10}"});
		cases.put(TokenService.FIRST_TWO_LAST_FOUR_TOKEN, new String[] {card, "41\\d{10}1111"});
		cases.put(TokenService.FIRST_SIX_LAST_FOUR_TOKEN, new String[] {card, "411111\\d{6}1111"});
		cases.put(TokenService.FIXED_NINETEEN_TOKEN, new String[] {card, "77777\\d{14}"});
		cases.put(TokenService.FIXED_TWENTY_LAST_FOUR_TOKEN, new String[] {card, "\\d{16}1111"});
		// The email pattern keeps each part's length: john 4, smith 5, example 7, com 3.
		cases.put(TokenService.EMAIL_ADDRESS_TOKEN, new String[] {"john.smith@example.com", "[a-z]{4}\\.[a-z]{5}@[a-z]{7}\\.[a-z]{3}"});
		cases.put(TokenService.DATE_MMDDYYYY_TOKEN, new String[] {"12/31/2020", "(0[1-9]|1[0-2])/(0[1-9]|[12]\\d|3[01])/\\d{4}"});
		cases.put(TokenService.DATE_DDMMYYYY_TOKEN, new String[] {"31.12.2020", "(0[1-9]|[12]\\d|3[01])\\.(0[1-9]|1[0-2])\\.\\d{4}"});
		cases.put(TokenService.DATE_YYYYMMDD_TOKEN, new String[] {"2020-12-31", "\\d{4}-(0[1-9]|1[0-2])-(0[1-9]|[12]\\d|3[01])"});
		cases.put(TokenService.FIRST_SIX_LAST_FOUR_FAIL_LUHN_TOKEN, new String[] {card, "411111\\d{6}1111"});
		cases.put(TokenService.FIXED_FIRST_TWO_LAST_FOUR_FAIL_LUHN_TOKEN, new String[] {card, "11\\d{10}1111"});
		cases.put(TokenService.SHA2_256_BASE16_TOKEN, new String[] {card, "[0-9a-fA-F]{64}"});
		cases.put(TokenService.SHA2_384_BASE16_TOKEN, new String[] {card, "[0-9a-fA-F]{96}"});
		cases.put(TokenService.SHA2_512_BASE16_TOKEN, new String[] {card, "[0-9a-fA-F]{128}"});
		// Base64 of a 32-byte digest is 44 characters with one '='; 48 bytes give 64 with no
		// padding; 64 bytes give 88 ending in '=='. The hex patterns are twice the byte counts.
		cases.put(TokenService.SHA2_256_BASE64_TOKEN, new String[] {card, "[A-Za-z0-9+/]{43}="});
		cases.put(TokenService.SHA2_384_BASE64_TOKEN, new String[] {card, "[A-Za-z0-9+/]{64}"});
		cases.put(TokenService.SHA2_512_BASE64_TOKEN, new String[] {card, "[A-Za-z0-9+/]{86}=="});
		// The 11-character value has a dash and a space; this format may use the listed symbols,
		// while ALPHANUMERIC_TOKEN below allows only letters and digits, both at the same length.
		cases.put(TokenService.RANDOM_ALPHANUMERIC_TOKEN, new String[] {"abc-123 XYZ", "[A-Za-z0-9@%+\\\\/'!#$^?:,(){}\\[\\]~`_-]{11}"});
		cases.put(TokenService.ALPHANUMERIC_TOKEN, new String[] {"abc-123 XYZ", "[A-Za-z0-9]{11}"});
		for (Map.Entry<Integer, String[]> c : cases.entrySet()) {
			int format = c.getKey();
			String value = c.getValue()[0];
			String token = tokenize(value, format, "F" + format);
			// TOKEN_TYPE_NAMES is indexed by format id, so each assertion message names the format
			// and shows the token.
			String name = TokenService.TOKEN_TYPE_NAMES[format] + ": " + token;
			assertTrue(token.matches(c.getValue()[1]), name);
			assertNotEquals(value, token, name);
			assertEquals(value, ts.get(token, VAULT, format), name);
		}
		// The fixed layouts that must fail the Luhn check do.
		assertFalse(passesLuhn(tokenize(card, TokenService.FIXED_TWENTY_LAST_FOUR_TOKEN, "L9")));
		assertFalse(passesLuhn(tokenize(card, TokenService.FIRST_SIX_LAST_FOUR_FAIL_LUHN_TOKEN, "L14")));
		assertFalse(passesLuhn(tokenize(card, TokenService.FIXED_FIRST_TWO_LAST_FOUR_FAIL_LUHN_TOKEN, "L15")));
		// MASK_TOKEN only masks what get returns; insert refuses it.
		TokenException e = assertThrows(TokenException.class, () -> tokenize(card, TokenService.MASK_TOKEN, "F6"));
		assertEquals("insert() does not support the mask format.", e.getMessage());
	}

	@Test
	void maskFormatKeepsLeadAndTrailAndMeetsItsLuhnAndLength() throws Exception {
		String card = "4111111111111111";
		// Arguments are lead 6, trail 4, no mask and Luhn mode 1; the token is then expected to
		// pass Luhn.
		int luhn = ts.createNewFormat(6, 4, null, 1);
		String token = tokenize(card, luhn, "M1");
		assertTrue(token.matches("411111\\d{6}1111"), token);
		assertTrue(passesLuhn(token), token);
		assertEquals(card, ts.get(token, VAULT, luhn));
		// A lead mask replaces the lead, and a token length longer than the value pads it.
		int masked = ts.createNewFormat(0, 4, "999", 0, 19);
		token = tokenize(card, masked, "M2");
		assertTrue(token.matches("999\\d{12}1111"), token);
		// The same format asked for again is the same id.
		assertEquals(luhn, ts.createNewFormat(6, 4, null, 1));
	}

	@Test
	void regexFormatSplicesTheTokenizedGroups() throws Exception {
		// The splitter takes four groups, and the splicer keeps group 4 and group 1 with a space
		// between, so the token is two blocks of four digits; get still returns the full value.
		int format = ts.createNewFormat("card groups", "(\\d{4})-(\\d{4})-(\\d{4})-(\\d{4})", "$4 $1");
		String token = tokenize("4111-2222-3333-4444", format, "");
		assertTrue(token.matches("\\d{4} \\d{4}"), token);
		assertEquals("4111-2222-3333-4444", ts.get(token, VAULT, format));
		// Without dashes the splitter does not match, so the value is refused rather than
		// tokenized whole.
		TokenException e = assertThrows(TokenException.class, () -> tokenize("4111222233334444", format, ""));
		assertEquals("The value does not match the splitter of the format.", e.getMessage());
	}

	@Test
	void customGeneratorAndValidatorFormatsUseTheirClasses() throws Exception {
		int generated = ts.createNewFormat(CustomFormatClasses.Reverser.class.getName(), null, 0);
		// The expected token is the generator class's own output for "12345".
		assertEquals("R54321", tokenize("12345", generated, "G"));
		// Random tokens filtered by the validator; each of the three values gets a 16-digit token
		// beginning with 9.
		int validated = ts.createNewFormat(null, CustomFormatClasses.LeadingNine.class.getName(), TokenService.RANDOM_TOKEN);
		for (String value : new String[] {"5500000000000004", "5500000000000012", "5500000000000020"}) {
			String token = tokenize(value, validated, "V");
			assertTrue(token.matches("9\\d{15}"), token);
		}
		TokenException e = assertThrows(TokenException.class,
				() -> ts.createNewFormat(CustomFormatClasses.NotAGenerator.class.getName(), null, 0));
		assertTrue(e.getMessage().contains("does not implement required interface, 'com.drametix.token.ITokenGenerator'"),
				e.getMessage());
	}

	@Test
	void formatForTokenWrapsABuiltInFormat() throws Exception {
		// Wraps RANDOM_TOKEN with token length 10 to 12 and lead "99", so the token is 99 plus 8
		// to 10 digits.
		int format = ts.createNewFormat(TokenService.RANDOM_TOKEN, 10, 12, "99");
		String token = tokenize("12345", format, "");
		assertTrue(token.matches("99\\d{8,10}"), token);
		assertEquals("12345", ts.get(token, VAULT, format));
	}

	@Test
	void createNewFormatRefusesBadArguments() {
		// Luhn mode 2 is outside -1 to 1.
		TokenException e = assertThrows(TokenException.class, () -> ts.createNewFormat(6, 4, null, 2));
		assertEquals("CreateNewFormat: luhnCheck valid values are -1, 0, 1.", e.getMessage());
		// 10 lead plus 10 trail is 20, more than the length of 16.
		e = assertThrows(TokenException.class, () -> ts.createNewFormat(10, 10, null, 0, 16));
		assertEquals("CreateNewFormat:(leadPositions + trailPositions) cannot be more than token length", e.getMessage());
		// The String cast picks the regex overload, whose splicer here is null.
		e = assertThrows(TokenException.class, () -> ts.createNewFormat("x", "(\\d+)", (String) null));
		assertEquals("CreateNewRegExFormat: Both splitter and splicer must be specified.", e.getMessage());
		e = assertThrows(TokenException.class, () -> ts.createNewFormat(null, CustomFormatClasses.LeadingNine.class.getName(),
				TokenService.SEQUENTIAL_TOKEN));
		assertEquals("The TokenService.SEQUENTIAL_TOKEN format cannot be used with a token validator", e.getMessage());
		e = assertThrows(TokenException.class, () -> ts.createNewFormat(TokenService.LAST_FOUR_TOKEN, 10, 12, null));
		assertEquals("Format, TokenService.LAST_FOUR_TOKEN, is not supported for this custom format.", e.getMessage());
	}

	@Test
	void valuesTooShortForTheirFormatAreRefusedAndInABatchOnlyTheirRowFails() throws Exception {
		// One character is shorter than the 2 + 4 positions the format keeps.
		TokenException e = assertThrows(TokenException.class, () -> tokenize("1", TokenService.FIRST_TWO_LAST_FOUR_TOKEN, ""));
		assertEquals("Input value is too short for specified format.", e.getMessage());
		// Format 14 checks its Luhn input first.
		assertThrows(TokenException.class, () -> tokenize("12345", TokenService.FIRST_SIX_LAST_FOUR_FAIL_LUHN_TOKEN, ""));
		// With the last flag true, the batch returns a TmResult: the 5-character row, shorter than
		// 6 + 4, is listed by index with its message, while row 1 still gets a token.
		TmResult r = ts.insert(new String[] {"12345", "4111111111111111"}, null, VAULT,
				TokenService.FIRST_SIX_LAST_FOUR_TOKEN, false, true);
		assertArrayEquals(new Integer[] {0}, r.getErrorIndex());
		assertEquals("Input value is too short for specified format.", r.getErrorMessage()[0]);
		assertEquals("4111111111111111", ts.get(r.getOutput()[1], VAULT, TokenService.FIRST_SIX_LAST_FOUR_TOKEN));
	}

	@Test
	void tokenizeRefusesACustomFormatIdThatIsNotInTheFormatTable() {
		// 30000 is not an id in the format table.
		TokenException e = assertThrows(TokenException.class, () -> tokenize("4111111111111111", 30000, ""));
		assertEquals("Invalid format value: 30000", e.getMessage());
	}

	@Test
	void lettersAreReplacedFromTheirCodePointBlock() throws Exception {
		// Joyo kanji become Joyo kanji, not just any CJK ideograph.
		CustomCodePointBlock joyo = new CustomCodePointBlockJoyoKanji().build();
		String token = tokenize("東京都", TokenService.RANDOM_TOKEN, "");
		// Counts code points, not chars, so the check is three letters for three letters.
		assertEquals(3, token.codePointCount(0, token.length()), token);
		token.codePoints().forEach(cp -> assertTrue(joyo.includes(cp), token));
		assertEquals("東京都", ts.get(token, VAULT, TokenService.RANDOM_TOKEN));
		// The block of the sample UnicodeCodePointProperties file keeps accented letters accented
		// and keeps their case.
		String accented = tokenize("ÉÀÇéèà", TokenService.RANDOM_TOKEN, "");
		// The ranges are the Latin-1 capitals and small letters without × and ÷, so three capitals
		// and three small letters stay in their case.
		assertTrue(accented.matches("[À-ÖØ-Þ]{3}[ß-öø-ÿ]{3}"), accented);
	}
}
