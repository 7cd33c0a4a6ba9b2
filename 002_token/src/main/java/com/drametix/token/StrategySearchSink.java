/*
 * Finds the tokens in one table that match a token property's search criteria. The service's vault
 * manager fills a fixed results array, and the non-null prefix of that array is copied into the
 * returned array. The count, and optionally the tokens, go to the session and debug logs. The
 * finally block records throughput on the service info on both success and failure.
 */
package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;

/** Implements the 'base' level Tokenization methods as specified by the Token Service API
 * 
 *
 */
public class StrategySearchSink implements IStrategySearch {

	private static final IngrianLogger logger =
		new IngrianLogger("ingrian.token.StrategySearchSink");

	private TokenServiceImpl service = null;
	
	
	/** Constructor for the search sink
	 */
	public StrategySearchSink(TokenServiceImpl service) {
		logger.info("StrategySearchSink.<init>"," Initializing for get activities");
		
		this.service = service;
	}

	/** Gets tokens from a tokenization table and vault matching the given token property
	 * @param tableName Name of token table to use.
	 * @param vaultName Name of vault to use.
	 * @param tokenProperty The token property whose search criteria is used.
	 * @return tokens
	 * @exception TokenException
	 */
	@Override
	public String[] getByTokenProperty(String tableName, String vaultName, TokenProperty tokenProperty)
		throws TokenException {
			
			
		// Holds at most 10000 tokens; the copy loop stops at the first null slot or at that limit.
		String[] results = new String[10000];
		String[] vaultNames = new String[1];
		// Passed to the vault manager as the connection argument while still null.
		Connection tokenValue=null;	
		String[] tokenValues = null;
		long startTime=System.currentTimeMillis();
		
		try {
			

			if(tableName == null)	{
				logger.error("getByTokenProperty", "Table name is missing.");
				throw new TokenException("Table name is missing.");
			}

			if(vaultName != null)
				vaultNames[0] = vaultName;
			else
				vaultNames[0] = null;
				
			// A null tokenProperty fails here, and the catch below rewraps that failure as a
			// TokenException.
			service.vaultManager.getTokenByTokenProperty(tokenValue, results, vaultNames, tableName, tokenProperty.searchCriteria());
	
			ArrayList list = new ArrayList();
			
			for(int i=0;i<10000 && results[i]!=null;i++){
				list.add(results[i]);
			}
			
			tokenValues = new String[list.size()];
			
			for(int i = 0;i<list.size();i++){
				tokenValues[i] = (String)list.get(i);
			}
			
			int size = tokenValues.length;
			
			if (service.logMaskOperations) {
				String logString="getByTokenProperty : got " + size + " tokens.";
				if (service.logTokenValues && size == 1 ) {
					logString = logString.concat("Token: "+service.escapeUnicode(tokenValues[0]));
				}
				service.getSession().logEvent(logString);
			}
			
			if (service.debugLogging) {
				
				String dateString = new Date().toString();
				String debugString = "getByTokenProperty : IP address " + service.ipAddress + " : User " + service.userName + " :  Time " +  dateString + " : " + size + " tokens.";
				
				logger.info("getByTokenProperty: ",debugString);
				
				if (service.logTokenValues) {
					debugString = ("\nTokens : \n");
					for (int i=0; i<size; i++) {
						debugString = debugString.concat(tokenValues[i] + "; ");
						// The i > 0 check skips index 0, so breaks follow indices 10, 20, and so
						// on; the first line holds 11 tokens.
						if ((i > 0) && (i % 10 == 0))
							debugString = debugString.concat("\n ");
					}
					logger.info("getByTokenProperty", debugString);
				}
				
			}

			return tokenValues;

		} catch (Exception e) {
			// Every exception, including the missing-table TokenException above, is rethrown with
			// an " error: " prefix.
			logger.error("getByTokenProperty ", "Error: " + e.getMessage());
			throw (new TokenException(" error: " + e.getMessage()));
		}
		finally {
			
			
			if (tokenValues != null) {
				long now = System.currentTimeMillis();
				
				long diff = now - startTime;
				
				// Example: 500 tokens in 250 ms gives 500 / 0.25 = 2000. A 0 ms run with tokens
				// yields infinity, which the int cast turns into Integer.MAX_VALUE; zero tokens in
				// 0 ms yields NaN, which the cast turns into 0.
				double opsPerSec = (double)tokenValues.length / ((double)diff / 1000d);
				
				
				
				service.getServiceInfo().setBatchGetTokensByDateOpsPerSecond((int)opsPerSec);
			} else {
				// A failure before tokenValues is assigned reports a rate of 0.
				service.getServiceInfo().setBatchGetTokensByDateOpsPerSecond(0);
			}
		}
	}

	
						
}
