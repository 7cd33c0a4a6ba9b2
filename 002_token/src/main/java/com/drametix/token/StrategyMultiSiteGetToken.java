package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;
import com.drametix.token.multisite.ITokenPropagator;
import com.drametix.token.multisite.MultiSiteConfig;

import java.util.List;

/** Gets tokens via multi-site methods
 * 
 * 
 *
 */
public class StrategyMultiSiteGetToken implements TokenRetriever {

	private static final IngrianLogger logger =
		new IngrianLogger("ingrian.token.StrategyMultiSiteGetToken");
		
	private MultiSiteConfig config = null;
	private TokenRetriever tokenService = null;
	private ITokenPropagator propagator = null;
	private final boolean debugEnabled;
	private final SiteIdResolver siteIdResolver;
	
	StrategyMultiSiteGetToken(TokenRetriever tokenService, MultiSiteConfig config, 
			ITokenPropagator prop, IHashSiteIdGenerator hashedIDGen) {
		
		logger.info("StrategyMultiSiteGetToken.<init>","Setting up TM for multi-site getToken operations");
		this.tokenService=tokenService;
		this.config = config;
		this.propagator = prop;
		
		if (config.isUseCustomSiteIDGenAlgo()) {
			logger.info("StrategyMultiSiteGetToken.<init>","Registering custom site ID generator");
			this.siteIdResolver = new SiteIdResolver(hashedIDGen);
		} else {
			logger.info("StrategyMultiSiteGetToken.<init>","Default site ID generator will be used as no implementation is registered");
			this.siteIdResolver = new SiteIdResolver(hashedIDGen);
		}

		// Read once here, so a later change to the logger level does not affect this instance.
		this.debugEnabled = logger.isDebugEnabled();
	}
	
	/** Gets a token based on the given parameters.
	 * @param value The value from which to derive the token.
	 * @param vaultName Name of vault to use.
	 * @return token
	 * @exception TokenException
	 */
	@Override
	public String getToken(String value, String tweak, String vaultName)
		throws TokenException {
			
		// A null tweak becomes a one-element array holding null. The array form then takes its
		// single-value branch.
		String[] out = getToken(new String[] {value}, new String[] {tweak}, vaultName);
		return out[0];
	}

	/** Gets a tokens based on the given parameters.
	 * @param value array of values from which to derive the token.
	 * @param vaultName Name of vault to use.
	 * @return token
	 * @exception TokenException
	 */
	@Override
	public String[] getToken(String[] values, String[] tweak, String vaultName) throws TokenException {
		String[] tokens=null;
		String[] remoteTokens=null;

		if (values.length == 1) {
			// The resolved site ID sets which site the per-value lookup starts from.
			int dataID = siteIdResolver.resolveSiteId(values[0]);
			String tweakValue = null;
			if (tweak != null)
				tweakValue = tweak[0];
			return new String[] { getToken(values[0], tweakValue, vaultName, dataID) };
		} else {

			// 1.  try local site.  If it says no data, then try remote
			// 2.  try remote site.  If it says no data, then try next remote

			try {
				if (debugEnabled) logger.debug("insert","Trying local getToken");
				// For a vault outside multi-site, this local result is returned as is, even with
				// null entries.
				tokens = tokenService.getToken(values, tweak, vaultName);
				if (debugEnabled) logger.debug("insert","Returned from local getToken");

				if (config.vaultParticipates(vaultName)) {
					// if any of the tokens are null, 
					// then try other remotes for the missing data
					if (hasMissingTokens(tokens)) {
						// keep going
					} else {
						// we got all data...
						if (debugEnabled) logger.debug("insert","Got all data from getToken call");
						return tokens;
					}

				} else {
					// vault doesn't participate in multi-site, just return output or propagate exception
					if (debugEnabled) logger.debug("insert","Got all data from getToken call");
					return tokens;
				}

			} catch (Exception e) {
				
				// Only a participating vault goes on to the remotes. Any other vault gets the
				// local failure rethrown as a TokenException.
				logger.warn("insert","Exception calling getToken: " + e.getLocalizedMessage() + ". Trying remotes");
				if (!config.vaultParticipates(vaultName))
					throw new TokenException(e.toString());
			}
			
			// With no usable local result, start from all nulls so every slot can be filled from
			// the remotes. A local array of a different length than values makes every remote
			// merge fail.
			if ((tokens != null) && (tokens.length != 0)) {
				//keep going
			} else {
				tokens=new String[values.length];
			}

			// local fail, now try remote 
			for (int i=0; i<propagator.getSize(); i++) {
				// Site IDs and propagator indexes are the same numbers, so the local site is
				// skipped by index.
				if (i!= config.getLocalSiteID()) {

					ITokenPropagator.RemoteResource site = propagator.get(i);

					if (debugEnabled) 
						logger.debug("getToken", "Trying TM site ID " + i);
					try {

						remoteTokens = site.ts.getToken(values, tweak, vaultName);
						// Returns only once every slot is filled. A site that fills only some
						// slots still keeps them for the next site.
						if (!propagateMissingTokens(remoteTokens, i, tokens,
								vaultName)) {
							if (debugEnabled)
								logger.debug("getToken","Failed to get all data from site ID " + i);
						} else {
							// missing tokens propagated, we're done
							if (debugEnabled)
								logger.debug("getToken","Got all data from site ID " + i);
							return tokens;
						}

					} catch (Exception e) {
						
						// log it and move on to the next site
						logger.warn("getToken", "Exception at site, " + i + ": " + e.getLocalizedMessage() + ". Continuing");
					}
				} else {
					if (debugEnabled) 
						logger.debug("getToken", "Not trying TM site ID " + i + ".  It's the local site.");
				}
			}

			// remoteTokens holds the result of the last remote call that completed. If it is
			// non-null, a partly filled array is returned with null in the unfilled slots. Only
			// when no remote call completed is an exception thrown.
			if (remoteTokens != null) {
				return tokens;
			} else {
				throw new TokenException("Unable to get token from any site");
			}
		}
	}

