/*
 * Command-line tool that prints the names of the token vault's table storage areas, one per line.
 * It loads Config2, builds a TokenVaultManager from it with the given database credentials, and
 * fetches metadata into a map. It then prints each TableStorageArea.N entry for N from 1 to
 * TableStorageAreaCount.
 */
package com.drametix.token;

import java.util.HashMap;

public class TsList {
	
	/*
	 * Lists the table storage areas of the token vault.
	 */
	public static void main(String args[]) throws TokenException {
		
		String tokenOwner = null;
		String usage = new String("usage: java TsList dbUser dbPassword [dbOwner]");
		
		// Exits with status 1 unless given two or three arguments.
		if (args.length < 2 || args.length > 3) {
			System.err.println(usage);
			System.exit(1);
		}
		
		// Must run first, because the manager below is built from Config2 fields.
		Config2.loadConfig();
		String databaseUsername = args[0];
		String databasePassword = args[1];
        
		if (args.length == 3){
			tokenOwner = args[2];
		}
		
    	TokenVaultManager tvManager = new TokenVaultManager(Config2.databaseLibraryPath,
                Config2.databaseType);
    	tvManager.initialize(Config2.hostName, Config2.portNumber,
                Config2.databaseName, Config2.databaseType);
    	tvManager.setCredentials(databaseUsername, databasePassword);
    	
    	HashMap<String, String> tMap = new HashMap<String, String> (); 
    	
    	// tokenOwner stays null when no third argument was given.
    	tvManager.getDatabaseMetaInfo(tokenOwner, tMap);
    	
    	String tcountStr = null;
    	int tcountInt = 0;
    	
    	// Get the storage area count from the metadata map
    	if ( (tcountStr = (String) tMap.get("TableStorageAreaCount")) == null)
    		return;
    	
    	tcountInt = Integer.parseInt(tcountStr);
    	
        // Nothing to list
        if (tcountInt == 0) {
        	return;
        }
		
        // List all storage areas
        for (int i = 1; i <= tcountInt; i++) {
            Integer tmpInt = new Integer(i);
            String mPropName =  "TableStorageArea." + tmpInt.toString();
            String mTSA =  (String) tMap.get(mPropName);
            if (mTSA != null) {
            	System.out.println(mTSA);
            }
        }   
		return;
	}
}
