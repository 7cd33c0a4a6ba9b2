/*
 * Checks its arguments, then writes one property string per token through the service's vault
 * manager and returns a single SiteBean that carries the number of rows updated. Each property's
 * toString is paired by index with the token at the same position. Debug and session logging
 * follow the write.
 */
package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;

import java.sql.Connection;
import java.util.Date;

/**
 * Implements the 'base' level update TokenProperty methods.
 */
public class StrategyUpdateTokenPropertySink implements IStrategyUpdateTokenProperty {

	private static final IngrianLogger logger =
		new IngrianLogger("ingrian.token.StrategyUpdateTokenPropertySink");

	private TokenServiceImpl service = null;
	
	
	/**
	 * Constructor for the update sink
	 */
	public StrategyUpdateTokenPropertySink(TokenServiceImpl service) {
		logger.info("StrategyUpdateTokenPropertySink.<init>"," Initializing for update activities");
		
		this.service = service;
	}

	
	
	@Override
	public SiteBean[] updateTokenProperty(String tableName, String[] tokens, TokenProperty[] tokenProperty, boolean truncate) throws TokenException {
		int updated = 0;
		SiteBean[] bean = new SiteBean[1];
		SiteBean bea = new SiteBean();
		// The checks run in order: table name, non-empty tokens, non-empty properties, equal
		// lengths, no null token, no null property. The first check that fails throws.
		if (tableName == null) {
			logger.error("UpdateTokenProperty", "Table name is missing.");
			throw (new TokenException("Table name is missing."));
		}

		if ((tokens == null) || (tokens.length == 0)) {
			logger.error("UpdateTokenProperty", "No values passed in.");
			throw (new TokenException("No values passed in."));	
		}
		if ((tokenProperty == null) || (tokenProperty.length == 0)) {
			logger.error("UpadteTokenProperty", "No tokenproperty instance passsed in");
			throw (new TokenException("No tokenproperty instance passsed in"));	
		}

		// Example: 3 tokens with 2 properties throw here before any null check runs.
		if (tokens.length != tokenProperty.length) {
			logger.error("UpadteTokenProperty", "Both values and tokenProperty should have same number of elements");
			throw (new TokenException("Both values and tokenProperty should have same number of elements"));	
		}
		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i] == null) {
				logger.error("UpdateTokenProperty", "Value cannot be null.");
				throw (new TokenException("Value cannot be null."));
			}
		}
		for (int i = 0; i < tokenProperty.length; i++) {
			if (tokenProperty[i] == null) {
				logger.error("UpdateTokenProperty", "TokenProperty instance cannot be null.");
				throw (new TokenException("TokenProperty cannot be null."));
			}

		}

		// Passed to the vault manager as the connection argument while still null.
		Connection table = null;
		String[] values = new String[tokenProperty.length];
		for ( int i = 0; i < tokenProperty.length; i++) {
			// The stored value is each property's toString, at the same index as its token.
			values[i] = tokenProperty[i].toString();
		}
		
		// The target is element 2 of the names that the service returns for the table.
		updated = service.vaultManager.updateTokenProperty(table, service.getVaultNames(tableName)[2], tokens, values, truncate);
		bea.setRowsUpdated(updated);
		bean[0]=bea;

		int size = tokens.length;
		
		if (this.service.debugLogging) {		
			String dateString = new Date().toString();
			String debugString = "Updated Values : IP address " + this.service.ipAddress + " : User " + this.service.userName + " :  Time " +  dateString + " : " + size + " values.";
			
			logger.info("updateTokenProperty",debugString);
			
			if (this.service.logTokenValues) {
				debugString = ("\nValues : \n");
				for (int i=0; i<size; i++) {
					debugString = debugString.concat(tokens[i] + "; ");
					// Breaks follow indices 10, 20, and so on, so the first line holds 11 values.
					if ((i > 0) && (i % 10 == 0))
						debugString = debugString.concat("\n ");
				}
				logger.info("updateTokenProperty", debugString);
			}
			
		}
		
		if (this.service.logMaskOperations) {			
			String logString = "Updated Values: " + size + " values.";
			// The value itself is logged only when exactly one value was updated and token logging
			// is on.
			if (this.service.logTokenValues && size == 1 ) {
				logString = logString.concat("Value: "+this.service.escapeUnicode(tokens[0]));
			}
			
			this.service.getSession().logEvent(logString);
		}
		
		return bean;
	}

	@Override
	public SiteBean[] updateTokenProperty(String tableName, String[] tokens, TokenProperty property, boolean truncate) throws TokenException {
		
		// A null tokens array fails here with a NullPointerException before any validation runs.
		// An empty array passes through and is rejected as "No values passed in."
		TokenProperty[] tokenProperty = new TokenProperty[tokens.length];
		for (int i=0; i<tokens.length; i++) {
			tokenProperty[i] = property;
		}
		return updateTokenProperty(tableName,tokens,tokenProperty,truncate);
	}

}
