/*
 * Deletes tokens from a named vault, by token value, token array or TokenProperty, reporting
 * results as SiteBean arrays.
 */
package com.drametix.token;

public interface IStrategyDeleteToken
{
	SiteBean[] deleteTokenEx(String vaultName, String tokenParam) throws TokenException;
	
	SiteBean[] deleteTokenEx(String tokenValues[], String vaultName)throws TokenException;

	SiteBean[] deleteTokenByTokenProperty(String vaultName, TokenProperty tokenProperty) throws TokenException;
	
	
}
