/*
 * Wraps four delegate strategies and changes behavior only for vaults named in the non-idempotent
 * set. For those vaults, every insertion path fills a null or empty supplementary token with a
 * random 16-character string from a 62-symbol alphabet before forwarding; array paths fill each
 * empty slot. Lookups by cleartext, date searches and deleteValue calls on those vaults are
 * refused with TokenException instead of being forwarded. All other vaults, and a null vault name,
 * pass straight through to the delegates. The alphabet is built once in the constructor and
 * shared, with the SecureRandom, by every generated token.
 */
package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;

class StrategyNonIdempotent implements TokenOperations, TokenRetriever, ValueDeleter, TokenDateSearch {
	
	private static final IngrianLogger logger = new IngrianLogger("ingrian.token.StrategyNonIdempotent");
	
	/**
	 * Checked by isNonIdempotent; the constructor iterates it at once and casts each entry to
	 * String for logging, so it must be non-null and hold Strings.
	 */
	private final Set nonIdempotentVaults;

	/**
	 * Source of every generated supplementary-token character, shared by all calls on this
	 * instance.
	 */
	private final SecureRandom random;
	private final int tokenLength = 16;
	private final int alphabetSize = 62;
	/**
	 * Code points filled by the constructor: indexes 0-25 hold 'A'-'Z', 26-51 hold 'a'-'z', 52-61
	 * hold '0'-'9'; for example index 27 is 'b' and index 55 is '3'.
	 */
	private final int[] alphabet = new int[alphabetSize];

	/**
	 * Delegates that do the real work; this class only adds supplementary tokens or refuses calls
	 * before forwarding.
	 */
	private TokenOperations insertStrategy = null;
	private TokenRetriever getStrategy = null;
	private TokenDateSearch dateSearchStrategy = null;
	private ValueDeleter deleteStrategy = null;
	
	public StrategyNonIdempotent(final TokenOperations insertStrategy,
			final TokenRetriever getStrategy,
			final TokenDateSearch dateSearchStrategy,
			final ValueDeleter deleteStrategy,
			final Set nonIdempotentVaults,
			SecureRandom random) 
	{
		logger.info("StrategyNonIdempotent.<init>", "Initializing for non-idempotent activities");
		this.insertStrategy = insertStrategy;
		this.getStrategy = getStrategy;
		this.dateSearchStrategy = dateSearchStrategy;
		this.deleteStrategy = deleteStrategy;
		this.nonIdempotentVaults = nonIdempotentVaults;
		this.random = random;
		for (Iterator i = this.nonIdempotentVaults.iterator(); i.hasNext();)
		{
			logger.info("StrategyNonIdempotent.<init>", "Non-idempotent vault: " + (String) i.next());
		}
		for (int i = 0; i < 26 ; ++i) {
            this.alphabet[i] = 'A' + i;
        }
		for (int i = 26; i < 52 ; ++i) {
            this.alphabet[i] = 'a' + (i - 26);
        }
		for (int i = 52; i < alphabetSize ; ++i) {
            this.alphabet[i] = '0' + (i - 52);
        }
	}

	@Override
	public String tokenize(final String cleartext, final String tokenVaultName, final int tokenFormat,
			final boolean forTaxation, final boolean preserveLast4, final String supplementaryToken) throws TokenException
	{
		// The caller's last argument goes on as originalSupplText and the supplementaryToken slot
		// is null, so a listed vault always gets a generated token here.
		return tokenizeWithPrefix(cleartext, null, tokenVaultName, tokenFormat, forTaxation, preserveLast4, supplementaryToken);
	}
	
	@Override
	public String tokenizeWithPrefix(String cleartext, String supplementaryToken,
			final String tokenVaultName, int tokenFormat, boolean forTaxation, boolean preserveLast4, String originalSupplText)
			throws TokenException {
		
		// Generates only for listed vaults and only when no supplementary token is given; a
		// caller-supplied one is forwarded as is.
		if (isNonIdempotent(tokenVaultName))
		{
			if (supplementaryToken == null || supplementaryToken.length() == 0)
			{
				supplementaryToken = generateToken(tokenLength);
			}
		}
		
		return this.insertStrategy.tokenizeWithPrefix(cleartext, supplementaryToken, tokenVaultName, tokenFormat, forTaxation, preserveLast4, originalSupplText);
	}

