/*
 * Wraps a local token-delete strategy and a local value deleter. It runs the local step first and
 * then, for vaults that MultiSiteConfig marks as participating, asks the ITokenPropagator to
 * repeat it on the other sites. Local failures are caught and held rather than thrown at once. For
 * token deletes, each site's outcome lands in an array slot indexed by site ID, and an exception
 * is thrown only when every slot reports failure. For vaults that do not participate, the local
 * result alone decides success.
 */
package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;
import com.drametix.token.multisite.ITokenPropagator;
import com.drametix.token.multisite.MultiSiteConfig;

/**
 * Deletes tokens and values on the local site and propagates the deletion
 * to the other sites when the vault participates in multi-site operation.
 */
public class StrategyMultiSiteDelete
  implements ValueDeleter, IStrategyDeleteToken
{
        
  private static final IngrianLogger logger = new IngrianLogger("ingrian.token.StrategyMultiSiteDelete");
 
  private MultiSiteConfig siteConfig = null;
  
  private IStrategyDeleteToken localStrategy = null;
  
  private ValueDeleter valueStrategy = null;
  
  private ITokenPropagator propagator = null; 
  
  private final boolean debugEnabled;
       

  /**
   * Ctor - Save the local strategies, token propagator handle and the site configuration
   * @param ila local delete token strategy
   * @param vs local delete value strategy
   * @param c site configuration
   * @param prop token propagator
   */
  StrategyMultiSiteDelete(IStrategyDeleteToken ila, ValueDeleter vs, MultiSiteConfig c, ITokenPropagator prop) {
        
    logger.info("StrategyMultiSiteDelete.<init>", "Setting up TM for multi-site deleteToken/deleteValue operations");

    localStrategy = ila;

    valueStrategy = vs;
    
    siteConfig = c;
    
    propagator = prop;
     
    debugEnabled = logger.isDebugEnabled();
  }
  
  
@Override
public SiteBean[] deleteTokenEx(String [] tokens,  String VaultName) throws TokenException {

  	// One response slot per site
	// Stays true only if every site failed
	boolean overallSuccess = true;
	TokenException localSiteException = null;
	  
	// One slot per site, sized by the propagator. Site IDs are used directly as indices, so they
	// must lie in 0..getSize()-1.
	SiteBean[] responseArray = new SiteBean[propagator.getSize()];
	String errorMessage = null;
	errorMessage = "Unable to delete from any site, ";

	SiteBean[] responseBeans;
	try {
		// A local exception becomes a FAILURE bean carrying ex.toString(), so propagation still
		// runs, and the exception is kept for the non-propagating path.
		responseBeans = localStrategy.deleteTokenEx(tokens, VaultName);
	} catch (Exception ex) {
		responseBeans = new SiteBean[1];
		SiteBean sb = new SiteBean();
		sb.setStatus(SiteBean.STATUS_FAIL);
		sb.setErrorMessage(ex.toString());			
		responseBeans[0] = sb;
		localSiteException = new TokenException(ex.toString());
		//do not rethrow yet
	}
	// Only the first local bean is used; it is tagged with the local site ID and stored in that
	// site's slot before the propagator fills the others.
	responseBeans[0].setSiteID(siteConfig.getLocalSiteID());
	responseArray[siteConfig.getLocalSiteID()] = responseBeans[0];
    
	//See if this is an allowable vault for this site
	boolean doPropagate = siteConfig.vaultParticipates(VaultName);

	if (doPropagate) {
		// The propagator receives responseArray and writes the other sites' results into it, and
		// the loop below reads every slot's status.
		propagator.deleteToken(tokens, VaultName, siteConfig.getAllSiteIDs(), siteConfig.getLocalSiteID(), responseArray);
		//try and look for success
		for (int i=0; i<responseArray.length; i++) {
			// The first slot whose status is not FAILURE clears the flag and stops the scan. With
			// three sites reporting FAILURE, SUCCESS, FAILURE, the scan stops at slot 1 and the
			// array is returned. If all three report FAILURE, each site's ID and message are
			// appended and the method throws.
			if (!(responseArray[i].getStatus().equalsIgnoreCase(SiteBean.STATUS_FAIL))) {
				overallSuccess = false;
				break;
			}
			errorMessage = errorMessage + "SiteID " + responseArray[i].getSiteID() + " " + responseArray[i].getErrorMessage();
		}
		
		if (overallSuccess) {
			logger.error("deleteToken ", "Error: " + errorMessage);
			throw new TokenException(errorMessage);
		}
	} else {
		// Without propagation, the local exception is rethrown; otherwise the local strategy's own
		// beans are returned instead of responseArray.
		if (localSiteException != null) {
			throw localSiteException;
		}
		return responseBeans;
	}

	// At least one site succeeded, so the caller gets every site's bean, failed ones included.
	return responseArray;
  }

  
  @Override
  public SiteBean[] deleteTokenEx(String token, String VaultName)throws TokenException {
  	return deleteTokenEx(new String[]{token}, VaultName);
  }
  

  @Override
  public void deleteValue(String [] tokens, String[] values,  String VaultName) throws TokenException  {
	  TokenException localException = null;

	  try {
		  // The local failure is held so that the values can still be propagated to the other
		  // sites.
		  valueStrategy.deleteValue(tokens, values, VaultName);
	    } catch (Exception ex) {
	      localException = new TokenException(ex.getMessage());
	      // Continue on to propagate the values
	    }
	  
	    boolean doPropagate = siteConfig.vaultParticipates(VaultName);

	    if(doPropagate) {
	    	try {
	    		// A propagation error is swallowed when the local delete succeeded, and only when
	    		// both fail is a generic error thrown, with the propagation message logged. If the
	    		// local delete failed but propagation succeeded, the method returns normally.
	    		propagator.deleteValue(tokens, values, VaultName, siteConfig.getAllSiteIDs(), siteConfig.getLocalSiteID());
	    	} catch (TokenException ex) {
	    		// Fail only when the local delete failed as well
	    		if(localException != null) {
	    			logger.error("deleteValue", "Error: " + ex.getMessage());
	    			throw new TokenException("Unable to delete value for any site");
	    		}
	    	}

	    }
	    else {
	    	// Without propagation the local result decides
	    	if(localException != null) {
	    		throw localException;
	    	}

	    }

  }
  
  
  @Override
  public void deleteValue(String token,  String vaultName) throws TokenException{
    String tokens[] = new String[1];
    tokens[0] = token;
    // Values stay null, and that null is passed on to both the local deleter and the propagator.
    deleteValue(tokens, null, vaultName);
  }
  @Override
  public void deleteValue(String token, String value,  String vaultName) throws TokenException{
	    String tokens[] = new String[1];
	    tokens[0] = token;
	    String values[] = new String[1];
	    values[0] = value;
	    deleteValue(tokens, values, vaultName);
  }
  @Override
  public void deleteValue(String [] tokens,  String vaultName) throws TokenException{
	    deleteValue(tokens, null, vaultName);
  }
  
  
  	@Override
  	public SiteBean[] deleteTokenByTokenProperty(String VaultName, TokenProperty prop) throws TokenException
	  	{
	  	// Stays true only if every site failed
	  	boolean overallSuccess = true;
	  	SiteBean[] responseBeans = null;
	  	SiteBean[] responseArray = new SiteBean[propagator.getSize()];
	  	String errorMessage = null;
	  	errorMessage = "Unable to delete from any site, ";
	  	
		TokenException localSiteException = null;
		  	try {
		  		// Follows the same local-first pattern as deleteTokenEx: a failure becomes a
		  		// FAILURE bean in the local site's slot, and the exception is kept for later.
		  		responseBeans = localStrategy.deleteTokenByTokenProperty(VaultName, prop);
		  	} catch(Exception ex) {			
				responseBeans = new SiteBean[1];
				SiteBean sb = new SiteBean();
				sb.setStatus(SiteBean.STATUS_FAIL);
				sb.setErrorMessage(ex.toString());			
				responseBeans[0] = sb;
				localSiteException = new TokenException(ex.toString());
				//do not rethrow yet
		  	}
		  	responseBeans[0].setSiteID(siteConfig.getLocalSiteID());				
			responseArray[siteConfig.getLocalSiteID()] = responseBeans[0];
		  	boolean doPropagate = siteConfig.vaultParticipates(VaultName);
			if (doPropagate) {
					// The scan below reads each slot's status, so it depends on the propagator
					// filling every slot; it throws only if all slots report FAILURE.
					propagator.deleteTokenByTokenProperty(VaultName, prop, siteConfig.getAllSiteIDs(), siteConfig.getLocalSiteID(), responseArray);
					for (int i=0; i<responseArray.length; i++) {
						if (!(responseArray[i].getStatus().equalsIgnoreCase(SiteBean.STATUS_FAIL))) {
				    		overallSuccess = false;
							break;
			    		}
			    	errorMessage = errorMessage + "SiteID " + responseArray[i].getSiteID() + " " + responseArray[i].getErrorMessage();						
			    	}
				if (overallSuccess) {
					logger.error("deleteTokenByTokenProperty ", "Error: " + errorMessage);
					throw new TokenException(errorMessage);
				}
			} else {
				// For a non-participating vault, the local exception or the local beans alone
				// decide the result.
				if (localSiteException != null) {
					throw localSiteException;
				}
				return responseBeans;
			}
		return responseArray;		
		}
}
