/*
 * Updates token properties at the local site through the delegate and, for vaults that take part
 * in multi-site, through the propagator at the other sites, collecting one SiteBean per site in an
 * array indexed by site ID. A local failure is recorded as a FAILURE bean instead of being thrown,
 * so the remote sites are still tried. The call throws in two cases: the vault is local-only and
 * the local update failed, or the scan finds that every site failed.
 */
package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;
import com.drametix.token.multisite.ITokenPropagator;
import com.drametix.token.multisite.MultiSiteConfig;

public class StrategyMultiSiteUpdateTokenProperty implements IStrategyUpdateTokenProperty {

	private static final IngrianLogger logger =
		new IngrianLogger("ingrian.token.StrategyMultiSiteUpdateTokenProperty");
		
	private MultiSiteConfig config = null;
	private IStrategyUpdateTokenProperty delegate = null;
	private ITokenPropagator propagator = null;
	private final boolean debugEnabled;
		
	public StrategyMultiSiteUpdateTokenProperty(IStrategyUpdateTokenProperty next, MultiSiteConfig conf,  ITokenPropagator prop) {
		
		logger.info("StrategyMultiSiteUpdateTokenProperty.<init>","Setting up TM for multi-site update tokenproperty operations");
		delegate=next;
		config = conf;	
		propagator = prop;
		
		debugEnabled = logger.isDebugEnabled();
	}


	@Override
	public SiteBean[] updateTokenProperty(String vaultName, String[] values, TokenProperty[] tokenProperty,
			boolean truncate) throws TokenException {
		
		int count = 1;
		TokenException ex = null;
		// Slots are indexed by site ID, so the local site ID must be below the propagator's size.
		SiteBean[] beans = new SiteBean[propagator.getSize()];
		
		String siteError = "Unable to update any site, ";// Will Contain  all the sites error details
		SiteBean[] localupdated=null;
		
		try {
		localupdated = delegate.updateTokenProperty( vaultName, values,tokenProperty, truncate);
		} catch (Exception e) {
			
			// The local exception becomes a single FAILURE bean; it is kept in ex and rethrown
			// only when the vault does not take part in multi-site.
			localupdated = new SiteBean[1];
			SiteBean site = new SiteBean();
			site.setStatus("FAILURE");
			site.setErrorMessage(e.toString());
			localupdated[0] = site;	
			ex = new TokenException(e.toString());
		}
		// Only the first local bean is used; it is stamped with the local site ID and stored in
		// that site's slot.
		localupdated[0].setSiteID(config.getLocalSiteID());
		beans[config.getLocalSiteID()] = localupdated[0];
		if (!config.vaultParticipates(vaultName))  {
			if (ex == null)	return localupdated;
			else throw(ex);
		}						
		
		// The propagator receives the array with the local slot already filled; after it returns,
		// the scan reads a status from every slot.
		propagator.updateTokenProperty(vaultName, values, tokenProperty,truncate,config.getAllSiteIDs(), config.getLocalSiteID(),beans);
		
		for ( int i = 0; i < beans.length; i++) {
			// Example: statuses FAILURE, SUCCESS add site 0's error, then set count to 0 and stop,
			// so beans is returned; if all are FAILURE, count stays 1.
			if ( beans[i].getStatus().equalsIgnoreCase("FAILURE") ) {
				siteError= siteError + "SiteID " + beans[i].getSiteID() + " " + beans[i].getErrorMessage();//Collect all sites error details
			}
			else {
				count = 0;
				break;
			}
		}
		
		// count stays 1 only when every site failed
		if (count == 1) {
			logger.error("updateTokenProperty ", "Error: " + siteError);
			throw (new TokenException(siteError));
		}else {
			return beans;
		}


	}


	@Override
	public SiteBean[] updateTokenProperty(String tableName, String[] values, TokenProperty tokenProperty,
			boolean truncate) throws TokenException {
		
		// Gives every value the same property, then uses the array form.
		TokenProperty[] property = new TokenProperty[values.length];
		
		for (int i=0; i<values.length; i++) {
			property[i] = tokenProperty;
		}
		
		return updateTokenProperty(tableName,values,property,truncate);
	}	

}