	@Override
	public String[] tokenizeArray(final String[] cleartext, final String tokenVaultName,
			final int tokenFormat, final boolean forTaxation, final boolean preserveLast4, final String originalSupplText)
			throws TokenException {
		return tokenizeArrays(cleartext, null, tokenVaultName, tokenFormat, forTaxation, preserveLast4, originalSupplText);
	}
	
	
	/**
	 * Returns an array in which every slot holds a non-empty supplementary token, generating each
	 * missing one.
	 */
	private String[] fillMissingTokens(int cleartext_len, String [] supplementaryToken)
	{
		if (supplementaryToken == null || supplementaryToken.length == 0)
		{
			// A fresh array is sized to the cleartext count, so every slot is then generated.
			supplementaryToken = new String[cleartext_len];
		}
		// A non-empty caller array is filled in place and keeps its own length, even when that
		// differs from cleartext_len.
		for (int i=0; i < supplementaryToken.length; ++i)
		{
			if (supplementaryToken[i] == null || supplementaryToken[i].length() == 0)
			{
				supplementaryToken[i] = generateToken(tokenLength);
			}
		}
		
		return supplementaryToken;
		
	}

	@Override
	public String[] tokenizeArrays(String [] cleartext, String[] supplementaryToken, final String tokenVaultName,
				final int tokenFormat, final boolean forTaxation, final boolean preserveLast4, final String originalSupplText) throws TokenException {
		
		if (isNonIdempotent(tokenVaultName))
		{
			// With null or empty cleartext nothing is generated and the delegate receives the
			// inputs unchanged.
			if (cleartext != null && cleartext.length != 0)
			{
				supplementaryToken = fillMissingTokens(cleartext.length, supplementaryToken);
			}
		}
		return this.insertStrategy.tokenizeArrays(cleartext, supplementaryToken, tokenVaultName, tokenFormat, forTaxation, preserveLast4, originalSupplText);
	}

	/**
	 * Same fill rule as tokenizeArrays; the validator and both batch flags are forwarded
	 * untouched.
	 */
	@Override
	public TmResult tokenizeBatchValidated(String[] cleartext, String[] supplementaryToken, String tokenVaultName, int tokenFormat, boolean forTaxation, ITokenValidator validatorKPI, boolean batch, boolean abortBatch, String originalSupplText) throws TokenException {
		
		if (isNonIdempotent(tokenVaultName))
		{
			if (cleartext != null && cleartext.length != 0)
			{
				supplementaryToken = fillMissingTokens(cleartext.length, supplementaryToken);
			}
		}
		return this.insertStrategy.tokenizeBatchValidated(cleartext, supplementaryToken, tokenVaultName, tokenFormat, forTaxation, validatorKPI, batch, abortBatch, originalSupplText);
		
	}

	/**
	 * Same fill rule; the generator callback and batch flags are forwarded untouched.
	 */
	@Override
	public TmResult tokenizeBatchGenerated(String[] cleartext, String[] supplementaryToken, String tokenVaultName, ITokenGenerator tokenFormatCallback, boolean batch, boolean abortBatch, String originalSupplText) throws TokenException {
		
		if (isNonIdempotent(tokenVaultName))
		{
			if (cleartext != null && cleartext.length != 0)
			{
				supplementaryToken = fillMissingTokens(cleartext.length, supplementaryToken);
			}
		}
		return this.insertStrategy.tokenizeBatchGenerated(cleartext, supplementaryToken, tokenVaultName, tokenFormatCallback, batch, abortBatch, originalSupplText);
		
	}

	@Override
	public String tokenizeGenerated(String cleartext, String supplementaryToken, String tokenVaultName, ITokenGenerator tokenFormatCallback, boolean abortBatch, String originalSupplText) throws TokenException {

		// Generates a supplementary token only when the given one is null or empty, then forwards
		// every argument, including the generator callback.
		if (isNonIdempotent(tokenVaultName))
		{
			if (supplementaryToken == null || supplementaryToken.length() == 0)
			{
				supplementaryToken =  generateToken(tokenLength);
			}
		}
		return this.insertStrategy.tokenizeGenerated(cleartext, supplementaryToken, tokenVaultName, tokenFormatCallback, abortBatch, originalSupplText);
		
	  }

	@Override
	public String tokenizeValidated(String cleartext, String supplementaryToken, String tokenVaultName, int tokenFormat, boolean forTaxation, ITokenValidator validatorKPI, boolean abortBatch, String originalSupplText) throws TokenException {
		// Same single-value rule as tokenizeGenerated, with the validator forwarded untouched.
		if (isNonIdempotent(tokenVaultName))
		{
			if (supplementaryToken == null || supplementaryToken.length() == 0)
			{
				supplementaryToken =  generateToken(tokenLength);
			}
		}
		return this.insertStrategy.tokenizeValidated(cleartext, supplementaryToken, tokenVaultName, tokenFormat, forTaxation, validatorKPI, abortBatch, originalSupplText);
	
	}

