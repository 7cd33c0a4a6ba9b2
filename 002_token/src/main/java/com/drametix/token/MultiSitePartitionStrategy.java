package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;
import com.drametix.token.multisite.ITokenPropagator;
import com.drametix.token.multisite.MultiSiteConfig;
import com.drametix.token.multisite.MultiSiteConfig.SiteInfoParts;
import com.drametix.token.multisite.MultiSiteUtils;

import java.util.Iterator;

/**
 * Routes inserts across sites. An existing token is returned first if one is found; a single value
 * is inserted at the site its value resolves to and then propagated; batches are always inserted
 * locally.
 */
class MultiSitePartitionStrategy implements TokenOperations {

    /** Logger */
    private static final IngrianLogger LOG = new IngrianLogger("ingrian.token.StrategyMultiSitePartition");
    
    /** The local strategy for Get/Delete */
    private TokenOperations localStrategy = null;

    /** The Token Getter */
	private TokenRetriever tokenGetter = null;

    /** The Multi-Site Config */
    private MultiSiteConfig siteConfig = null;
    
    /** Reponsible for propagating tokens to other sites */
    private ITokenPropagator tokenPropagator = null;
    
    /** Site id mapper which takes the value and returns the id of the site */
    private final SiteIdResolver siteIdMapper;
	
	/** Site IDs in the multisite configuration */
	private int[] siteIds = null;
	
	/** The log level */
	private final boolean debugEnabled;
    
  	/**
     * The Constructor
	 * @throws TokenException 
     * 
     */
	MultiSitePartitionStrategy(final TokenOperations localStrategy, 
			final TokenRetriever tokenGetter,
			final MultiSiteConfig siteConfig, 
			final ITokenPropagator tokenPropagator,
            final IHashSiteIdGenerator hashSiteIDGenerator) throws TokenException {
		// initializeSites runs last because it reads siteConfig. debugEnabled is read once here,
		// so later log level changes do not affect the guarded debug calls.
		LOG.info("StrategyMultiSitePartition.<init>", "Setting up TM for multi-site operations using partitioning");
		this.siteConfig = siteConfig;
		this.tokenPropagator = tokenPropagator; 
		this.localStrategy = localStrategy;
        this.tokenGetter = tokenGetter;
		
		// register the user defined site ID Generator with SiteIDMapper utility
		// class
		if (this.siteConfig.isUseCustomSiteIDGenAlgo()) {
			LOG.info("StrategyMultiSiteGetToken.<init>", "Registering custom site ID generator");
			this.siteIdMapper = new SiteIdResolver(hashSiteIDGenerator);
		} else {
			LOG.info("StrategyMultiSiteGetToken.<init>", "Default site ID generator will be used as no implementation is registered");
			this.siteIdMapper = new SiteIdResolver(hashSiteIDGenerator);
		}
		this.debugEnabled = LOG.isDebugEnabled();
		initializeSites();
	}
	
	/**
	 * Tokenize a single value using the partition strategy.
	 * 
	 * @param value The value to tokenize
	 * @param vaultName The vault to insert into.
	 * @param formatId The format id to use
	 * @param lead Boolean to preserve the leading characters
	 * @param trail Boolean to preserve the trailing characters
	 * @return String tokenized or encrypted value
	 * @throws TokenException Thrown if an error occurs.
	 */
	public String tokenize(final String value, final String vaultName,
			final int formatId, final boolean lead, final boolean trail,
			final String key) throws TokenException {
		return tokenizeWithPrefix(value, null, vaultName, formatId, lead, trail, key);
	}

	/**
	 * Tokenize a single value using the partition strategy.
	 * 
	 * @param value The value to tokenize
	 * @param prefix the prefix to prepend
	 * @param vaultName The vault to insert into.
	 * @param formatId The format id to use
	 * @param lead Boolean to preserve the leading characters
	 * @param trail Boolean to preserve the trailing characters
	 * @return String tokenized or encrypted value
	 * @throws TokenException Thrown if an error occurs.
	 */
	public String tokenizeWithPrefix(final String value, final String prefix,
			final String vaultName, final int formatId, final boolean lead,
			final boolean trail, final String key) throws TokenException {
		// Wrapping the value in one-element arrays sends it down the single-value path in
		// tokenizeBatch (length == 1), which includes site routing and propagation.
		return tokenizeArrays(new String[] { value },
				new String[] { prefix }, vaultName, formatId, lead,
				trail, key)[0];
	}

