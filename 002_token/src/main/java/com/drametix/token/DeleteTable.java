package com.drametix.token;

import java.util.HashMap;

/**
 * Command-line tool that drops a token vault table.
 */
public class DeleteTable
{

    /**
     * Main program for dropping a token vault table from the database
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception
    {

        // Needs three or four arguments. The fourth, the table owner, is optional and stays null
        // otherwise.
        if(args.length < 3 || args.length > 4)
        {
            System.err.println("Usage: java com.drametix.token.DeleteTable dbtable dbUser dbPswd [dbOwner]");
            System.exit(-1);
        }
        if(args[0] == null)
        {
            System.err.println("Please specify the table to delete.");
            System.exit(-1);
        }
        if(args[1] == null || args[2] == null)
        {
            System.err.println("Database login info is missing.");
            System.exit(-1);
        }
        
        
        // Initialize config data, if necessary.
        Config2.loadConfig();

        
        String tokenVaultName = args[0];//should be same as tablename
        String userName = args[1];
        String password = args[2];
        String tableOwner = null;
        if(args.length == 4)
            tableOwner = args[3];
        if(Config2.passwordObfuscation.equalsIgnoreCase("true"))
        {
            TokenServiceDob tokenServiceDob = new TokenServiceDob();
            try
            {
                if(password != null)
                    password = tokenServiceDob.processString(password);
                if(password == null)
                    throw new TokenException("Invalid Password...Exiting!!!");
            }
            catch (Exception e)
            {
                throw new TokenException(e.getMessage());
            }
        }

        TokenVaultManager tvManager = new TokenVaultManager(Config2.databaseLibraryPath,Config2.databaseType);
        tvManager.initialize(Config2.hostName, Config2.portNumber, Config2.databaseName, Config2.databaseType);
        
        //set credentials to connect to database
        tvManager.setCredentials(userName, password);
        
        
        //check if a token vault with this name exists
        HashMap outMap = new HashMap(1);
        // The lookup may put "TokenVaultName" into outMap. tableOwner may be null here.
        tvManager.getTokenVaultInfoExt(tableOwner,tokenVaultName,outMap);
        
        //if the token vault name doesn't exist, use the table name instead
        String dropVaultName = (String)outMap.get("TokenVaultName");
        // Without a vault entry, the raw first argument is used as the name to drop.
        if(dropVaultName == null)
        {
            System.out.println("Token vault does not exist. Attempting to delete by table name.");
            dropVaultName = args[0];
        }
       
        //map for passing information to Token library for table drop operation
        HashMap hashMap = new HashMap(2);
        // SchemaOwner is stored even when null.
        hashMap.put("SchemaOwner",tableOwner);
        hashMap.put("TokenVaultName",dropVaultName);

        // Enabled by -Ddebug=true, ignoring case.
        String debugToken = System.getProperty("debug");
        if (debugToken != null && debugToken.compareToIgnoreCase("true") == 0)
        {
            // add debug flag to hashMap
            hashMap.put("Debug","true");
        }
        tvManager.drop(hashMap);
    }
}