	@Override
	public TmResult tokenizeBatch(String[] cleartext, String[] supplementaryToken, String tokenVaultName, int tokenFormat, boolean forTaxation, boolean transactInvalid, boolean batch, String originalSupplText) throws TokenException {
		
		// Same array fill rule; transactInvalid and batch are forwarded untouched.
		if (isNonIdempotent(tokenVaultName))
		{
			if (cleartext != null && cleartext.length != 0)
			{
				supplementaryToken = fillMissingTokens(cleartext.length, supplementaryToken);
			}
		}
		return this.insertStrategy.tokenizeBatch(cleartext, supplementaryToken, tokenVaultName, tokenFormat, forTaxation, transactInvalid, batch, originalSupplText);
	
	}

	@Override
	public String getToken(String cleartext, String customData, String tokenVaultName) throws TokenException 
	{
		// Looking up a token by cleartext is refused for listed vaults; other vaults go straight
		// to the delegate.
		rejectIfNonIdempotent("getToken", tokenVaultName);
		return this.getStrategy.getToken(cleartext, customData, tokenVaultName);
	}

	@Override
	public String [] getToken(String [] cleartext, String [] customData, String tokenVaultName) throws TokenException
	{
		rejectIfNonIdempotent("getToken", tokenVaultName);
		return this.getStrategy.getToken(cleartext, customData, tokenVaultName);
	}

	@Override
	public String[] findTokens(String beginDate, Calendar endDate, String tokenVaultName) throws TokenException
	{
		// The refusal message names getTokensByDate rather than this method, for both findTokens
		// overloads.
		rejectIfNonIdempotent("getTokensByDate", tokenVaultName);
		return this.dateSearchStrategy.findTokens(beginDate, endDate, tokenVaultName);
	}
	
	@Override
	public String[] findTokens(String siteId, Calendar startDate, Calendar endDate, String tokenVaultName, int formatId) throws TokenException 
	{
		rejectIfNonIdempotent("getTokensByDate", tokenVaultName);
		return this.dateSearchStrategy.findTokens(siteId, startDate, endDate, tokenVaultName, formatId);
	}
	
	@Override
	public void deleteValue(String data, String tableName) throws TokenException
	{
		// Every deleteValue overload is refused for listed vaults before the delegate is called,
		// so nothing is deleted there.
		rejectIfNonIdempotent("deleteValue", tableName);
		this.deleteStrategy.deleteValue(data, tableName);
	}

	@Override
	public void deleteValue(String data, String customData, String tableName) throws TokenException
	{
		rejectIfNonIdempotent("deleteValue", tableName);
		this.deleteStrategy.deleteValue(data, customData, tableName);		
	}
	
	@Override
	public void deleteValue(String [] data, String tableName)throws TokenException
	{
		rejectIfNonIdempotent("deleteValue", tableName);
		this.deleteStrategy.deleteValue(data, tableName);		

	}

	@Override
	public void deleteValue(String [] data, String [] customData, String tableName)throws TokenException
	{
		rejectIfNonIdempotent("deleteValue", tableName);
		this.deleteStrategy.deleteValue(data, customData, tableName);

	}


	/**
	 * The setting's names are held in upper case (Utils.delimitedStringToSet), so a vault name is
	 * looked up in upper case too.
	 */
	private boolean isNonIdempotent(String tokenVaultName)
	{
		// A null vault name counts as not listed, so the call is forwarded to the delegate
		// unchanged.
		return tokenVaultName != null && this.nonIdempotentVaults.contains(tokenVaultName.toUpperCase());
	}

	private void rejectIfNonIdempotent(String methodName, String tokenVaultName) throws TokenException
	{
		// Throws TokenException naming the operation and vault when listed; returns normally
		// otherwise.
		if (isNonIdempotent(tokenVaultName))
		{
			throw new TokenException(methodName + " operation is not supported for the " + "non-idempotent token vault: " + tokenVaultName);
		}
	}
	
	/**
	 * Draws length independent indexes in 0..61 from random and maps them through alphabet; for
	 * example draws 0, 61, 27 give "A9b", and 16 draws give 62^16 possible tokens.
	 */
	private String generateToken(final int length) {
		StringBuilder result = new StringBuilder(length);
		for (int i=0; i < length; ++i) {
			result.appendCodePoint(this.alphabet[random.nextInt(this.alphabetSize)]);
		}
		return result.toString();
	} 
}