	// fills the null entries of mainArray from tokens and propagates each
	// token found; returns true if mainArray has no null entries left
	private boolean propagateMissingTokens(String[] tokens, int tokenArray,
			String[] mainArray, String vaultName) {

		// different sizes cannot be matched up
		if ( tokens.length != mainArray.length) {
			// Filled slots are never overwritten, and a null from the remote leaves the slot open.
			// Example: main {A,null,null} and remote {A,B,null} give {A,B,null} and false.
			return false;	// this will cause us to go to the next site
		}
		
		boolean hasAllData=true;
		
		// for each index in token array, where mainArry is null, check if tokens is non-null
		// if yes, copy it to mainArray
		// if no, complain.
		for (int i=0; i<mainArray.length; i++) {
			if (mainArray[i] == null) {
				if (tokens[i] != null) {
					
					// if we got data from the remote, put it to other TMs
					mainArray[i] = tokens[i];
					
					try {
						if (debugEnabled) 
							logger.debug("coalesceArrays", "Propagating token to sites (except " + tokenArray + "): " + config.getAllSiteIDs());
						// tokenArray is the ID of the site the token came from. A failed
						// propagation is only logged; the token still counts as found.
						propagator.propagate(tokens[i], vaultName,
								config.getAllSiteIDs(), tokenArray);
							
					} catch (TokenException e) {
						// it's OK, but we want to take note
						logger.warn("coalesceArrays", "Unable to propagate to sites (except " + tokenArray + "): " +
								config.getAllSiteIDs() + ": " + e.getLocalizedMessage() );
					}
					
				} else {
					// we still have null, so mark hasAllData to false
					hasAllData=false;
				}
			}
		}
		return hasAllData;
	}

