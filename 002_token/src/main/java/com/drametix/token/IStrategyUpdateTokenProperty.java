/*
 * Updates properties of given tokens in a vault, with one property per token or one shared, plus a
 * bulk flag.
 */
package com.drametix.token;

public interface IStrategyUpdateTokenProperty {
	SiteBean[] updateTokenProperty(String vaultName, String[] tokens,
			TokenProperty[] tokenProperty, boolean bulk) throws TokenException;

	SiteBean[] updateTokenProperty(String vaultName, String[] tokens,
			TokenProperty tokenProperty, boolean bulk) throws TokenException;

}
