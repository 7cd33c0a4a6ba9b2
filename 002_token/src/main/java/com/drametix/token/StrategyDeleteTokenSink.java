/*
 * Deletes tokens directly from the local vault through the TokenServiceImpl it is given. It
 * validates the input, calls the service's vaultManager and reports the affected row count in a
 * one-element SiteBean array. After the delete it may write a debug log line and, when
 * mask-operation logging is on, an event to the service's session. Status stays at the SiteBean
 * default of SUCCESS, so failures surface only as a thrown TokenException.
 */
package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;

import java.util.Date;

/**
 * Deletes tokens from the local token vault and logs the operation.
 */

public class StrategyDeleteTokenSink implements IStrategyDeleteToken {

  private static final IngrianLogger logger = new IngrianLogger("ingrian.token.StrategyDeleteTokenSink");

  /**
   * Shared service that supplies the vault manager, the logging flags, the caller's address and
   * user, and the session.
   */
  private TokenServiceImpl service = null;   

  StrategyDeleteTokenSink(TokenServiceImpl service) {
    logger.info("StrategyDeleteTokenSink.<init>", "Initializing for deleteToken activities");
    this.service = service;  
  }

  
  @Override
  public SiteBean[] deleteTokenEx(String token, String VaultName)throws TokenException {
  	// Wraps the single token in an array, so a null token is then rejected by the per-element
  	// check.
  	return deleteTokenEx(new String[]{token}, VaultName);
  }
  
  @Override
  public SiteBean[] deleteTokenEx(String [] tokens, String VaultName)throws TokenException {
	SiteBean[] beans = new SiteBean[1];
	SiteBean b = new SiteBean();
	if (VaultName == null) {
	      logger.error("deleteToken", "Table name is missing.");
	      throw new TokenException("Table name is missing.");
	    }		
  	if(tokens == null || tokens.length == 0 ){
		logger.error("deleteToken","No tokens passed in.");
		throw new TokenException("No tokens passed in.");
	}
  	// Every element is checked before any delete, so one null entry rejects the whole batch.
  	for (int i=0; i<tokens.length; i++) {
	 if(tokens[i] == null ){
			logger.error("deleteToken","Token cannot be null.");
			throw new TokenException("Token cannot be null.");
	 }
    }
  	// The table argument is the third entry that service.getVaultNames returns for this vault, not
  	// the name as passed in.
  	int rows = service.vaultManager.deleteTokens(null, service.getVaultNames(VaultName)[2], null, tokens);
  	b.setRowsUpdated(rows);
  	beans[0] = b;
    
  	int len = tokens.length;
  	
    if(service.debugLogging)
    {
        String d = new Date().toString();
        String processMessage = "Delete Tokens : IP address " + service.ipAddress + " : User " + service.userName + " :  Time " + d + " : " + len + " tokens.";
      logger.info("deleteToken", processMessage);
      if (service.logTokenValues) {
        String info = "\nTokens : \n";
        // Tokens are joined with "; ", and a line break follows the tokens at index 10, 20 and so
        // on. For example, 25 tokens give lines of 11, 10 and 4.
        for (int i=0; i<len; i++) {
          info = info.concat(tokens[i] + "; ");
          // new line after 10
          if (i > 0 && i%10 == 0) info = info.concat("\n ");
        }
        logger.info("deleteToken", info);
      }
    }

    if (service.logMaskOperations) {  // log mask operation
      String process = "Delete Tokens: " + len + " tokens.";
      // A token value is added to the session event only for a single-token call with value
      // logging on, and it goes through escapeUnicode first.
      if(service.logTokenValues && len == 1) {
          process = process.concat("Token: " + service.escapeUnicode(tokens[0]));
      }

      com.ingrian.security.nae.Session session = service.getSession();
      session.logEvent(process);
    }
    
    return beans;
  }
  
  
  @Override
  public SiteBean[] deleteTokenByTokenProperty(String VaultName, TokenProperty prop) throws TokenException
	{
	  SiteBean[] beans = new SiteBean[1];
	  SiteBean b = new SiteBean();
	  if (VaultName == null) {
	      logger.error("deleteToken", "Table name is missing.");
	      throw new TokenException("Table name is missing.");
	    }
	  if (prop == null)  {
		    logger.error("deleteToken", "No criteria found.");
		    throw new TokenException("Please provide delete criteria.");
	  }
	  // Here the vault name reaches the manager unchanged, together with the criteria built by
	  // prop.searchCriteria().
	  int rows  = service.vaultManager.deleteTokenByTokenProperty(null, VaultName, prop.searchCriteria());
	  b.setRowsUpdated(rows);
	  beans[0] = b;
	  
	  if(service.debugLogging)
	    {
	        String d = new Date().toString();
	        // The count here is rows deleted, since no token list exists, and this method logs no
	        // token values.
	        String processMessage = "Delete Tokens : IP address " + service.ipAddress + " : User " + service.userName + " :  Time " + d + " : " + rows + " tokens.";
	      logger.info("deleteToken", processMessage);
	    }

	    if (service.logMaskOperations) {  // log mask operation
	      String process = "Delete Tokens: " + rows + " tokens.";
	      com.ingrian.security.nae.Session session = service.getSession();
	      session.logEvent(process);
	    } 
		return beans;
	}
  
}