	/**
	 * Tokenize a list of values using the partition strategy.
	 * 
	 * @param values The list of values to tokenize
	 * @param vaultName The vault to insert into.
	 * @param formatId The format id to use
	 * @param lead Boolean to preserve the leading characters
	 * @param trail Boolean to preserve the trailing characters
	 * @param key the key to use
	 * @return String tokenized or encrypted value
	 * @throws TokenException Thrown if an error occurs.
	 */
	public String[] tokenizeArray(final String[] values, final String vaultName,
			final int formatId, final boolean lead, final boolean trail,
			String key) throws TokenException {
		return tokenizeArrays(values, null, vaultName, formatId, lead,
				trail, key);
	}
	
	/**
	 * Tokenize a list of values using the partition strategy.
	 * 
	 * @param values The list of values to tokenize
	 * @param prefixArray the prefixes to prepend
	 * @param vaultName The vault to insert into.
	 * @param formatId The format id to use
	 * @param lead Boolean to preserve the leading characters
	 * @param trail Boolean to preserve the trailing characters
	 * @param key the key to use
	 * @return String tokenized or encrypted value
	 * @throws TokenException Thrown if an error occurs.
	 */
	public String[] tokenizeArrays(final String[] values,
			final String[] prefixArray, final String vaultName,
			final int formatId, final boolean lead, final boolean trail,
			final String key) throws TokenException {
	
			// Only the output array is returned; the result's status is not checked here.
			return tokenizeBatch(values, prefixArray, vaultName, formatId, lead,
					false, trail, key).getOutput();
	}

	
	/**
	 * Tokenize a list of values using the partition strategy.
	 * A single value is inserted at the site it hashes to and propagated
	 * to the other sites on success; batches are inserted locally.
	 * 
	 * @param values The list of values to tokenize
	 * @param prefixes The array of prefixes
	 * @param vaultName The vault to insert into.
	 * @param validator the validator for value
	 * @param formatId The format id to use
	 * @param propagate Boolean flag for propagating
	 * @param lead Boolean to preserve the leading characters
	 * @param trail Boolean to preserve the trailing characters
	 * @param key the key to use
	 * @return TmResult
	 * @throws TokenException Thrown if an error occurs.
	 */
	public TmResult tokenizeBatchValidated(final String[] values, final String[] prefixes,
			final String vaultName, final int formatId,
			final boolean lead, ITokenValidator validator, final boolean trail,
			final boolean propagate, String key) throws TokenException {

		// Vaults outside DB locking are tokenized locally with propagate forced to false.
		TmResult result = null;
		// Have DBLock for local only
		if (!siteConfig.vaultParticipatesInDbLocking(vaultName)) {
			result = localStrategy.tokenizeBatchValidated(values, prefixes, vaultName, formatId, lead, validator, trail, false, key);
		} else {
			// check whether a token already exists for the values; if so return it
                try {
    				// The lookup counts as a hit only if every value already has a token. A single
    				// null element sends the whole set to insert, and a TokenException here is
    				// logged and then ignored.
    				String[] token = tokenGetter.getToken(values, prefixes, vaultName);   
    				if (!MultiSiteUtils.arrayContainsNullElement(token)) {
    					result = new TmResult();
    					result.output = token;
    					result.statusType = 0;
    					return result;
    				} 
                } catch (TokenException e) {
                    // ignore and insert the value at the appropriate site
                    LOG.error("insert", "Ignoring exception calling getToken: " + e.getLocalizedMessage());
                }                

			// insert at the site the value hashes to, which may be the local or a remote site
			if (values != null && values.length == 1) {
				// resolve the site
				int siteId = siteIdMapper.resolveSiteId(values[0]);
				if (debugEnabled) {
					LOG.debug("insert", "Inserting at site ID, " + siteId);
				}
				
				// Unlike tokenizeBatch, this path has no retry at other sites if the chosen site
				// fails.
				if(siteId == siteConfig.getLocalSiteID()) {
					// the local site does the insert
					result = localStrategy.tokenizeBatchValidated(values, prefixes, vaultName, formatId, lead, validator, trail, propagate, key);
				} else {
					ITokenPropagator.RemoteResource remoteTmInst = tokenPropagator.get(siteId);
					result = remoteTmInst.ts.getInsertStrategy().tokenizeBatchValidated(values, prefixes, vaultName, formatId, lead, validator, trail, propagate, key);
				}
				// on success propagate the token to the other sites
				if (result.getStatusOk()) {
					// siteId is passed as the site that inserted. The return value of propagate is
					// not checked on this path.
					tokenPropagator.propagate(result.getOutput()[0], vaultName, siteIds, siteId);
				} 
			} else {
				// batches are inserted locally
				MultiSiteUtils.printBatchWarning(vaultName);
				// Batches go to the local site, and the caller's propagate flag is passed through.
				result = localStrategy.tokenizeBatchValidated(values, prefixes, vaultName, formatId, lead, validator, trail, propagate, key);
			}
		}

		return result;

	}

	
	
