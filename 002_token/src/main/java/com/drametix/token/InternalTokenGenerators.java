package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;
import com.ingrian.security.nae.Base64;
import com.ingrian.security.nae.IngrianProvider;
import com.drametix.token.unicode.CodePointBlockManager;
import com.drametix.token.unicode.ICodePointBlock;

import java.security.MessageDigest;

/**
 * Generates tokens based on the specified format.
 */
class InternalTokenGenerators implements ITokenGenerator, ITokenValidator {

	/**
	 * Set by resolveFormat and read by generateToken and isValid.
	 */
	private TokenServiceImpl tokenServiceImpl = null;
	private int format = 0;
	private boolean luhnCheck = false;
	private int length = 0;
    private static volatile CodePointBlockManager blockManager = null;
    
	private ITokenGenerator generator = null;
	private ITokenValidator validator = null;
    
    private static final IngrianLogger logger = new IngrianLogger("ingrian.token.InternalTokenGenerators");
        
	/**
	 * Constructs a new instance of the InternalTokenGenerators class.
	 * 
	 * @param tokenServiceImpl
	 * @throws TokenException 
	 */
	InternalTokenGenerators(TokenServiceImpl tokenServiceImpl) throws TokenException {
		this.tokenServiceImpl = tokenServiceImpl;
		// blockManager is shared by all instances. If initialize() was not called first, the first
		// constructor builds it after the warning.
		if (blockManager == null) {
            logger.warn("InternalTokenGenerators.<init>", "Call 'InternalTokenGenerators.initialize()' prior to constructing a InternalTokenGenerators instance.");
            synchronized (InternalTokenGenerators.class) {
            	if (blockManager == null) {
            		blockManager = new CodePointBlockManager(Config2.unicodeCodePointProperties);
            	}
			}
		}
	}
	
	/**
	 * Reinitializes the class.
	 * 
	 * @throws TokenException
	 */
	static synchronized void initialize() throws TokenException {
		// Replaces the block manager for every instance, including existing ones.
		InternalTokenGenerators.blockManager = new CodePointBlockManager(Config2.unicodeCodePointProperties);
	}
	
	/**
	 * Prepares the creation of a new token based on the format input.
	 * 
	 * @param input The value that is used to generate the token.
	 * @param errorHandler the errorHandler that captures the errors encountered during the execution
	 * @param format The format to apply when generating the token.
	 * @param luhnCheck If true, a Luhn check is performed on the token data.
	 * @throws TokenException
	 */
	TmResult prepareFormat(String input, BatchErrorHandler.ErrorHandler errorHandler, int format, boolean luhnCheck) throws TokenException {
		return resolveFormat(input, errorHandler, format, luhnCheck);
	}

