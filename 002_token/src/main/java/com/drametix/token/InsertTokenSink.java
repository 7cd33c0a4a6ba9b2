/*
 * Tokenizes batches: every public method leads to insert, which checks the arrays and then either
 * splits a large batch over the thread pool or calls insertPart directly. insertPart drops invalid
 * rows as row errors and encrypts and MACs the rest in bulk. It then loops, generating tokens for
 * the pending rows and passing them to the vault manager's tokenizeWithErrors. Rows whose token
 * comes back null are generated again, up to defaultRetryCount more times. An ErrorHandler either
 * collects row errors or, with failFast, throws the first error, and the returned TmResult carries
 * one token per value, null where a row failed.
 */
package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;
import com.ingrian.security.nae.NAEAESCipher;
import com.ingrian.security.nae.NAEKey;
import com.drametix.token.BatchErrorHandler.ErrorHandler;
import com.drametix.token.mtops.TmCallableOp;
import com.drametix.token.mtops.TmThreadOpPoolManager;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;

/**
 * Tokenizes: each value is encrypted with the vault's encryption key and MACed with its HMAC key,
 * a token is generated for the format (a sequential vault numbers its rows itself), and the vault
 * stores the row or returns the token already stored for the same MAC and custom data. A
 * generated token that is already taken is generated again, up to the retry count.
 */
class InsertTokenSink implements TokenOperations
{
	private static final IngrianLogger logger = new IngrianLogger("ingrian.token.InsertTokenSink");

	/** The token property stored when the caller gives none. */
	private static final String NO_TOKEN_PROPERTY = "****************";

	private TokenServiceImpl service = null;

	InsertTokenSink(TokenServiceImpl service)
	{
		logger.info("InsertTokenSink.<init>", "Initializing for insert activities");
		this.service = service;
	}

	@Override
	public String tokenize(String value, String vaultName, int formatId, boolean luhnCheck, boolean singleSiteMode,
			String tokenProperty) throws TokenException
	{
		// A plain tokenize has no custom data, so it reuses the prefix path with null.
		return tokenizeWithPrefix(value, null, vaultName, formatId, luhnCheck, singleSiteMode, tokenProperty);
	}

	@Override
	public String tokenizeWithPrefix(String value, String customData, String vaultName, int formatId, boolean luhnCheck,
			boolean singleSiteMode, String tokenProperty) throws TokenException
	{
		// Single values run fail-fast, so an error is thrown rather than stored.
		return insert(new String[] {value}, new String[] {customData}, vaultName, formatId, luhnCheck, null, null, true,
				tokenProperty).getOutput()[0];
	}

	@Override
	public String[] tokenizeArray(String[] values, String vaultName, int formatId, boolean luhnCheck,
			boolean singleSiteMode, String tokenProperty) throws TokenException
	{
		return tokenizeArrays(values, null, vaultName, formatId, luhnCheck, singleSiteMode, tokenProperty);
	}

	@Override
	public String[] tokenizeArrays(String[] values, String[] customData, String vaultName, int formatId,
			boolean luhnCheck, boolean singleSiteMode, String tokenProperty) throws TokenException
	{
		return insert(values, customData, vaultName, formatId, luhnCheck, null, null, true, tokenProperty).getOutput();
	}

	@Override
	public TmResult tokenizeBatch(String[] values, String[] customData, String vaultName, int formatId,
			boolean luhnCheck, boolean storeErrors, boolean singleSiteMode, String tokenProperty) throws TokenException
	{
		// storeErrors is inverted into failFast: stored errors mean no throwing.
		return insert(values, customData, vaultName, formatId, luhnCheck, null, null, !storeErrors, tokenProperty);
	}

	@Override
	public String tokenizeValidated(String value, String customData, String vaultName, int formatId, boolean luhnCheck,
			ITokenValidator validator, boolean singleSiteMode, String tokenProperty) throws TokenException
	{
		return insert(new String[] {value}, new String[] {customData}, vaultName, formatId, luhnCheck, validator, null,
				true, tokenProperty).getOutput()[0];
	}