	/**
	 * Tokenize a list of values using the partition strategy.
	 * A single value is inserted at the site it hashes to, trying the other
	 * sites if that fails, and propagated to the other sites on success;
	 * batches are inserted locally.
	 * 
	 * @param values The list of values to tokenize
	 * @param prefixes The array of prefixes
	 * @param vaultName The vault to insert into.
	 * @param tokenGenerator the generator for token generation
	 * @param key the key to use
	 * @param lead Boolean to preserve the leading characters
	 * @param trail Boolean to preserve the trailing characters
	 * @return TmResult
	 * @throws TokenException Thrown if an error occurs.
	 */
	public TmResult tokenizeBatchGenerated(
			final String[] values, final String[] prefixes, final String vaultName,
			final ITokenGenerator tokenGenerator,
			final boolean lead, final boolean trail, String key) throws TokenException {

		// values must be non-null and non-empty, because values[0] is read before any other check.
		int siteId = siteIdMapper.resolveSiteId(values[0]);
		TmResult result = null;
		// vault not partitioned: insert locally
		if (!siteConfig.vaultParticipatesInPartitioning(vaultName)) {
			result = localStrategy.tokenizeBatchGenerated(values, prefixes, vaultName, tokenGenerator, lead, false, key);
		} else {
            // check whether a token already exists for the values; if so return it
            try {
            	// The site-aware lookup is used only for a single value with
            	// StrategyMultiSiteGetToken, and it is given the resolved site. Any Exception from
            	// either lookup falls through to insert.
            	if (tokenGetter instanceof StrategyMultiSiteGetToken && values.length == 1) {
            		String token = ((StrategyMultiSiteGetToken)tokenGetter).getToken(values[0], prefixes[0], vaultName, siteId);
        			if (token != null) {
        				result = new TmResult();
        				result.output = new String[]{token};
        				result.statusType = 0;
        				return result;
        			} 
            	}
            	else {
            		String[] token = tokenGetter.getToken(values, prefixes, vaultName);   
            		if (!MultiSiteUtils.arrayContainsNullElement(token)) {
        				result = new TmResult();
        				result.output = token;
        				result.statusType = 0;
        				return result;
            		} 
            	}
    		
    		} catch (Exception e) {
    			// ignore and insert the value at the appropriate site
    			LOG.error("insert", "Ignoring exception calling getToken: " + e.getLocalizedMessage());
             }                
			// Whether the inserting site propagates depends only on the propagator having at least
			// one target site.
			boolean propagate = false;
			if (tokenPropagator.getPropagatedToNSites() != 0) {
				propagate = true;
			}
			// insert at the site the value hashes to, which may be the local or a remote site
			if (values != null && values.length == 1) {
				// resolve the site
				siteId = siteIdMapper.resolveSiteId(values[0]);
				// startSiteId keeps the first choice so the retry loop can skip it.
				int startSiteId = siteId;
				
				if (debugEnabled) {
					LOG.debug("insert", "TokenGenerator: Inserting at site ID, " + siteId);
				}

				// actual is set only when the first insert threw. A non-OK result without an
				// exception does not trigger retries.
				Exception actual = null;
				try {
					if (siteId == siteConfig.getLocalSiteID()) {
						// the local site does the insert
						result = localStrategy.tokenizeBatchGenerated(values, prefixes, vaultName, tokenGenerator, lead, propagate, key);
					} else {
						ITokenPropagator.RemoteResource remoteTmInst = tokenPropagator.get(siteId);
						result = remoteTmInst.ts.getInsertStrategy().tokenizeBatchGenerated(values, prefixes, vaultName, tokenGenerator, lead, propagate, key);
					}
				} 
				catch (Exception e) {
					actual = e;
					LOG.error("insert", "TokenGenerator: Ignoring exception calling insertToken for site ID, " + 
							siteId + ". Exception message: " + e.getLocalizedMessage());
				} finally {
					// If the first attempt failed, try the other sites until one succeeds
                    if (actual != null) {
                        // Retries start after the first site and wrap around modulo
                        // siteIds.length. With 3 sites and a start of 1, the order is 2, 0, then 1
                        // is skipped. The loop is bounded by both the propagator size and the
                        // number of sites.
                        int x = startSiteId + 1;
                        int o = tokenPropagator.getSize();
                        for (int i=0; i < o && i < siteIds.length; i++) {
                            siteId = (i + x)%siteIds.length;
                            // If the current site is the same as the one already visted
                            if (startSiteId == siteId) {
                                if (debugEnabled) {
                                    LOG.debug("insert", "TokenGenerator: Already visited the site: " + siteId + ".  Skipping");
                                }
                                continue;
                            }
                            try { 
                                LOG.debug("insert", "TokenGenerator: Try to insert at site ID: " + siteId);
                                if(siteId == siteConfig.getLocalSiteID()) {
                                	// the local site does the insert
                					result = localStrategy.tokenizeBatchGenerated(values, prefixes, vaultName, tokenGenerator, lead, propagate, key);
                				} else {
                					ITokenPropagator.RemoteResource remoteTmInst = tokenPropagator.get(siteId);
                					result = remoteTmInst.ts.getInsertStrategy().tokenizeBatchGenerated(values, prefixes, vaultName, tokenGenerator, lead, propagate, key);
                				}
                                LOG.debug("insert", "TokenGenerator: Inserted value at site ID: " + siteId + ", so quit the loop");
                                // The first success ends the loop. siteId then names the site that
                                // inserted, and the propagate and updateSite calls below use it.
                                break;
                            } catch (Exception ex) {
                                LOG.error("insert", "TokenGenerator: Ignoring exception in a loop for inserting token for site ID, " + 
                                        siteId + ". Exception message: " + ex.getLocalizedMessage());
                            }
                        }
                    }
				}
				// on success propagate the token to the other sites and record the site status
				if (result != null && result.getStatusOk()) {
					// Site status is recorded only when there are target sites: "S" if propagation
					// succeeded, "E" if propagate returned false.
					if (tokenPropagator.getPropagatedToNSites() != 0) {
						String status = "S";
						if (!tokenPropagator.propagate(result.getOutput()[0], vaultName, siteIds, siteId)) {
							status = "E";
						}
						tokenPropagator.updateSite(vaultName, siteId, status, result.getOutput()[0]);
					}
				} else {
					// Reached when every attempt threw, or when the first attempt returned a
					// non-OK result.
					throw new TokenException("Unable to insert token in any site");
				}
			} else {
				// batches are inserted locally
				MultiSiteUtils.printBatchWarning(vaultName);
				// Batches are inserted locally with propagation off.
				result = localStrategy.tokenizeBatchGenerated(values, prefixes, vaultName, tokenGenerator, lead, false, key);
			}

		}

		return result;
	}