	/**
	 * Looks up one value. appID rotates the starting site. Example: 3 sites and appID 4 visit
	 * sites 1, 2, 0.
	 */
	public String getToken(String value, String tweak, String vaultName, 
			int appID) throws TokenException 
		{
			String tokenValue=null;
			ITokenPropagator.RemoteResource site = null;
			
			List<Integer> siteIDs = config.getAllSiteIDs();

			int[] sIDs = new int[siteIDs.size()];
			
			int tsSnapshot = propagator.getSize();
			int propagatorsPropagateTo = propagator.getPropagatedToNSites();
			int mySiteID = config.getLocalSiteID();
			
			// "LocalOnly" tries local first and copies a remote hit to the local site only. Any
			// other value takes the second branch.
			String getToDB = config.getStoreToDatabaseAfterRemoteGet();

			for (int i=0; i<sIDs.length; i++) {
				sIDs[i] = siteIDs.get(i);
			}
			
			// first do it the old way
			if (getToDB.equalsIgnoreCase("LocalOnly")) {
			
				// 1.  try local site.  If it says no data, then try remote
				// 2.  try remote site.  If it says no data, then try next remote
				
				try {
					
					if (debugEnabled) logger.debug("insert","Trying local getToken");
					
					tokenValue = tokenService.getToken(value, tweak, vaultName);
	
					if (debugEnabled) logger.debug("insert","Returned from local getToken");
					
					if (config.vaultParticipates(vaultName)) {						
						if (tokenValue != null) {
							if (debugEnabled) logger.debug("insert","Got all data from getToken call");
							return tokenValue;
						} else {
							// keep looking...
						}
					} else {
						// vault doesn't participate in multi-site, just return output or propagate exception
						if (debugEnabled) logger.debug("insert","Got all data from getToken call");
						return tokenValue;
					}			
					
				} catch (Exception e) {
					// local fail, now try remote data
					logger.warn("insert","Exception calling getToken: " + 
							e.getLocalizedMessage() + ". Trying remotes");
					
					if (!config.vaultParticipates(vaultName))
						throw new TokenException(e.toString());
				}
				for (int i=0; i<tsSnapshot; i++) {	
					int adjI = (i + appID) % tsSnapshot;
					
					// don't talk to the local site!
					if (adjI!= mySiteID) {
	
						site = propagator.get(adjI);
	
						if (debugEnabled) logger.debug("getToken", "Trying TM site ID " + adjI);
						
						try {							
							// The target list is only the local site, so a token found remotely is
							// stored back locally.
							int sIDArray[] = new int[] {mySiteID};
							
							tokenValue = site.ts.getToken(value, tweak, vaultName);
							
							if (tokenValue != null) {
								if (debugEnabled) logger.debug("getToken", "Replicating token to local site " + mySiteID + " from site " + adjI);
								propagator.propagate(tokenValue, vaultName, sIDArray, adjI);
	
								return tokenValue;
							} else {
								// keep trying
							}				
						} catch (Exception e) {
							// remote fail, keep trying
							logger.warn("getToken", "Exception at site, " + i + ": " + e.getLocalizedMessage() + ". Continuing");
							
							// Reached with a token only when the remote lookup worked but the copy
							// to the local site threw. The token is still returned.
							if (tokenValue != null) {
								return tokenValue;
							}
						}					
					} else {
						if (debugEnabled) logger.debug("getToken", "Not trying TM site ID " + adjI + ".  It's the local site.");
					}
				}
				
				if (tokenValue == null) {
					throw new TokenException("Unable to get token from any site");
				}
			} else {
				tokenValue = null;

				// With no propagation, or for a vault outside multi-site, local is tried once up front.
				// With no propagation it is skipped in the loop. With propagation, the local site is
				// visited in rotation through tokenService.
				if (propagatorsPropagateTo == 0 || !config.vaultParticipates(vaultName)) {
					try {
					if (debugEnabled) logger.debug("insert","Trying local getToken");
					
					tokenValue = tokenService.getToken(value, tweak, vaultName);

					if (debugEnabled) logger.debug("insert","Returned from local getToken");
					
					if (config.vaultParticipates(vaultName)) {						
						if (tokenValue != null) {
							if (debugEnabled) logger.debug("insert","Got all data from getToken call");
							return tokenValue;
						} else {
							// keep looking...
						}
					} else {
						// vault doesn't participate in multi-site, just return output or propagate exception
						if (debugEnabled) logger.debug("insert","Got all data from getToken call");
						return tokenValue;
					}									
					} catch (Exception e) {
						// local fail, now try remote data
						logger.warn("insert","Exception calling getToken: " + 
								e.getLocalizedMessage() + ". Trying remotes");
						
						if (!config.vaultParticipates(vaultName))
							throw new TokenException(e.toString());
					}
				}
				
				for (int i=0; i<tsSnapshot; i++) {	
					int adjI = (i + appID) % tsSnapshot;
					
					if ((adjI!= mySiteID) || (propagatorsPropagateTo != 0 )){
						// When propagation is not happening, do not talk to local site. If propagation is happening talk to local site.
	
							site = propagator.get(adjI);
							
							try {									
								if (adjI!= mySiteID)
								{
									tokenValue = site.ts.getToken(value, tweak, vaultName);
								}
								else
								{
									tokenValue = tokenService.getToken(value, tweak, vaultName);
								}	
								if (tokenValue != null) {
									// "Disable" returns the token without propagating it or
									// updating site status.
									if (getToDB.equalsIgnoreCase("Disable")) {
										
										return tokenValue;
									}
									else if (getToDB.equalsIgnoreCase("AllMissingSites")) {
										// Need to implement
									}
									// Propagate the token to all sites when propagation is enabled
									try
									{
										if (propagatorsPropagateTo != 0 )
										{
											// Sends the token to every configured site and records
											// "S" or "E" against the source site, depending on the
											// result.
											if(propagator.propagate(tokenValue, vaultName, sIDs, adjI))
											{	propagator.updateSite(vaultName, adjI, "S", tokenValue);
											}
											else{propagator.updateSite(vaultName, adjI, "E", tokenValue);}
										}
									}
									catch(Exception e){logger.warn("getToken", "Error in propagation, " + i + ": " + e.getLocalizedMessage() + ". Rturning token");}
									// A propagation error does not block returning the token.
									return tokenValue;
								} else {
									// keep trying
								}				
							} catch (Exception e) {
								// remote fail, keep trying
								logger.warn("getToken", "Exception at site, " + i + ": " + e.getLocalizedMessage() + ". Continuing");
							}					
						} else {
						if (debugEnabled) logger.debug("getToken", "Not trying TM site ID " + adjI + ".  It's the local site.");
					}
				}
					
				if (tokenValue == null) {
					throw new TokenException("Unable to get token from any site");
				}
			}
			return tokenValue;
			}



	// returns true if the token array is null or contains a null value
	private boolean hasMissingTokens(String[] tokens) {

		// A null array counts as missing. An empty array does not, so it is returned as complete.
		if (tokens == null)
			return true;
		
		boolean missingTokens=false;

		
		for (int i=0; i<tokens.length; i++) {
			if (tokens[i] == null) {
				return true;
			}
		}
		return missingTokens;
	}
}