	@Override
	public TmResult tokenizeBatchValidated(String[] values, String[] customData, String vaultName, int formatId,
			boolean luhnCheck, ITokenValidator validator, boolean storeErrors, boolean singleSiteMode, String tokenProperty)
			throws TokenException
	{
		return insert(values, customData, vaultName, formatId, luhnCheck, validator, null, !storeErrors, tokenProperty);
	}

	@Override
	public String tokenizeGenerated(String value, String customData, String vaultName, ITokenGenerator generator,
			boolean singleSiteMode, String tokenProperty) throws TokenException
	{
		// insertPart does not read formatId 0 or luhnCheck false when a generator is given,
		// because it skips format preparation.
		return insert(new String[] {value}, new String[] {customData}, vaultName, 0, false, null, generator, true,
				tokenProperty).getOutput()[0];
	}

	@Override
	public TmResult tokenizeBatchGenerated(String[] values, String[] customData, String vaultName,
			ITokenGenerator generator, boolean storeErrors, boolean singleSiteMode, String tokenProperty)
			throws TokenException
	{
		return tokenizeBatchGeneratedSt(values, customData, vaultName, generator, storeErrors, singleSiteMode, tokenProperty);
	}

	TmResult tokenizeBatchGeneratedSt(String[] values, String[] customData, String vaultName,
			ITokenGenerator generator, boolean storeErrors, boolean singleSiteMode, String tokenProperty)
			throws TokenException
	{
		return insert(values, customData, vaultName, 0, false, null, generator, !storeErrors, tokenProperty);
	}

	/**
	 * Tokenizes the values. Without failFast, values that fail are row errors of the result;
	 * with it, the first error is thrown. A large batch without row results is split over the
	 * thread pool.
	 */
	private TmResult insert(final String[] values, final String[] customData, final String vaultName,
			final int formatId, final boolean luhnCheck, final ITokenValidator validator,
			final ITokenGenerator generator, final boolean failFast, String tokenProperty) throws TokenException
	{
		long startTime = System.currentTimeMillis();
		if (vaultName == null)
		{
			logger.error("insert", "Table name is missing.");
			throw new TokenException("Table name is missing.");
		}
		if (values == null || values.length == 0)
		{
			logger.error("insert", "No values passed in.");
			throw new TokenException("No values passed in.");
		}
		if (customData != null && customData.length != 0 && customData.length != values.length)
		{
			logger.error("insert", "The values and customData arrays must have the same number of elements.");
			throw new TokenException("The values and customData arrays must have the same number of elements.");
		}
		// A null token property becomes the fixed placeholder, so the vault always receives a
		// value.
		final String property = tokenProperty == null ? NO_TOKEN_PROPERTY : tokenProperty;
		TmResult result;
		// Workers return only the token array, so the pool is used only when errors are thrown
		// rather than collected; isBatchAllowed decides from the batch itself.
		if (failFast && service.isBatchAllowed(values, customData, formatId))
		{
			TmCallableOp.TMThreadData threadData = new TmCallableOp.TMThreadData() {
				public Callable createWorker(final String[] slice, final String[] sliceData) {
					return new Callable() {
						public Object call() throws Exception {
							// Each slice is tokenized on its own, fail-fast, with the same vault,
							// format and generator.
							return insertPart(slice, sliceData, vaultName, formatId, luhnCheck, validator, generator, true,
									property).getOutput();
						}
					};
				}
			};
			result = new TmResult();
			// The pool manager splits values and customData over Config2.numTMThreads workers and
			// joins their token arrays into the output.
			result.output = new TmThreadOpPoolManager(service.getThreadPool(), threadData, Config2.numTMThreads, values,
					customData).runAndWait();
		}
		else
		{
			result = insertPart(values, customData, vaultName, formatId, luhnCheck, validator, generator, failFast, property);
		}
		long elapsed = System.currentTimeMillis() - startTime;
		// Throughput covers the whole call, pool or not, for example 1000 values in 500 ms giving
		// 2000 per second.
		service.getServiceInfo().setBatchInsertOpsPerSecond((int)(values.length * 1000L / Math.max(elapsed, 1)));
		if (service.logMaskOperations)
			service.getSession().logEvent("Insert data: " + values.length + " values.");
		return result;
	}