	/**
	 * Method that generates a token using the provided token Generator allowing
	 * to insert just one token into the vault. The site to insert at is chosen
	 * by hashing.
	 * 
	 * @param value
	 *            the value to store
	 * @param prefix
	 *            the prefix to prepend
	 * @param vaultName
	 *            the field name for the type of field being stored
	 * @param tokenGen
	 *            the token generator. can be iterator or user exit
	 * @param trail 
	 *           indicates to preserve trailing value
	 * @param customerId
	 *            the key version
	 * @return the inserted token 
	 * @throws TokenException
	 *             if errors occurred
	 */
	  public String tokenizeGenerated(
	            String value, 
	            String prefix,
	            String vaultName, 
	            ITokenGenerator tokenGen,
	            boolean trail,
	            String customerId) 
	    throws TokenException {
		  
		// lead is always false for this single-value entry point.
		TmResult result =  tokenizeBatchGenerated(new String[] { value }, new String[] { prefix }, vaultName,
					tokenGen, false, trail, customerId);	
		return result.output[0];
	}

	/**
	 * Tokenizes a single value, using the given validator.
	 * 
	 * @param value
	 *            the clear value to tokenize.
	 * @param user
	 *            the prefix to prepend
	 * @param vaultName
	 *            name of the vault to insert into.
	 * @param formatId
	 *            format Id.
	 * @param lead
	 *            indicates to preserve leading value
	 * @param validator
	 *            the validator for value
	 * @param trail
	 *            indicates to preserve trailing value
	 * @param key
	 *            the key to use
	 * @return tokenized value
	 * @throws TokenException 
	 */
	public String tokenizeValidated(String value, final String user, final String vaultName, final int formatId, final boolean lead,
			final ITokenValidator validator, final boolean trail, final String key) throws TokenException {
			TmResult result =  tokenizeBatchValidated(new String[] { value }, new String[] { user }, vaultName,
					formatId,lead,validator,false, trail,key);
		return result.getOutput()[0];
	}
    
