/*
 * Returns token strings in a vault matching a TokenProperty and one extra string.
 */
package com.drametix.token;

public interface IStrategySearch 
{
		String [] getByTokenProperty(String vaultName, String property1, TokenProperty tokenProperty)throws TokenException ;
}
