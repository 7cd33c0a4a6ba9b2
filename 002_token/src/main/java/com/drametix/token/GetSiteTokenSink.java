/*
 * Detokenizes batches: the public methods all lead to getSiteTokenResultSt, with failFast true
 * except when the caller asks for errors to be stored. That method checks its input, resolves the
 * vault names, reads the ciphertexts by token, decrypts them in bulk with AES/CBC/PKCS5Padding
 * under names[0], and masks the values for MASK_TOKEN. It then records throughput in the service
 * info.
 */
package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;
import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAEAESCipher;
import com.ingrian.security.nae.NAEKey;
import com.drametix.token.BatchErrorHandler.ErrorHandler;

import javax.crypto.Cipher;

/**
 * Detokenizes: reads the ciphertext of each token from the vault and decrypts it with the
 * vault's encryption key. MASK_TOKEN (6) returns the value with all but its last four characters
 * masked.
 */
class GetSiteTokenSink implements SiteTokenAccessor
{
	private static final IngrianLogger logger = new IngrianLogger("ingrian.token.GetSiteTokenSink");

	private TokenServiceImpl service = null;

	GetSiteTokenSink(TokenServiceImpl service)
	{
		logger.info("GetSiteTokenSink.<init>", "Initializing for get activities");
		this.service = service;
	}

	@Override
	public String getSiteToken(String token, String vaultName, int formatId) throws TokenException
	{
		// A single token goes through as a one-element batch; its value is element 0.
		return getSiteTokens(new String[] {token}, vaultName, formatId)[0];
	}

	@Override
	public String[] getSiteTokens(String[] tokens, String vaultName, int formatId) throws TokenException
	{
		return getSiteTokenResultSt(tokens, null, vaultName, formatId, true).getOutput();
	}

	/**
	 * With storeErrors, tokens that cannot be detokenized are row errors of the result instead of
	 * an exception.
	 */
	@Override
	public TmResult getSiteTokenResult(String[] tokens, String vaultName, int formatId, boolean storeErrors)
			throws TokenException
	{
		return getSiteTokenResultSt(tokens, null, vaultName, formatId, !storeErrors);
	}

	TmResult getSiteTokenResultSt(String[] tokens, String[] customData, String vaultName, int formatId, boolean failFast)
			throws TokenException
	{
		long startTime = System.currentTimeMillis();
		if (vaultName == null)
		{
			logger.error("get", "Table name is missing.");
			throw new TokenException("Table name is missing.");
		}
		if (tokens == null || tokens.length == 0)
		{
			logger.error("get", "No tokens passed in.");
			throw new TokenException("No tokens passed in.");
		}
		// Row errors are collected in the result only when failFast is off.
		ErrorHandler ewmh = BatchErrorHandler.Create(!failFast, new TmResult());
		String[] names = service.getVaultNames(vaultName);
		byte[][] cipherTexts = new byte[tokens.length][];
		String[] values = new String[tokens.length];
		try
		{
			// names[2] is the vault table; cipherTexts is filled by position, one entry per token.
			service.vaultManager.getCipherTextByToken(null, names[2], tokens, tokens, cipherTexts);
			NAEAESCipher cipher = new NAEAESCipher("AES/CBC/PKCS5Padding");
			cipher.engineInit(Cipher.DECRYPT_MODE, NAEKey.getSecretKey(names[0], service.getSession()),
					TokenServiceImpl.getSecureRandom());
			byte[][] clear = service.doFinalBulkEx(cipher, cipherTexts, tokens, true, ewmh, 0);
			for (int i = 0; i < tokens.length; ++i)
			{
				// A row that failed to decrypt stays null in the output.
				if (clear[i] == null)
					continue;
				values[i] = IngrianProvider.toString(clear[i]);
				// Values shorter than four characters are returned unmasked.
				if (formatId == TokenService.MASK_TOKEN && values[i].length() >= 4)
					values[i] = LegacyTokenService.maskAllButLastFour(values[i]);
			}
		}
		catch (TokenException e)
		{
			if (failFast)
				throw e;
			ewmh.setBatchError(e);
			return ewmh.toTmResult(null);
		}
		catch (Exception e)
		{
			logger.error("get", "Crypto error: " + e.getMessage());
			ewmh.setBatchError("Crypto error in get():" + e.getMessage());
			return ewmh.toTmResult(null);
		}
		long elapsed = System.currentTimeMillis() - startTime;
		// For example 500 tokens in 250 ms give 2000 ops per second; Math.max keeps a zero elapsed
		// time from dividing by zero.
		service.getServiceInfo().setBatchGetOpsPerSecond((int)(tokens.length * 1000L / Math.max(elapsed, 1)));
		if (service.logMaskOperations)
			service.getSession().logEvent("Get data: " + tokens.length + " tokens.");
		return ewmh.toTmResult(values);
	}
}