	/**
	 * Method to tokenizeBatch multiple values, using a given formatId 
	 * and with or without site Replication. A single value is inserted at the
	 * site it hashes to; batches are inserted locally.
	 *           
	 * @param inputValues 
	 * values to store
	 * @param user
	 * the prefixes to prepend
	 * @param vaultName 
	 * name of vault into which to insert.
	 * @param formatId 
	 * format Id.
	 * @param lead
	 * indicates to preserve leading value
	 * @param trail
	 * indicates to preserve trailing value
	 * @param propagate
	 * indicates to replicate tokens to all sites
	 * @param key
	 * the CustomerKeyId
	 * @return TmResult
	 * @throws TokenException
	 */
    public TmResult tokenizeBatch(final String[] inputValues, final String[] user,
            final String vaultName,
            final int formatId, 
            final boolean lead, 
            final boolean trail,
            final boolean propagate, 
            final String key) 
	    throws TokenException {
		
		// inputValues must be non-null and non-empty; the site is resolved from the first value
		// before anything else.
		int siteId = siteIdMapper.resolveSiteId(inputValues[0]);
		// vault not partitioned, or format 2: insert locally
		if (!siteConfig.vaultParticipatesInPartitioning(vaultName) || 2 == formatId) {
			// Format 2 is always tokenized locally without propagation, even in a partitioned
			// vault.
			return localStrategy.tokenizeBatch(inputValues,user,vaultName,formatId,lead,trail,false,key);
		} else {
            // check whether a token already exists for the values; if so return it
            try {
            	// The same lookup as in tokenizeBatchGenerated: a hit returns immediately, and any
            	// exception falls through to insert.
            	if (tokenGetter instanceof StrategyMultiSiteGetToken && inputValues.length == 1) {
            		String token = ((StrategyMultiSiteGetToken)tokenGetter).getToken(inputValues[0], user[0], vaultName, siteId);
        			if (token != null) {
        				TmResult result = new TmResult();
        				result.output = new String[]{token};
        				result.statusType = 0;
        				return result;
        			} 
            	}
            	else {
            		String[] token = tokenGetter.getToken(inputValues, user, vaultName);   
            		if (!MultiSiteUtils.arrayContainsNullElement(token)) {
        				TmResult result = new TmResult();
        				result.output = token;
        				result.statusType = 0;
        				return result;
            		} 
            	}
    		
    		} catch (Exception e) {
    			// ignore and insert the value at the appropriate site
    			LOG.error("insert", "Ignoring exception calling getToken: " + e.getLocalizedMessage());
             }                
			// Only the propagator's target count decides propagation on the partitioned
			// single-value path.
			boolean propagate1 = false;
			if (tokenPropagator.getPropagatedToNSites() != 0) {
				propagate1 = true;
			}
			// insert at the site the value hashes to, which may be the local or a remote site
			if (inputValues != null && inputValues.length == 1) {
				TmResult result = null;
				Exception actual = null;
				LOG.debug("insert", "Inserting at site ID, " + siteId);
				// siteIdMapping starts as the first site. The retry adds 1, then uses
				// siteIdMapping - 1 to recognise and skip that first site. With 3 sites and a
				// first site of 2, the retry order is 0, 1, then 2 is skipped.
				int siteIdMapping = siteId;
				try {
					if (siteId == siteConfig.getLocalSiteID()) {
						// the local site does the insert
						result = localStrategy.tokenizeBatch(inputValues,user, vaultName,formatId,lead, trail,propagate1, key);
					} else {
    					ITokenPropagator.RemoteResource remoteTmInst = tokenPropagator.get(siteId);
						result = remoteTmInst.ts.getInsertStrategy().tokenizeBatch(inputValues, user,vaultName,formatId, lead, trail, propagate1, key);
					}
				} catch (Exception e) {
					actual = e;
					LOG.error("insert", "Ignoring exception calling insertToken for site ID, " + 
							siteId + ". Exception message: " + e.getLocalizedMessage());
				} finally {
					// If the first attempt failed, try the other sites until one succeeds
                    if (actual != null) {
                    	siteIdMapping += 1;
                        int o = tokenPropagator.getSize();
                        for (int i=0; i < o && i < siteIds.length; i++) {
                            siteId = (i + siteIdMapping)%siteIds.length;
                            // If the current site is the same as the one already visted
                            if (siteIdMapping - 1 == siteId) {
                                if (debugEnabled) {
                                    LOG.debug("insert", "Already visited the site: " + siteId + ".  Skipping");
                                }
                                continue;
                            }
                            try { 
                                LOG.debug("insert", "Try to insert at site ID: " + siteId);
                                if (siteId == siteConfig.getLocalSiteID()) {
                                	// the local site does the insert
                					result = localStrategy.tokenizeBatch(inputValues,user, vaultName,formatId, lead, trail, propagate1, key);
                				} else {
                					ITokenPropagator.RemoteResource remoteTmInst = tokenPropagator.get(siteId);
                					result = remoteTmInst.ts.getInsertStrategy().tokenizeBatch(inputValues, user, vaultName,formatId, lead, trail, propagate1, key);
                				}
                                LOG.debug("insert", "Inserted value at site ID: " + siteId + ", so quit the loop");
                                break;
                            } catch (Exception ex) {
                                LOG.error("insert", "Ignoring exception in a loop for inserting token for site ID, " + 
                                        siteId + ". Exception message: " + ex.getLocalizedMessage());
                            }
                        }
                    }
				}
				// on success propagate the token to the other sites and record the site status
				if (result != null && result.getStatusOk()) {
					if (tokenPropagator.getPropagatedToNSites() != 0) {
						String status = "S";
						if (!tokenPropagator.propagate(result.getOutput()[0], vaultName, siteIds, siteId)) {
							status = "E";
						}
						tokenPropagator.updateSite(vaultName, siteId, status, result.getOutput()[0]);
					}
				} else {
					// Thrown when all sites threw, or when the first site returned a non-OK result
					// without throwing.
					throw new TokenException("Unable to insert token in any site");
				}
				return result;
			} else {
				// batches are inserted locally
				MultiSiteUtils.printBatchWarning(vaultName);
				// Batches stay local; the caller's propagate flag is not used here.
				return localStrategy.tokenizeBatch(inputValues, user, vaultName, formatId, lead, trail, false, key); 
			}
		}
    }

    /**
     * Initializes to cache the site IDs in multisite configuration
     * 
     * @throws TokenException
     */
    private void initializeSites() throws TokenException {
		// Fills siteIds with remote IDs in iterator order and puts the local ID last. For example,
		// remotes 1 and 2 with local 0 give {1, 2, 0}. The array length is the modulo base for
		// retries.
		final Iterator sitesInfoPartsIterator = siteConfig.getSitesInfoPartsIterator();
		LOG.debug(
				"initialize",
				"Number of additional TM instances: "
						+ siteConfig.getNumberOfRemoteSites());

		// The iterator must yield no more than getNumberOfRemoteSites() entries, or the writes run
		// past the array.
		this.siteIds = new int[siteConfig.getNumberOfRemoteSites() + 1]; // plus one for local site
		int j = 0;
		while (sitesInfoPartsIterator.hasNext()) {

			final SiteInfoParts siteInfoParts = (SiteInfoParts) sitesInfoPartsIterator
					.next();

			LOG.debug("initialize",
					"Adding remote site: " + siteInfoParts.getSiteName());
			siteIds[j++] = siteInfoParts.getSiteIDAsInt();
		}
		// adding local site id
		siteIds[j] = siteConfig.getLocalSiteID();
	}
}
