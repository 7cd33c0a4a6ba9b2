package com.drametix.token.multisite;

import com.drametix.token.SiteBean;
import com.drametix.token.TokenException;
import com.drametix.token.TokenProperty;
import com.drametix.token.TokenServiceImpl;
import com.drametix.token.TokenVaultManager;

import java.util.Iterator;
import java.util.List;

/**
 * An object that propagates tokens to remote locations
 */
public interface ITokenPropagator {

	/**
	 * The service and vault manager of one site, registered by site ID.
	 */
	public static class RemoteResource {
		public TokenServiceImpl ts;
		public TokenVaultManager tvm;
	}

	/**
	 * Adds a site to the list of propagation targets.
	 * @param siteId The site ID
	 * @param resource The resources of the site
	 */
	public void add(int siteId, RemoteResource resource);

	/**
	 * Returns the resource for a specific site
	 * @param siteId The site ID
	 * @return the resource registered for the site
	 */
	public RemoteResource get(int siteId);

	/**
	 * Returns the number of registered sites
	 * @return the number of registered sites
	 */
	public int getSize();

	/**
	 * Creates lockable objects for each table name in the iterator
	 * @param namesOfTables
	 * @throws TokenException
	 */
	public void createDbLockObject(Iterator namesOfTables) throws TokenException;

    /**
     * Propagate the token from the local site to remote sites
     * @param token The token to propagate
     * @param table The name of the Token Vault table
	 * @param siteIds A list of all site IDs (from database table SITE)
     * @param localSiteId The local site ID
     * @return true if propagation to all sites successful, false otherwise
     * @throws TokenException
     */
    public boolean propagate(String token, String table, int[] siteIds, int localSiteId) throws TokenException;

    /**
     * Propagate each of the tokens to remote sites
     * @param tokens
     * @param table The name of the Token Vault table
	 * @param siteIds A list of all site IDs (from database table SITE)
     * @throws TokenException
     */
    public void propagate(String[] tokens, String table, int[] siteIds) throws TokenException;

    /**
     * Propagate the token from the local site to remote sites
     * @param token
     * @param table The name of the Token Vault table
	 * @param siteIds List of all SITE_IDs (from database table SITE)
     * @param localSiteId The local site ID
     * @throws TokenException
     */
    public void propagate(String token, String table, List siteIds, int localSiteId) throws TokenException;

    /**
     * Propagate the tokens from the local site to remote sites
     * @param tokens
     * @param table The name of the Token Vault table
     * @param siteIds List of all SITE_IDs (from database table SITE)
     * @param localSiteId
     * @throws TokenException
     */
    public void propagate(String[] tokens, String table, List siteIds, int localSiteId) throws TokenException;

    /**
     * Delete token from all remote sites and IGNORE the local site
     * @param table
     * @param tokenProperty
     * @param localSiteId
     * @throws TokenException
     */
	void deleteTokenByTokenProperty(String table, TokenProperty tokenProperty
			, List siteIds, int localSiteId, SiteBean[] siteBeans) throws TokenException;

    /**
     * Delete token from all remote sites and IGNORE the local site
     * @param token
     * @param table The name of the Token Vault table
	 * @param siteIds List of all SITE_IDs (from database table SITE)
     * @param localSiteId
     * @throws TokenException
     */
	public void deleteToken(String token, String table, List siteIds, int localSiteId) throws TokenException;

    /**
     * Delete tokens from all remote sites and IGNORE the local site
     * @param tokens
     * @param table The name of the Token Vault table
     * @param siteIds
     * @param localSiteId
     * @throws TokenException
     */
	void deleteToken(String[] tokens, String table, List siteIds, int localSiteId
			, SiteBean[] siteBeans) throws TokenException;

    /**
     * Delete token based on value from all remote sites and IGNORE the local site
     * @param value
     * @param table The name of the Token Vault table
	 * @param siteIds List of all SITE_IDs (from database table SITE)
     * @param localSiteId
     * @throws TokenException
     */
	public void deleteValue(String value, String table, String key, List siteIds, int localSiteId) throws TokenException;

    /**
     * Delete tokens based on values from all remote sites and IGNORE the local site
     * @param values
     * @param tables The names of the Token Vault tables
	 * @param siteIds List of all SITE_IDs (from database table SITE)
     * @param localSiteId
     * @throws TokenException
     */
	public void deleteValue(String[] values, String[] tables, String key, List siteIds, int localSiteId) throws TokenException;

    /**
	 * Deletes a token from the local instance
	 * @param token
	 * @param siteId
	 * @throws TokenException
	 */
	public void deleteFromLocal(String token, String table, int siteId) throws TokenException;

	/**
	 * Deletes tokens from the local instance
	 * @param tokens
	 * @param siteId
	 * @throws TokenException
	 */
	public void deleteFromLocal(String[] tokens, String table, int siteId) throws TokenException;

	/**
	 * Deletes a token from the remote instance
	 * @param token
	 * @param siteId
	 * @throws TokenException
	 */
	public void deleteFromRemote(String token, String table, int siteId) throws TokenException;

	/**
	 * Deletes tokens from the remote instance
	 * @param tokens
	 * @param siteId
	 * @throws TokenException
	 */
	public void deleteFromRemote(String[] tokens, String table, int siteId) throws TokenException;

	/**
	 * Close remote connections
	 */
	public void close();

	/**
	 * Updates the Propagated field value of a token on the given site
	 * @param table
	 * @param siteId
	 * @param propagated
	 * @param token
	 */
	public void updateSite(String table, int siteId, String propagated, String token) throws TokenException;

    /**
	 * Method to get the number of sites to which token data need to be propagated(put)
	 * @return Number of sites to propagate
	 */
	public int getPropagatedToNSites();

	/**
	 * Applies the given properties to each token at every site except localSiteId. Site IDs are
	 * treated as positions 0 to siteIds.size() - 1, so siteBeans must be at least that long. Each
	 * non-local position gets one SiteBean, either the first one returned by that site or a
	 * FAILURE bean holding the exception text. siteBeans[localSiteId] is left untouched.
	 */
	public void updateTokenProperty(String table, String[] tokens,
			TokenProperty[] tokenProperties, boolean overwrite, List siteIds,
			int localSiteId, SiteBean[] siteBeans) throws TokenException;
	
}