	private TmResult insertPart(String[] values, String[] customData, String vaultName, int formatId, boolean luhnCheck,
			ITokenValidator validator, ITokenGenerator generator, boolean failFast, String tokenProperty)
			throws TokenException
	{
		// Collects row errors when failFast is off; otherwise errors are thrown.
		ErrorHandler ewmh = BatchErrorHandler.Create(!failFast, new TmResult());
		boolean sequential = false;
		// Without a caller's generator the internal generators serve, prepared for the format;
		// prepareFormat returns a finished result when the format is rejected.
		if (generator == null)
		{
			InternalTokenGenerators itg = new InternalTokenGenerators(service);
			TmResult formatError = itg.prepareFormat("insert", ewmh, formatId, luhnCheck);
			if (formatError != null)
				return formatError;
			// A sequential vault numbers its rows itself, so no token is generated for it below.
			sequential = itg.getFormat() == TokenService.SEQUENTIAL_TOKEN;
			if (validator != null)
				itg.setCustomTokenValidator(validator);
			generator = itg;
		}
		// names[0] is the encryption key, names[1] the HMAC key and names[2] the vault table.
		String[] names = service.getVaultNames(vaultName);
		String[] tokens = new String[values.length];
		// Rows still waiting for a token: their positions, values, custom data and crypto results.
		ArrayList<Integer> pending = new ArrayList<Integer>();
		byte[][] cipherTexts = null;
		byte[][] macs = null;
		try
		{
			byte[][] bytes = new byte[values.length][];
			// A row that fails a check gets a row error and stays out of pending, so it is never
			// encrypted, stored or retried.
			for (int i = 0; i < values.length; ++i)
			{
				if (values[i] == null)
				{
					ewmh.setRowError(i, "Value cannot be null.");
					continue;
				}
				if (values[i].length() > service.getMaxCleartextLength())
				{
					ewmh.setRowError(i, "Input data for element " + (i + 1) + " exceeds the maximum cleartext length of "
							+ service.getMaxCleartextLength());
					continue;
				}
				if (customData != null && customData.length != 0 && customData[i] != null
						&& customData[i].length() > service.getMaxTokenLength())
				{
					ewmh.setRowError(i, "Custom data for element " + (i + 1)
							+ " exceeds the maximum custom data length of " + service.getMaxTokenLength());
					continue;
				}
				bytes[i] = values[i].getBytes("UTF-8");
				pending.add(Integer.valueOf(i));
			}
			// Only rows in pending are encrypted: for three values with row 1 null, pending is [0,
			// 2] and valid holds the bytes of rows 0 and 2.
			byte[][] valid = new byte[pending.size()][];
			for (int p = 0; p < valid.length; ++p)
				valid[p] = bytes[pending.get(p).intValue()];
			NAEAESCipher cipher = new NAEAESCipher("AES/CBC/PKCS5Padding");
			cipher.engineInit(Cipher.ENCRYPT_MODE, NAEKey.getSecretKey(names[0], service.getSession()),
					TokenServiceImpl.getSecureRandom());
			byte[][] validCipherTexts = service.doFinalBulkEx(cipher, valid);
			byte[][] validMacs = GetTokenSink.mac(service, names[1], valid);
			// Results are scattered back to their original positions, so rows skipped above keep
			// null ciphertext and MAC.
			cipherTexts = new byte[values.length][];
			macs = new byte[values.length][];
			for (int p = 0; p < valid.length; ++p)
			{
				cipherTexts[pending.get(p).intValue()] = validCipherTexts[p];
				macs[pending.get(p).intValue()] = validMacs[p];
			}
		}
		catch (TokenException e)
		{
			// Only a TokenException respects failFast; other failures below always end as a batch
			// error with no tokens.
			if (failFast)
				throw e;
			ewmh.setBatchError(e);
			return ewmh.toTmResult(null);
		}
		catch (Exception e)
		{
			logger.error("insert", "Crypto error: " + e.getMessage());
			ewmh.setBatchError("Crypto error in insert():" + e.getMessage());
			return ewmh.toTmResult(null);
		}

		int collisions = 0;
		// With defaultRetryCount 3 this makes at most four attempts, and it stops as soon as no
		// row is pending.
		for (int attempt = 0; attempt <= service.defaultRetryCount && !pending.isEmpty(); ++attempt)
		{
			// Each attempt packs the pending rows into arrays indexed by p, and pending.get(p)
			// maps p back to the value's position.
			int n = pending.size();
			String[] rowValues = new String[n];
			String[] rowData = new String[n];
			byte[][] rowMacs = new byte[n][];
			byte[][] rowCipherTexts = new byte[n][];
			String[] rowTokens = new String[n];
			ArrayList<Integer> rows = new ArrayList<Integer>();
			for (int p = 0; p < n; ++p)
			{
				int i = pending.get(p).intValue();
				rowValues[p] = values[i];
				rowData[p] = customData != null && customData.length != 0 ? customData[i] : null;
				rowMacs[p] = macs[i];
				rowCipherTexts[p] = cipherTexts[i];
				if (!sequential)
				{
					try
					{
						// A generation failure becomes a row error; the row is left out of rows,
						// so the vault's answer for it is not read and it is not retried.
						rowTokens[p] = generator.generateToken(values[i]);
					}
					catch (TokenException e)
					{
						ewmh.setRowError(i, e.getLocalizedMessage());
						continue;
					}
				}
				rows.add(Integer.valueOf(p));
			}
			// The format tells the vault whether to number the rows itself or store the tokens in
			// rowTokens.
			TmResult stored = service.vaultManager.tokenizeWithErrors(null, names[2],
					Integer.valueOf(sequential ? TokenService.SEQUENTIAL_TOKEN : TokenService.RANDOM_TOKEN), rowValues,
					rowData, rowMacs, rowCipherTexts, null, rowTokens, false, tokenProperty);
			// A batch error from the vault ends the call with no tokens, dropping any stored in
			// earlier attempts.
			if (stored.getStatusBatchError())
			{
				ewmh.setBatchError(stored.getBatchErrorMessage());
				return ewmh.toTmResult(null);
			}
			ArrayList<Integer> failed = new ArrayList<Integer>();
			if (stored.getStatusRowError())
			{
				for (int e = 0; e < stored.getErrorIndex().length; ++e)
				{
					// Error indexes count positions in this attempt's arrays and are mapped back
					// through pending.
					int p = stored.getErrorIndex()[e].intValue();
					failed.add(Integer.valueOf(p));
					ewmh.setRowError(pending.get(p).intValue(), stored.getErrorMessage()[e]);
				}
			}
			ArrayList<Integer> retry = new ArrayList<Integer>();
			for (Integer p : rows)
			{
				int i = pending.get(p.intValue()).intValue();
				// retry holds original positions, so the next attempt's pending maps p to
				// positions as the first one did.
				if (stored.output[p.intValue()] != null)
					tokens[i] = stored.output[p.intValue()];
				else if (!failed.contains(p))
					retry.add(Integer.valueOf(i));
			}
			// A generated token that another value already holds comes back as null.
			collisions += retry.size();
			pending = retry;
		}
		// A row retried twice counts as two collisions.
		if (collisions > 0)
			service.getServiceInfo().addToInsertCollisionsCount(collisions);
		// Rows still pending after the last attempt each get a row error, and their token stays
		// null.
		for (Integer i : pending)
		{
			ewmh.setRowError(i.intValue(), "Unable to generate a unique token after " + service.defaultRetryCount
					+ " retries.");
		}
		return ewmh.toTmResult(tokens);
	}
}
