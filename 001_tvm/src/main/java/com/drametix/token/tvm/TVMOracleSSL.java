/*
 * Oracle client variant that connects over TLS. The constructor registers the Oracle PKI security
 * provider and prints the installed provider list. getConnectionString builds a full connect
 * descriptor with PROTOCOL=tcps, and getConnectionProperties reads the module config file, then
 * adds the user and password.
 */
package com.drametix.token.tvm;

import java.io.IOException;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;

import oracle.security.pki.OraclePKIProvider;

public class TVMOracleSSL extends TVMOracle 
{
  private final static String _configFile      = "DrameTixToken.properties";

  // Constructor
  public TVMOracleSSL(String host, String port, String database, String username, String password)
  {
	  super(host, port, database, username, password);
  
    // The name of the object module
    this._module = "TVMOracleSSL";

		// Register the Oracle PKI provider
		Security.insertProviderAt(new OraclePKIProvider(), 3);

    // Print out providers
    Provider[] providers = Security.getProviders();
    // The list is in preference order after the insertion; the printed index i is zero-based,
    // while insertProviderAt positions start at 1.
    for (int i=0; i<providers.length; i++) 
		{
			System.out.println("  " + i + ": " + providers[i].getName() + " (" + providers[i].toString() + ")");
    }
  }
   
  // Form connect string
  @Override
  public String getConnectionString()
  {
    String uri = null;
    // _database fills SERVICE_NAME in the descriptor, and PROTOCOL=tcps selects an encrypted
    // transport on _host and _port.
    uri = "jdbc:oracle:thin:@" + "(DESCRIPTION=(ADDRESS=(PROTOCOL=tcps)(HOST=" + _host + ")(PORT=" + _port +"))" + "(CONNECT_DATA=(SERVER=DEDICATED)(SERVICE_NAME=" + _database + "))" + "(HS=OK))";
    return uri;
  }

  // Get connection properties
  @Override
  public void getConnectionProperties(HashMap<String, String> connProperties) throws IOException
  {
		readModuleConfig(_configFile, connProperties);
    // The credentials are added after the config file is read, so they overwrite any user or
    // password key that the file sets.
    connProperties.put("user", _user);
    connProperties.put("password", _password);
  }
}
