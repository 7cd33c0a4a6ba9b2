package com.drametix.token.multisite;

import com.ingrian.internal.ilc.IngrianLogger;
import com.drametix.token.ITokenService;
import com.drametix.token.TokenException;
import com.drametix.token.TokenServiceDob;
import com.drametix.token.TokenServiceImpl;
import com.drametix.token.TokenVaultManager;
import com.drametix.token.multisite.ITokenPropagator.RemoteResource;

import java.util.Iterator;
import java.util.Map;

/**
 * Convenience class for setting up MultiSite token vaults
 *
 */
public class MultiSiteFactory {
	/**
	 * One static logger shared by all factory calls.
	 */
	private static final IngrianLogger logger = new IngrianLogger("ingrian.token.MultiSiteFactory");
	
	/**
	 * Creates the configuration to be used for instantiating multi-site related classes.
	 * @param localSiteID In general, the site ID of the local TVM.
	 * @param multiSiteEnabled true to enable multi-site, false otherwise
	 * @param sitesInfo The sites information
	 * @return the configuration to be used for instantiating multi-site related classes.
	 * @throws TokenException
	 */
	public static MultiSiteConfig createConfig(final String localSiteID, final boolean multiSiteEnabled,
			final Map sitesInfo) throws TokenException {
		// Wraps the given values only; each call builds a new config object.
		return new MultiSiteConfig(localSiteID, multiSiteEnabled, sitesInfo);
	}
	
	/**
	 * Returns the configured propagator for use in propagating tokens to remote nodes.
	 * @param localSiteTokenService The local TokenService object
	 * @param localSiteTokenVaultManager The local TokenVaultManager object
	 * @param config The configuration 
	 * @param logonHost The logon host
	 * @param logonPassphrase The CSP password
	 * @param mySQL_userName The SQL database username
	 * @param mySQL_passWord The SQL database password
	 * @param reservedPassword Passed on to the remote TokenService instances
	 * @return the configured propagator for use in propagating tokens to remote nodes.
	 * @throws TokenException if an error occurs
	 */
	public static ITokenPropagator createPropagator(final ITokenService localSiteTokenService, final TokenVaultManager localSiteTokenVaultManager,
			final MultiSiteConfig config, final String logonHost, final char[] logonPassphrase,
			final String mySQL_userName, final char[] mySQL_passWord,
			final char[] reservedPassword
	) throws TokenException {
		// Created before any site is set up so that the catch below can close the sites already
		// registered if a later site fails.
		final ITokenPropagator tokenPropagator = new TokenPropagator(config.getPropagateToNSites(), config.getContinuePropagationOnError(),config.getStoreToDatabaseAfterRemoteGet());
		final Iterator sitesInfoPartsIterator = config.getSitesInfoPartsIterator();
		TokenServiceImpl remoteTokenServiceImpl = null;
		TokenVaultManager remoteTokenVaultManager = null;
		// Each configured site gets its own TokenServiceImpl and TokenVaultManager. Any failure
		// stops the whole build, and no partly built propagator is returned.
		while (sitesInfoPartsIterator.hasNext()) {
			final MultiSiteConfig.SiteInfoParts siteInfoParts = (MultiSiteConfig.SiteInfoParts) sitesInfoPartsIterator.next();
			logger.debug("createPropagator","Adding remote site: " + siteInfoParts.getSiteName());
			// create the logon, etc. and then add to the MS object.
			final RemoteResource tvmHolder = new RemoteResource();
			try {
				remoteTokenServiceImpl = new TokenServiceImpl(logonHost, logonPassphrase, mySQL_userName, mySQL_passWord, reservedPassword,
						siteInfoParts.getDatabaseType(),
						siteInfoParts.getDatabaseLibraryPath(), siteInfoParts.getHostName(), 
						siteInfoParts.getPortNumber(), siteInfoParts.getDatabaseName(),
						siteInfoParts.getJdbcDriverOverride(), siteInfoParts.getJdbcUrlOverride(), 
						siteInfoParts.getMaxDbConnectionIdleTime(),siteInfoParts.getPoolProperties());
				// Stored in the holder right away, so the catch can close the service even if
				// building the vault manager fails.
				tvmHolder.ts = remoteTokenServiceImpl;

				remoteTokenVaultManager = new TokenVaultManager(siteInfoParts.getDatabaseLibraryPath(), siteInfoParts.getDatabaseType(),siteInfoParts.getPoolProperties());
				tvmHolder.tvm = remoteTokenVaultManager;
				// The vault manager is stored in the holder before initialize, so a failed
				// initialize still gets it closed.
				remoteTokenVaultManager.initialize(siteInfoParts.getHostName(), siteInfoParts.getPortNumber(), siteInfoParts.getDatabaseName()
						, siteInfoParts.getDatabaseType(), siteInfoParts.getJdbcDriverOverride(), siteInfoParts.getJdbcUrlOverride(),siteInfoParts.getMaxDbConnectionIdleTime());
				TokenServiceDob remoteTokenServiceDob = new TokenServiceDob();
				remoteTokenVaultManager.setCredentials(mySQL_userName,
						remoteTokenServiceDob.processStringMultiSite(String.valueOf(mySQL_passWord)));

				// A site is registered only after all of its setup succeeds. Before that, only the
				// catch owns its resources.
				tokenPropagator.add(siteInfoParts.getSiteIDAsInt(), tvmHolder);
			} catch (Exception e) {
				if (tvmHolder.ts != null) {
					tvmHolder.ts.closeService();
				}
				if (tvmHolder.tvm != null) {
					tvmHolder.tvm.close();
				}
				// Also closes every site registered on earlier passes, then rethrows as a
				// TokenException.
				tokenPropagator.close();
				throw new TokenException(e);
			}
		}
		// now set up the local:
		RemoteResource tvmHolder = new RemoteResource();
		// localSiteTokenService must be a TokenServiceImpl, or this cast throws
		// ClassCastException.
		tvmHolder.ts = (TokenServiceImpl) localSiteTokenService;
		tvmHolder.tvm = localSiteTokenVaultManager;
		logger.debug("createPropagator","Adding local site: " + config.getLocalSiteID());
		// The local site goes in last, in the same map keyed by site ID, so it replaces any entry
		// with that ID. From here on, close() on the propagator also closes these local objects.
		tokenPropagator.add(config.getLocalSiteID(), tvmHolder);
		return tokenPropagator;
	}
	
}
