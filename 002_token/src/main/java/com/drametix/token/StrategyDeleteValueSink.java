/*
 * Deletes stored values from a token vault by their HMAC-SHA256 rather than by cleartext. Each
 * overload widens its input into the four-argument array form, which validates the arguments, MACs
 * the UTF-8 bytes of the values in chunks of up to 10000 with the vault's key, and passes the MACs
 * with per-value custom data to the vault manager. The MAC is computed by the token service's
 * async crypto when crypto is local, or by a HmacSHA256 object otherwise. Afterwards it optionally
 * logs the count and records a session event.
 */
package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;
import com.ingrian.internal.xml.XMLException;
import com.ingrian.security.nae.HmacSHA256;
import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAESecretKey;
import com.ingrian.security.nae.NAESession;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Date;

class StrategyDeleteValueSink implements ValueDeleter
{	
	
	private static final IngrianLogger logger = new IngrianLogger("ingrian.token.StrategyDeleteValueSink");
	
	/**
	 * Supplies session, vault names, key lookup, crypto helper and logging flags; every deletion
	 * dereferences it, so it must be non-null.
	 */
	private TokenServiceImpl tokenService = null;
	
	StrategyDeleteValueSink(TokenServiceImpl tokenService)
	{
		logger.info("StrategyDeleteValueSink.<init>", "Initializing for deleteValue activities");
		this.tokenService = tokenService;
	}

	@Override
	public void deleteValue(String value, String vaultName) throws TokenException
	{
		// A null customData array means no value carries custom data.
		deleteValue(new String[] {value}, null, vaultName);		
	}

	
	@Override
	public void deleteValue(String value, String customData, String vaultName) throws TokenException
	{
		deleteValue(new String[] {value}, new String[] {customData}, vaultName);
	}


	@Override
	public void deleteValue(String [] values, String vaultName) throws TokenException
	{
		deleteValue(values, null, vaultName);
	}


	@Override
	public void deleteValue(String[] values, String[] customData, String vaultName) throws TokenException
	{
		if (vaultName == null)
		{
			logger.error("deleteValue", "Table name is missing.");
			throw new TokenException("Table name is missing.");
		}
		if (values == null || values.length == 0)
		{
			logger.error("deleteValue", "No values passed in.");
			throw new TokenException("No values passed in.");
 		}
		if (customData != null)
		{
			// An empty customData array is treated like null, so it skips the length check.
			if (customData.length == 0) customData = null;
			else if (customData.length != values.length)
			{
				logger.error("deleteValue", "The values and customData arrays must have the same number of elements.");
				throw new TokenException("The values and customData arrays must have the same number of elements.");
			}
		}
		
		try
		{
			// The name at index 1 of getVaultNames is the key used for the MACs; the name at index
			// 2 is the one passed to deleteValues.
			NAESecretKey delKey = NAEKey.getSecretKey(tokenService.getVaultNames(vaultName)[1], tokenService.getSession());
			HmacSHA256 hmac = null;
			// The HmacSHA256 object is built only for non-local crypto; the local path MACs
			// through asyncCrypto instead.
			if (!NAESession.isLocalCrypto()) hmac =  new HmacSHA256(delKey);
			int i=0, elements = 0, offset = 0;
			// Chunks hold at most 10000 values: for 25000 values, offset goes 0, 10000, 20000 and
			// elements becomes 5000 on the third pass.
			if (values.length < 10000) elements = values.length;
			else elements = 10000;
			byte[][] valuesToDelete = new byte[elements][];
			String[] tokens_custom_data = new String[elements];
			byte[][] macs = null;
			while (offset < values.length)
			{
				// put values being deleted & their custom data in chunks of at most 10000
				for ( i=0; i < elements; ++i)
				{
					// A null value throws in the middle of the loop, after any earlier chunks have
					// already been deleted.
					if (values[offset+i] != null)
						valuesToDelete[i] = values[offset+i].getBytes("UTF-8");
					else 
					{
						logger.error("deleteValue", "Value cannot be null.");
						throw new TokenException("Value cannot be null.");
					}
					// Null, empty or whitespace-only custom data is sent as null; custom data
					// longer than getMaxTokenLength is rejected, with a one-based element number
					// in the message.
					if (customData!= null && customData[offset+i] != null && !customData[offset+i].trim().isEmpty())
					{
						// check custom data
						if (customData[offset+i].length() > tokenService.getMaxTokenLength())
						{
							logger.error("deleteValue", "Custom data for element " + (offset + i + 1) + " exceeds the maximum custom data length of " + tokenService.getMaxTokenLength());
							throw new TokenException("Custom data for element " + (offset + i + 1) + " exceeds the maximum custom data length of " + tokenService.getMaxTokenLength());
						}
						tokens_custom_data[i] = customData[offset+i];
					}
					else tokens_custom_data[i] = null;
				}
				macs = null;
				// convert these values to macs
				if (NAESession.isLocalCrypto())
				{
					macs = tokenService.asyncCrypto.mac(valuesToDelete, delKey).getMac();
				}
				else macs = hmac.doFinalBulk(valuesToDelete);
				
				// Only MACs and custom data reach the vault manager, so rows are matched on those,
				// not on cleartext.
				tokenService.vaultManager.deleteValues(null, tokenService.getVaultNames(vaultName)[2], tokens_custom_data, macs);
				offset += elements;
				// if fewer than a full chunk of values is left to delete, only do those
				if (values.length - offset < 10000)
				{
					elements = values.length - offset;
				}
				else elements = 10000;				
			}
			
			// The count is the number of values passed in, not a figure reported back by the vault
			// manager.
			int noOfValuesDeleted = values.length;
			if (tokenService.debugLogging)
			{
				String dignity = new Date().toString();
				String msg = "Delete Values : IP address " + tokenService.ipAddress + " : User " + tokenService.userName + " :  Time " + dignity + " : " + noOfValuesDeleted + " values.";
				logger.info("deleteValue", msg);
			}
			if (tokenService.logMaskOperations)
				tokenService.getSession().logEvent("Delete Values: " + noOfValuesDeleted + " values.");
		}
		catch (GeneralSecurityException e)
		{
			logger.error("deleteValue" , "Crypto error: " + e.getMessage());
			throw new TokenException("Crypto error in deleteValue():" + e.getMessage());
		}			
		catch(XMLException e)
		{
			logger.error("deleteValue" , "Crypto error: " + e.getMessage());
			throw new TokenException("Crypto error in deleteValue():" + e.getMessage());
		}			
		catch(IOException e)
		{
			logger.error("deleteValue","Crypto error: " + e.getMessage());
			throw new TokenException("Crypto error in deleteValue():" + e.getMessage());			
		}
		catch(Exception e)
		{
			// This catch also receives TokenExceptions raised inside the try, so they are rethrown
			// with the crypto-error prefix added.
			logger.error("deleteValue ","Error: " + e.getMessage());
			throw new TokenException("Crypto error in deleteValue():" + e.getMessage());			
		}
	}
}