	/**
	 * Returns null when the format is usable, otherwise a TmResult carrying the batch error. It
	 * sets the fields that generateToken and isValid read later, so one instance serves one format
	 * at a time.
	 */
	private TmResult resolveFormat(String input, BatchErrorHandler.ErrorHandler errorHandler, int format, boolean luhnCheck)
			throws TokenException {
		this.format = format;
		this.luhnCheck = luhnCheck;
		
		if (format < 1) {
			logger.error("insertSt", "Invalid format: " + format);
        	errorHandler.setBatchError("Invalid format: " + format);
			return errorHandler.toTmResult(null);
		}
		if (this.luhnCheck) {
			try {
				checkLuhnFormat(format);
			} catch (TokenException e) {
				errorHandler.setBatchError(e.getLocalizedMessage());
				return errorHandler.toTmResult(null);
			} 
		}
		// Values 24 to 100 are rejected here; only 1 to 23 and values above 100 get past this
		// point.
		if ( format > 23 && format <= 100) {
			logger.error(input, "Invalid format value: " + format);
			errorHandler.setBatchError("Invalid format value: " + format);
			return errorHandler.toTmResult(null);
		}
		if (format > 23) {
			TokenFormat formatObj = tokenServiceImpl.getFormat(format);
			// A Luhn request is refused for a custom format whose luhnCheck is -1, unless that
			// format wraps another format.
			if (luhnCheck && formatObj.getLuhnCheck() == -1 && !formatObj.isFormatForToken()) {
				logger.error(input, "Invalid luhnCheck value.");
				errorHandler.setBatchError("Invalid luhnCheck value.");
				return errorHandler.toTmResult(null);
			}
			// A custom tokenizer takes precedence over a custom validator on the same format.
			if (formatObj.hasCustomTokenizer()) {
				generator = new CustomTokenGenerator(formatObj.getCustomTokenizer());
				length = formatObj.getTokenLength();
			} else if (formatObj.hasCustomValidator()) {
				try {
					tokenServiceImpl.checkFormatNotValidator(formatObj.getFormatWithValidator());
					if (luhnCheck) {
						// check luhnCheck of format of value of validator.
						checkLuhnFormat(formatObj.getFormatWithValidator());
					}
				} catch (TokenException te) {
					errorHandler.setBatchError(te.getLocalizedMessage());
					return errorHandler.toTmResult(null);
				}
				validator = new CustomTokenValidator(formatObj.getCustomValidator());
				// From here on, the validator's underlying format is the one generated.
				// this.format is replaced so that generateByFormat and setCustomTokenValidator see
				// it.
				format = formatObj.getFormatWithValidator();
				this.format = format;
				// The lookup can return null. Generation then falls back to generateByFormat with
				// the underlying format.
				formatObj = tokenServiceImpl.getFormat(format, true);
				if (formatObj != null && formatObj.hasCustomTokenizer()) {
					// This is the case where the 'format' for the validator is, itself, a format that uses a custom tokenizer.
					generator = new CustomTokenGenerator(formatObj.getCustomTokenizer());
					length = formatObj.getTokenLength();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Sets the custom token validator.
	 * 
	 * @param tokenValidator
	 * @throws TokenException
	 */
	void setCustomTokenValidator(ITokenValidator tokenValidator) throws TokenException {
		// Reads this.format, so the result depends on an earlier prepareFormat call.
		if (format == 2) {
			StringBuilder sb = new StringBuilder("Passing a tokenValidator instance and the format, TokenService.SEQUENTIAL_TOKEN (");
			sb.append(format);
			sb.append("), is not allowed.");
			String s = sb.toString();
			logger.error("setCustomTokenValidator", s);
			throw new TokenException(s);
		} 
		TokenFormat tokenFormat = tokenServiceImpl.getFormat(format, true);
		if (tokenFormat != null && tokenFormat.hasCustomValidator()) {
			logger.error("setCustomTokenValidator", "Passing a tokenValidator instance and a format that refers to a token validator is not allowed.");
			throw new TokenException("Passing a tokenValidator instance and a format that refers to a token validator is not allowed.");
		}
		
		validator = tokenValidator;
	}

	@Override
 	public Boolean isValid(String token) throws TokenException {
		// Only format 9 and the Luhn flag are checked, and a failure throws rather than returning
		// false. length stays 0 unless a custom tokenizer set it.
		if (this.format == 9) {
			if (token.length() < 4) {
				throw new TokenException("The length for FIXED_TWENTY_LAST_FOUR_TOKEN must be at least 4 digits.");
			}
		}
		if (luhnCheck) {
			// Validate token value as appropriate input for Luhn check.
			validateLuhnInput(token, length);
		}
		
		return Boolean.TRUE;
	}

	/**
	 * Generates a token value based on the value and format input.
	 * 
	 * @param input The data the generator functions use to generate a token value.
	 * @return A token value.
	 */
	@Override
	public String generateToken(String input) throws TokenException {

		String result = null;
		if (generator != null) {
			result = generator.generateToken(input);
		} else {
			result = generateByFormat(input, this.format, luhnCheck);
		}

		// The validator sees at most 1000 candidates, the first plus 999 regenerations, before the
		// exception is thrown.
		if (validator != null) {
			int count = 1;
			while (!validator.isValid(result)) {
				count++;
				if (count > 1000) {
					logger.error("generateToken", "The custom ITokenValidator implementation has failed to accept as valid, a token after 1000 attempts.");
					throw new TokenException("The custom ITokenValidator implementation has failed to accept as valid, a token after 1000 attempts.");
				}

				if (generator != null) {
					result = generator.generateToken(input);
				} else {
					result = generateByFormat(input, this.format, luhnCheck);
				}
			}
		}

		return result;
	}
	
	int getFormat() {
		return this.format;
	}
	
	private String generateByFormat(String value, int token_format, boolean luhnCheck) throws TokenException {
		String token = null;
		
		if (token_format == 6) {
			logger.error("generateToken", "insert() does not support the mask format.");
			throw new TokenException("insert() does not support the mask format.");
		}
		if (token_format == 2) {
			logger.error("generateToken", "This function does not support sequential tokens.");
			throw new TokenException("This function does not support sequential tokens.");
		}

		switch (token_format) {
		case 1:
			token = generateRandomToken(value, luhnCheck, false);
			break;
		case 3:
			token = generateLastFourToken(value, luhnCheck);
			break;
		case 4:
			token = generateFirstSixToken(value, luhnCheck);
			break;
		case 5:
			token = generateFirstTwoLastFourToken(value, luhnCheck);
			break;
		case 7:
			token = generateFirstSixLastFourToken(value, luhnCheck);
			break;
		case 8:
			token = generateFixedNineteenToken(value, luhnCheck);
			break;
		case 9:
			// Ignore the luhnCheck input -- the resulting token will always fail the Luhn check.
			token = generateFixedTwentyLastFourToken(value);
			break;
		case 10:
			token = generateRandomToken(value, false, true);
			break;
		case 11:
		case 12:
		case 13:
			token = generateDateToken(value, token_format);
			break;
		case 14:
			token = generateFirstSixLastFourFailLuhnToken(value);
			break;
		case 15:
			token = generateFixedFirstTwoLastFourToken(value);
	    	break;
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
			token = generateSHA2Token(value, token_format);
			break;
		case 22:
			// The token has as many code points as the input has UTF-16 units.
			token = generateRandomCharacters(22, value.length());
			break;
		case 23:
			token = generateBlockToken(23, value.length());
			break;
		default:
			// Assume a token_format > 23.
			token = generateCustomFormatToken(value, token_format, luhnCheck);
			break;
		}

		return token;
	}

 
	private String generateBlockToken(int tokenType, int length) throws TokenException {
		ICodePointBlock block = InternalTokenGenerators.blockManager.findTokenFormatCodePointBlock(tokenType);
		StringBuffer sb = new StringBuffer(length);
		for (int i=0; i < length; i++) {
			sb.appendCodePoint(block.getRandomAlphanumeric(TokenServiceImpl.getSecureRandom()));
		}
		return sb.toString();
	}

    /**
	 * Generate a random token.
	 * 
	 * @param value The value the generator function use to generate a token.
	 * @param luhnCheck If true, a Luhn check is performed on the token data.
	 * @param returnNumericsOnly If true, special characters other than '.' and '@' are replaced by small letters.
	 * @return A token value.
	 */
	private String generateRandomToken(String value, boolean luhnCheck, boolean returnNumericsOnly) throws TokenException {
		logger.debug("generateRandomToken", "Generating random token");

		String token = "";

		int length = value.length();

		// Example with Luhn: "123456789012-" (13 characters) has one trailing '-'. That gives 11
		// random digits, a check digit and then "-", 13 characters again. An empty input, or one
		// made only of spaces and '-', fails in countTrailingSpecialCharacters.
		if (luhnCheck) {
			boolean luhnCheckTrueLocal = true;

			int inputLength = value.length();
			
			int trailingSpecialCharactersCount = 
				countTrailingSpecialCharacters(value, inputLength);

			token = appendLuhnDigit(
					generateRandomAlphaNumeric(value, 0, 
							length - trailingSpecialCharactersCount - 1,
							false, returnNumericsOnly, false),
					luhnCheckTrueLocal);
			
			if (trailingSpecialCharactersCount > 0) {
				token += safeSubstring(value, inputLength - trailingSpecialCharactersCount, inputLength);
			}
		} else {
			// Just build one alphanumeric token -- with the input length
			token = generateRandomAlphaNumeric(value, 0, length,
					false, returnNumericsOnly, true);
		}

		return token;
	}
	
	/**
	 * Generate a token based on the last four digit in the value number.
	 * 
	 * @param value The value the generator function use to generate a token.
	 * @param luhnCheck If true, a Luhn check is performed on the token data.
	 * @return A token value.
	 */
	private String generateLastFourToken(String value, boolean luhnCheck) throws TokenException {
		logger.debug("generateLastFourToken", "Generating LastFour token.");

		String token = "";

		int offset = value.length() - 4;

		// At least 5 characters are needed, so that at least one is tokenized.
		if (offset <= 0) {
			logger.error("generateLastFourToken", "Input value is too short for specified format.");
			throw new TokenException("Input value is too short for specified format.");
		}
		
		StringBuilder sb = new StringBuilder();
		String lastFour = value.substring(offset);

		if (luhnCheck) {
			boolean luhnCheckTrueLocal = true;

			// Spaces and '-' just before the last four move into the suffix with them. Example:
			// "123456789012-3456" gives 11 random digits, a check digit and "-3456", 17
			// characters.
			int trailingSpecialCharactersCount = 
				countTrailingSpecialCharacters(value, offset);

			sb.append(generateAlphaNumericSegment(value, 0,
						offset - trailingSpecialCharactersCount - 1,
						false));
			if (trailingSpecialCharactersCount > 0) {
				// The end index works out to offset, so this copies from offset - count up to
				// offset. Here offset is at least 1, so the empty-string case never applies.
				lastFour = safeSubstring(value, 
						offset - trailingSpecialCharactersCount,
						offset - trailingSpecialCharactersCount + trailingSpecialCharactersCount) + lastFour;
			}
			
			token = appendLuhnDigitWithSuffix(sb.toString(), lastFour, luhnCheckTrueLocal);
		} else {
			// The value to be tokenized -- excluding the last four.
			sb.append(generateAlphaNumericSegment(value, 0, offset, true));
			// Add the last four digits
			sb.append(lastFour);
			token = sb.toString();
		}
		
		return token;
	}
	
	/**
	 * Generate a token based on the first six digit in the value number.
	 * 
	 * @param value The value the generator function use to generate a token.
	 * @param luhnCheck If true, a Luhn check is performed on the token data.
	 * @return A token value.
	 */
	private String generateFirstSixToken(String value, boolean luhnCheck) throws TokenException {
		logger.debug("generateFirstSixToken", "Generating FirstSix token");

		String token = "";
		// for this format, the value must be longer than six characters.
		int length = value.length() - 6;
		// At least 7 characters are needed: 6 kept and 1 tokenized.
		if (length <= 0) {
			logger.error("generateFirstSixToken", "Input value is too short for specified format.");
			throw new TokenException("Input value is too short for specified format.");
		}
		
		String firstSix = value.substring(0, 6);

		if (luhnCheck) {
			boolean luhnCheckTrueLocal = true;
			int inputLength = value.length();
			
			// Here trailing spaces and '-' are counted at the very end of the value and appended
			// after the check digit.
			int trailingSpecialCharactersCount = 
				countTrailingSpecialCharacters(value, inputLength);

			token = appendLuhnDigit(firstSix + 
					generateAlphaNumericSegment(value, 6,
						length - trailingSpecialCharactersCount - 1,
						false),
					luhnCheckTrueLocal);
			
			if (trailingSpecialCharactersCount > 0) {
				token += safeSubstring(value, inputLength - trailingSpecialCharactersCount, inputLength);
			}
		} else {
			token = firstSix + generateAlphaNumericSegment(value, 6, length, true);
		}

		return token;
	}	
	
	/**
	 * Generate a token based on the first two digit and the last four digit
	 * in the value number.  The length of the token matches the length of the 
	 * input value.
	 * 
	 * @param value The value the generator function use to generate a token.
	 * @param luhnCheck If true, a Luhn check is performed on the token data.
	 * @return A token value.
	 */
	private String generateFirstTwoLastFourToken(String value, boolean luhnCheck) throws TokenException {
		logger.debug("generateFirstTwoLastFourToken", "Generating FirstTwoLastFour token.");
		
		// for this format, the value must be longer than six characters.
		int length = value.length() - 6;
		// At least 7 characters are needed: 2 kept at the start, 4 kept at the end and 1
		// tokenized.
		if (length <= 0) {
			logger.error("generateFirstTwoLastFourToken", "Input value is too short for specified format.");
			throw new TokenException("Input value is too short for specified format.");
		}
		String firstTwo = value.substring(0, 2);
		
		int offset = value.length() - 4;
		String lastFour = value.substring(value.length() - 4);
		
		StringBuilder sb = new StringBuilder();
		sb.append(firstTwo);
		if (luhnCheck) {
			boolean luhnCheckTrueLocal = true;
			int trailingSpecialCharactersCount = 
				countTrailingSpecialCharacters(value, offset);

			// Example: 16 digits give "12", 9 random digits, a check digit and the last four: 2 +
			// 9 + 1 + 4 = 16.
			sb.append(generateAlphaNumericSegment(value, 2,
					length - trailingSpecialCharactersCount - 1,
					false));
			if (trailingSpecialCharactersCount > 0) {
				lastFour = safeSubstring(value, 
						offset - trailingSpecialCharactersCount,
						offset - trailingSpecialCharactersCount + trailingSpecialCharactersCount) + lastFour;
			}
			return appendLuhnDigitWithSuffix(sb.toString(), lastFour, luhnCheckTrueLocal);
		} else {
			// The value to be tokenized -- excluding the first two and last 
			// four.
			sb.append(generateAlphaNumericSegment(value, 2, length, true));
			// Add the last four digits
			sb.append(lastFour);
			return sb.toString();
		}
	}
	
	/**
	 * Generate a token based on the first six digit and the last four digit
	 * in the value number.  The length of the token matches the length of the 
	 * input value.
	 * 
	 * @param value The value the generator function use to generate a token.
	 * @param luhnCheck If true, a Luhn check is performed on the token data.
	 * @return A token value.
	 */
	private String generateFirstSixLastFourToken(String value, boolean luhnCheck) throws TokenException {
		logger.debug("generateFirstSixLastFourToken", "Generating FirstSixLastFour token.");
		
		// for this format, the value must be longer than ten characters.
		int length = value.length() - 10;
		// At least 11 characters are needed: 6 kept at the start, 4 at the end and 1 tokenized.
		if (length <= 0) {
			logger.error("generateFirstSixLastFourToken", "Input value is too short for specified format.");
			throw new TokenException("Input value is too short for specified format.");
		}
		String firstSix = value.substring(0,6);
		
		int offset = value.length() - 4;
		String lastFour = value.substring(value.length() - 4);
		
		StringBuilder sb = new StringBuilder();
		sb.append(firstSix);
		if (luhnCheck) {
			boolean luhnCheckTrueLocal = true;
			int trailingSpecialCharactersCount = 
				countTrailingSpecialCharacters(value, offset);

			// Example: 16 digits give 6 kept, 5 random, 1 check digit and 4 kept.
			sb.append(generateAlphaNumericSegment(value, 6,
					length - trailingSpecialCharactersCount - 1,
					false));
			if (trailingSpecialCharactersCount > 0) {
				lastFour = safeSubstring(value, 
						offset - trailingSpecialCharactersCount,
						offset - trailingSpecialCharactersCount + trailingSpecialCharactersCount) + lastFour;
			}
			return appendLuhnDigitWithSuffix(sb.toString(), lastFour, luhnCheckTrueLocal);
		} else {
			// The value to be tokenized -- excluding the first six and last 
			// four.
			sb.append(generateAlphaNumericSegment(value, 6, length, true));
			// Add the last four digits
			sb.append(lastFour);
			return sb.toString();
		}
	}
	
	/**
	 * Generate a fixed token based on the last four digit in the value number.
	 * Luhn digit always fails.
	 * 
	 * @param value The value the generator function use to generate a token.
	 * @return A token value.
	 */
	private String generateFixedTwentyLastFourToken(String value) throws TokenException {
		logger.debug("generateFixedTwentyLastFourToken", "Generating fixed-twenty token");
		
		// Validate that the input is valid when the Luhn check is applied.
		validateLuhnInput(value, value.length());

		String token = "";

		int length = 16;

		int inputLength = value.length();
		if (inputLength >= 4) {
			String lastFour = value.substring(inputLength - 4);
			// The token is always 20 characters: 15 random digits, a check digit made to fail and
			// the input's last four. The input needs at least 10 digits and no letters.
			return appendLuhnDigitWithSuffix(generateRandomAlphaNumeric(value, 0, length - 1, true, false, false), lastFour, false);
		} else {
			throw new TokenException("The length for FIXED_TWENTY_LAST_FOUR_TOKEN must be at least 4 digits.");
		}
	}

	/**
	 * Generate a fixed token of length 19.  It starts with "77777".
	 * A Luhn check digit is added if the luhnCheck input is true.
 	 * 
	 * @param value The value the generator function use to generate a token.
	 * @param luhnCheck If true, a Luhn check is performed on the token data.
	 * @return A token value.
	 */
	private String generateFixedNineteenToken(String value, boolean luhnCheck) throws TokenException {
		logger.debug("generateFixedNineteenToken", "Generating fixed-nineteen token");
		// The input's characters are not used, because allDigits makes every position a random
		// digit. Either branch gives 5 + 14 = 19 characters; with Luhn, 13 random digits plus the
		// check digit.
		final String START = "77777";
		
		// Length includes Luhn check digit
		final int TOKEN_LENGTH = 14;

		String token;
		
		if (luhnCheck) {
			token = appendLuhnDigit(START + 
					generateRandomAlphaNumeric(value, 5, TOKEN_LENGTH - 1,
							true, false, false), true);
		} else {
			token = START + generateRandomAlphaNumeric(value, 5, TOKEN_LENGTH, true, false, true);
		}
		
		return token;
	}
	
	/**
	 * Generate a fixed token based on the first two digit and the last four digit
	 * in the value number.  The length of the token matches the length of the 
	 * input value.
	 * 
	 * @param value The value the generator function use to generate a token.
	 * @return A token value.
	 */
	private String generateFixedFirstTwoLastFourToken(String value) throws TokenException {
		logger.debug("generateFixedFirstTwoLastFourToken", "Generating FixedFirstTwoLastFour token.");
		
		// The token always starts with "11" and its check digit always fails. The input needs at
		// least 10 digits and no letters. Example: 16 digits give "11" + 9 + 1 + 4.
		final String FIXED_FIRST_TWO = "11";
		// Validate that the input is valid when the Luhn check is applied.
		validateLuhnInput(value, value.length());

		// for this format, the value must be longer than six characters.
		int length = value.length() - 6;
		if (length <= 0) {
			logger.error("generateFixedFirstTwoLastFourToken", "Input value is too short for specified format.");
			throw new TokenException("Input value is too short for specified format.");
		}
		
		String lastFour = value.substring(value.length() - 4);		
		StringBuilder sb = new StringBuilder();
		sb.append(FIXED_FIRST_TWO);
		
		int offset = value.length() - 4;
		int trailingSpecialCharactersCount = 
			countTrailingSpecialCharacters(value, offset);

		sb.append(generateRandomAlphaNumeric(value, 2,
				length - trailingSpecialCharactersCount - 1,
				false, false, false));
		if (trailingSpecialCharactersCount > 0) {
			lastFour = safeSubstring(value, 
					offset - trailingSpecialCharactersCount,
					offset - trailingSpecialCharactersCount + trailingSpecialCharactersCount) + lastFour;
		}
		
		// Add -- but fail -- the Luhn check -- as with other similar tokens that
		// use the input to get the last four.
		return appendLuhnDigitWithSuffix(sb.toString(), lastFour, false);
	}
	
	/**
	 * Generate a token based on the first six digit and the last four digit
	 * in the value number.  The length of the token matches the length of the 
	 * input value -- and it always fails the Luhn check.
	 * 
	 * @param value The value the generator function use to generate a token.
	 * @return A token value.
	 */
	private String generateFirstSixLastFourFailLuhnToken(String value) throws TokenException {
		logger.debug("generateFirstSixLastFourFailLuhnToken", "Generating FirstSixLastFour token that fails Luhn check.");
		
		// Example: 16 digits give 6 kept, 5 random, a failing check digit and 4 kept.
		// Validate that the input is valid when the Luhn check is applied.
		validateLuhnInput(value, value.length());
		// for this format, the value must be longer than ten characters.
		int length = value.length() - 10;
		if (length <= 0) {
			logger.error("generateFirstSixLastFourFailLuhnToken", "Input value is too short for specified format.");
			throw new TokenException("Input value is too short for specified format.");
		}
		String firstSix = value.substring(0, 6);
		
		String lastFour = value.substring(value.length() - 4);		
		StringBuilder sb = new StringBuilder();
		sb.append(firstSix);
		
		int offset = value.length() - 4;
		int trailingSpecialCharactersCount = 
			countTrailingSpecialCharacters(value, offset);

		sb.append(generateRandomAlphaNumeric(value, 6,
				length - trailingSpecialCharactersCount - 1,
				false, false, false));
		if (trailingSpecialCharactersCount > 0) {
			lastFour = safeSubstring(value, 
					offset - trailingSpecialCharactersCount,
					offset - trailingSpecialCharactersCount + trailingSpecialCharactersCount) + lastFour;
		}
		
		// Add -- but fail -- the Luhn check -- as with other similar tokens that
		// use the input to get the last four.
		return appendLuhnDigitWithSuffix(sb.toString(), lastFour, false);
	}
	
	/**
	 * Generate a date token.
	 * 
	 * @param value The value the generator function use to generate a token.
	 * @param format One of the date formats 11, 12 or 13.
	 * 
	 * @return A token value.
	 * 
	 * @throws TokenException if an invalid format is specified or if the length 
	 * 		of the specified value is wrong for the specified format.
	 */
	private String generateDateToken(String value, int format) throws TokenException {
		logger.debug("generateDateToken", "Generating date token");

        String token = "";
        // The value must have at least 10 characters.
        if (value.length() < 10) {
        	StringBuilder msgBuilder = new StringBuilder(); 
        	msgBuilder.append("Invalid date length: ");
        	msgBuilder.append(value.length());
        	msgBuilder.append(".  The expected format is one of DD/MM/YYYY, MM/DD/YYYY, or");
        	msgBuilder.append(" YYYY/DD/MM, based on the token format, and where '/' can be any");
        	msgBuilder.append(" valid separator (e.g., '/', '-', '.', etc.).");
        	String message = msgBuilder.toString();
        	logger.debug("generateDateToken", message);
            throw new TokenException(message);
        }
        // Only the two separator characters are taken from the input, and its digits are not
        // passed on. Format 13 reads them at indexes 4 and 7 (YYYY?DD?MM); formats 11 and 12 read
        // them at 2 and 5.
        int firstSeparator;
        int secondSeparator;
        int dateType;
		
        // Using Unicode values here, to handle possibly different separators, 
        // since they do not have to match the expected: '/'.
		if (format == 13) {
			firstSeparator = value.codePointAt(4);
			secondSeparator = value.codePointAt(7);
			dateType = 3;
		} else {
			firstSeparator = value.codePointAt(2);
			secondSeparator = value.codePointAt(5);
			if (format == 11) {
				dateType = 1;
			} else if (format == 12) {
				dateType = 2;
			} else {
				logger.debug("generateDateToken", "Invalid date format value: " + format);
				throw new TokenException("Invalid date format value: " + format);
			}
		}
		DateTokenGenerator tokenGenerator = new DateTokenGenerator(TokenServiceImpl.getSecureRandom(), dateType);
		token = tokenGenerator.generate(firstSeparator, secondSeparator);
		return token;
	}
	
	private String generateSHA2Token(String value, int format) throws TokenException {
		String algorithm = null;  
        boolean encodeBase64 = true;
		String result = null;
		
		// Formats 16 to 18 give a hex digest, formats 19 to 21 a Base64 one.
		switch (format) {
        case 16:
        	encodeBase64 = false;
        	// falls through
        case 19:
        	algorithm = "SHA-256";
        	break;
        case 17:
        	encodeBase64 = false;
        	// falls through
        case 20:
        	algorithm = "SHA-384";
        	break;
        case 18:
        	encodeBase64 = false;
        	// falls through
        case 21:
        	algorithm = "SHA-512";
        	break;
        default:
        	logger.error("generateSHA2Token", "unsupported format.");
        	throw new TokenException("generateSHA2Token: unsupported format.");
        }
        
        // A salt of 2n random decimal digits is split around the value, n before and n after, so
        // the same input hashes differently on each call. Example: "abc" with the salt "123456" is
        // hashed as "123abc456".
        try {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < value.length() * 2; i++) {
                sb.append(TokenServiceImpl.getSecureRandom().nextInt(10));
            }
            String salt = sb.toString();
            String finalValue = salt.substring(0, value.length())
                + value
                + salt.substring(value.length(), value.length() * 2);
            
            MessageDigest md = MessageDigest.getInstance(algorithm);
			byte hash[] = md.digest(finalValue.getBytes());

            if (encodeBase64) {
                result  = Base64.encodeBytes(hash, 8);
			} else {
				result = IngrianProvider.byteArray2Hex(hash);
			}
        } catch (Exception e) {
        	logger.error("generateSHA2Token", e.toString());
			throw new TokenException(e);
		} 
		
		return result;
	}

	/**
	 * Generates a custom format token value.
	 * 
	 * @param value The data the generator functions use to generate a token value.
	 * @param formatValue The custom format value.
	 * @param luhnCheck If true, a Luhn check is performed on the token data.
	 * @return A token value.
	 */
	private String generateCustomFormatToken(String value, int formatValue, boolean luhnCheck) throws TokenException {
		logger.debug("generateNewToken", "Generating custom format token");
 
		// Splittable formats and formats that wrap another format return here. Only the lead,
		// trail and mask layout below applies to the rest.
		TokenFormat tokenFormat = tokenServiceImpl.getFormat(formatValue);
		if (tokenFormat.isSplittable()) {
			return tokenFormat.transform(value, luhnCheck);
		} else if (tokenFormat.isFormatForToken()) {
			return generateMaskedToken(value, formatValue, luhnCheck);
		}
				
		int leadPositions = tokenFormat.getLeadPositions(); 
		int trailPositions = tokenFormat.getTrailPositions();
		String leadMask = tokenFormat.getLeadMask();
		int luhnCheckFormatValue = tokenFormat.getLuhnCheck();
		int tokenLength = tokenFormat.getTokenLength();
		int originalValueLength = value.length();
		// A token length of 0 means the token has the length of the input.
		if (tokenLength == 0) {
			tokenLength = originalValueLength;
		}
		
		// Determine if the lead-mask is intended to be used.
		int typeOfConstraint = 0;		
		// A lead mask replaces the lead positions. leadPositions is 0 for the length checks below
		// and becomes the mask length later.
		if (leadMask != null && leadMask.length() > 0) {
			typeOfConstraint = 3;
			leadPositions = 0;
		} 
		
		// Lead and trail together must leave at least one character to tokenize, in both the token
		// and the input.
		if ((leadPositions + trailPositions) >= tokenLength) {
			logger.error("generateNewToken", "Input value is too short for specified format. (1)");
			throw new TokenException("Input value is too short for specified format.");
		}
		if ((leadPositions + trailPositions) >= originalValueLength) {
			logger.error("generateNewToken", "Input value is too short for specified format. (2)");
			throw new TokenException("Input value is too short for specified format.");
		} else if (tokenLength < originalValueLength) {
			// Truncate the value to the token length.
			value = value.substring(0, leadPositions + (tokenLength - (leadPositions + trailPositions))) 
					+ value.substring(originalValueLength - trailPositions, originalValueLength);
			// Truncation cuts the middle and keeps both ends. Example: 20 characters with lead 6,
			// trail 4 and token length 16 keep characters 0 to 11 and 16 to 19, 16 in all.
			originalValueLength = tokenLength;
		} 
		
		String suffixChars = null;

		// Determine if the 'lead-mask' is to be used, and 
		// apply appropriate lengths for subsequent token generation.
		switch (typeOfConstraint) {
		case 3:
			// The mask plus the kept trailing characters must fit in the token.
			if (leadMask.length() + trailPositions > tokenLength) {
				// The value that results from appending is larger
				// than the token length
				logger.error("generateNewToken", "Input value is too short for specified format. (3)");
				throw new TokenException("Input value is too short for specified format.");
			}
	
			leadPositions = leadMask.length();
			int limit = leadPositions;
			// The mask overwrites the first mask-length characters of the value. A mask at least
			// as long as the value replaces it entirely.
			if (limit >= originalValueLength) {
				value = leadMask;
			} else {
				value = leadMask + value.substring(limit);
			}
			break;
		case 0:
		default:
			break;
		}
		
		if (luhnCheckFormatValue == 1 && !luhnCheck) {
			validateLuhnInput(value, tokenFormat.getTokenLength());
		} else if (luhnCheckFormatValue == 0 && luhnCheck) {
			// A Luhn check was requested for a format without one.
			luhnCheckFormatValue = 1;
		}
		
		if (trailPositions > 0) {
			suffixChars = value.substring(originalValueLength - trailPositions);
		} 
	    	    
		// The length that will be used in generation of token should account for 
		// space for the Luhn check and also for any trailing special characters.
		boolean includeLuhnCheckDigit = luhnCheckFormatValue == 0 ? false : true;
		
		boolean specialCharactersAtEnd = false;
		int trailingSpecialCharactersCount = 0;
		// A token longer than the input keeps no trailing special characters, and the extra length
		// is filled with random digits below. Otherwise spaces and '-' just before the trail part
		// are copied unchanged and left out of the random body.
		if (tokenLength > originalValueLength) {
			specialCharactersAtEnd = true;
		} else {		
			trailingSpecialCharactersCount = 
				countTrailingSpecialCharacters(value, originalValueLength - trailPositions);
			int limit = originalValueLength - trailPositions - trailingSpecialCharactersCount;
			
			// The lead part must not reach into those trailing special characters.
			if (leadPositions > limit) {
				throw new TokenException("Unable to tokenize this value.");
			}
		}
		
		String token = value.substring(0, leadPositions);

		// Number of characters to fill out the token 
		int lengthOfBody = tokenLength - 
			(leadPositions + trailPositions) -
			trailingSpecialCharactersCount -
			(includeLuhnCheckDigit ? 1 : 0);

		// Shorten the body when the lead and trail positions exceed the value.
		int remainingLength = originalValueLength -
			(leadPositions + trailPositions);
		// This can only happen after a lead mask, since the length checks above ran with
		// leadPositions 0.
		if (remainingLength < 0) {
			lengthOfBody += remainingLength;
		}

		// Example: a 16-digit input with token length 19, lead 6, trail 4 and luhnCheck 1 gives a
		// body of 19 - 10 - 1 = 8 and 16 - 10 = 6 mirrored characters. That leaves 2 random
		// padding digits, so the token is 6 + 6 + 2 + 1 check + 4 = 19. With token length 16
		// instead, body and mirrored count are both 5 and no padding is added.
		int lengthOfChars;
		if (specialCharactersAtEnd) {
			lengthOfChars = originalValueLength 
				- leadPositions
				- trailPositions;
		} else {
			lengthOfChars = originalValueLength 
				- leadPositions
				- trailPositions
				- trailingSpecialCharactersCount
				- (includeLuhnCheckDigit ? 1 : 0);
		}

		String inputChars;
		if (lengthOfChars > 0) {
			// Letters in the input are rejected whenever a check digit is added, that is, whenever
			// the luhnCheck value is not 0.
			inputChars = generateAlphaNumericSegment(value, leadPositions, 
					lengthOfChars, luhnCheckFormatValue == 0);
			token += inputChars;
		} 
		// The remaining number of characters are in the body of the token...
		lengthOfBody -= lengthOfChars;
		
		if (lengthOfBody > 0) {
			// With an empty source, every generated position is a random Western digit.
			token += generateAlphaNumericSegment("", 0, 
					lengthOfBody, true);
		} 
		
		if (includeLuhnCheckDigit) {
			// Any luhnCheck value other than 0 adds a digit, and with -1 the digit is made to
			// fail. The digit covers lead and body together with the trail digits in suffixChars.
			// The trailing spaces and '-' appended next hold no digits, so they do not change it.
			token += computeLuhnCheckDigit(token, suffixChars, 
					luhnCheckFormatValue != -1);
		}
		
		if (trailingSpecialCharactersCount > 0) {
			token += value.substring(
					originalValueLength - trailPositions - trailingSpecialCharactersCount, 
					originalValueLength - trailPositions); 
		}		
		
		if (suffixChars != null) {
			token += suffixChars;
		}

		return token;
	}

    /**
	 * Returns a random alphanumeric character sequence.
	 * @param value
	 * @param offset
	 * @param length
	 * @param allowAlpha
	 * @return
	 */
	private String generateAlphaNumericSegment(String value, int offset, 
			int length,
			boolean allowAlpha) throws TokenException {
		return generateRandomAlphaNumeric(value, offset, length, false, false, allowAlpha);
	}
	
	/**
	 * Returns a specified number of random alphanumeric characters.
	 * 
	 * @param value The input whose characters guide the generated ones.
	 * @param offset The position in the input to start from.
	 * @param length The number of characters to generate.
	 * @param allDigits If true, only digits are generated.
	 * @param returnNumericsOnly If true, special characters other than '.' and '@' are replaced by small letters.
	 * @param allowAlpha If false, letters in the input are rejected.
	 * @return String of random characters and/or numbers (0-9)
	 */
    static String generateRandomAlphaNumeric(String value, int offset, 
    		int length, 
    		boolean allDigits,
    		boolean returnNumericsOnly, 
    		boolean allowAlpha) throws TokenException {
        StringBuilder alphaNumericChars = new StringBuilder();
        int inputLength = value.length();
        // Computed once, so the per-character debug messages are built only at that logger level.
        boolean debugable = logger.getLevel() == 10000;
        
        // Some positions get a random Western digit 0 to 9: those past the end of the input, every
        // position when allDigits is set, and those holding any Unicode decimal digit.
        // Character.isDigit also matches non-Western digits, so these are replaced too. offset + i
        // counts UTF-16 units.
        for (int i = 0; i < length; i++) {
        	if ((offset + i + 1) <= inputLength  && !allDigits 
        			&& !Character.isDigit(value.codePointAt(offset + i))
        	) {
            	// Get the corresponding 'random-alphanumeric' sequence
            	// based in the character read from the input.
            	ICodePointBlock block = InternalTokenGenerators.blockManager.findCodePointBlock(value.codePointAt(offset + i));
            	if (debugable) {
    				logger.debug("generateRandomAlphaNumeric", "Code point block for index, "+(offset+i)+", is: "+block.getBlockName());
    			}
            	
            	// Characters that are neither letters nor marks are copied as they are.
            	// returnNumericsOnly instead turns them into small letters, but '.' and '@' are
            	// always kept.
            	if (!Character.isLetter(value.codePointAt(offset + i)) && !isAlphaCharacterType(value.codePointAt(offset + i))) {
            		if (returnNumericsOnly) {
            			// Special characters other than '@' and '.' become small letters.
            			if (value.codePointAt(offset + i) != '@' && value.codePointAt(offset + i) != '.') {
            				if (debugable) {
                				logger.debug("generateRandomAlphaNumeric", "Adding small letter or random character");
            				}
                			alphaNumericChars.appendCodePoint(block.getRandomSmallLetter(TokenServiceImpl.getSecureRandom()));
            			} else {
            				if (debugable) {
                				logger.debug("generateRandomAlphaNumeric", "Keeping '.' or '@'");
            				}
            				alphaNumericChars.appendCodePoint(value.codePointAt(offset + i));
            			}
            		} else {
            			if (debugable) {
            				logger.debug("generateRandomAlphaNumeric", "Keeping special character");
            			} 
            			alphaNumericChars.appendCodePoint(value.codePointAt(offset + i));
            		}
        		} else {	
        			// Letters and marks are replaced from the code point block of the input
        			// character, keeping their case. Characters with no case get any character
        			// from that block.
        			if (allowAlpha) {
        				if (Character.isLowerCase(value.codePointAt(offset + i))) {
        					if (debugable) {
                				logger.debug("generateRandomAlphaNumeric", "Getting a random small letter");
            				} 
                			alphaNumericChars.appendCodePoint(block.getRandomSmallLetter(TokenServiceImpl.getSecureRandom()));
                		} else if (Character.isUpperCase(value.codePointAt(offset + i))) {
                			if (debugable) {
                				logger.debug("generateRandomAlphaNumeric", "Getting a random capital letter");
            				} 
                			alphaNumericChars.appendCodePoint(block.getRandomCapitalLetter(TokenServiceImpl.getSecureRandom()));
                		} else {
                			if (debugable) {
                				logger.debug("generateRandomAlphaNumeric", "Getting a random character");
            				}
                			alphaNumericChars.appendCodePoint(block.getRandomCharacter(TokenServiceImpl.getSecureRandom()));
                		}
        			} else {
        				logger.error("generateRandomAlphaNumeric", "Alpha characters not allowed.");
        				throw new TokenException("Alpha characters not allowed.");
        			}
        		} 
            } else {
            	if (debugable) {
    				logger.debug("generateRandomAlphaNumeric", "Adding digit");
    			}
        		
        		// Random Western digit.
        		alphaNumericChars.appendCodePoint('0' + TokenServiceImpl.getSecureRandom().nextInt(10));
            }
        }
        
        return alphaNumericChars.toString();
    }


	private String generateRandomCharacters(int tokenFormat, int length) throws TokenException {
		ICodePointBlock block = InternalTokenGenerators.blockManager.findTokenFormatCodePointBlock(tokenFormat);
		StringBuffer sb = new StringBuffer(length);
		for (int i=0; i < length; i++) {
			sb.appendCodePoint(block.getRandomCharacter(TokenServiceImpl.getSecureRandom()));
		}
		return sb.toString();
	}


	/**
	 * Generates a masked token based on the specified format.
	 * 
	 * @param value The value that is being tokenized. The code uses the value to generate the token.
	 * @param formatValue The format to apply when generating the token.
	 * @param luhnCheck if true, a Luhn check is applied to the token.
	 * @return A masked token.
	 */
	private String generateMaskedToken(String value, int formatValue, boolean luhnCheck) throws TokenException {
		// Builds the input for the wrapped format: it picks a token length, pads or trims the
		// value to it, then runs that format and overlays the lead mask.
		TokenFormat tokenFormat = tokenServiceImpl.getFormat(formatValue);
		int format = tokenFormat.getFormatForToken();
		
		int minTokenLength = tokenFormat.getMinLength();
		int maxTokenLength = tokenFormat.getMaxLength();
		int originalLength = value.length();
		int tokenLength;
		
		String maskToken = tokenFormat.getLeadMask();
		if (maskToken == null || maskToken.length() == 0) maskToken = null;

		// A min or max of -1 means that bound is not set. Example: min 12 and max 16 give range 4
		// and a length of nextInt(5) + 12, so 12 to 16.
		int range = -1;
		if (maxTokenLength != -1 && minTokenLength != -1) {
			// Select a value in range from 0 to (max-min) and 
			// then add minTokenLength to it.
			range = maxTokenLength - minTokenLength;
		}
		
		if (range == 0) {
			tokenLength = maxTokenLength;
		} else {
			switch (range) {
			case -1:
				// With only a max, an input longer than max gets max; otherwise the length is
				// random from the input length up to max. With only a min, a shorter input gets
				// min; otherwise the length is random from min up to the input length.
				if (minTokenLength == -1) {
					if (originalLength > maxTokenLength) {
						tokenLength = maxTokenLength;
					} else {
						tokenLength = TokenServiceImpl.getSecureRandom().nextInt(
								maxTokenLength - originalLength + 1) + originalLength;
					}
				} else {
					if (originalLength < minTokenLength) {
						tokenLength = minTokenLength;
					} else {
						tokenLength = TokenServiceImpl.getSecureRandom().nextInt(
								originalLength - minTokenLength + 1) + minTokenLength;
					}
				}
				break;
			default:
				tokenLength = TokenServiceImpl.getSecureRandom().nextInt(range + 1) + minTokenLength;
				break;
			}
		}
		
		// The mask must fit within the chosen token length.
		if (maskToken != null && maskToken.length() > tokenLength) {
			// The value that results from appending is larger
			// than the token length
			logger.error("generateNewToken", "Input value is too short for specified format's mask. (4)");
			throw new TokenException("Input value is too short for specified format's mask.");
		} else if (format == 22) {
			// Format 22 ignores the value's characters and fills the token after the mask with
			// random characters.
			if (maskToken == null) {
				return generateRandomCharacters(format, tokenLength);
			} else {
				return maskToken + generateRandomCharacters(format, tokenLength - maskToken.length());
			}
		} else if (originalLength < tokenLength) {
			// Left-pad the value up to the token length.
			int offset = tokenLength - originalLength;
			StringBuilder sb = new StringBuilder(tokenLength);
			
			// Example: the value "1234" with token length 6 becomes "001234" for any format other
			// than 10.
			if (format == 10) {
				// Pad with random characters from the block of the value's first character.
				ICodePointBlock block = InternalTokenGenerators.blockManager.findCodePointBlock(value.codePointAt(0));
				for (int i=0; i < offset; i++) {
					sb.appendCodePoint(block.getRandomCharacter(TokenServiceImpl.getSecureRandom()));
				}
			} else {
				for (int i=0; i < offset; i++) {
					sb.append('0');
				}
			}
			
			value = sb.toString() + value;
		} else {
			// An input longer than the token keeps its rightmost tokenLength characters, e.g. the
			// last 16 of a 19-character value.
			if ((maxTokenLength > 0 && originalLength > maxTokenLength) 
					|| (originalLength > tokenLength)) {
				// Keep the rightmost tokenLength characters of the value.
				value = value.substring(originalLength - tokenLength);
			}			
		}
		
		if (luhnCheck) {
			if (tokenLength < 10) {
				validateLuhnInput(value, tokenLength);
			}
		}

		if (maskToken != null) {
			// The mask replaces the first mask-length characters of the generated token rather
			// than being prepended. The wrapped format goes through generateByFormat again, so a
			// custom format leads back into generateCustomFormatToken.
			return maskToken + generateByFormat(value, format, luhnCheck).substring(maskToken.length());
		} else {
			return generateByFormat(value, format, luhnCheck);
		}
	}

	/**
	 * Combining marks and modifier letters count as letters here, so they are replaced rather than
	 * copied as special characters.
	 */
	private static boolean isAlphaCharacterType(int codePoint) {
		int charType = Character.getType(codePoint);
		return charType == Character.NON_SPACING_MARK || 
			charType == Character.COMBINING_SPACING_MARK || 
			charType == Character.ENCLOSING_MARK || 
			charType == Character.MODIFIER_LETTER;
	} 

	/**
	 * Counts the spaces and '-' characters immediately before the offset.
	 * 
	 * @param value The value that is analyzed.
	 * @param offset The position before which the characters are counted.
	 * @return The number of trailing spaces and '-' characters.
	 * @throws TokenException if the value before the offset consists only of such characters.
	 */
	private int countTrailingSpecialCharacters(String value, int offset) throws TokenException {
		// Example: "12345-- " with offset 8 skips ' ', '-', '-' and stops at '5', returning 8 - 4
		// - 1 = 3.
		for (int i = offset - 1; i >= 0; i--) {
			int m = value.codePointAt(i);
			if (m == 0x0020 /* space character */ || m == 0x002D /* '-' */) {
				continue;
			} else {
				return offset - i - 1;
			} 
		}
		// This is reached when every character before offset is a space or '-', and also when
		// offset is 0.
		logger.error("countOfTrailingSpecialCharacters", "Unable to tokenize the value -- no space for tokens");
    	throw new TokenException("Unable to tokenize the value -- no space for tokens");
	}
	
	/**
	 * Returns the substring between the indexes, or an empty string when the
	 * end index is 0.
	 * 
	 * @param value
	 * @param beginIndex
	 * @param endIndex
	 * @return
	 */
	private String safeSubstring(String value, int beginIndex, int endIndex) {
		if (endIndex==0) {
			return "";
		}
		return value.substring(beginIndex, endIndex);
	}

	/**
	 * Computes the final check digit for the token data.
	 * 
	 * @param value The input value.
	 * @param viewForOriginalValue The suffix digits of the original value.
	 * @param validLuhn If false, the digit is altered so that the token fails
	 * 		the Luhn check.
	 * @return The check digit to append to the token data.
	 */
    static int computeLuhnCheckDigit(String value, 
    		String viewForOriginalValue,
    		boolean validLuhn) {
    	// The check digit goes between value and viewForOriginalValue, so both are summed as one
    	// number read right to left. Characters that are not digits are skipped and do not shift
    	// the doubling.
    	int sum = 0;
    	int sum1 = 0;
    	
    	// 'totalNumberForFormatting', is the total number of characters in 
    	// the 'viewForOriginalValue'.
    	boolean formatOffset = true;
    	int totalNumberForFormatting = 0;
    	int formattingExtraCharacterCount = 0;
    	if (viewForOriginalValue != null) {
			totalNumberForFormatting = viewForOriginalValue.length();
    		for (int i = viewForOriginalValue.length() - 1; i >= 0; i--) {
    			// Count the characters that are not digits.
    			if (!Character.isDigit(viewForOriginalValue.codePointAt(i))) {
    				formattingExtraCharacterCount++;
    			}
    		}
    	}
    	
    	// The rightmost digit of value is doubled only when the suffix holds an even number of
    	// digits, because the check digit then sits in an undoubled position. Example: the suffix
    	// "3456" has 4 digits, so the last body digit is doubled.
    	if ((totalNumberForFormatting
    			- formattingExtraCharacterCount)%2 != 0) {
    		formatOffset = false;
    	}
    	
    	for (int i = value.length() - 1; i >= 0; i--) {
    		if (!Character.isDigit(value.codePointAt(i))) {
    			continue;
    		}
    		int codePoint = Integer.parseInt(value.substring(i, i + 1));
    		if (formatOffset) {
    			codePoint *= 2;
    			if (codePoint >9) {
    				// For products from 10 to 18 this equals the sum of their two digits, e.g. 14
    				// gives 4 + 1 = 5.
    				codePoint = (codePoint%10) + 1;
    			}
    		}
    		sum += codePoint;
    		formatOffset = !formatOffset;
    	}
    	
    	// The suffix starts at its rightmost digit, which in Luhn order is never doubled.
    	formatOffset = false;
    	if (viewForOriginalValue != null) {
	    	for (int i = viewForOriginalValue.length() - 1; i >= 0; i--) {
	    		if (Character.isDigit(viewForOriginalValue.codePointAt(i))) { 
		    		int codePoint = Integer.parseInt(viewForOriginalValue.substring(i, i + 1));
	        			
		    		if (formatOffset) {
		    			codePoint *= 2;
		    			if (codePoint >9) {
		    				codePoint = (codePoint%10) + 1;
		    			}
		    		}
		    		sum1 += codePoint;
		    		formatOffset = !formatOffset;
	    		}
	    	}
    	}
    	
    	// This is the digit that makes the total a multiple of 10 when it sits in an undoubled
    	// position. Example: sum + sum1 = 53 gives (10 - 3) % 10 = 7.
    	int result = (10 - (sum + sum1) % 10) % 10;
    	
    	// An odd number of suffix digits puts the check digit itself in a doubled position. The
    	// digit d chosen is the one whose doubled value equals result: an even r gives r / 2, an
    	// odd r gives (r + 9) / 2. Example: r = 7 gives 8, since 8 * 2 = 16 and 1 + 6 = 7.
    	if ((totalNumberForFormatting
    			- formattingExtraCharacterCount)%2 != 0) {
    		if (result%2 == 0){
    			result /= 2;
    		} else {
    			result = ((10 + result - 1)/2);
    		}
    	}
    	
    	// Adding 1 shifts the digit's contribution by 1 when it is undoubled, and by 2, -7 or -9
    	// when it is doubled. None of these is a multiple of 10, so the token then always fails
    	// the Luhn check.
    	if (!validLuhn) {
    		result++;
    		result %=10;
    	}
    	
		return result;
    }
    
    private String appendLuhnDigitWithSuffix(String token,
    		String viewForOriginalValue, boolean validLuhn) {
    	token += String.valueOf(computeLuhnCheckDigit(token, viewForOriginalValue, validLuhn));
    	if (viewForOriginalValue != null) {
    		token +=  viewForOriginalValue;
    	}
    	
    	return token;
    }
        
    private String appendLuhnDigit(String token, boolean validLuhn) {
    	return appendLuhnDigitWithSuffix(token, null, validLuhn);
    }
    
    /**
     * Checks if the value is a valid input for the Luhn method.
     * @param value
     * @param length
     * @throws TokenException if the value is not valid for a Luhn check.
     */
    static void validateLuhnInput(String value, int length) throws TokenException {
        // length is the expected token length. Positions the token has beyond the input count as
        // digits, since they are filled with random digits.
        int digitCount = 0;
        int inputLength = value.length();
        // At least one of the input length and the token length must reach 10.
        if (inputLength < 10 && length < 10) {
        	logger.error("checkIfValueIsValidForLuhnCheck", "Input data must have at least 10 digits when applying a Luhn check.");
        	throw new TokenException("Input data must have at least 10 digits when applying a Luhn check.");
        } 
		// Padding alone supplies at least 10 digits, so the input is not scanned and may hold
		// letters.
		if (length > inputLength 
				&& (length - inputLength) >= 10) {
			return;
		} 
        // Letters anywhere are rejected. Other non-digits such as spaces are allowed but not
        // counted.
        for (int i=0; i < inputLength; i++) {
        	if (Character.isDigit(value.codePointAt(i))) { 
            	digitCount++;
        	} else if (Character.isLetter(value.codePointAt(i))) {
        		logger.error("generateRandomAlphaNumeric", "Alpha characters not allowed when using the Luhn check.");
            	throw new TokenException("Alpha characters not allowed when using the Luhn check.");
        	}
        }
        if (digitCount < 10) {
        	if (length < inputLength) {
        		logger.error("checkIfValueIsValidForLuhnCheck", "Input data must have at least 10 digits when applying a Luhn check.");
				throw new TokenException("Input data must have at least 10 digits when applying a Luhn check.");
        	} else /* (length >= value.length()) */{
				// Example: 6 digits with a length of 12 count as 6 + 6 = 12 digits and pass.
				digitCount += (length - inputLength);
				if (digitCount < 10) {
					logger.error("checkIfValueIsValidForLuhnCheck", "Input data must have at least 10 digits when applying a Luhn check.");
					throw new TokenException("Input data must have at least 10 digits when applying a Luhn check.");
				}
        	}
        }
    }

	private void checkLuhnFormat(int format) throws TokenException {
        // These built-in formats cannot carry a Luhn check digit. resolveFormat applies this
        // before its range checks.
        if ((format == 22)||
        	(format == 23)||
        	(format == 2)||
        	(format == 10)||
        	(format == 11)||
        	(format == 12)||
        	(format == 13)||
        	(format == 15)||
        	(format == 14)) {
        	logger.error("checkIfLuhnCheckIsValidForFormat", "Luhn check is not valid when using the format value, "+format+".");
        	throw new TokenException("Luhn check is not valid when using the format value, "+format+".");
        }
	}
	
}
