/*
 * Supplies an integer site identifier through one call that may throw TokenException.
 */
package com.drametix.token;

public interface IHashSiteIdGenerator {
	int hashSiteID() throws TokenException;
}
