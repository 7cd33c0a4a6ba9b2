package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;
import com.ingrian.security.nae.HmacSHA256;
import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAESecretKey;
import com.ingrian.security.nae.NAESession;

/**
 * Finds the tokens of cleartext values: each value is MACed with the vault's HMAC key, as
 * StrategyDeleteValueSink does, and the vault is searched by MAC and custom data.
 */
class GetTokenSink implements TokenRetriever
{
	private static final IngrianLogger logger = new IngrianLogger("ingrian.token.GetTokenSink");

	private TokenServiceImpl service = null;

	GetTokenSink(TokenServiceImpl service)
	{
		logger.info("GetTokenSink.<init>", "Initializing for getToken activities");
		this.service = service;
	}

	/**
	 * MACs the UTF-8 bytes of the values with the named key, through the async crypto engine when
	 * the key manager reports local crypto.
	 */
	static byte[][] mac(TokenServiceImpl service, String hmacKeyName, byte[][] values) throws Exception
	{
		NAESecretKey key = NAEKey.getSecretKey(hmacKeyName, service.getSession());
		if (NAESession.isLocalCrypto())
			return service.asyncCrypto.mac(values, key).getMac();
		return service.doFinalBulkEx(new HmacSHA256(key), values);
	}

	@Override
	public String getToken(String value, String customData, String vaultName) throws TokenException
	{
		return getSiteTokens(new String[] {value}, new String[] {customData}, vaultName)[0];
	}

	@Override
	public String[] getToken(String[] values, String[] customData, String vaultName) throws TokenException
	{
		return getSiteTokens(values, customData, vaultName);
	}

	/**
	 * Returns one token per value, null for a value that is not in the vault.
	 */
	String[] getSiteTokens(String[] values, String[] customData, String vaultName) throws TokenException
	{
		long startTime = System.currentTimeMillis();
		if (vaultName == null)
		{
			logger.error("getToken", "Table name is missing.");
			throw new TokenException("Table name is missing.");
		}
		if (values == null || values.length == 0)
		{
			logger.error("getToken", "No values passed in.");
			throw new TokenException("No values passed in.");
		}
		if (customData != null && customData.length != 0 && customData.length != values.length)
		{
			logger.error("getToken", "The values and customData arrays must have the same number of elements.");
			throw new TokenException("The values and customData arrays must have the same number of elements.");
		}
		String[] names = service.getVaultNames(vaultName);
		byte[][] bytes = new byte[values.length][];
		String[] tokens = new String[values.length];
		try
		{
			for (int i = 0; i < values.length; ++i)
			{
				if (values[i] == null)
				{
					logger.error("getToken", "Value cannot be null.");
					throw new TokenException("Value cannot be null.");
				}
				bytes[i] = values[i].getBytes("UTF-8");
			}
			byte[][] macs = mac(service, names[1], bytes);
			service.vaultManager.getTokenByMACValue(null, names[2],
					customData != null && customData.length != 0 ? customData : new String[values.length], macs, tokens);
		}
		catch (TokenException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			logger.error("getToken", "Crypto error: " + e.getMessage());
			throw new TokenException("Crypto error in getToken():" + e.getMessage());
		}
		long elapsed = System.currentTimeMillis() - startTime;
		service.getServiceInfo().setBatchGetTokenOpsPerSecond((int)(values.length * 1000L / Math.max(elapsed, 1)));
		return tokens;
	}
}
